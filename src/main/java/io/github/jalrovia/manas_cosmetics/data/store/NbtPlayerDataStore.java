/*
 * Keeps each player's cosmetic data as an NBT file named after the UUID, in a playerdata directory
 * that init resolves from the server and creates. init must run first, since dir is null until
 * then. load reads the file only if it exists, and save writes a temporary file, then moves it
 * into place.
 */
package io.github.jalrovia.manas_cosmetics.data.store;

import io.github.jalrovia.manas_cosmetics.data.PlayerCosmeticData;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import net.minecraft.class_2507;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The {@code nbt} backend: one gzip NBT file per player in {@code config/manas_cosmetics/playerdata/}. */
public final class NbtPlayerDataStore implements PlayerDataStore {
    private static final Logger LOGGER = LoggerFactory.getLogger("manas_cosmetics");
    /**
     * Null until init runs.
     */
    private Path dir;

    @Override
    public void init(MinecraftServer server) throws IOException {
        dir = server.method_3831().resolve("config").resolve("manas_cosmetics").resolve("playerdata");
        // Succeeds when the directories already exist, so repeated starts are fine.
        Files.createDirectories(dir);
    }

    /** A player without a file starts empty; an unreadable file throws rather than pass for empty. */
    @Override
    public void load(UUID uuid, PlayerCosmeticData target) {
        Path file = dir.resolve(uuid + ".dat");
        // With no file, target keeps whatever the caller put in it.
        if (!Files.exists(file)) return;
        try {
            target.readNbt(class_2507.method_30613(file));
        } catch (IOException e) {
            throw new UncheckedIOException("Unreadable player data " + file, e);
        }
    }

    /** Written beside the old file and moved over it, so a crash never leaves half a file. */
    @Override
    public boolean save(UUID uuid, PlayerCosmeticData data) {
        Path file = dir.resolve(uuid + ".dat");
        // Kept in the same directory, so the move is a rename within one file system, which an
        // atomic move needs; if the move cannot be atomic it throws and save returns false.
        Path tmp = dir.resolve(uuid + ".dat.tmp");
        try {
            class_2507.method_30614(data.toNbt(), tmp);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException e) {
            LOGGER.error("[manas_cosmetics] Failed to save cosmetic data to {}", file, e);
            return false;
        }
    }

    /**
     * Nothing stays open between calls, so there is nothing to release.
     */
    @Override
    public void close() {
    }
}
