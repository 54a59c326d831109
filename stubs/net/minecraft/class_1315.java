// Stand-in for Minecraft's EntityData (intermediary class_1315): only the type is used.
package net.minecraft;

public interface class_1315 {
}
