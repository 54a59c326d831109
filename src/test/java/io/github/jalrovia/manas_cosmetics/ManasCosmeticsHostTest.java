package io.github.jalrovia.manas_cosmetics;

import static org.junit.jupiter.api.Assertions.*;

import dev.architectury.networking.NetworkManager;
import host.Host;
import io.github.jalrovia.manas_cosmetics.api.CosmeticSlot;
import io.github.jalrovia.manas_cosmetics.data.PlayerCosmeticData;
import io.github.jalrovia.manas_cosmetics.network.SyncCosmeticRegistryPayload;
import io.github.jalrovia.manas_cosmetics.network.SyncPlayerCosmeticsPayload;
import io.github.jalrovia.manas_cosmetics.network.SyncStoreInfoPayload;
import io.github.jalrovia.manas_cosmetics.network.SyncUnlockedPayload;
import io.github.jalrovia.manas_cosmetics.network.VersionHandshakePayload;
import io.github.jalrovia.manas_cosmetics.network.WardrobePayloads;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server half as the host runs it: join sync, equip through the client, handshake, restart. */
class ManasCosmeticsHostTest {
    static final List<Object> received = new ArrayList<>();

    static {
        // Stands in for the client's receivers, which are not in the build yet.
        NetworkManager.registerReceiver(NetworkManager.Side.S2C, SyncCosmeticRegistryPayload.TYPE, SyncCosmeticRegistryPayload.STREAM_CODEC, (p, c) -> received.add(p));
        NetworkManager.registerReceiver(NetworkManager.Side.S2C, SyncUnlockedPayload.TYPE, SyncUnlockedPayload.STREAM_CODEC, (p, c) -> received.add(p));
        NetworkManager.registerReceiver(NetworkManager.Side.S2C, SyncStoreInfoPayload.TYPE, SyncStoreInfoPayload.STREAM_CODEC, (p, c) -> received.add(p));
        NetworkManager.registerReceiver(NetworkManager.Side.S2C, SyncPlayerCosmeticsPayload.TYPE, SyncPlayerCosmeticsPayload.STREAM_CODEC, (p, c) -> received.add(p));
    }

    static <T> T last(Class<T> type) {
        for (int i = received.size() - 1; i >= 0; i--) if (type.isInstance(received.get(i))) return type.cast(received.get(i));
        return null;
    }

    @Test
    void joinEquipHandshakeAndRestart(@TempDir Path run) throws Exception {
        Path cosmetics = Files.createDirectories(run.resolve("config/manas_cosmetics/cosmetics"));
        Files.writeString(cosmetics.resolve("halo.json"), "{\"name\": \"Halo\", \"slot\": \"above_head\"}");
        Files.writeString(cosmetics.resolve("wings.json"), "{\"name\": \"Wings\", \"slot\": \"back\"}");
        received.clear();
        Host host = Host.start(run, "Steve", false);
        assertEquals(2, last(SyncCosmeticRegistryPayload.class).getEntries().size());
        assertTrue(last(SyncUnlockedPayload.class).getUnlocked().isEmpty());
        assertNotNull(last(SyncStoreInfoPayload.class));

        host.line("join Alex op");
        host.line("as Alex /manas_cosmetics unlock Steve manas_cosmetics:halo");
        assertEquals(List.of("manas_cosmetics:halo"), List.copyOf(last(SyncUnlockedPayload.class).getUnlocked()));
        NetworkManager.sendToServer(new WardrobePayloads.EquipPayload("above_head", "manas_cosmetics:halo", false));
        assertEquals("manas_cosmetics:halo", last(SyncPlayerCosmeticsPayload.class).equipped().get(CosmeticSlot.ABOVE_HEAD));
        NetworkManager.sendToServer(new WardrobePayloads.EquipPayload("back", "manas_cosmetics:wings", false));
        assertEquals("[manas_cosmetics] You haven't unlocked this cosmetic.", host.local.chat.get(host.local.chat.size() - 1));
        host.stop();

        host = Host.start(run, "Steve", false);
        assertEquals("manas_cosmetics:halo", PlayerCosmeticData.of(host.local).getEquipped(CosmeticSlot.ABOVE_HEAD).orElse(null));
        NetworkManager.sendToServer(new VersionHandshakePayload(Build.VERSION));
        assertNull(host.local.field_13987.disconnectReason);
        NetworkManager.sendToServer(new VersionHandshakePayload("0.9"));
        assertTrue(host.local.field_13987.disconnectReason.contains("does not match"));
        host.stop();
    }

    @Test
    void offlineCommandsAnswerAfterTheLineAndAfterARestart(@TempDir Path run) throws Exception {
        Host host = Host.start(run, "Steve", true);
        host.line("join Bob");
        host.line("quit Bob");
        host.line("/manas_cosmetics unlocked Bob");
        assertEquals("Bob (offline) has no cosmetics unlocked.", host.local.chat.get(host.local.chat.size() - 1));
        host.stop();
        host = Host.start(run, "Steve", true);
        host.line("/manas_cosmetics unlocked Bob");
        assertEquals("Bob (offline) has no cosmetics unlocked.", host.local.chat.get(host.local.chat.size() - 1));
        host.stop();
    }
}
