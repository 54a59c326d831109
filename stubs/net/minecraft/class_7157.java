// Stand-in for Minecraft's CommandRegistryAccess (intermediary class_7157): passed to command
// registration; the mod does not read it.
package net.minecraft;

public interface class_7157 {
}
