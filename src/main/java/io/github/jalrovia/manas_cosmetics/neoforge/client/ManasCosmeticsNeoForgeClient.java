/*
 * Client-only handlers, found through the EventBusSubscriber annotation, that connect the mod's
 * rendering to NeoForge. They bind PetCosmeticRenderer to the pet entity type, add a CosmeticLayer
 * to player skin renderers, and give the cosmetic ticket item a custom renderer. The handlers
 * share no state, and each reads its registry objects through get.
 */
package io.github.jalrovia.manas_cosmetics.neoforge.client;

import io.github.jalrovia.manas_cosmetics.client.renderer.ClientCosmeticModelCache;
import io.github.jalrovia.manas_cosmetics.client.renderer.CosmeticLayer;
import io.github.jalrovia.manas_cosmetics.client.renderer.PetCosmeticRenderer;
import io.github.jalrovia.manas_cosmetics.entity.EntityRegistry;
import io.github.jalrovia.manas_cosmetics.item.ItemRegistry;

import net.minecraft.class_1007;
import net.minecraft.class_1657;
import net.minecraft.class_756;
import net.minecraft.class_897;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/** NeoForge client-side event handlers (renderer registration, layers, BEWLR). */
@EventBusSubscriber(modid = "manas_cosmetics", value = Dist.CLIENT)
public final class ManasCosmeticsNeoForgeClient {

	/**
	 * The private constructor blocks instances; only the static handlers are used.
	 */
	private ManasCosmeticsNeoForgeClient() { }

	@SubscribeEvent
	static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
		event.registerEntityRenderer(EntityRegistry.PET_COSMETIC.get(), PetCosmeticRenderer::new);
	}

	@SubscribeEvent
	static void onAddLayers(EntityRenderersEvent.AddLayers event) {
		event.getSkins().forEach(skin -> {
			class_897<? extends class_1657> renderer = event.getSkin(skin);
			// Skins whose renderer is not a class_1007 are skipped. Each matching renderer gets
			// its own CosmeticLayer, built from the ClientCosmeticModelCache.get() result.
			if (renderer instanceof class_1007 playerRenderer) {
				playerRenderer.method_4046(new CosmeticLayer<>(
						playerRenderer, ClientCosmeticModelCache.get()));
			}
		});
	}

	@SubscribeEvent
	static void onRegisterClientExtensions(RegisterClientExtensionsEvent event) {
		// One CosmeticTicketBEWLR is created and captured by the anonymous extension, so every
		// getCustomRenderer call returns that same object.
		class_756 bewlr = new CosmeticTicketBEWLR();
		event.registerItem(new IClientItemExtensions() {
			@Override
			public class_756 getCustomRenderer() {
				return bewlr;
			}
		}, ItemRegistry.COSMETIC_TICKET.get());
	}
}
