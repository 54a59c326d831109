/*
 * Runs the shared ManasCosmetics setup when the mod is constructed, then subscribes the attribute
 * handler to the mod event bus. Client setup runs only on the client distribution.
 */
package io.github.jalrovia.manas_cosmetics.neoforge;

import io.github.jalrovia.manas_cosmetics.ManasCosmetics;
import io.github.jalrovia.manas_cosmetics.client.ManasCosmeticsClient;
import io.github.jalrovia.manas_cosmetics.entity.EntityRegistry;
import io.github.jalrovia.manas_cosmetics.entity.PetCosmeticEntity;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;

@Mod("manas_cosmetics")
public final class ManasCosmeticsNeoForge {

	public ManasCosmeticsNeoForge(IEventBus modBus) {
		ManasCosmetics.init();

		modBus.addListener(ManasCosmeticsNeoForge::registerAttributes);

		// This check keeps a dedicated server from running ManasCosmeticsClient.init.
		if (FMLEnvironment.dist == Dist.CLIENT) {
			ManasCosmeticsClient.init();
		}
	}

	private static void registerAttributes(EntityAttributeCreationEvent event) {
		// Registers the attributes built from PetCosmeticEntity.createAttributes, finished by
		// method_26866, for the pet cosmetic entity type.
		event.put(EntityRegistry.PET_COSMETIC.get(), PetCosmeticEntity.createAttributes().method_26866());
	}
}
