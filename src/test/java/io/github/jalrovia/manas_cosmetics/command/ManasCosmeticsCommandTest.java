/*
 * Runs the /manas_cosmetics command tree through the host's dispatcher as chat input. One host is
 * shared by every test: Steve, the local player, and Alex, who passes the operator checks. The run
 * helper clears the player's chat, dispatches the command, and joins the replies into one string.
 * Anything a test creates, such as kits, crates or unlocks, stays in this host for the tests that
 * run after it, so each test uses its own ids.
 */
package io.github.jalrovia.manas_cosmetics.command;

import static org.junit.jupiter.api.Assertions.*;

import host.Host;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.class_3222;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManasCosmeticsCommandTest {
    @TempDir
    static Path dir;
    static Host host;
    static class_3222 steve, alex;

    /** Commands reach the mod through the host's dispatcher, as typed in chat. */
    @BeforeAll
    static void start() throws Exception {
        Path cosmetics = Files.createDirectories(dir.resolve("config/manas_cosmetics/cosmetics"));
        Files.writeString(cosmetics.resolve("halo.json"), "{\"name\": \"Halo\", \"slot\": \"above_head\"}");
        Files.writeString(cosmetics.resolve("wings.json"), "{\"name\": \"Wings\", \"slot\": \"back\"}");
        host = Host.start(dir, "Steve", false);
        steve = host.local;
        alex = host.join("Alex", true, false);
    }

    static String run(class_3222 p, String args) {
        // Clearing first means the returned text holds only this command's replies.
        p.chat.clear();
        // Empty args send the bare command, and the first test reads that reply as the help text.
        host.run(p, "manas_cosmetics" + (args.isEmpty() ? "" : " " + args));
        return String.join("\n", p.chat);
    }

    @Test
    void helpListsOperatorCommandsOnlyForOperators() throws Exception {
        String help = run(steve, "");
        assertTrue(help.contains("/manas_cosmetics kit claim <kit_id>"));
        assertFalse(help.contains("Operator commands"));
        assertTrue(run(alex, "help").contains("/manas_cosmetics give <player> <id>"));
    }

    @Test
    void unknownIdsAreRefused() throws Exception {
        assertEquals("Unknown kit: nope", run(steve, "kit claim nope"));
        assertEquals("Unknown crate: nope", run(steve, "crate info nope"));
        // A bare id gets the manas_cosmetics namespace before it is looked up, so "nope" is
        // reported as manas_cosmetics:nope.
        assertEquals("Unknown cosmetic id: manas_cosmetics:nope", run(steve, "personalise nope"));
        assertEquals("Unknown cosmetic id: manas_cosmetics:hat", run(alex, "give Steve manas_cosmetics:hat"));
        assertTrue(run(alex, "kit reset Ghost").startsWith("No player found"));
    }

    @Test
    void operatorCommandsNeedLevelTwo() {
        for (String cmd : new String[] {"list", "give Steve x", "kit create a A", "crate reserve x"}) {
            // For a non-operator these subcommands fail to parse, because Brigadier leaves out
            // nodes whose requirement fails, instead of showing a permission message.
            assertTrue(run(steve, cmd).startsWith("Incorrect argument for command"), cmd);
        }
    }

    @Test
    void operatorCreatesAKitOnlyAnOperatorMayClaim() throws Exception {
        assertTrue(run(alex, "kit create starter_pack Starter Pack").startsWith("Created kit 'starter_pack'"));
        assertTrue(run(steve, "kit list").contains("  starter_pack (Starter Pack) [operator-only]"));
        assertEquals("Kit 'Starter Pack' can only be granted by an operator.", run(steve, "kit claim starter_pack"));
        // An id with an uppercase letter is refused before the kit is created.
        assertEquals("Invalid id 'Bad'. Use lowercase letters, digits and underscores only.", run(alex, "kit create Bad x"));
    }

    @Test
    void crateOpeningNeverRepeatsAnOwnedCosmetic() {
        // Steve already owns halo, so the only cosmetic the first open can give is wings.
        run(alex, "unlock Steve halo");
        assertTrue(run(alex, "crate create box Box").startsWith("Created crate 'box'"));
        run(alex, "crate additem box halo, wings");
        assertEquals("Steve opened box → Wings", run(alex, "crate open Steve box"));
        // Once every cosmetic in the crate is owned, the open is refused instead of giving a
        // repeat.
        assertEquals("Steve already owns every cosmetic in 'box'.", run(alex, "crate open Steve box"));
        assertTrue(run(steve, "crate info box").startsWith("Box: 2 cosmetic(s)"));
    }
}
