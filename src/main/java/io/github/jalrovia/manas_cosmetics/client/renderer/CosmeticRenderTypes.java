package io.github.jalrovia.manas_cosmetics.client.renderer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_4668;

/**
 * Blended render types for cosmetic models.
 *
 * <p>A texture whose own alpha is fractional should composite over what is behind it (the player body /
 * arms) instead of punching a hole in it, so this type blends and writes colour only, without depth.
 */
public final class CosmeticRenderTypes extends class_1921 {

    /**
     * Private and not called in this class. Extending class_1921 lets the factory use the
     * inherited members unqualified.
     */
    private CosmeticRenderTypes(String name, class_293 format, class_293.class_5596 mode, int bufferSize,
                                boolean affectsCrumbling, boolean sortOnUpload,
                                Runnable setupState, Runnable clearState) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }

    /**
     * Unsynchronized cache holding one render type per texture, with no eviction.
     */
    private static final Map<class_2960, class_1921> CACHE = new HashMap<>();

    /** Blended cosmetic geometry sampled from {@code texture}, cached per texture. */
    public static class_1921 cosmeticTranslucent(class_2960 texture) {
        // Same parameters as auraTranslucent except the name and the absence of the method_23603
        // call.
        return CACHE.computeIfAbsent(texture, tex -> method_24049(
                "manas_cosmetics_cosmetic_translucent",
                class_290.field_1580,
                class_293.class_5596.field_27382,
                1536,
                true,
                true,
                class_1921.class_4688.method_23598()
                        .method_34578(field_29407)
                        .method_34577(new class_4668.class_4683(tex, false, false))
                        .method_23615(field_21370)
                        .method_23608(field_21383)
                        .method_23611(field_21385)
                        // No depth write, so overlapping transparent layers blend instead of the first
                        // one occluding the rest.
                        .method_23616(field_21350)
                        .method_23617(true)
        ));
    }
}
