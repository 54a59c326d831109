// Stand-in for Minecraft's UseAction (intermediary class_1839).
package net.minecraft;

public enum class_1839 {
    field_8952, // none
    field_8949, // block
    field_8953, // bow
    field_8951  // spear
}
