// Stand-in for Minecraft's WorldRenderer (intermediary class_761): packed light at a block. In the
// flat world the sky reaches every air block (sky 15, no block light); solid blocks are dark.
package net.minecraft;

public final class class_761 {
    private class_761() {}

    public static int method_23794(class_1937 world, class_2338 pos) {
        int sky = world.method_22347(pos) ? 15 : 0;
        // The game also ORs in block light shifted left by 4; here block light is always 0.
        return sky << 20;
    }
}
