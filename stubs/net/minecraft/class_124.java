// Stand-in for Minecraft's Formatting (intermediary class_124): the colours and styles the mod uses.
package net.minecraft;

public enum class_124 {
    field_1065, // gold
    field_1080, // gray
    field_1063, // dark gray
    field_1054, // yellow
    field_1075, // aqua
    field_1056  // italic
}
