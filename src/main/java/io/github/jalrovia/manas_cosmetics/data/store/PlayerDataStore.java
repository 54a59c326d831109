package io.github.jalrovia.manas_cosmetics.data.store;

import io.github.jalrovia.manas_cosmetics.data.PlayerCosmeticData;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

/**
 * Storage abstraction for per-player cosmetic ownership/equip state.
 */
public interface PlayerDataStore {

    /** Prepare any backing resources. May throw on misconfiguration. */
    void init(MinecraftServer server) throws Exception;

    /** Load a player's data into {@code target}. */
    void load(UUID uuid, PlayerCosmeticData target);

    /** Persist a player's data. Returns whether the write succeeded. */
    boolean save(UUID uuid, PlayerCosmeticData data);

    /**
     * Read-modify-write of a player's record. Defaults to load-into-fresh-data,
     * apply {@code mutation}, then {@link #save}; returns whether the write succeeded.
     */
    default boolean mutate(UUID uuid, Consumer<PlayerCosmeticData> mutation) {
        // The mutation starts from a fresh object, so it sees only what load filled in.
        PlayerCosmeticData data = new PlayerCosmeticData();
        load(uuid, data);
        mutation.accept(data);
        // load and save are separate calls with no lock between them, so a write landing in
        // between is replaced by this save.
        return save(uuid, data);
    }

    /** Release resources. */
    void close();

    /** Whether this store is a shared backend whose data other servers can change. */
    default boolean isRemote() {
        // Defaults to false, so a store must override this to be treated as shared.
        return false;
    }
}
