package io.github.jalrovia.manas_cosmetics.client;

/**
 * Marks the frames in which a GUI preview (not the world) draws the player, so the cosmetic layers
 * can draw what the preview asks for.
 */
public final class PreviewRenderContext {
    // Volatile like FirstPersonPreviewContext: set by the screen, read by the renderers.
    private static volatile boolean active;

    private PreviewRenderContext() {}

    public static void begin() {
        active = true;
    }

    public static void end() {
        active = false;
    }

    public static boolean isActive() {
        return active;
    }
}
