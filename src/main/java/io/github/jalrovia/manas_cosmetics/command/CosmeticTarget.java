package io.github.jalrovia.manas_cosmetics.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import io.github.jalrovia.manas_cosmetics.ManasCosmetics;
import io.github.jalrovia.manas_cosmetics.data.PlayerCosmeticData;
import io.github.jalrovia.manas_cosmetics.network.CosmeticsNetworking;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;

import net.minecraft.class_2168;
import net.minecraft.class_2300;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3312;
import net.minecraft.server.MinecraftServer;

/**
 * Resolves the player argument of the cosmetic commands to a {@link UUID}, a display name, and —
 * when the player is online — the live {@link class_3222}.
 *
 * <p>Resolution order for a reference:
 * <ol>
 *   <li>UUID (with or without dashes): the connected player with that UUID, otherwise an offline
 *       target named from the profile cache (or by the reference itself),</li>
 *   <li>online player by name,</li>
 *   <li>player name in the server's profile cache,</li>
 *   <li>failure.</li>
 * </ol>
 */
public final class CosmeticTarget {

    /** Brigadier argument name for the entity-selector form of the player argument. */
    public static final String ARG = "player";

    /** Brigadier argument name for the free-text form: a name or a UUID. */
    public static final String ARG_RAW = "player_ref";

    /** A bare UUID in either of the forms Minecraft uses: dashless and dashed. */
    private static final Pattern DASHLESS_UUID = Pattern.compile("(?i)[0-9a-f]{32}");
    /**
     * Only strings matching one of these exact layouts are parsed as UUIDs. Anything else falls
     * through to name lookup.
     */
    private static final Pattern DASHED_UUID =
            Pattern.compile("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    private static final SimpleCommandExceptionType ERROR_NO_TARGET =
            new SimpleCommandExceptionType(class_2561.method_43470(
                    "No player found. Give an online player's name, an entity selector, or a UUID (with or without dashes)."));

    private final MinecraftServer server;
    private final UUID uuid;
    private final String name;
    /** Non-null precisely when the target is connected right now. */
    private final class_3222 player;

    private CosmeticTarget(MinecraftServer server, UUID uuid, String name, class_3222 player) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
        this.player = player;
    }

    /**
     * Resolves the target of a command. When the selector argument was parsed it is tried first;
     * otherwise the free-text reference argument is resolved.
     *
     * @throws CommandSyntaxException when no matching player can be found
     */
    public static CosmeticTarget resolve(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        MinecraftServer server = ctx.getSource().method_9211();
        // The command offers either a selector node or a free-text node. Only the one actually
        // parsed is present.
        if (hasArgument(ctx, ARG)) {
            class_2300 selector = ctx.getArgument(ARG, class_2300.class);
            try {
                return of(server, selector.method_9811(ctx.getSource()));
            } catch (CommandSyntaxException noneOnline) {
                // No online match: a bare name or UUID may still name an offline player.
                // An @-selector keeps its original error.
                String raw = rawArgument(ctx, ARG);
                // Only a name or UUID typed into the selector slot gets the offline fallback.
                // Selectors such as @p or @a rethrow the selector's own error.
                if (raw != null && !raw.startsWith("@")) {
                    return fromReference(server, raw);
                }
                throw noneOnline;
            }
        }
        return fromReference(server, StringArgumentType.getString(ctx, ARG_RAW));
    }

    private static CosmeticTarget fromReference(MinecraftServer server, String reference)
            throws CommandSyntaxException {
        // Surrounding whitespace is ignored. Blank input fails the same way as an unknown player.
        String ref = reference.trim();
        if (ref.isEmpty()) throw ERROR_NO_TARGET.create();

        // UUID forms are tried before names, so input matching a UUID pattern is never looked up
        // as a name.
        UUID uuid = parseUuid(ref);
        if (uuid != null) {
            class_3222 online = server.method_3760().method_14602(uuid);
            if (online != null) return of(server, online);
            // Offline: use the cached name, or the reference itself when none is known.
            String name = lookupName(server, uuid).orElse(ref);
            return new CosmeticTarget(server, uuid, name, null);
        }

        class_3222 online = server.method_3760().method_14566(ref);
        if (online != null) return of(server, online);

        class_3312 cache = server.method_3793();
        // The profile cache may be absent. Name lookup then ends in the same failure as an unknown
        // name.
        if (cache != null) {
            Optional<GameProfile> profile = cache.method_14515(ref);
            if (profile.isPresent()) {
                GameProfile p = profile.get();
                return new CosmeticTarget(server, p.getId(), p.getName() == null ? ref : p.getName(), null);
            }
        }
        throw ERROR_NO_TARGET.create();
    }

    /** Parses a UUID in either dashed or dashless form, or returns null. */
    private static UUID parseUuid(String ref) {
        if (DASHLESS_UUID.matcher(ref).matches()) {
            String hex = ref.toLowerCase(Locale.ROOT);
            // Reinserts dashes at the 8-4-4-4-12 boundaries: 32 hex chars split at offsets 8, 12,
            // 16 and 20.
            ref = hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16)
                    + "-" + hex.substring(16, 20) + "-" + hex.substring(20);
        } else if (!DASHED_UUID.matcher(ref).matches()) {
            return null;
        }
        try {
            return UUID.fromString(ref);
        } catch (IllegalArgumentException notAUuid) {
            return null;
        }
    }

    private static Optional<String> lookupName(MinecraftServer server, UUID uuid) {
        class_3312 cache = server.method_3793();
        if (cache == null) return Optional.empty();
        // Empty or null cached names count as unknown, so the caller falls back to the typed
        // reference.
        return cache.method_14512(uuid).map(GameProfile::getName).filter(n -> n != null && !n.isEmpty());
    }

    private static CosmeticTarget of(MinecraftServer server, class_3222 player) {
        return new CosmeticTarget(server, player.method_5667(), player.method_5477().getString(), player);
    }

    /** Whether the context parsed a node with the given name. */
    private static boolean hasArgument(CommandContext<class_2168> ctx, String name) {
        for (ParsedCommandNode<class_2168> node : ctx.getNodes()) {
            if (name.equals(node.getNode().getName())) return true;
        }
        return false;
    }

    /** The raw text a node consumed as typed, or null when that node was not parsed. */
    private static String rawArgument(CommandContext<class_2168> ctx, String name) {
        for (ParsedCommandNode<class_2168> node : ctx.getNodes()) {
            if (name.equals(node.getNode().getName())) {
                // The substring the node consumed, e.g. "Steve" or "@p".
                return node.getRange().get(ctx.getInput());
            }
        }
        return null;
    }

    public UUID uuid() { return uuid; }
    public String name() { return name; }
    public boolean isOnline() { return player != null; }

    /** "Steve" or "Steve (offline)". */
    public String describe() {
        return isOnline() ? name : name + " (offline)";
    }

    /**
     * The live player; when the target is offline, reports a failure to the source and returns
     * null. For operations that need the player object rather than just data.
     */
    public class_3222 requireOnline(class_2168 source, String action) {
        // The failure message is sent here, and null is still returned; callers must stop on null.
        if (player == null) {
            source.method_9213(class_2561.method_43470("Cannot " + action + ": " + name
                    + " is offline and this needs a live inventory. Ownership commands (unlock, revoke, kit grant) do work on offline players."));
        }
        return player;
    }

    /**
     * Reads data via the same path for online and offline targets, so callers never have to
     * duplicate the "is it in memory" branch.
     */
    public <R> void read(Function<PlayerCosmeticData, R> reader,
                         Consumer<R> report) {
        // Online targets are read synchronously on the caller's thread. Offline targets are read
        // on the storage thread, and report runs later on the server thread, after read has
        // returned.
        if (player != null) {
            report.accept(reader.apply(PlayerCosmeticData.of(player)));
            return;
        }
        PlayerCosmeticData.onStorageThread(() -> {
            R result = reader.apply(PlayerCosmeticData.readOffline(uuid));
            onServerThread(() -> report.accept(result));
        });
    }

    /**
     * Mutates data via the same path for online and offline targets, batching every change into one
     * write and one client push.
     */
    public <R> void apply(Function<PlayerCosmeticData, R> mutation,
                          boolean syncTrackers, Outcome<R> outcome) {
        if (player != null) {
            PlayerCosmeticData data = PlayerCosmeticData.of(player);
            R result = mutation.apply(data);
            // The data is persisted before the clients are pushed, and both happen before the
            // outcome is reported.
            PlayerCosmeticData.persist(player);
            pushToClients(player, syncTrackers);
            outcome.report(result, true);
            return;
        }
        PlayerCosmeticData.onStorageThread(() -> {
            // A one-element array lets the lambda hand its result out. The result stays null if
            // the mutation never ran.
            var captured = new Object[1];
            boolean stored = PlayerCosmeticData.mutateOffline(uuid, data -> captured[0] = mutation.apply(data));
            @SuppressWarnings("unchecked")
            R result = (R) captured[0];
            // A player who joined while we were writing holds data our write just made stale —
            // reload it so the change is not lost.
            boolean nowOnline = stored && PlayerCosmeticData.reloadIfOnline(server, uuid);
            onServerThread(() -> {
                if (nowOnline) {
                    // The player may have left again by the time this runs on the server thread.
                    class_3222 joined = server.method_3760().method_14602(uuid);
                    if (joined != null) pushToClients(joined, syncTrackers);
                }
                // Reported whether or not the write was stored; stored tells the caller which.
                outcome.report(result, stored);
            });
        });
    }

    /** Client push for a player we now know is connected. */
    private static void pushToClients(class_3222 target, boolean syncTrackers) {
        ManasCosmetics.sendUnlockedToPlayer(target);
        if (syncTrackers) {
            CosmeticsNetworking.syncToTrackers(target);
        }
    }

    private void onServerThread(Runnable work) {
        // Runs inline when already on the server thread, otherwise queues the work onto it.
        if (server.method_18854()) work.run();
        else server.execute(work);
    }

    /** Receives the mutation's result and whether it was stored. */
    @FunctionalInterface
    public interface Outcome<R> {
        void report(R result, boolean stored);
    }

    /** Tells the admin a write was refused and nothing changed. */
    public void reportWriteFailure(class_2168 source, String what) {
        source.method_9213(class_2561.method_43470("Could not save " + what + " for " + name
                + " — nothing was changed. The player data store rejected the write; check the server log."));
    }
}
