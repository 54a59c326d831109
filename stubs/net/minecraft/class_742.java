// Stand-in for Minecraft's AbstractClientPlayerEntity (intermediary class_742): a player as the
// client sees it, here only the type between players and the client's own player.
package net.minecraft;

public abstract class class_742 extends class_1657 {
}
