// Stand-in for Minecraft's VertexConsumer (intermediary class_4588): the vertex calls the mod makes,
// in the order of the entity vertex format.
package net.minecraft;

import org.joml.Matrix4f;

public interface class_4588 {
    class_4588 method_22918(Matrix4f pose, float x, float y, float z);
    class_4588 method_1336(int r, int g, int b, int a);
    class_4588 method_22913(float u, float v);
    class_4588 method_22922(int overlay);
    class_4588 method_60803(int light);
    class_4588 method_60831(class_4587.class_4665 pose, float nx, float ny, float nz);
}
