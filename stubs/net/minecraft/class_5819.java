// Stand-in for Minecraft's Random (intermediary class_5819).
package net.minecraft;

import java.util.Random;

/**
 * Backed by java.util.Random rather than the game's own generators.
 */
public final class class_5819 {
    private final Random random;

    private class_5819(Random random) {
        this.random = random;
    }

    public static class_5819 method_43047() { return new class_5819(new Random()); }
    public int method_43048(int bound) { return random.nextInt(bound); }
    public double method_43058() { return random.nextDouble(); }
    public float method_43057() { return random.nextFloat(); }
    public double method_43059() { return random.nextGaussian(); }
}
