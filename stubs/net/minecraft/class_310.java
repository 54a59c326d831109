// Stand-in for Minecraft's MinecraftClient (intermediary class_310): the one client of the process,
// with its local player, font and open screen, in a 854x480 window at GUI scale 2.
package net.minecraft;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();

    public class_746 field_1724;
    public class_437 field_1755;
    public final class_327 field_1772 = new class_327();

    public static class_310 method_1551() {
        return INSTANCE;
    }

    /** The old screen is told it was removed; the new one is laid out for the window. */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, 427, 240);
    }
}
