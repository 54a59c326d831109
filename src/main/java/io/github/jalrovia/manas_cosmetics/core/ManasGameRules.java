package io.github.jalrovia.manas_cosmetics.core;

import dev.architectury.networking.NetworkManager;

import io.github.jalrovia.manas_cosmetics.ManasCosmetics;
import io.github.jalrovia.manas_cosmetics.api.CosmeticSlot;
import io.github.jalrovia.manas_cosmetics.data.PlayerCosmeticData;
import io.github.jalrovia.manas_cosmetics.network.CosmeticsNetworking;
import io.github.jalrovia.manas_cosmetics.network.SyncPetCollisionPayload;

import net.minecraft.class_1657;
import net.minecraft.class_1928;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * The {@code manasCosmeticsUnlockAll} world gamerule — an "unlock the whole catalogue" switch — plus the
 * pet-collision state shared between server and client.
 */
public final class ManasGameRules {
    private ManasGameRules() {}

    /** When {@code true}, every cosmetic is treated as unlocked. */
    public static class_1928.class_4313<class_1928.class_4310> UNLOCK_ALL;

    public static void register() {
        // Repeated calls keep the first rule object instead of registering the same rule name a
        // second time.
        if (UNLOCK_ALL != null) return;
        UNLOCK_ALL = class_1928.method_8359("manasCosmeticsUnlockAll",
                class_1928.class_5198.field_24094,
                class_1928.class_4310.method_20760(false, ManasGameRules::onChanged));
    }

    /** @see #setClientPetPlayerCollision */
    private static volatile boolean clientPetPlayerCollision = true;

    /**
     * Whether pets collide with {@code player}. On the server this reads the player's own data; on the
     * client it returns the synced value.
     */
    public static boolean petsCollideWith(class_1657 player) {
        // Only a server-side player reads its own saved data. Any other player instance gets the
        // one synced flag, whichever player was passed in.
        if (player instanceof class_3222 sp)
            return PlayerCosmeticData.of(sp).hasPetCollision();
        return clientPetPlayerCollision;
    }

    /** Client-side gate for {@link #petsCollideWith} — driven by {@code SyncPetCollisionPayload}. */
    public static boolean isClientPetCollisionOn() {
        return clientPetPlayerCollision;
    }

    /** Updates the client gate (on {@code SyncPetCollisionPayload}, or once the local data loads). */
    public static void setClientPetPlayerCollision(boolean value) {
        clientPetPlayerCollision = value;
    }

    /** Resets per-world client state on disconnect so a stale pet-collision value doesn't outlive the session. */
    public static void resetClientState() {
        // Resetting to true matches the field's starting value, so every new session begins with
        // collision on until a sync arrives.
        clientPetPlayerCollision = true;
    }

    /** Pushes a player's pet-collision trait to their own client only (it's local-facing, not broadcast). */
    public static void sendPetCollisionToPlayer(class_3222 player) {
        NetworkManager.sendToPlayer(player,
                new SyncPetCollisionPayload(
                        PlayerCosmeticData.of(player).hasPetCollision()));
    }

    /** Whether the world/server is currently running in unlock-all mode. */
    public static boolean isUnlockAll(MinecraftServer server) {
        // Before register() has run, or with no server, unlock-all reads as off.
        if (UNLOCK_ALL == null || server == null) return false;
        return server.method_3767().method_8355(UNLOCK_ALL);
    }

    /** Sets unlock-all; the gamerule's change callback re-syncs / reconciles every online player. */
    public static void set(MinecraftServer server, boolean value) {
        // Requires register() to have run and a non-null server; this path checks neither.
        server.method_3767().method_20746(UNLOCK_ALL).method_20758(value, server);
    }

    /** Flipping the gamerule re-syncs every online player; turning it OFF also reconciles ownership. */
    private static void onChanged(MinecraftServer server, class_1928.class_4310 value) {
        boolean on = value.method_20753();
        for (class_3222 sp : server.method_3760().method_14571()) {
            if (on) {
                // ON: they suddenly have everything — just push the full unlocked catalogue to their client.
                ManasCosmetics.sendUnlockedToPlayer(sp);
            } else {
                // OFF: strip whatever they only had because of unlock-all, so ownership returns to the truth.
                reconcileToOwned(sp);
            }
        }
    }

    /**
     * Reconciles a player's persisted cosmetic state back to what they genuinely own: strips loadouts
     * and presets that are no longer unlocked, then refreshes the unlocked list, presets and pet.
     */
    public static void reconcileToOwned(class_3222 sp) {
        PlayerCosmeticData data = PlayerCosmeticData.of(sp);
        // The pet slot is read before sanitising because sanitising may clear it, and only the
        // before/after pair shows that the pet was stripped.
        boolean hadPet = !data.getEquipped(CosmeticSlot.PET).isEmpty();
        data.sanitiseAgainstUnlocked();
        data.sanitisePresetsAgainstUnlocked();
        // Saved before despawning and syncing, so everything sent to clients matches what is
        // persisted.
        PlayerCosmeticData.persist(sp);

        // If the equipped pet was stripped, despawn its entity now.
        if (hadPet && data.getEquipped(CosmeticSlot.PET).isEmpty())
            PetManager.get().despawn(sp);

        // Authoritative unlocked list, then presets, then re-broadcast whatever survived as rendered cosmetics.
        ManasCosmetics.sendUnlockedToPlayer(sp);
        ManasCosmetics.sendPresetsToPlayer(sp);
        CosmeticsNetworking.syncToTrackers(sp);
    }
}
