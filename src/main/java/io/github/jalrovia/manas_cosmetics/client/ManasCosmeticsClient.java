/*
 * Wires up the client side of the cosmetics network protocol. init loads the two client configs,
 * then registers one receiver per server-to-client payload through s2c, which moves each handler
 * onto the client thread. Open-screen payloads pass a new screen to open. Sync payloads write into
 * ClientCosmeticState, PersonalTransforms, ClientStoreInfo, ManasGameRules or
 * ClientRegistryAssembler. Joining a world sends the version handshake, and quitting calls reset,
 * so nothing learnt on one server carries over to the next.
 */
package io.github.jalrovia.manas_cosmetics.client;

import dev.architectury.event.events.client.ClientPlayerEvent;
import dev.architectury.networking.NetworkManager;

import io.github.jalrovia.manas_cosmetics.Build;
import io.github.jalrovia.manas_cosmetics.client.gui.CosmeticEditorScreen;
import io.github.jalrovia.manas_cosmetics.client.gui.CrateBuilderScreen;
import io.github.jalrovia.manas_cosmetics.client.gui.KitBuilderScreen;
import io.github.jalrovia.manas_cosmetics.client.gui.WardrobeScreen;
import io.github.jalrovia.manas_cosmetics.client.renderer.AnimationTransitionTracker;
import io.github.jalrovia.manas_cosmetics.client.renderer.ClientCosmeticModelCache;
import io.github.jalrovia.manas_cosmetics.client.renderer.PetCosmeticRenderer;
import io.github.jalrovia.manas_cosmetics.core.ManasGameRules;
import io.github.jalrovia.manas_cosmetics.network.CrateBuilderPayloads;
import io.github.jalrovia.manas_cosmetics.network.EditTransformPayloads;
import io.github.jalrovia.manas_cosmetics.network.KitBuilderPayloads;
import io.github.jalrovia.manas_cosmetics.network.SyncCosmeticRegistryPayload;
import io.github.jalrovia.manas_cosmetics.network.SyncPetCollisionPayload;
import io.github.jalrovia.manas_cosmetics.network.SyncPlayerCosmeticsPayload;
import io.github.jalrovia.manas_cosmetics.network.SyncStoreInfoPayload;
import io.github.jalrovia.manas_cosmetics.network.SyncUnlockedPayload;
import io.github.jalrovia.manas_cosmetics.network.VersionHandshakePayload;
import io.github.jalrovia.manas_cosmetics.network.WardrobePayloads;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Client setup shared by both loaders: the S2C receivers, the join handshake and the reset on leave. */
public final class ManasCosmeticsClient {

    private ManasCosmeticsClient() {}

    public static void init() {
        // The configs load before any receiver exists, so they are in place before a payload can
        // open a screen that reads them.
        AuraClientConfig.load();
        WardrobeClientConfig.load();

        s2c(CrateBuilderPayloads.OpenCrateBuilderS2CPayload.TYPE, CrateBuilderPayloads.OpenCrateBuilderS2CPayload.STREAM_CODEC, p -> open(new CrateBuilderScreen(p)));
        s2c(KitBuilderPayloads.OpenKitBuilderS2CPayload.TYPE, KitBuilderPayloads.OpenKitBuilderS2CPayload.STREAM_CODEC, p -> open(new KitBuilderScreen(p)));
        // Both editor payloads open CosmeticEditorScreen; the personal one adds true as a second
        // argument.
        s2c(EditTransformPayloads.OpenEditorS2CPayload.TYPE, EditTransformPayloads.OpenEditorS2CPayload.STREAM_CODEC, p -> open(new CosmeticEditorScreen(p.cosmeticId())));
        s2c(EditTransformPayloads.OpenPersonalEditorS2CPayload.TYPE, EditTransformPayloads.OpenPersonalEditorS2CPayload.STREAM_CODEC,
                p -> open(new CosmeticEditorScreen(p.cosmeticId(), true)));
        s2c(WardrobePayloads.OpenWardrobeS2CPayload.TYPE, WardrobePayloads.OpenWardrobeS2CPayload.STREAM_CODEC, p -> open(new WardrobeScreen()));

        s2c(EditTransformPayloads.SyncPersonalTransformsPayload.TYPE, EditTransformPayloads.SyncPersonalTransformsPayload.STREAM_CODEC,
                p -> PersonalTransforms.sync(p.targetPlayer(), p.overrides()));
        s2c(SyncPetCollisionPayload.TYPE, SyncPetCollisionPayload.STREAM_CODEC,
                p -> ManasGameRules.setClientPetPlayerCollision(p.playerCollision()));
        s2c(SyncStoreInfoPayload.TYPE, SyncStoreInfoPayload.STREAM_CODEC, ClientStoreInfo::accept);
        // Each sync handler replaces its whole part of the state, so a later payload overrides an
        // earlier one instead of merging with it.
        s2c(SyncUnlockedPayload.TYPE, SyncUnlockedPayload.STREAM_CODEC, p -> ClientCosmeticState.get().setUnlocked(p.getUnlocked()));
        s2c(SyncPlayerCosmeticsPayload.TYPE, SyncPlayerCosmeticsPayload.STREAM_CODEC, ClientCosmeticState.get()::applyPlayer);
        s2c(WardrobePayloads.SyncPresetsPayload.TYPE, WardrobePayloads.SyncPresetsPayload.STREAM_CODEC,
                p -> ClientCosmeticState.get().setPresets(p.names()));
        // Registry payloads go to ClientRegistryAssembler instead of being stored directly.
        s2c(SyncCosmeticRegistryPayload.TYPE, SyncCosmeticRegistryPayload.STREAM_CODEC, ClientRegistryAssembler::accept);

        // The server disconnects a client that has not told its version within its grace period.
        ClientPlayerEvent.CLIENT_PLAYER_JOIN.register(player -> NetworkManager.sendToServer(new VersionHandshakePayload(Build.VERSION)));
        ClientPlayerEvent.CLIENT_PLAYER_QUIT.register(player -> reset());
    }

    /** The payload is handled on the client thread, as every state here is read by the renderers. */
    private static <T extends class_8710> void s2c(class_8710.class_9154<T> type, class_9139<class_9129, T> codec, Consumer<T> handler) {
        // Only the handler call is queued; whatever it touches, such as screens or the state the
        // renderers read, is reached only on the client thread.
        NetworkManager.registerReceiver(NetworkManager.Side.S2C, type, codec, (p, context) -> context.queue(() -> handler.accept(p)));
    }

    private static void open(class_437 screen) {
        class_310.method_1551().method_1507(screen);
    }

    /** Drops everything learnt from the server, so the next one starts clean. */
    private static void reset() {
        // Each cache is emptied on its own, so a new cache added to the client also needs a line
        // here or it will keep data from the previous server.
        ManasGameRules.resetClientState();
        PersonalTransforms.clearAll();
        ClientRegistryAssembler.reset();
        ClientCosmeticState.get().clear();
        // ClientStoreInfo is cleared by accepting an empty payload with no URL and empty maps.
        ClientStoreInfo.accept(new SyncStoreInfoPayload("", Map.of(), Map.of()));
        // The model cache is emptied by replacing its contents with empty collections.
        ClientCosmeticModelCache.get().replaceAll(List.of(), Map.of());
        AnimationTransitionTracker.clear();
        PetCosmeticRenderer.clearAnimState();
    }
}
