// Stand-in for Minecraft's EntityAttribute (intermediary class_1320): its fallback value.
package net.minecraft;

public class class_1320 {
    private final double fallback;

    public class_1320(double fallback) {
        this.fallback = fallback;
    }

    public double method_6169() { return fallback; }
}
