// Stand-in for Minecraft's LocalDifficulty (intermediary class_1266): only the type is used.
package net.minecraft;

public class class_1266 {
}
