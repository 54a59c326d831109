/*
 * Runs MysqlPlayerDataStore against a live database, using a table prefix unique to each test
 * instance so runs never see each other's rows. In one test a full host uses the mysql backend
 * with network sync turned on. A second store and a NetworkSyncService on the same tables act as
 * another server, and changes must cross in both directions. The other test checks that concurrent
 * mutate calls on one row are serialised, so neither write is lost. Each test must assign other,
 * because teardown drops the tables through it and then closes it.
 */
package io.github.jalrovia.manas_cosmetics.data.store;

import static org.junit.jupiter.api.Assertions.*;

import host.Host;
import io.github.jalrovia.manas_cosmetics.core.ManasCosmeticsConfig;
import io.github.jalrovia.manas_cosmetics.data.PlayerCosmeticData;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shared MariaDB store (.ci/run starts it): one host here, the other server played by hand. */
class MysqlPlayerDataStoreTest {
    /**
     * The nanoTime in hex gives every test its own table names, since JUnit creates a new instance
     * for each test method.
     */
    final String prefix = "t" + Long.toHexString(System.nanoTime()) + "_";
    MysqlPlayerDataStore other;

    MysqlPlayerDataStore open(Path run) throws Exception {
        MysqlPlayerDataStore s = new MysqlPlayerDataStore(new ManasCosmeticsConfig.MysqlConfig("localhost", 3306, "test", "root", "", prefix, 2, ""));
        s.init(new MinecraftServer(run));
        return s;
    }

    @AfterEach
    void dropTables() throws Exception {
        // Teardown drops both prefixed tables through other's data source, which is why every test
        // opens other first.
        try (Connection c = other.dataSource().getConnection()) {
            c.createStatement().execute("DROP TABLE IF EXISTS " + prefix + "players, " + prefix + "messages");
        }
        other.close();
    }

    @Test
    void twoServersShareUnlocksAndSignalChanges(@TempDir Path run, @TempDir Path run2) throws Exception {
        Path config = Files.createDirectories(run.resolve("config/manas_cosmetics/cosmetics"));
        Files.writeString(config.resolve("halo.json"), "{\"name\": \"Halo\", \"slot\": \"above_head\"}");
        Files.writeString(config.resolve("wings.json"), "{\"name\": \"Wings\", \"slot\": \"back\"}");
        // The settings choose the mysql backend with the same prefix and network sync polling
        // every second, so the host reads and signals through these tables.
        Files.writeString(config.resolveSibling("settings.json"), "{\"player_data_backend\": \"mysql\", \"mysql\": {\"host\": \"localhost\", "
                + "\"database\": \"test\", \"table_prefix\": \"" + prefix + "\"}, \"network_sync\": {\"enabled\": true, \"poll_interval_seconds\": 1}}");
        Host host = Host.start(run, "Steve", false);
        UUID steve = host.local.method_5667();

        // The other server: its own store and sync on the same tables, with Steve online there too.
        other = open(run2);
        MinecraftServer server2 = new MinecraftServer(run2);
        server2.method_3760().add(new class_3222(server2, steve, "Steve"));
        LinkedBlockingQueue<UUID> signals = new LinkedBlockingQueue<>();
        // signals::add collects each UUID that sync2 is told to reload, which lets the test wait
        // on the queue.
        NetworkSyncService sync2 = new NetworkSyncService(other.dataSource(), prefix, "other", 200, server2, signals::add);
        sync2.start();

        // mutate writes straight to the shared row; publishReload then announces the change to the
        // other server.
        assertTrue(other.mutate(steve, d -> d.unlock("halo")));
        sync2.publishReload(steve);
        // Polls for up to 5 seconds, ticking the host every 100 ms so it gets the chance to pick
        // up the message and reload the player.
        long until = System.currentTimeMillis() + 5000;
        while (!PlayerCosmeticData.of(host.local).isUnlocked("halo") && System.currentTimeMillis() < until) {
            Thread.sleep(100);
            host.tick(1);
        }
        assertTrue(PlayerCosmeticData.of(host.local).isUnlocked("halo"));

        host.line("join Alex op");
        // The operator command changes the player's data on the host; sync2 must hand the player's
        // UUID to signals within 5 seconds.
        host.line("as Alex /manas_cosmetics unlock Steve manas_cosmetics:wings");
        assertEquals(steve, signals.poll(5, TimeUnit.SECONDS));
        // A fresh object is loaded straight from the row, so both unlocks must be stored and not
        // only held in the host's memory.
        PlayerCosmeticData seen = new PlayerCosmeticData();
        other.load(steve, seen);
        assertTrue(seen.isUnlocked("halo") && seen.isUnlocked("wings"));
        sync2.stop();
        host.stop();
    }

    @Test
    void mutateKeepsTheRowLockedUntilItsWrite(@TempDir Path run) throws Exception {
        other = open(run);
        UUID uuid = UUID.randomUUID();
        // The row is created first so both mutate calls find it.
        assertTrue(other.save(uuid, new PlayerCosmeticData()));
        CountDownLatch inside = new CountDownLatch(1);
        // The slow mutate releases the latch from inside its edit, then keeps the row for another
        // 300 ms.
        CompletableFuture<Boolean> slow = CompletableFuture.supplyAsync(() -> other.mutate(uuid, d -> {
            d.unlock("halo");
            inside.countDown();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }));
        inside.await();
        // This mutate starts while the slow one still holds the row; if it did not wait, one
        // unlock would overwrite the other and the final check would fail.
        assertTrue(other.mutate(uuid, d -> d.unlock("wings")));
        assertTrue(slow.get());
        PlayerCosmeticData d = new PlayerCosmeticData();
        other.load(uuid, d);
        assertTrue(d.isUnlocked("halo") && d.isUnlocked("wings"));
    }
}
