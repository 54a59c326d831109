// Stand-in for Minecraft's World (intermediary class_1937): a flat world, solid below height 64
// down to -64 and air above, with a game time.
package net.minecraft;

public abstract class class_1937 implements class_1922 {
    public static final class_5321<class_1937> field_25179 =
            class_5321.method_29179(class_5321.method_29180(class_2960.method_60655("minecraft", "dimension")), class_2960.method_60655("minecraft", "overworld"));
    public static final int SURFACE = 64;
    private final class_5321<class_1937> key;
    protected long time;

    protected class_1937(class_5321<class_1937> key) {
        this.key = key;
    }

    public class_5321<class_1937> method_27983() { return key; }
    public long method_8510() { return time; }
    public abstract class_1657 method_18470(java.util.UUID id);
    public int method_31607() { return -64; }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        return pos.method_10264() < SURFACE && pos.method_10264() >= method_31607() ? class_2680.SOLID : class_2680.AIR;
    }

    public boolean method_22347(class_2338 pos) { return method_8320(pos).method_26215(); }

    /** The top of the first solid block at or below y (the bottom of the world if none). */
    public double floorBelow(double x, double y, double z) {
        for (class_2338 p = class_2338.method_49637(x, y, z); p.method_10264() >= method_31607(); p = p.method_10074())
            if (!method_22347(p)) return p.method_10264() + 1;
        return method_31607();
    }
}
