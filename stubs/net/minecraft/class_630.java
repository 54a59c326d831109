// Stand-in for Minecraft's ModelPart (intermediary class_630): a pivot (model units), rotation
// (radians) and scale; method_22703 moves a pose stack into the part's frame. No cuboids are drawn.
package net.minecraft;

import org.joml.Quaternionf;

public final class class_630 {
    public float field_3657, field_3656, field_3655; // pivot x, y, z
    public float field_3654, field_3675, field_3674; // pitch, yaw, roll
    public float field_37938 = 1, field_37939 = 1, field_37940 = 1; // scale x, y, z

    public class_630(float pivotX, float pivotY, float pivotZ) {
        field_3657 = pivotX;
        field_3656 = pivotY;
        field_3655 = pivotZ;
    }

    public void method_22703(class_4587 ps) {
        ps.method_46416(field_3657 / 16f, field_3656 / 16f, field_3655 / 16f);
        if (field_3654 != 0 || field_3675 != 0 || field_3674 != 0)
            ps.method_22907(new Quaternionf().rotationZYX(field_3674, field_3675, field_3654));
        if (field_37938 != 1 || field_37939 != 1 || field_37940 != 1)
            ps.method_22905(field_37938, field_37939, field_37940);
    }
}
