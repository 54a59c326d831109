package io.github.jalrovia.manas_cosmetics.integration.luckperms;

import java.util.List;
import java.util.Set;

import net.minecraft.class_3222;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a player's LuckPerms groups. LuckPerms is an optional dependency: its API types are referenced
 * only from {@link LuckPermsKitGroups}, which is touched only after {@link #present()} has found the API
 * with {@code Class.forName(..., false)}, so this class links fine when LuckPerms is absent.
 *
 * <p>When LuckPerms is absent, {@link #groupsOf} returns an empty set and {@link #loadedGroupNames} an
 * empty list. Every LuckPerms call is also guarded, so an internal failure is logged and yields an empty
 * result instead of an error.
 *
 * <p><b>Group names are returned LOWERCASE.</b> Callers must lowercase anything they compare against them.
 */
public final class LuckPermsKits {
    private static final Logger LOGGER = LoggerFactory.getLogger("manas_cosmetics/luckperms");

    private LuckPermsKits() {}

    /** Whether the LuckPerms API is on the classpath (soft dependency). */
    public static boolean available() {
        // Probes on every call; the result is not cached.
        return present();
    }

    /** The player's inherited group names, lowercased. Empty when LuckPerms is absent or the lookup fails. */
    public static Set<String> groupsOf(class_3222 player) {
        // A null player returns before the probe and is never passed to LuckPerms.
        if (player == null || !present()) return Set.of();
        try {
            return LuckPermsKitGroups.groupsOf(player);
        } catch (Throwable t) {
            LOGGER.warn("LuckPerms group lookup failed for {} (ignored).", player.method_7334().getName(), t);
            return Set.of();
        }
    }

    /**
     * Every group LuckPerms currently has loaded into memory, lowercased and sorted. Empty when LuckPerms
     * is absent or the listing fails.
     */
    public static List<String> loadedGroupNames() {
        if (!present()) return List.of();
        try {
            return LuckPermsKitGroups.loadedGroupNames();
        } catch (Throwable t) {
            LOGGER.warn("LuckPerms group listing failed (ignored).", t);
            return List.of();
        }
    }

    /**
     * Probes for the LuckPerms API by name without initializing it; any failure to find it yields
     * {@code false}.
     */
    private static boolean present() {
        try {
            // False skips static initialization. Using this class's loader checks the same
            // classpath that LuckPermsKitGroups would link against.
            Class.forName("net.luckperms.api.LuckPerms", false, LuckPermsKits.class.getClassLoader());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
