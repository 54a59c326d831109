// Stand-in for Minecraft's SpawnReason (intermediary class_3730): only the type is used so far.
package net.minecraft;

public enum class_3730 {
}
