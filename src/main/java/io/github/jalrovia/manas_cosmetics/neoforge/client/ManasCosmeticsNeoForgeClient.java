package io.github.jalrovia.manas_cosmetics.neoforge.client;

import io.github.jalrovia.manas_cosmetics.client.renderer.ClientCosmeticModelCache;
import io.github.jalrovia.manas_cosmetics.client.renderer.CosmeticLayer;
import io.github.jalrovia.manas_cosmetics.client.renderer.PetCosmeticRenderer;
import io.github.jalrovia.manas_cosmetics.entity.EntityRegistry;
import io.github.jalrovia.manas_cosmetics.item.ItemRegistry;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/** NeoForge client-side event handlers (renderer registration, layers, BEWLR). */
@EventBusSubscriber(modid = "manas_cosmetics", value = Dist.CLIENT)
public final class ManasCosmeticsNeoForgeClient {

	private ManasCosmeticsNeoForgeClient() { }

	/**
	 * These static handlers are found through the class-level subscriber annotation and registered
	 * on the client only.
	 */
	@SubscribeEvent
	static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
		event.registerEntityRenderer(EntityRegistry.PET_COSMETIC.get(), PetCosmeticRenderer::new);
	}

	@SubscribeEvent
	static void onAddLayers(EntityRenderersEvent.AddLayers event) {
		// The layer is added to every player skin model, such as default and slim arms. Each layer
		// shares the same model cache.
		event.getSkins().forEach(skin -> {
			EntityRenderer<? extends Player> renderer = event.getSkin(skin);
			if (renderer instanceof PlayerRenderer playerRenderer) {
				playerRenderer.addLayer(new CosmeticLayer<>(
						playerRenderer, ClientCosmeticModelCache.get()));
			}
		});
	}

	@SubscribeEvent
	static void onRegisterClientExtensions(RegisterClientExtensionsEvent event) {
		// One renderer instance is created here and returned by every getCustomRenderer call for
		// the ticket item.
		BlockEntityWithoutLevelRenderer bewlr = new CosmeticTicketBEWLR();
		event.registerItem(new IClientItemExtensions() {
			@Override
			public BlockEntityWithoutLevelRenderer getCustomRenderer() {
				return bewlr;
			}
		}, ItemRegistry.COSMETIC_TICKET.get());
	}
}
