// Stand-in for Minecraft's ItemEntity (intermediary class_1542): a dropped stack lying in the world.
package net.minecraft;

public class class_1542 extends class_1297 {
    private final class_1799 stack;

    /**
     * The game's constructor also gives the item a small random velocity; here it stays where it
     * is placed.
     */
    public class_1542(class_1937 world, double x, double y, double z, class_1799 stack) {
        this.world = world;
        this.stack = stack;
        method_5814(x, y, z);
    }
}
