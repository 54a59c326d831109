/*
 * Drives the wardrobe screen as the player "Player", while the operator "Admin" unlocks Halo and
 * Blade. Crown stays locked and carries a store link. Each click asks the server for a change. The
 * tests compare the client's ClientCosmeticState with the server's PlayerCosmeticData to see which
 * changes were kept. The drawn helper renders the open screen into a recording context and returns
 * every string it drew.
 */
package io.github.jalrovia.manas_cosmetics.client.gui;

import static org.junit.jupiter.api.Assertions.*;

import host.Host;
import io.github.jalrovia.manas_cosmetics.api.CosmeticSlot;
import io.github.jalrovia.manas_cosmetics.api.WeaponType;
import io.github.jalrovia.manas_cosmetics.client.ClientCosmeticState;
import io.github.jalrovia.manas_cosmetics.client.WardrobeClientConfig;
import io.github.jalrovia.manas_cosmetics.data.PlayerCosmeticData;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.class_310;
import net.minecraft.class_332;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The wardrobe as a player uses it in the host: opened by its command, every change asked of the server by click. */
class WardrobeScreenTest {
    static final String HALO = "manas_cosmetics:halo";

    static Host start(Path run) throws Exception {
        Path dir = Files.createDirectories(run.resolve("config/manas_cosmetics/cosmetics"));
        // These sidecars use lenient JSON with single quotes and unquoted keys, which the loader
        // accepts as the other tests' sidecars show.
        Files.writeString(dir.resolve("halo.json"), "{name:'Halo',slot:'above_head'}");
        Files.writeString(dir.resolve("crown.json"), "{name:'Crown',slot:'above_head',store_url:'https://shop.example/crown'}");
        Files.writeString(dir.resolve("blade.json"), "{name:'Blade',slot:'weapon',weapon_type:'sword'}");
        Host host = Host.start(run, "Player", false);
        host.line("join Admin op");
        host.line("as Admin /manas_cosmetics unlock Player " + HALO);
        host.line("as Admin /manas_cosmetics unlock Player manas_cosmetics:blade");
        // The wardrobe is opened last, so every test begins with it on screen.
        host.line("/manas_cosmetics wardrobe");
        return host;
    }

    static List<String> drawn() {
        class_332 g = new class_332();
        class_310.method_1551().field_1755.method_25394(g, -1, -1, 0f);
        // The recording context keeps every text drawn into it, so the labels can be checked
        // without a real display.
        return g.texts.stream().map(class_332.Text::text).toList();
    }

    @Test
    void equipsOwnedCosmeticsAndOnlyTriesOnLockedOnes(@TempDir Path run) throws Exception {
        Host host = start(run);
        ClientCosmeticState state = ClientCosmeticState.get();
        assertEquals(1, BuilderScreensTest.backdrops());
        host.line("click Halo");
        assertEquals(Optional.of(HALO), state.getEquipped(CosmeticSlot.ABOVE_HEAD));
        assertEquals(Optional.of(HALO), PlayerCosmeticData.of(host.local).getEquipped(CosmeticSlot.ABOVE_HEAD));
        // Clicking an equipped cosmetic a second time unequips it.
        host.line("click Halo");
        assertEquals(Optional.empty(), state.getEquipped(CosmeticSlot.ABOVE_HEAD));
        host.line("click Crown");
        // Crown is locked, so clicking it only tries it on: the server records nothing equipped.
        assertEquals(Optional.empty(), PlayerCosmeticData.of(host.local).getEquipped(CosmeticSlot.ABOVE_HEAD));
        // drawn() is called again for the failure message, so a missing label shows what was
        // actually on screen.
        assertTrue(drawn().containsAll(List.of("Locked", "Get it from: -", "Store: https://shop.example/crown")), drawn().toString());
        host.line("click Weapon");
        host.line("click Blade");
        // Weapons are equipped per weapon type, and Blade is filed under SWORD because of its
        // weapon_type.
        assertEquals(Map.of(WeaponType.SWORD, "manas_cosmetics:blade"), state.getAllEquippedWeapon());
        host.stop();
    }

    @Test
    void presetsAndFlagsShowWhatTheServerKept(@TempDir Path run) throws Exception {
        Host host = start(run);
        ClientCosmeticState state = ClientCosmeticState.get();
        host.line("click Halo");
        host.line("click [ ] Hide equipment");
        // The hide-equipment flag is kept on the server, in PlayerCosmeticData.
        assertTrue(PlayerCosmeticData.of(host.local).isHideEquipment(CosmeticSlot.ABOVE_HEAD));
        host.line("click Presets");
        host.line("type 1 Fancy");
        host.line("click Save preset");
        assertTrue(drawn().contains("Fancy"));
        host.line("click Above Head");
        // This click unequips Halo, so the Load below has to restore it from the preset.
        host.line("click Halo");
        host.line("click Presets");
        host.line("click Load");
        assertEquals(Optional.of(HALO), state.getEquipped(CosmeticSlot.ABOVE_HEAD));
        host.line("click Delete");
        assertEquals(List.of(), state.getPresets());
        host.line("click Weapon");
        host.line("click [ ] Hide in 1st person");
        // The first-person hide flag is client-only and is written to wardrobe_client.json rather
        // than sent to the server.
        assertTrue(Files.readString(run.resolve("config/manas_cosmetics/wardrobe_client.json")).contains("\"weapon\""));
        // The label now reads "[x]", and clicking it clears the flag again.
        host.line("click [x] Hide in 1st person");
        assertFalse(WardrobeClientConfig.isFirstPersonHidden(CosmeticSlot.WEAPON));
        host.stop();
    }
}
