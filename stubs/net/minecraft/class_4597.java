// Stand-in for Minecraft's VertexConsumerProvider (intermediary class_4597) and its Immediate
// (class_4598): hands out one vertex consumer per render type, which counts the vertices it
// receives (and where they land); draw() moves the pending counts to the drawn totals. No pixels.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface class_4597 {
    class_4588 getBuffer(class_1921 type);

    class class_4598 implements class_4597 {
        private final Map<class_1921, Counter> pending = new LinkedHashMap<>();
        /** Vertices drawn per render type since the last reset. */
        public final Map<class_1921, Counter> drawn = new LinkedHashMap<>();

        @Override
        public class_4588 getBuffer(class_1921 type) {
            return pending.computeIfAbsent(type, t -> new Counter());
        }

        public void method_22993() {
            pending.forEach((type, c) -> drawn.computeIfAbsent(type, t -> new Counter()).add(c));
            pending.clear();
        }
    }

    /** Counts vertices and keeps the bounds of their positions (after the pose matrix). */
    final class Counter implements class_4588 {
        public int vertices;
        public final Vector3f min = new Vector3f(Float.MAX_VALUE), max = new Vector3f(-Float.MAX_VALUE);

        public int quads() { return vertices / 4; }

        void add(Counter c) {
            vertices += c.vertices;
            min.min(c.min);
            max.max(c.max);
        }

        @Override
        public class_4588 method_22918(Matrix4f pose, float x, float y, float z) {
            Vector3f p = pose.transformPosition(x, y, z, new Vector3f());
            min.min(p);
            max.max(p);
            vertices++;
            return this;
        }

        /**
         * Colour, texture, overlay, light and normal are dropped here; the game's buffer writes
         * each one into the vertex.
         */
        @Override public class_4588 method_1336(int r, int g, int b, int a) { return this; }
        @Override public class_4588 method_22913(float u, float v) { return this; }
        @Override public class_4588 method_22922(int overlay) { return this; }
        @Override public class_4588 method_60803(int light) { return this; }
        @Override public class_4588 method_60831(class_4587.class_4665 pose, float nx, float ny, float nz) { return this; }
    }
}
