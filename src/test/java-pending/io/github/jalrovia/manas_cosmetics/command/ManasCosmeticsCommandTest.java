// Pending: compiles once CosmeticManager/KitManager (step 2) and the server stand-ins (step 4) are in;
// then move it to src/test/java. Assumes: new MinecraftServer(runDir); CosmeticManager.get().init(server)
// makes config/manas_cosmetics/ under it and inits KitManager/CrateManager (kits/ may get seeded
// defaults); server.method_3760().add(player) joins a player without a client; class_2168(player)
// answers into player.chat; the Brigadier stand-in's execute throws for a node the source may not use.
package io.github.jalrovia.manas_cosmetics.command;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import io.github.jalrovia.manas_cosmetics.core.CosmeticManager;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.class_2168;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManasCosmeticsCommandTest {
    @TempDir
    static Path dir;
    static final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    static class_3222 steve, alex;

    @BeforeAll
    static void start() {
        MinecraftServer server = new MinecraftServer(dir);
        CosmeticManager.get().init(server);
        steve = new class_3222(server, UUID.randomUUID(), "Steve");
        alex = new class_3222(server, UUID.randomUUID(), "Alex");
        alex.setPermissionLevel(2);
        server.method_3760().add(steve);
        server.method_3760().add(alex);
        ManasCosmeticsCommand.register(dispatcher);
    }

    static String run(class_3222 p, String args) throws CommandSyntaxException {
        p.chat.clear();
        dispatcher.execute("manas_cosmetics" + (args.isEmpty() ? "" : " " + args), new class_2168(p));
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
        assertEquals("Unknown cosmetic id: manas_cosmetics:nope", run(steve, "personalise nope"));
        assertEquals("Unknown cosmetic id: manas_cosmetics:hat", run(alex, "give Steve manas_cosmetics:hat"));
        CommandSyntaxException e = assertThrows(CommandSyntaxException.class, () -> run(alex, "kit reset Ghost"));
        assertTrue(e.getMessage().startsWith("No player found"));
    }

    @Test
    void operatorCommandsNeedLevelTwo() {
        for (String cmd : new String[] {"list", "give Steve x", "kit create a A", "crate reserve x"}) {
            assertThrows(CommandSyntaxException.class, () -> run(steve, cmd), cmd);
        }
        assertTrue(steve.chat.isEmpty());
    }

    @Test
    void operatorCreatesAKitOnlyAnOperatorMayClaim() throws Exception {
        assertTrue(run(alex, "kit create starter_pack Starter Pack").startsWith("Created kit 'starter_pack'"));
        assertTrue(run(steve, "kit list").contains("  starter_pack (Starter Pack) [operator-only]"));
        assertEquals("Kit 'Starter Pack' can only be granted by an operator.", run(steve, "kit claim starter_pack"));
        assertEquals("Invalid id 'Bad'. Use lowercase letters, digits and underscores only.", run(alex, "kit create Bad x"));
    }
}
