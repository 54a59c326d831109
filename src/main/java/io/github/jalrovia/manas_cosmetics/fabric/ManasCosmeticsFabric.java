/*
 * Fabric common entry point: runs the shared ManasCosmetics.init, then attaches default attributes
 * to the pet entity type.
 */
package io.github.jalrovia.manas_cosmetics.fabric;

import io.github.jalrovia.manas_cosmetics.ManasCosmetics;
import io.github.jalrovia.manas_cosmetics.entity.EntityRegistry;
import io.github.jalrovia.manas_cosmetics.entity.PetCosmeticEntity;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;

/** Fabric common bootstrap: runs the shared init and registers the pet's default attributes. */
public final class ManasCosmeticsFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        ManasCosmetics.init();
        // Pairs the PET_COSMETIC type with the attribute set built by
        // PetCosmeticEntity.createAttributes.
        FabricDefaultAttributeRegistry.register(
                EntityRegistry.PET_COSMETIC.get(),
                PetCosmeticEntity.createAttributes()
        );
    }
}
