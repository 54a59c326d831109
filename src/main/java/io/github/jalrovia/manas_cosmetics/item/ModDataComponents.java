package io.github.jalrovia.manas_cosmetics.item;

import com.mojang.serialization.Codec;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import net.minecraft.class_7924;
import net.minecraft.class_9135;
import net.minecraft.class_9331;

/**
 * Data components carried by this mod's items; they hold persistent per-stack state such as the bound
 * cosmetic or crate id.
 */
public final class ModDataComponents {
    /**
     * Each component has a persistent string codec, so the value is saved with the stack, and a
     * network string codec, so it is synced to clients.
     */
    public static final DeferredRegister<class_9331<?>> COMPONENTS =
            DeferredRegister.create("manas_cosmetics", class_7924.field_49659);

    // The cosmetic id a ticket is bound to.
    public static final RegistrySupplier<class_9331<String>> COSMETIC_ID =
            COMPONENTS.register("cosmetic_id", () -> class_9331.<String>method_57873()
                    .method_57881(Codec.STRING).method_57882(class_9135.field_48554)
                    .method_57880());

    // The crate id a key opens.
    public static final RegistrySupplier<class_9331<String>> CRATE_ID =
            COMPONENTS.register("crate_id", () -> class_9331.<String>method_57873()
                    .method_57881(Codec.STRING).method_57882(class_9135.field_48554)
                    .method_57880());

    // The display name, kept on the stack so the item name reads naturally regardless of what the
    // underlying crate id is. Stored alongside the id purely for display.
    public static final RegistrySupplier<class_9331<String>> CRATE_NAME =
            COMPONENTS.register("crate_name", () -> class_9331.<String>method_57873()
                    .method_57881(Codec.STRING).method_57882(class_9135.field_48554)
                    .method_57880());

    private ModDataComponents() {}

    public static void register() {
        // Must run before any ticket or key is created, because create() resolves these suppliers
        // through get().
        COMPONENTS.register();
    }
}
