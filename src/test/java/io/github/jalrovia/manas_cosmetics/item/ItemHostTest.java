/*
 * Starts a host with two cosmetic definitions, lets an operator command give items to the local
 * player, then uses inventory slot 0 and reads the newest chat line. A ticket unlocks its cosmetic
 * once and is spent. A crate key wins a cosmetic, but a key whose crate has nothing left to win
 * stays in the inventory.
 */
package io.github.jalrovia.manas_cosmetics.item;

import static org.junit.jupiter.api.Assertions.*;

import host.Host;
import io.github.jalrovia.manas_cosmetics.data.PlayerCosmeticData;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tickets and crate keys as an operator gives them and the local player right-clicks them. */
class ItemHostTest {
    static Host start(Path run) throws Exception {
        Path cosmetics = Files.createDirectories(run.resolve("config/manas_cosmetics/cosmetics"));
        Files.writeString(cosmetics.resolve("halo.json"), "{\"name\": \"Halo\", \"slot\": \"above_head\"}");
        Files.writeString(cosmetics.resolve("wings.json"), "{\"name\": \"Wings\", \"slot\": \"back\"}");
        return Host.start(run, "Steve", true);
    }

    static String use(Host host, int slot) throws Exception {
        host.line("use " + slot);
        // The reply is taken as the last chat line, so every use is expected to print a message.
        return host.local.chat.get(host.local.chat.size() - 1);
    }

    @Test
    void ticketUnlocksItsCosmeticOnceAndIsKeptWhenOwned(@TempDir Path run) throws Exception {
        Host host = start(run);
        host.line("/manas_cosmetics giveitem Steve halo");
        // Two tickets are given; after the first is spent, the count of 1 left after the second
        // use shows the already-owned ticket was not consumed.
        host.line("/manas_cosmetics giveitem Steve halo");
        assertEquals("[manas_cosmetics] Unlocked Halo!", use(host, 0));
        assertEquals(Set.of("manas_cosmetics:halo"), PlayerCosmeticData.of(host.local).getUnlocked());
        assertEquals("[manas_cosmetics] You already own Halo.", use(host, 0));
        assertEquals(1, host.local.method_31548().field_7547.get(0).method_7947());
        host.stop();
    }

    @Test
    void keyOpensItsCrateAndIsKeptOnceNothingIsLeft(@TempDir Path run) throws Exception {
        Host host = start(run);
        // The crate holds only wings, and givekey with 2 gives two keys.
        for (String l : List.of("crate create box Mystery Box", "crate additem box wings", "crate givekey Steve box 2"))
            host.line("/manas_cosmetics " + l);
        assertEquals("[manas_cosmetics] You won Wings!", use(host, 0));
        assertEquals("[manas_cosmetics] You already own every cosmetic in Mystery Box.", use(host, 0));
        // One key was spent winning wings; the other remains after the crate had nothing left to
        // give.
        assertEquals(1, host.local.method_31548().field_7547.get(0).method_7947());
        host.stop();
    }
}
