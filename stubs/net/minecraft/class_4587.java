// Stand-in for Minecraft's MatrixStack (intermediary class_4587): a stack of pose and normal
// matrices, real matrix maths on JOML.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() {
        stack.push(new class_4665(new Matrix4f(), new Matrix3f()));
    }

    public void method_22903() {
        class_4665 top = stack.peek();
        stack.push(new class_4665(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    public void method_22909() {
        if (stack.size() == 1) throw new IllegalStateException("Pose stack underflow");
        stack.pop();
    }

    public class_4665 method_23760() { return stack.peek(); }

    public void method_22904(double x, double y, double z) { method_46416((float) x, (float) y, (float) z); }

    public void method_46416(float x, float y, float z) { stack.peek().pose.translate(x, y, z); }

    /** As the game: the normal matrix takes the inverse scale, and only its sign for a uniform one. */
    public void method_22905(float x, float y, float z) {
        class_4665 top = stack.peek();
        top.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0) top.normal.scale(-1);
        } else {
            top.normal.scale(1 / x, 1 / y, 1 / z);
        }
    }

    public void method_22907(Quaternionf q) {
        class_4665 top = stack.peek();
        top.pose.rotate(q);
        top.normal.rotate(q);
    }

    public static final class class_4665 {
        final Matrix4f pose;
        final Matrix3f normal;

        class_4665(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f method_23761() { return pose; }
        public Matrix3f method_23762() { return normal; }
    }
}
