// Stand-in for Minecraft's BipedEntityModel (intermediary class_572): the humanoid parts at the
// game's pivots; the head follows the look, the rest keeps the standing pose.
package net.minecraft;

public class class_572<T extends class_1309> extends class_583<T> {
    public final class_630 field_3398 = new class_630(0, 0, 0);      // head
    public final class_630 field_3391 = new class_630(0, 0, 0);      // body
    public final class_630 field_3401 = new class_630(-5, 2, 0);     // right arm
    public final class_630 field_27433 = new class_630(5, 2, 0);     // left arm
    public final class_630 field_3392 = new class_630(-1.9f, 12, 0); // right leg
    public final class_630 field_3397 = new class_630(1.9f, 12, 0);  // left leg

    @Override
    public void method_2819(T entity, float limbAngle, float limbDistance, float age, float headYaw, float headPitch) {
        // Limb angle, distance and age are unused here; the game swings the arms and legs by them.
        field_3398.field_3675 = (float) Math.toRadians(headYaw);
        field_3398.field_3654 = (float) Math.toRadians(headPitch);
    }
}
