// Stand-in for Minecraft's BlockState (intermediary class_2680): the flat world has two, air and a
// solid full block.
package net.minecraft;

public final class class_2680 {
    public static final class_2680 AIR = new class_2680(false), SOLID = new class_2680(true);
    private final boolean solid;

    private class_2680(boolean solid) {
        this.solid = solid;
    }

    public boolean method_26215() { return !solid; }
    public class_265 method_26220(class_1922 world, class_2338 pos) { return solid ? class_265.FULL : class_265.EMPTY; }
    /**
     * Ignores side; the game tests that face's own shape.
     */
    public boolean method_26206(class_1922 world, class_2338 pos, class_2350 side) { return solid; }
}
