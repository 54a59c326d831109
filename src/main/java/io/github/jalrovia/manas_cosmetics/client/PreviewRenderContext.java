/*
 * A static nesting counter that renderers query. Each begin needs a matching end; an extra end
 * leaves the count at zero rather than going negative.
 */
package io.github.jalrovia.manas_cosmetics.client;

/**
 * True while a GUI player preview is being drawn, so the layers can show the preview overlay and
 * keep the own aura visible. Nested previews count up and down.
 */
public final class PreviewRenderContext {
    private static int depth;

    private PreviewRenderContext() {}

    public static void begin() {
        depth++;
    }

    public static void end() {
        if (depth > 0) depth--;
    }

    public static boolean isActive() {
        return depth > 0;
    }
}
