/*
 * Tests PlayerCosmeticData in memory and through its store. The first test covers equip rules,
 * presets and kit claims. The second loads a player through the store, edits the data, and saves
 * it to a .dat file on quit. It then changes the data offline on the storage thread and loads it
 * again. CosmeticManagerTest.start must prepare the run directory before any server or player
 * exists. Each write is awaited with flushAndAwait before the file or the reloaded data is
 * checked.
 */
package io.github.jalrovia.manas_cosmetics.data;

import static org.junit.jupiter.api.Assertions.*;

import io.github.jalrovia.manas_cosmetics.api.CosmeticSlot;
import io.github.jalrovia.manas_cosmetics.api.WeaponType;
import io.github.jalrovia.manas_cosmetics.core.CosmeticManager;
import io.github.jalrovia.manas_cosmetics.core.CosmeticManagerTest;
import io.github.jalrovia.manas_cosmetics.core.Kit;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerCosmeticDataTest {

    @Test
    void loadoutRulesPresetsAndKits() {
        PlayerCosmeticData d = new PlayerCosmeticData();
        // A bare id gains the manas_cosmetics: namespace, as the next assertion shows.
        d.equip(CosmeticSlot.HELMET, "crown");
        assertEquals(Optional.of("manas_cosmetics:crown"), d.getEquipped(CosmeticSlot.HELMET));
        d.equip(CosmeticSlot.ARMOR_SET, "plate");
        // After exclusivity is applied for ARMOR_SET, the equipped set clears the helmet; for a
        // single piece such as boots, it clears the set instead.
        d.applyArmorExclusivity(CosmeticSlot.ARMOR_SET);
        assertTrue(d.getEquipped(CosmeticSlot.HELMET).isEmpty());
        d.equip(CosmeticSlot.BOOTS, "boots");
        d.applyArmorExclusivity(CosmeticSlot.BOOTS);
        assertTrue(d.getEquipped(CosmeticSlot.ARMOR_SET).isEmpty());
        d.unequip(CosmeticSlot.BOOTS);
        // Nothing is left once the boots go, so the helmet stayed cleared and the set did too.
        assertTrue(d.getAllEquipped().isEmpty());

        d.unlock("halo");
        d.equip(CosmeticSlot.ABOVE_HEAD, "halo");
        d.equip(CosmeticSlot.BACK, "wings");
        d.equipWeapon(WeaponType.SWORD, "blade");
        // Fills every preset slot; each preset records the loadout as it is at that moment, halo,
        // wings and the sword blade included.
        for (int i = 0; i < PlayerCosmeticData.MAX_PRESETS; i++) assertTrue(d.savePreset("p" + i));
        // Once MAX_PRESETS are stored, saving returns false instead of replacing one.
        assertFalse(d.savePreset("one too many"));
        d.deletePreset(9);
        // Marking blade free keeps the sword through the sanitise calls although it was never
        // unlocked. The flag is reset afterwards because CosmeticManager.get() returns shared
        // state that outlives this test.
        CosmeticManager.get().setFree("blade", true);
        // Wings is neither unlocked nor free, so it is dropped from the loadout and from every
        // preset; halo stays because it was unlocked.
        d.sanitiseAgainstUnlocked();
        d.sanitisePresetsAgainstUnlocked();
        CosmeticManager.get().setFree("blade", false);
        assertEquals(List.of(CosmeticSlot.ABOVE_HEAD), List.copyOf(d.getAllEquipped().keySet()));
        assertEquals("manas_cosmetics:blade", d.getAllEquippedWeapon().get(WeaponType.SWORD));
        d.unequip(CosmeticSlot.ABOVE_HEAD);
        // Preset 0 was saved with wings on BACK, yet loading it leaves BACK empty, which shows the
        // presets were sanitised too.
        d.loadPreset(0);
        assertEquals(Optional.of("manas_cosmetics:halo"), d.getEquipped(CosmeticSlot.ABOVE_HEAD));
        assertTrue(d.getEquipped(CosmeticSlot.BACK).isEmpty());

        Kit kit = new Kit("vip", "VIP", List.of("manas_cosmetics:orb"), Duration.ofHours(1), List.of());
        // Nothing has been claimed yet, so there is no cooldown to report.
        assertTrue(d.cooldownRemainingMs(kit).isEmpty());
        d.claim(kit);
        assertTrue(d.isUnlocked("orb") && d.hasEverClaimed("vip"));
        // A one-hour cooldown is 3,600,000 ms; the bound leaves 100,000 ms of slack for time spent
        // since the claim.
        assertTrue(d.cooldownRemainingMs(kit).orElseThrow() > 3_500_000L);
        // The same kit id with a zero duration reports no cooldown, so the duration is taken from
        // the Kit passed in.
        assertTrue(d.cooldownRemainingMs(new Kit("vip", "VIP", List.of(), Duration.ZERO, List.of())).isEmpty());
        d.resetKitCooldown("vip");
        // Resetting the cooldown also clears the record that the kit was ever claimed.
        assertFalse(d.hasEverClaimed("vip"));
    }

    @Test
    void storedInNbtFilesAndChangedOffline(@TempDir Path run) throws Exception {
        CosmeticManagerTest.start(run);
        MinecraftServer server = new MinecraftServer(run);
        class_3222 sp = new class_3222(server, UUID.randomUUID(), "Alex");
        // Until loadFromStore runs, the data returned by of(sp) reports itself as not loaded.
        assertFalse(PlayerCosmeticData.of(sp).isLoaded());
        server.method_3760().add(sp);
        PlayerCosmeticData.loadFromStore(server, sp.method_5667());
        PlayerCosmeticData d = PlayerCosmeticData.of(sp);
        d.unlock("halo");
        d.equip(CosmeticSlot.ABOVE_HEAD, "halo");
        d.setHideEquipmentWeapon(WeaponType.BOW, true);
        d.setTransformOverride("halo", new float[]{1, 2, 3, 4, 5, 6, 7, 8, 9});
        d.savePreset("day");
        d.setPetCollision(false);
        // Quitting queues the save, and flushAndAwait(5) waits for the storage thread to finish
        // writing before the file is checked.
        PlayerCosmeticData.onPlayerQuit(server, sp);
        PlayerCosmeticData.flushAndAwait(5);
        assertTrue(Files.exists(run.resolve("config/manas_cosmetics/playerdata/" + sp.method_5667() + ".dat")));

        // mutateOffline edits the stored data for this UUID on the storage thread; the reload
        // below must show both the earlier halo and the new orb.
        PlayerCosmeticData.onStorageThread(() -> PlayerCosmeticData.mutateOffline(sp.method_5667(), x -> x.unlock("orb")));
        PlayerCosmeticData.flushAndAwait(5);
        PlayerCosmeticData.loadFromStore(server, sp.method_5667());
        d = PlayerCosmeticData.of(sp);
        assertTrue(d.isLoaded() && d.isUnlocked("halo") && d.isUnlocked("orb"));
        assertEquals(Optional.of("manas_cosmetics:halo"), d.getEquipped(CosmeticSlot.ABOVE_HEAD));
        assertTrue(d.isHideEquipmentWeapon(WeaponType.BOW) && !d.hasPetCollision());
        // Index 8 is the last of the nine floats saved for halo, which is looked up by its
        // namespaced id.
        assertEquals(9f, d.getAllTransformOverrides().get("manas_cosmetics:halo")[8]);
        assertEquals("day", d.getPresets().get(0).name());
    }
}
