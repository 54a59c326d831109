/*
 * Declares the deferred entity-type register for the manas_cosmetics namespace, holding the single
 * pet cosmetic type. The type exists only after register() runs during mod setup.
 */
package io.github.jalrovia.manas_cosmetics.entity;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_7924;

public final class EntityRegistry {
    /**
     * Entries added here are only queued; they reach the game's registry when register() is
     * called.
     */
    public static final DeferredRegister<class_1299<?>> ENTITY_TYPES =
            DeferredRegister.create("manas_cosmetics", class_7924.field_41266);

    // A small box: pets are models of any shape, and the box only matters for picking and pushing.
    public static final RegistrySupplier<class_1299<PetCosmeticEntity>> PET_COSMETIC = ENTITY_TYPES.register(
            "pet_cosmetic",
            () -> class_1299.class_1300.<PetCosmeticEntity>method_5903(PetCosmeticEntity::new, class_1311.field_17715)
                    .method_17687(0.6f, 0.8f).method_5905("pet_cosmetic")
    );

    /**
     * Only static members, so no instances.
     */
    private EntityRegistry() {}

    /**
     * Must run once during mod setup, before PET_COSMETIC's supplier is read.
     */
    public static void register() {
        ENTITY_TYPES.register();
    }
}
