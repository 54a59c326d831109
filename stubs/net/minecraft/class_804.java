// Stand-in for Minecraft's Transformation (intermediary class_804): one display transform of an
// item model; only its scale is read.
package net.minecraft;

import org.joml.Vector3f;

public final class class_804 {
    public final Vector3f field_4285;

    public class_804(Vector3f scale) { field_4285 = scale; }
}
