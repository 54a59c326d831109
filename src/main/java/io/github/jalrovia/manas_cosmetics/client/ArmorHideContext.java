package io.github.jalrovia.manas_cosmetics.client;

import net.minecraft.class_1309;

/**
 * Holds, per thread, the living entity whose worn armour is currently
 * being rendered. Set with {@link #begin}, cleared with {@link #end}.
 */
public final class ArmorHideContext {
    private static final ThreadLocal<class_1309> RENDERING = new ThreadLocal<>();

    private ArmorHideContext() {}

    public static void begin(class_1309 entity) { RENDERING.set(entity); }

    /**
     * remove() drops this thread's entry. Every begin needs a matching end, or current() keeps
     * returning the old entity.
     */
    public static void end() { RENDERING.remove(); }

    public static class_1309 current() { return RENDERING.get(); }
}
