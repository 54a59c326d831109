package io.github.jalrovia.manas_cosmetics.core;

import io.github.jalrovia.manas_cosmetics.ManasCosmetics;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Refuses to let a client stay on a server unless both run <b>exactly</b> the same {@code manas_cosmetics}
 * build. A client that reports a different version is disconnected; a client that sends no version
 * handshake within {@link #GRACE_MS} of joining is disconnected as out of date.
 */
public final class VersionGate {
    /** How long a client may stay connected without completing the version handshake before it's refused. */
    private static final long GRACE_MS = 15_000L;

    /** Players who have joined but not yet completed the handshake, keyed by UUID → join deadline (ms). */
    private static final Map<UUID, Long> PENDING = new ConcurrentHashMap<>();

    private VersionGate() {}

    /** Start counting toward the handshake deadline. */
    public static void onJoin(class_3222 player) {
        // The deadline is absolute: joining at t ms gives t + 15000. Joining again replaces the
        // earlier deadline.
        PENDING.put(player.method_5667(), System.currentTimeMillis() + GRACE_MS);
    }

    /** Stop counting and drop the player. */
    public static void onQuit(class_3222 player) {
        PENDING.remove(player.method_5667());
    }

    /** Handles the client's reported version: accepted when it matches exactly, otherwise disconnected. */
    public static void onHandshake(class_3222 player, String clientVersion) {
        // Removed before the version check, so a mismatching client is refused here only and never
        // again by tick.
        PENDING.remove(player.method_5667()); // handshake arrived — the deadline is moot.
        // Exact match only: "1.0.7 " or "1.0.7-beta" are refused.
        if (matches(clientVersion, "1.0.7")) return;
        ManasCosmetics.LOGGER.info(
                "[manas_cosmetics] Refused {}: client build {} != server build {}",
                player.method_5477().getString(), clientVersion, "1.0.7");
        disconnect(player,
                "Your Manas Cosmetics version does not match this server's.\n\nServer: 1.0.7\nYou:    " + clientVersion
                        + "\n\nPlease update Manas Cosmetics to join.");
    }

    /**
     * Server-tick timeout: anyone still pending past {@link #GRACE_MS} is a client without the handshake
     * and is refused as out of date.
     */
    public static void tick(MinecraftServer server) {
        // Skips the clock read and the scan when nobody is waiting.
        if (PENDING.isEmpty()) return;
        long now = System.currentTimeMillis();
        PENDING.entrySet().removeIf(entry -> {
            // The comparison is strict, so an entry whose deadline equals now is resolved this
            // tick.
            if (now < entry.getValue()) return false; // still within grace.
            // A player no longer online is just dropped from the map, without a message.
            class_3222 player = server.method_3760().method_14602(entry.getKey()); // gone ⇒ quit.
            if (player != null) {
                ManasCosmetics.LOGGER.info(
                        "[manas_cosmetics] Refused {}: no version handshake (client predates it); server build {}",
                        player.method_5477().getString(), "1.0.7");
                disconnect(player,
                        "Your Manas Cosmetics version is out of date and does not match this server's.\n\nServer: 1.0.7\n\nPlease update Manas Cosmetics to join.");
            }
            return true; // resolved either way.
        });
    }

    /** Exact-match on the peer's <b>full string</b> — any difference is a mismatch. */
    private static boolean matches(String clientVersion, String serverVersion) {
        // Called on the server string, so a null client version is a mismatch rather than an
        // exception.
        return serverVersion.equals(clientVersion);
    }

    /** Closes the player's connection with the given message. */
    private static void disconnect(class_3222 player, String message) {
        player.field_13987.method_52396(class_2561.method_43470(message));
    }
}
