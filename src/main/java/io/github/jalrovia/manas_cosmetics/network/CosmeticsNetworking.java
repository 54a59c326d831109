/*
 * Registers the server-to-client payload types on a dedicated server and sends cosmetic updates to
 * chosen recipients. syncToTrackers reaches the player and every other player in the same world,
 * while personal transforms go to everyone online. When a player has no server, both fall back to
 * sending to that player alone.
 */
package io.github.jalrovia.manas_cosmetics.network;

import dev.architectury.networking.NetworkManager;
import dev.architectury.platform.Platform;
import dev.architectury.utils.Env;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_3222;
import net.minecraft.class_8710;

/** Payload registration and the sends that go to a player and everyone who can see them. */
public final class CosmeticsNetworking {
    private CosmeticsNetworking() {}

    /**
     * Must run before any of these payloads is sent from a dedicated server.
     */
    public static void registerCommon() {
        // A client registers these types with its receivers; registering them again there would
        // clash, so only a dedicated server declares them here.
        if (Platform.getEnvironment() != Env.SERVER) return;
        NetworkManager.registerS2CPayloadType(CrateBuilderPayloads.OpenCrateBuilderS2CPayload.TYPE, CrateBuilderPayloads.OpenCrateBuilderS2CPayload.STREAM_CODEC);
        NetworkManager.registerS2CPayloadType(KitBuilderPayloads.OpenKitBuilderS2CPayload.TYPE, KitBuilderPayloads.OpenKitBuilderS2CPayload.STREAM_CODEC);
        NetworkManager.registerS2CPayloadType(EditTransformPayloads.OpenEditorS2CPayload.TYPE, EditTransformPayloads.OpenEditorS2CPayload.STREAM_CODEC);
        NetworkManager.registerS2CPayloadType(EditTransformPayloads.OpenPersonalEditorS2CPayload.TYPE, EditTransformPayloads.OpenPersonalEditorS2CPayload.STREAM_CODEC);
        NetworkManager.registerS2CPayloadType(EditTransformPayloads.SyncPersonalTransformsPayload.TYPE, EditTransformPayloads.SyncPersonalTransformsPayload.STREAM_CODEC);
        NetworkManager.registerS2CPayloadType(SyncPetCollisionPayload.TYPE, SyncPetCollisionPayload.STREAM_CODEC);
        NetworkManager.registerS2CPayloadType(SyncStoreInfoPayload.TYPE, SyncStoreInfoPayload.STREAM_CODEC);
        NetworkManager.registerS2CPayloadType(SyncUnlockedPayload.TYPE, SyncUnlockedPayload.STREAM_CODEC);
        NetworkManager.registerS2CPayloadType(SyncCosmeticRegistryPayload.TYPE, SyncCosmeticRegistryPayload.STREAM_CODEC);
        NetworkManager.registerS2CPayloadType(SyncPlayerCosmeticsPayload.TYPE, SyncPlayerCosmeticsPayload.STREAM_CODEC);
        NetworkManager.registerS2CPayloadType(WardrobePayloads.OpenWardrobeS2CPayload.TYPE, WardrobePayloads.OpenWardrobeS2CPayload.STREAM_CODEC);
        NetworkManager.registerS2CPayloadType(WardrobePayloads.SyncPresetsPayload.TYPE, WardrobePayloads.SyncPresetsPayload.STREAM_CODEC);
    }

    /** The player's cosmetics, to the player itself and to everyone in its world. */
    public static void syncToTrackers(class_3222 sp) {
        // Recipients are picked by world, not by who is actually tracking the player; see
        // selfAndTrackers.
        NetworkManager.sendToPlayers(selfAndTrackers(sp), SyncPlayerCosmeticsPayload.of(sp));
    }

    /**
     * Personal transforms go to every online player: nothing re-sends them when tracking starts,
     * and the sender needs them to roll back a refused edit.
     */
    public static void syncPersonalTransformsToTrackers(class_3222 sp) {
        // Null when there is no server; the payload then reaches only the sender.
        var server = sp.method_5682();
        class_8710 payload = EditTransformPayloads.SyncPersonalTransformsPayload.of(sp);
        if (server == null) NetworkManager.sendToPlayer(sp, payload);
        else NetworkManager.sendToPlayers(server.method_3760().method_14571(), payload);
    }

    /**
     * Sends a payload already built, to one recipient only, without rebuilding it.
     */
    public static void sendSyncToPlayer(SyncPlayerCosmeticsPayload payload, class_3222 recipient) {
        NetworkManager.sendToPlayer(recipient, payload);
    }

    private static List<class_3222> selfAndTrackers(class_3222 sp) {
        // Copied into an ArrayList because List.of is immutable; the player itself always comes
        // first.
        List<class_3222> out = new ArrayList<>(List.of(sp));
        var server = sp.method_5682();
        // With no server, the list holds only the player.
        if (server == null) return out;
        for (class_3222 other : server.method_3760().method_14571()) {
            // Compared by identity: the player is skipped so it is not sent twice, and only
            // players whose world object is the same one are added. With A and B in one world and
            // C in another, syncToTrackers(A) reaches A and B.
            if (other != sp && other.method_37908() == sp.method_37908()) out.add(other);
        }
        return out;
    }
}
