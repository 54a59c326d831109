// Stand-in for Minecraft's NbtElement (intermediary class_2520): any value an NBT compound holds.
package net.minecraft;

public interface class_2520 {
}
