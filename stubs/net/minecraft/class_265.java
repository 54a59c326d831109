// Stand-in for Minecraft's VoxelShape (intermediary class_265): a block's collision shape, here
// either empty or the full cube.
package net.minecraft;

public final class class_265 {
    static final class_265 EMPTY = new class_265(), FULL = new class_265();

    private class_265() {}

    public boolean method_1110() { return this == EMPTY; }
}
