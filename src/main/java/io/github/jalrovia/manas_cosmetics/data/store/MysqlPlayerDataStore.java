/*
 * Keeps each player's cosmetic data as one row of compressed NBT bytes in MySQL, keyed by the
 * UUID's string form and reached through a Hikari connection pool. The constructor builds the
 * three SQL strings from the table prefix. init opens the pool and creates the table, and must
 * finish before load, save or mutate run, since the pool is null until then. load, save and mutate
 * each borrow a connection and share the private read and write helpers. mutate alone runs in a
 * transaction, so two servers changing one player take turns instead of overwriting each other.
 */
package io.github.jalrovia.manas_cosmetics.data.store;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import io.github.jalrovia.manas_cosmetics.core.ManasCosmeticsConfig;
import io.github.jalrovia.manas_cosmetics.data.PlayerCosmeticData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;
import java.util.function.Consumer;

import javax.sql.DataSource;

import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@code mysql} backend: one row per player in {@code <prefix>players}, holding the same
 * gzip NBT the nbt backend writes to a file, in a database several servers share.
 */
public final class MysqlPlayerDataStore implements PlayerDataStore {
    private static final Logger LOGGER = LoggerFactory.getLogger("manas_cosmetics");
    private final ManasCosmeticsConfig.MysqlConfig config;
    /**
     * The table name is joined into the SQL text because a placeholder can only bind values, not
     * identifiers; a prefix of "mc_" gives the table "mc_players".
     */
    private final String sqlLoad;
    private final String sqlLock;
    private final String sqlSave;
    /**
     * Set only by init; until then every method except close would fail on null.
     */
    private HikariDataSource ds;

    public MysqlPlayerDataStore(ManasCosmeticsConfig.MysqlConfig config) {
        this.config = config;
        String table = config.tablePrefix() + "players";
        this.sqlLoad = "SELECT data FROM " + table + " WHERE uuid=?";
        // Within a transaction, FOR UPDATE holds the selected row's lock until commit, which is
        // what lets mutate hold the row from read to write.
        this.sqlLock = sqlLoad + " FOR UPDATE";
        // An upsert: uuid is the primary key, so the first save inserts and later saves replace
        // data in the same row with one statement.
        this.sqlSave = "INSERT INTO " + table + "(uuid, data) VALUES(?,?) ON DUPLICATE KEY UPDATE data=VALUES(data)";
    }

    @Override
    public void init(MinecraftServer server) throws SQLException {
        HikariConfig hc = new HikariConfig();
        hc.setPoolName("manas-cosmetics");
        // Named so the pool finds the driver even where DriverManager cannot see the mod's jars.
        hc.setDriverClassName("com.mysql.cj.jdbc.Driver");
        hc.setJdbcUrl("jdbc:mysql://" + config.host() + ":" + config.port() + "/" + config.database()
                + (config.properties().isEmpty() ? "" : "?" + config.properties()));
        hc.setUsername(config.username());
        hc.setPassword(config.password());
        hc.setMaximumPoolSize(config.poolSize());
        ds = new HikariDataSource(hc);
        // The first borrowed connection both checks the settings and creates the table; IF NOT
        // EXISTS leaves an existing table and its rows as they are.
        try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
            // VARCHAR(36) fits the 36-character form UUID.toString produces, and MEDIUMBLOB holds
            // up to 16 MiB per player.
            st.execute("CREATE TABLE IF NOT EXISTS " + config.tablePrefix()
                    + "players (uuid VARCHAR(36) NOT NULL,data MEDIUMBLOB NOT NULL,PRIMARY KEY (uuid)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
        } catch (SQLException e) {
            // Shuts the pool before rethrowing, so a failed start does not leave pool connections
            // open.
            ds.close();
            throw e;
        }
        LOGGER.info("[manas_cosmetics] Player data in MySQL at {}:{}/{} (tables '{}*').",
                config.host(), config.port(), config.database(), config.tablePrefix());
    }

    /** For the network sync, which signals through the same database. */
    public DataSource dataSource() {
        // Null if called before init.
        return ds;
    }

    /** A player without a row starts empty; a failed read throws rather than pass for empty. */
    @Override
    public void load(UUID uuid, PlayerCosmeticData target) {
        // Autocommit stays on here, so the read sees the last committed row and holds no lock.
        try (Connection c = ds.getConnection()) {
            read(c, sqlLoad, uuid, target);
        } catch (SQLException | IOException e) {
            // SQL and decode failures both become one unchecked exception naming the player, so no
            // failure passes for an empty record.
            throw new IllegalStateException("Unreadable player data of " + uuid, e);
        }
    }

    @Override
    public boolean save(UUID uuid, PlayerCosmeticData data) {
        // Unlike load, a failure is logged and reported as false, and the caller decides what to
        // do with the unsaved data.
        try (Connection c = ds.getConnection()) {
            write(c, uuid, data);
            return true;
        } catch (SQLException | IOException e) {
            LOGGER.error("[manas_cosmetics] Failed to save cosmetic data of {}", uuid, e);
            return false;
        }
    }

    /**
     * The row stays locked from the read to the write, so another server's change is not lost. A
     * transaction left uncommitted by a failure is rolled back by the pool when the connection returns.
     */
    @Override
    public boolean mutate(UUID uuid, Consumer<PlayerCosmeticData> mutation) {
        try (Connection c = ds.getConnection()) {
            // Without this each statement would commit alone and the FOR UPDATE lock would be
            // released before the write.
            c.setAutoCommit(false);
            // A fresh object filled from the locked row, so the mutation applies to what the
            // database holds now, not to a copy held in memory.
            PlayerCosmeticData data = new PlayerCosmeticData();
            read(c, sqlLock, uuid, data);
            // The mutation runs while the row is locked, so another server's mutate of the same
            // player waits for it; runtime exceptions it throws are not caught here.
            mutation.accept(data);
            write(c, uuid, data);
            c.commit();
            return true;
        } catch (SQLException | IOException e) {
            LOGGER.error("[manas_cosmetics] Failed to update cosmetic data of {}", uuid, e);
            return false;
        }
    }

    /**
     * Takes the caller's connection so it joins any open transaction; with no row, target is left
     * exactly as passed.
     */
    private static void read(Connection c, String sql, UUID uuid, PlayerCosmeticData target) throws SQLException, IOException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // One row at most can match, since uuid is the primary key.
                if (rs.next()) target.readNbt(class_2507.method_10629(new ByteArrayInputStream(rs.getBytes(1)), class_2505.method_53898()));
            }
        }
    }

    /**
     * The whole record is serialised in memory first, then sent as one parameter of a single
     * upsert.
     */
    private void write(Connection c, UUID uuid, PlayerCosmeticData data) throws SQLException, IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        class_2507.method_10634(data.toNbt(), bytes);
        try (PreparedStatement ps = c.prepareStatement(sqlSave)) {
            ps.setString(1, uuid.toString());
            ps.setBytes(2, bytes.toByteArray());
            ps.executeUpdate();
        }
    }

    @Override
    public void close() {
        // Guards against close being called when init never ran.
        if (ds != null) ds.close();
    }

    @Override
    public boolean isRemote() {
        return true;
    }
}
