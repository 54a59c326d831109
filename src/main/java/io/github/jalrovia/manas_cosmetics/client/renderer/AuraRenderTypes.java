package io.github.jalrovia.manas_cosmetics.client.renderer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_4668;

/**
 * Blended render type used to draw aura particle quads: alpha comes from the particle texture and the
 * packed vertex color, with no culling and no depth writes so stacked billboards blend instead of popping.
 */
public final class AuraRenderTypes extends class_1921 {

    /**
     * Private and not called in this class. Extending class_1921 lets the factory use the
     * inherited field_ constants and method_24049 unqualified.
     */
    private AuraRenderTypes(String name, class_293 format, class_293.class_5596 mode, int bufferSize,
                            boolean affectsCrumbling, boolean sortOnUpload,
                            Runnable setupState, Runnable clearState) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }

    /**
     * Unsynchronized HashMap holding one render type per distinct texture. Entries are never
     * removed.
     */
    private static final Map<class_2960, class_1921> CACHE = new HashMap<>();

    /** Aura quads sampled from {@code texture} (a particle shape), cached per texture. */
    public static class_1921 auraTranslucent(class_2960 texture) {
        // Every cached type shares this name string and differs only by texture. Apart from the
        // name, the state matches cosmeticTranslucent with one extra method_23603 call.
        return CACHE.computeIfAbsent(texture, tex -> method_24049(
                "manas_cosmetics_aura_translucent",
                class_290.field_1580,
                class_293.class_5596.field_27382,
                1536,
                true,
                true,
                class_1921.class_4688.method_23598()
                        .method_34578(field_29407)
                        .method_34577(new class_4668.class_4683(tex, false, false))
                        .method_23615(field_21370)
                        .method_23603(field_21345)
                        .method_23608(field_21383)
                        .method_23611(field_21385)
                        // Colour writes only, so overlapping billboards blend.
                        .method_23616(field_21350)
                        .method_23617(true)
        ));
    }
}
