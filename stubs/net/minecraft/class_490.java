// Stand-in for Minecraft's InventoryScreen (intermediary class_490): only its entity drawing, which
// records the entity in the graphics it was drawn into.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class class_490 {
    public static void method_48472(class_332 g, float x, float y, float scale, Vector3f translate,
            Quaternionf pose, Quaternionf cameraOrientation, class_1309 entity) {
        // Position, scale and rotations are ignored here; the game draws the entity with them.
        g.entities.add(entity);
    }
}
