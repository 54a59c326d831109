// Stand-in for Minecraft's SpawnGroup (intermediary class_1311).
package net.minecraft;

public enum class_1311 {
    field_6294, // creature
    field_17715 // misc
}
