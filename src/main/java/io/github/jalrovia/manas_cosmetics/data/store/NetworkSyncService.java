package io.github.jalrovia.manas_cosmetics.data.store;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.sql.DataSource;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cross-server "profile changed" bus for the shared database mode.
 *
 * <p>Each server, after it writes a player's profile to the shared database,
 * inserts a tiny {@code reload} row. Every server polls that table and hands
 * any of the named players who are online on <em>it</em> to the reload callback.
 *
 * <p>The bus carries <em>only</em> {@code player_uuid} — never profile data.
 * Failures are swallowed: a missed signal just means one stale reload.
 *
 * <p>Signals are pruned after {@value #MESSAGE_TTL_MS}ms so the table stays bounded.
 */
public final class NetworkSyncService {

    private static final Logger LOGGER = LoggerFactory.getLogger("manas_cosmetics");

    /** How long a signal sits before being pruned. */
    private static final long MESSAGE_TTL_MS = 60_000L;

    private final DataSource ds;
    private final String prefix;
    private final String serverId;
    private final long pollMillis;
    private final MinecraftServer server;
    private final Consumer<UUID> onRemoteChange;

    private final String sqlInsert;
    private final String sqlPoll;
    private final String sqlPrune;

    /**
     * Every {@code messages.id} up to this one is processed. It trails the reads by one poll, since a
     * lower auto-increment id can commit after a higher one was read.
     */
    private final AtomicLong lastSeenId = new AtomicLong(0);
    /** The highest id the last poll read, and the ids above the cursor already handed on. */
    private long lastReadId;
    private Set<Long> handledIds = new HashSet<>();
    private ScheduledExecutorService scheduler;

    public NetworkSyncService(DataSource ds, String prefix, String serverId, long pollMillis,
                              MinecraftServer server, Consumer<UUID> onRemoteChange) {
        this.ds = ds;
        this.prefix = prefix;
        // An id of "auto" in any case gets a random suffix, so each boot stamps a fresh id.
        // "auto-" plus a 36-character uuid is 41 characters, which fits the VARCHAR(64) column.
        this.serverId = "auto".equalsIgnoreCase(serverId) ? "auto-" + UUID.randomUUID() : serverId;
        this.pollMillis = pollMillis;
        this.server = server;
        this.onRemoteChange = onRemoteChange;

        this.sqlInsert = "INSERT INTO " + prefix + "messages(server_id, player_uuid, kind, created_at) VALUES(?,?,?,?)";
        // The server_id<>? filter drops this server's own signals. ORDER BY id makes the last row
        // read the highest id, which becomes the new cursor.
        this.sqlPoll = "SELECT id, player_uuid FROM " + prefix + "messages WHERE id>? AND server_id<>? ORDER BY id";
        // created_at is the writer's wall clock, but the cutoff uses this server's clock.
        this.sqlPrune = "DELETE FROM " + prefix + "messages WHERE created_at < ?";
    }

    /** The (resolved) id this server stamps signals with. */
    public String serverId() {
        return serverId;
    }

    /** Ensure the messages table, skip the backlog, and start polling. */
    public void start() throws SQLException {
        try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS " + prefix
                + "messages (id BIGINT NOT NULL AUTO_INCREMENT,server_id VARCHAR(64) NOT NULL,player_uuid VARCHAR(36) NOT NULL,kind VARCHAR(32) NOT NULL,created_at BIGINT NOT NULL,PRIMARY KEY (id),KEY idx_messages_created (created_at)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
            // Start after the current head: signals written before this boot are skipped.
            try (ResultSet rs = st.executeQuery("SELECT COALESCE(MAX(id),0) FROM " + prefix + "messages")) {
                // COALESCE yields 0 on an empty table, so every later id is read.
                if (rs.next()) lastSeenId.set(rs.getLong(1));
            }
        }

        // One thread means polls never overlap, so the cursor is only read and advanced by one
        // poll at a time. The daemon thread does not keep the JVM alive.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "manas-cosmetics-netsync");
            t.setDaemon(true);
            return t;
        });
        // With a fixed delay, the next poll starts pollMillis after the previous one ends, so slow
        // queries never pile up. pollMillis must be positive or scheduling throws.
        scheduler.scheduleWithFixedDelay(this::poll, pollMillis, pollMillis, TimeUnit.MILLISECONDS);
        LOGGER.info("[manas_cosmetics] Network sync active (server id '{}', poll {}ms).", serverId, pollMillis);
    }

    /**
     * Called after a change to {@code uuid}'s profile is written by this server.
     * Inserts a {@code reload} signal that every other server will apply.
     */
    public void publishReload(UUID uuid) {
        // Each call opens its own connection. Failures are only logged, so callers never see an
        // exception.
        try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement(sqlInsert)) {
            ps.setString(1, serverId);
            ps.setString(2, uuid.toString());
            ps.setString(3, "reload");
            ps.setLong(4, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            LOGGER.warn("[manas_cosmetics] Failed to publish network-sync message for {}", uuid, e);
        }
    }

    /**
     * One poll tick (scheduler thread): collect unseen foreign signals, advance the
     * cursor, pass the named online players to the reload callback, and prune. Any
     * failure is swallowed so the loop keeps running.
     */
    private void poll() {
        try {
            long from = lastSeenId.get();
            long maxId = from;
            List<UUID> affected = new ArrayList<>();
            Set<Long> handled = new HashSet<>(handledIds);

            try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement(sqlPoll)) {
                ps.setLong(1, from);
                ps.setString(2, serverId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // The cursor moves past rows even when their uuid is malformed, so bad
                        // rows are not re-read every tick.
                        maxId = rs.getLong(1);
                        if (!handled.add(maxId)) continue;
                        try {
                            affected.add(UUID.fromString(rs.getString(2)));
                        } catch (IllegalArgumentException ignored) {
                            // Skip rows with a malformed uuid.
                        }
                    }
                }
            }
            // If the query throws, this line is not reached and the same rows are retried next
            // tick. The cursor advances before any callback, so a failing reload is never
            // replayed. It moves to what the previous poll read, so a row that commits late below
            // that is still read next tick; the rows read twice are skipped through handledIds.
            lastSeenId.set(Math.max(from, lastReadId));
            lastReadId = maxId;
            handled.removeIf(id -> id <= lastSeenId.get());
            handledIds = handled;

            // affected is not de-duplicated, so a player with several signals is reloaded once per
            // signal.
            for (UUID uuid : affected) {
                // The callback runs only for uuids this lookup returns non-null for.
                if (server.method_3760().method_14602(uuid) != null) {
                    try {
                        onRemoteChange.accept(uuid);
                    } catch (Throwable t) {
                        LOGGER.warn("[manas_cosmetics] Network-sync reload failed for {}", uuid, t);
                    }
                }
            }

            // Every server prunes every tick, deleting rows from any server. For example, at
            // now=1,000,000 the cutoff is 940,000.
            prune();
        } catch (Throwable t) {
            LOGGER.warn("[manas_cosmetics] Network-sync poll error (will retry).", t);
        }
    }

    /** Drop signals older than {@link #MESSAGE_TTL_MS}. */
    private void prune() {
        try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement(sqlPrune)) {
            ps.setLong(1, System.currentTimeMillis() - MESSAGE_TTL_MS);
            ps.executeUpdate();
        } catch (SQLException e) {
            // Debug level, since a skipped prune only delays cleanup until the next tick.
            LOGGER.debug("[manas_cosmetics] Network-sync prune skipped", e);
        }
    }

    public void stop() {
        if (scheduler != null) {
            // A poll in progress is interrupted. Nulling the field makes a repeated stop a no-op.
            scheduler.shutdownNow();
            scheduler = null;
        }
    }
}
