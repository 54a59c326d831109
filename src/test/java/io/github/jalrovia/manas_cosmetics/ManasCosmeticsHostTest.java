/*
 * Runs the mod's server side inside the test host across one or more starts that share one run
 * directory. The first test loads two cosmetic files, then has another operator unlock one
 * cosmetic for the local player. It equips that cosmetic through a client packet and sees a
 * second, locked one refused. After a restart it checks that the equip persisted and that the
 * version handshake accepts the build version and disconnects on a mismatch. The second test
 * checks that an offline player is answered by name both before and after a restart.
 */
package io.github.jalrovia.manas_cosmetics;

import static org.junit.jupiter.api.Assertions.*;

import dev.architectury.networking.NetworkManager;
import host.Host;
import io.github.jalrovia.manas_cosmetics.api.CosmeticSlot;
import io.github.jalrovia.manas_cosmetics.client.ClientCosmeticState;
import io.github.jalrovia.manas_cosmetics.client.ClientStoreInfo;
import io.github.jalrovia.manas_cosmetics.data.PlayerCosmeticData;
import io.github.jalrovia.manas_cosmetics.network.VersionHandshakePayload;
import io.github.jalrovia.manas_cosmetics.network.WardrobePayloads;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server half as the host runs it: join sync, equip through the client, handshake, restart. */
class ManasCosmeticsHostTest {
    @Test
    void joinEquipHandshakeAndRestart(@TempDir Path run) throws Exception {
        Path cosmetics = Files.createDirectories(run.resolve("config/manas_cosmetics/cosmetics"));
        // Only the halo gives a `store_url`; the wings file leaves it out, so the store lookup is
        // asserted for the halo alone.
        Files.writeString(cosmetics.resolve("halo.json"), "{\"name\": \"Halo\", \"slot\": \"above_head\", \"store_url\": \"https://shop.example/halo\"}");
        Files.writeString(cosmetics.resolve("wings.json"), "{\"name\": \"Wings\", \"slot\": \"back\"}");
        Host host = Host.start(run, "Steve", false);
        ClientCosmeticState client = ClientCosmeticState.get();
        // Both cosmetic files are synced to the client at start, but none are unlocked yet.
        assertEquals(2, client.getAvailableCosmetics().size());
        assertTrue(client.getUnlocked().isEmpty());
        assertEquals("https://shop.example/halo", ClientStoreInfo.storeUrl("manas_cosmetics:halo").orElseThrow());

        host.line("join Alex op");
        // Alex is joined with "op" so the unlock command is accepted; the target is the local
        // player Steve, whose client state then shows the unlock.
        host.line("as Alex /manas_cosmetics unlock Steve manas_cosmetics:halo");
        assertEquals(Set.of("manas_cosmetics:halo"), client.getUnlocked());
        // The assertion reads client state straight after the send, so the host must deliver the
        // packet and sync the result back before `sendToServer` returns.
        NetworkManager.sendToServer(new WardrobePayloads.EquipPayload("above_head", "manas_cosmetics:halo", false));
        assertEquals(Optional.of("manas_cosmetics:halo"), client.getEquipped(CosmeticSlot.ABOVE_HEAD));
        NetworkManager.sendToServer(new WardrobePayloads.EquipPayload("back", "manas_cosmetics:wings", false));
        // Wings were never unlocked, so the equip is refused and the newest chat line carries the
        // refusal.
        assertEquals("[manas_cosmetics] You haven't unlocked this cosmetic.", host.local.chat.get(host.local.chat.size() - 1));
        host.stop();

        // A second start on the same run directory must reload Steve's saved data; the halo is
        // still equipped after the restart.
        host = Host.start(run, "Steve", false);
        assertEquals("manas_cosmetics:halo", PlayerCosmeticData.of(host.local).getEquipped(CosmeticSlot.ABOVE_HEAD).orElse(null));
        NetworkManager.sendToServer(new VersionHandshakePayload(Build.VERSION));
        assertNull(host.local.field_13987.disconnectReason);
        // Any version string other than `Build.VERSION` makes the server set a disconnect reason
        // naming the mismatch.
        NetworkManager.sendToServer(new VersionHandshakePayload("0.9"));
        assertTrue(host.local.field_13987.disconnectReason.contains("does not match"));
        host.stop();
    }

    @Test
    void offlineCommandsAnswerAfterTheLineAndAfterARestart(@TempDir Path run) throws Exception {
        Host host = Host.start(run, "Steve", true);
        host.line("join Bob");
        // Bob joins and quits first, so the server has seen his name before he is queried offline.
        host.line("quit Bob");
        host.line("/manas_cosmetics unlocked Bob");
        assertEquals("Bob (offline) has no cosmetics unlocked.", host.local.chat.get(host.local.chat.size() - 1));
        host.stop();
        // After the restart Bob is never online again, yet his name still resolves and gets the
        // same offline answer.
        host = Host.start(run, "Steve", true);
        host.line("/manas_cosmetics unlocked Bob");
        assertEquals("Bob (offline) has no cosmetics unlocked.", host.local.chat.get(host.local.chat.size() - 1));
        host.stop();
    }
}
