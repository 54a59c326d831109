/*
 * Checks that the first-person hook draws a weapon cosmetic in place of the held item, counting
 * what it draws by texture. The draw helper calls CosmeticLayer.renderFirstPersonWeapon into a
 * fresh buffer set and asserts the boolean it returns, which tells whether vanilla's item is
 * skipped. It then groups the recorded counters by the last path segment of each render type's
 * name. The single test runs in a fixed order: main versus off hand, the first-person hide flag, a
 * bow with its nocked arrow, and then the editor's preview. The hide flag is cleared and the
 * editor closed before later draws, so those draws see the equipped blade again.
 */
package io.github.jalrovia.manas_cosmetics.client;

import static org.junit.jupiter.api.Assertions.*;

import host.Host;
import io.github.jalrovia.manas_cosmetics.api.CosmeticSlot;
import io.github.jalrovia.manas_cosmetics.client.renderer.CosmeticLayer;
import io.github.jalrovia.manas_cosmetics.item.ItemRegistry;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The first-person hook's drawing (MixinItemInHandRenderer): a weapon cosmetic in place of the held item. */
class FirstPersonWeaponTest {
    /** What the hook draws for one hand, by texture ("blade", "saber", "arrow"), and whether it skips vanilla's item. */
    static Map<String, class_4597.Counter> draw(class_746 player, class_1268 hand, boolean skipsVanilla) {
        // A new buffer set for every call keeps quads from one draw out of the next one's counts.
        class_4597.class_4598 buffers = new class_4597.class_4598();
        // The assertion also tests the return value: true means the hook drew a cosmetic and
        // vanilla's item is not drawn.
        assertEquals(skipsVanilla, CosmeticLayer.renderFirstPersonWeapon(player, hand, player.method_5998(hand), 0f, 0f, 0f,
                new class_4587(), buffers, 0xF000F0));
        buffers.method_22993();
        Map<String, class_4597.Counter> drawn = new HashMap<>();
        // Everything up to the last slash is cut away, so a type ending in
        // "textures/entity/projectiles/arrow" is keyed "arrow". Two types with the same last
        // segment would overwrite each other, because put replaces the earlier entry.
        buffers.drawn.forEach((type, c) -> drawn.put(type.toString().replaceAll(".*/", ""), c));
        return drawn;
    }

    @Test
    void weaponCosmeticEditorPieceAndNockedArrowReplaceTheHeldItem(@TempDir Path run) throws Exception {
        // The saber is a sword-type weapon that reuses hat.bbmodel. It is written before the host
        // starts and is only used later by the editor section.
        Files.writeString(Files.createDirectories(run.resolve("config/manas_cosmetics/cosmetics")).resolve("saber.json"),
                "{slot:'weapon',weapon_type:'sword',model:'hat.bbmodel'}");
        Host host = ClientHostTest.start(run);
        host.line("/manas_cosmetics give Player manas_cosmetics:blade");
        // This puts an item in the main hand, because a weapon cosmetic shows only while something
        // is held.
        host.line("/manas_cosmetics giveitem Player manas_cosmetics:gem");
        class_746 me = class_310.method_1551().field_1724;
        // The client player takes the host player's state, so it carries the blade and the gem
        // given by the two commands above.
        me.copyFrom(host.local);
        // The off hand holds an item that no cosmetic claims, so the off-hand draw below must
        // leave it to vanilla.
        me.method_6122(class_1268.field_5810, new class_1799(ItemRegistry.CRATE_KEY.get(), 1));
        // The blade (any weapon type) claims the main arm: its grip (the cube's corner) is where vanilla
        // holds an item, right of, below and ahead of the eyes. The off hand's item is no cosmetic's.
        class_4597.Counter blade = draw(me, class_1268.field_5808, true).get("blade");
        assertEquals(6, blade.quads());
        assertTrue(blade.min.distance(0.56f, -0.52f, -0.72f) < 1e-5f, blade.min.toString());
        // With no cosmetic for this hand, the hook returns false and records nothing.
        assertTrue(draw(me, class_1268.field_5810, false).isEmpty());
        WardrobeClientConfig.setFirstPersonHidden(CosmeticSlot.WEAPON, true);
        // While the weapon slot is hidden in first person, the main hand also falls back to
        // vanilla. The flag is cleared on the next line so the later draws see the blade again.
        assertTrue(draw(me, class_1268.field_5808, false).isEmpty());
        WardrobeClientConfig.setFirstPersonHidden(CosmeticSlot.WEAPON, false);

        // Drawing a bow adds the nocked arrow (drawn by the game's arrow renderer: one quad here).
        class_1921 arrowType = class_1921.method_23578(class_2960.method_60655("minecraft", "textures/entity/projectiles/arrow"));
        // This stub renderer emits four vertices into the arrow type for each arrow it draws. The
        // counter groups them as one quad, and that quad is the arrow counted further down.
        class_310.method_1551().method_1561().register(class_1299.field_6122, new class_897<class_1667>(new class_5617.class_5618()) {
            @Override public void method_3936(class_1667 arrow, float yaw, float delta, class_4587 ps, class_4597 buffers, int light) {
                for (int i = 0; i < 4; i++) buffers.getBuffer(arrowType).method_22918(ps.method_23760().method_23761(), 0, 0, 0);
            }
        });
        class_1799 bow = new class_1799(new class_1753(new class_1792.class_1793()), 1);
        // The three overrides return fixed values (true, the bow, 10), so the hook sees the bow
        // being drawn without any ticking.
        class_746 archer = new class_746(me.method_37908(), me.method_5667()) {
            @Override public boolean method_6115() { return true; }
            @Override public class_1799 method_6030() { return bow; }
            @Override public int method_6048() { return 10; }
        };
        archer.method_6122(class_1268.field_5808, bow);
        Map<String, class_4597.Counter> drawing = draw(archer, class_1268.field_5808, true);
        // The blade still replaces the bow, and the nocked arrow is added to it rather than drawn
        // instead of it.
        assertEquals(6, drawing.get("blade").quads());
        assertEquals(1, drawing.get("arrow").quads());

        // The editor's first-person page shows its piece (a sword, though none is held) with the
        // values under edit: a nudge of the first-person offset moves it.
        host.line("/manas_cosmetics edit manas_cosmetics:saber");
        host.line("click 1st person");
        Map<String, class_4597.Counter> before = draw(me, class_1268.field_5808, true);
        // The editor's piece replaces the equipped blade for as long as the first-person page is
        // open.
        assertEquals(12, before.get("saber").quads());
        assertNull(before.get("blade"));
        host.line("click -");
        class_4597.Counter after = draw(me, class_1268.field_5808, true).get("saber");
        // One click of "-" moves the piece by half a pixel along x. For example, a minimum x of
        // 0.56 becomes 0.56 - 0.5/16 = 0.52875, while y does not change.
        assertEquals(before.get("saber").min.x - 0.5f / 16, after.min.x, 1e-5f);
        assertEquals(before.get("saber").min.y, after.min.y, 1e-5f);
        host.line("click Close");
        // Closing the editor brings back the equipped blade, with its six quads.
        assertEquals(6, draw(me, class_1268.field_5808, true).get("blade").quads());
        host.stop();
    }
}
