// Stand-in for Minecraft's EntityPose (intermediary class_4050): the poses the mod tests for.
package net.minecraft;

public enum class_4050 {
    field_18076, // standing
    field_18079, // swimming (also crawling)
    field_18081  // crouching
}
