package io.github.jalrovia.manas_cosmetics.fabric.client;

import io.github.jalrovia.manas_cosmetics.client.ManasCosmeticsClient;
import io.github.jalrovia.manas_cosmetics.client.renderer.ClientCosmeticModelCache;
import io.github.jalrovia.manas_cosmetics.client.renderer.CosmeticLayer;
import io.github.jalrovia.manas_cosmetics.client.renderer.CosmeticTicketItemRenderer;
import io.github.jalrovia.manas_cosmetics.client.renderer.DeferredWorldFx;
import io.github.jalrovia.manas_cosmetics.client.renderer.PetCosmeticRenderer;
import io.github.jalrovia.manas_cosmetics.entity.EntityRegistry;
import io.github.jalrovia.manas_cosmetics.item.ItemRegistry;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1007;

/**
 * Client-only Fabric bootstrap, wired directly against fabric-rendering-v1:
 *
 * <ul>
 *   <li>{@link LivingEntityFeatureRendererRegistrationCallback} registers a {@link CosmeticLayer} on every
 *       player renderer as it is constructed.</li>
 *   <li>{@link WorldRenderEvents#AFTER_ENTITIES} runs the foot-anchored render pass for the local player.</li>
 *   <li>The pet cosmetic entity renderer and the cosmetic ticket item renderer are registered.</li>
 * </ul>
 */
public final class ManasCosmeticsFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Shared client setup runs before any renderer hooks below are registered.
        ManasCosmeticsClient.init();

        // Install the layer onto every player renderer instance the game constructs.
        LivingEntityFeatureRendererRegistrationCallback.EVENT.register(
                (entityType, renderer, registrationHelper, context) -> {
                    // The callback fires for every living-entity renderer, so this check restricts
                    // the layer to player renderers only.
                    if (renderer instanceof class_1007 playerRenderer) {
                        // Each player renderer instance gets its own layer. All layers receive
                        // ClientCosmeticModelCache.get() at construction time, so that call must
                        // already work when renderers are built.
                        registrationHelper.register(new CosmeticLayer<>(
                                playerRenderer,
                                ClientCosmeticModelCache.get()
                        ));
                    }
                }
        );

        // World effects queued during the frame are replayed at its end.
        WorldRenderEvents.START.register(ctx -> DeferredWorldFx.beginFrame());
        WorldRenderEvents.LAST.register(ctx -> CosmeticLayer.drainDeferredWorldEffects());

        // Foot-anchored render pass for the local player, run after all entities are drawn.
        WorldRenderEvents.AFTER_ENTITIES.register(ctx -> CosmeticLayer.renderLocalPlayerFootAnchored(
                ctx.matrixStack(),
                ctx.consumers(),
                ctx.camera(),
                ctx.tickCounter().method_60637(false)
        ));

        // Pet cosmetic entity renderer.
        EntityRendererRegistry.register(EntityRegistry.PET_COSMETIC.get(), PetCosmeticRenderer::new);

        // Cosmetic ticket item renderer.
        BuiltinItemRendererRegistry.INSTANCE.register(
                ItemRegistry.COSMETIC_TICKET.get(),
                (stack, mode, poseStack, bufferSource, light, overlay) ->
                        CosmeticTicketItemRenderer.render(stack, mode, poseStack, bufferSource, light, overlay)
        );
    }
}
