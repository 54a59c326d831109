/*
 * Checks pets and weapon particles through the host: equipping, following, naming, recalling and
 * removal. The start helper writes a pet sidecar (Rex) and a weapon sidecar (Blade) whose attack
 * particles have a count of 8, and can also write settings.json. Payloads go to the server through
 * NetworkManager.sendToServer, and each one is checked straight after it is sent, with no ticks in
 * between. The pet helper asks PetManager for the owner's pet.
 */
package io.github.jalrovia.manas_cosmetics.core;

import static org.junit.jupiter.api.Assertions.*;

import dev.architectury.networking.NetworkManager;
import host.Host;
import io.github.jalrovia.manas_cosmetics.entity.PetCosmeticEntity;
import io.github.jalrovia.manas_cosmetics.network.WardrobePayloads;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Pets and weapon particles as the host runs them: equip, follow, name, recall, removal. */
class PetManagerTest {
    static Host start(Path run, String settings) throws Exception {
        Path root = run.resolve("config/manas_cosmetics");
        Files.createDirectories(root.resolve("cosmetics"));
        Files.writeString(root.resolve("cosmetics/rex.json"), "{\"name\": \"Rex\", \"slot\": \"pet\"}");
        Files.writeString(root.resolve("cosmetics/blade.json"),
                "{\"name\": \"Blade\", \"slot\": \"weapon\", \"particles\": {\"particle\": \"minecraft:flame\", \"on\": [\"attack\"], \"count\": 8}}");
        // A null leaves no settings.json, so the defaults apply.
        if (settings != null) Files.writeString(root.resolve("settings.json"), settings);
        return Host.start(run, "Steve", true);
    }

    static PetCosmeticEntity pet(class_3222 owner) {
        return PetManager.get().findPet(owner);
    }

    @Test
    void petSpawnsFollowsTakesItsNameAndIsRecalled(@TempDir Path run) throws Exception {
        Host host = start(run, null);
        class_3222 steve = host.local;
        host.line("/manas_cosmetics give Steve rex");
        // Reconciled within 20 ticks; checked on the tick it spawns, before it may wander off.
        for (int i = 0; i < 20 && pet(steve) == null; i++) host.tick(1);
        PetCosmeticEntity pet = pet(steve);
        assertEquals("Rex", pet.method_5797().getString());
        assertTrue(pet.method_5858(steve) < 1.0);

        host.line("tp Steve 200 64 0");
        host.line("tick 20");
        // After Steve is teleported far away, 20 ticks bring the pet back near him.
        assertTrue(pet.method_5858(steve) < 6 * 6, "teleported back by its owner");

        NetworkManager.sendToServer(new WardrobePayloads.SetPetNamePayload("Fido"));
        assertEquals("Fido", pet.method_5797().getString());
        // The name comes from the payload and is shown at once.
        assertTrue(pet.method_5807());

        pet.method_5808(220, 64, 0, 0f, 0f);
        NetworkManager.sendToServer(new WardrobePayloads.RecallPetPayload());
        // Recall puts the pet exactly where its owner stands, even from 20 blocks away.
        assertEquals(0.0, pet.method_5858(steve));

        NetworkManager.sendToServer(new WardrobePayloads.UnequipPayload("pet"));
        assertTrue(pet.method_31481());
        // Unequipping the pet slot removes the entity, and PetManager no longer finds it.
        assertNull(pet(steve));
        host.stop();
    }

    @Test
    void quitRemovesThePetAndADisabledDimensionSpawnsNone(@TempDir Path run) throws Exception {
        // The overworld is disabled for pets, so neither giving the pet, nor recalling it, nor 40
        // ticks spawns one.
        Host host = start(run, "{\"pets\": {\"disabled_dimensions\": [\"minecraft:overworld\"]}}");
        host.line("/manas_cosmetics give Steve rex");
        NetworkManager.sendToServer(new WardrobePayloads.RecallPetPayload());
        host.line("tick 40");
        assertNull(pet(host.local));
        host.stop();

        // The second host reuses the same directory and overwrites the settings with "{}", which
        // enables pets again.
        host = start(run, "{}");
        class_3222 bob = host.join("Bob", false, false);
        host.line("/manas_cosmetics give Bob rex");
        host.line("tick 20");
        PetCosmeticEntity pet = pet(bob);
        assertNotNull(pet);
        host.line("quit Bob");
        // When the owner quits, the pet is removed.
        assertTrue(pet.method_31481());
        host.stop();
    }

    @Test
    void swingingAWeaponWithAttackParticlesSpawnsThem(@TempDir Path run) throws Exception {
        Host host = start(run, null);
        host.line("/manas_cosmetics give Steve blade");
        host.line("tick");
        List<String> particles = host.local.method_51469().particles;
        // The weapon cosmetic is equipped, but with nothing held a tick spawns no particles.
        assertTrue(particles.isEmpty());
        // A weapon cosmetic of any type shows only while something is held.
        host.line("/manas_cosmetics giveitem Steve blade");
        host.line("swing");
        host.line("tick 3");
        assertEquals(1, particles.size());
        // A record starts with the count, so 8 here is the count from blade's sidecar.
        assertTrue(particles.get(0).startsWith("8 minecraft:flame"));
        host.stop();
    }
}
