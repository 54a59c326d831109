// Stand-in for Minecraft's Registries (intermediary class_7923): the registries the mod and its
// registers use, found by their key.
package net.minecraft;

import java.util.List;

public final class class_7923 {
    public static final class_2378<class_1792> field_41178 = new class_2378<>(class_7924.field_41197, class_2960.method_60655("minecraft", "air"));
    public static final class_2378<class_1299<?>> field_41177 = new class_2378<>(class_7924.field_41266, class_2960.method_60655("minecraft", "pig"));
    public static final class_2378<class_2396<?>> field_41180 = new class_2378<>(class_7924.field_41210, null);
    public static final class_2378<class_9331<?>> field_49658 = new class_2378<>(class_7924.field_49659, null);
    /**
     * Only these four registries exist here; the game's registry of registries holds every one, so
     * byKey throws for any other key.
     */
    private static final List<class_2378<?>> ALL = List.of(field_41178, field_41177, field_41180, field_49658);

    static {
        // The game's own entries are in place before anyone looks.
        Object[] vanilla = {class_1802.field_8162, class_2398.field_11201};
    }

    private class_7923() {}

    /** The registry under this key; what a platform's register looks up. */
    @SuppressWarnings("unchecked")
    public static <T> class_2378<T> byKey(class_5321<? extends class_2378<T>> key) {
        for (class_2378<?> r : ALL) if (r.method_30517().equals(key)) return (class_2378<T>) r;
        throw new IllegalArgumentException("Unknown registry " + key);
    }
}
