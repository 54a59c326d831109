package io.github.jalrovia.manas_cosmetics.client;

/**
 * Holds the id of the cosmetic currently forced for a first-person
 * preview render, or {@code null} when no preview is active.
 */
public final class FirstPersonPreviewContext {
    /**
     * One global slot shared by all threads, not per-thread like ArmorHideContext; volatile makes
     * a set on one thread visible to the others.
     */
    private static volatile String forcedCosmeticId = null;

    private FirstPersonPreviewContext() {}

    /**
     * Publish which cosmetic the current preview frame is rendering.
     */
    public static void set(final String cosmeticId) {
        // Passing null has the same effect as clear().
        forcedCosmeticId = cosmeticId;
    }

    public static void clear() {
        forcedCosmeticId = null;
    }

    public static String get() {
        return forcedCosmeticId;
    }

    /** True while a preview cosmetic id is set. */
    public static boolean isActive() {
        return forcedCosmeticId != null;
    }
}
