// Stand-in for Minecraft's MathHelper (intermediary class_3532): the lerps and clamp the mod uses.
package net.minecraft;

public final class class_3532 {
    private class_3532() {}

    public static float method_15363(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    public static double method_16436(double delta, double a, double b) { return a + delta * (b - a); }

    /** Lerps between two angles in degrees the short way round. */
    public static float method_17821(float delta, float a, float b) {
        float d = ((b - a) % 360 + 540) % 360 - 180;
        return a + delta * d;
    }
}
