/*
 * Checks CosmeticManager's loading of sidecars and models from config/manas_cosmetics/cosmetics,
 * its sidecar writers, and the crate and kit managers on disk. The start helper writes a Halo
 * sidecar that has a store link and its own model, a Blade sidecar that reuses halo.bbmodel, and a
 * sidecar with an unknown slot. It then initialises the singleton on a server rooted at the
 * temporary directory. The managers are singletons, so each test calls init again on its own
 * directory before it asserts anything.
 */
package io.github.jalrovia.manas_cosmetics.core;

import static org.junit.jupiter.api.Assertions.*;

import io.github.jalrovia.manas_cosmetics.api.AuraSpec;
import io.github.jalrovia.manas_cosmetics.api.CosmeticDefinition;
import io.github.jalrovia.manas_cosmetics.api.CosmeticSlot;
import io.github.jalrovia.manas_cosmetics.core.bbmodel.BBModelData;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CosmeticManagerTest {

    /** A PNG header claiming 16x32 pixels: two 16x16 frames. */
    static String model() {
        // Writes 24 bytes: 12 zero bytes, "IHDR", then 16 and 32. ByteBuffer is big-endian by
        // default, which is the byte order PNG uses.
        byte[] png = ByteBuffer.allocate(24).put(new byte[12]).put("IHDR".getBytes()).putInt(16).putInt(32).array();
        // The ring cube sits in the root group and is turned 45 degrees about y. The loose cube
        // belongs to no group. The spin keyframes are listed out of time order and include a
        // string value and an expression.
        return ("{meta:{model_format:'free'},name:'halo',elements:[{name:'ring',from:[-4,8,-4],to:[4,9,4],"
                + "origin:[0,8,0],rotation:[0,45,0],uuid:'c1',faces:{north:{uv:[0,0,8,1],texture:0},up:{uv:[0,0,8,8],texture:null}}},"
                + "{name:'loose',from:[0,0,0],to:[1,1,1],uuid:'c2'}],outliner:[{name:'root',origin:[0,8,0],uuid:'g1',children:['c1']}],"
                + "textures:[{name:'halo.png',source:'data:image/png;base64," + Base64.getEncoder().encodeToString(png) + "'}],"
                + "animations:[{name:'spin',loop:'once',length:2,animators:{g1:{name:'root',type:'bone',keyframes:["
                + "{channel:'rotation',time:2,data_points:[{x:0,y:360,z:0}]},{channel:'rotation',time:0,data_points:[{x:0,y:'0',z:0}]},"
                + "{channel:'position',time:0,data_points:[{x:'math.sin(query.anim_time)',y:0,z:0}]}]}}}]}");
    }

    public static Path start(Path run) throws Exception {
        Path dir = run.resolve("config/manas_cosmetics/cosmetics");
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("halo.json"), "{name:'Halo',slot:'above_head',store_url:'https://shop.example/halo'}");
        Files.writeString(dir.resolve("halo.bbmodel"), model());
        Files.writeString(dir.resolve("blade.json"), "{slot:'weapon',weapon_type:'sword',model:'halo.bbmodel'}");
        // A slot that no cosmetic slot matches keeps this sidecar out of the definitions, so it
        // does not exist.
        Files.writeString(dir.resolve("broken.json"), "{slot:'nowhere'}");
        CosmeticManager.get().init(new MinecraftServer(run));
        return dir;
    }

    @Test
    void loadsSidecarsAndTheirModel(@TempDir Path run) throws Exception {
        Path dir = start(run);
        CosmeticManager m = CosmeticManager.get();
        // Ids come back sorted and namespaced, and the broken sidecar is absent.
        assertEquals(List.of("manas_cosmetics:blade", "manas_cosmetics:halo"),
                m.getAllDefinitions().stream().map(CosmeticDefinition::id).toList());
        assertEquals("Halo", m.getDefinition("halo").orElseThrow().displayName());
        assertEquals(CosmeticSlot.ABOVE_HEAD, m.getDefinition("manas_cosmetics:halo").orElseThrow().slot());
        assertEquals("https://shop.example/halo", m.storeUrl("halo").orElseThrow());
        // Loading blade's sidecar writes a first_person entry back into the file.
        assertTrue(Files.readString(dir.resolve("blade.json")).contains("first_person"));
        assertFalse(m.exists("broken"));

        BBModelData b = m.getModel("blade").orElseThrow();
        // The outliner gives the "root" bone. The loose cube, which is in no group, goes to a bone
        // with an empty name.
        assertEquals(List.of("root", ""), b.bones().stream().map(BBModelData.Bone::name).toList());
        BBModelData.Cube ring = b.bones().get(0).cubes().get(0);
        assertEquals(0, ring.faces().get("north").textureIndex());
        // A null texture on a face becomes index -1.
        assertEquals(-1, ring.faces().get("up").textureIndex());
        // A 16x32 texture gives 32 / 16 = 2 square frames.
        assertEquals(2, b.textures().get(0).frameCount());
        // The bounds take the minimum and maximum over both cubes: the y minimum of 0 comes from
        // the loose cube, and the maxima come from the ring.
        assertArrayEquals(new float[]{-4, 0, -4, 4, 9, 4}, b.cubeBounds());
        // Turning the ring's corner (4, 4) by 45 degrees about the y axis at the origin puts it at
        // sqrt(4² + 4²) = 5.657 along one axis.
        assertEquals(5.657f, b.restAABB()[3], 1e-3f);
        BBModelData.Animation spin = b.animations().get("spin");
        assertTrue(spin.loops());
        // The time-0 frame comes first even though it is listed second, so frames are sorted by
        // time.
        assertEquals(0f, spin.boneAnimations().get("root").rotationFrames().get(0).time());
        // A position value given as an expression string is flagged as having expressions.
        assertTrue(spin.boneAnimations().get("root").positionFrames().get(0).hasExpressions());

        m.setFree("halo", true);
        // Init runs again so the free flag is read back from disk rather than from memory.
        m.init(new MinecraftServer(run));
        assertTrue(m.isFree("manas_cosmetics:halo"));
    }

    @Test
    void writersCreateGenerateAndDelete(@TempDir Path run) throws Exception {
        Path dir = start(run);
        CosmeticManager m = CosmeticManager.get();
        assertTrue(m.writeSidecarTransform("blade", new float[]{1, 2, 3}, new float[3], new float[]{2, 2, 2},
                new float[]{0, 0, 0, 10, 0, 0, 1, 1, 1}));
        // An http store link is refused, as in the settings test, and false is returned.
        assertFalse(m.writeSidecarStoreUrl("halo", "http://shop.example"));
        assertFalse(m.writeSidecarAura("halo", CosmeticSlot.AURA, AuraSpec.DEFAULT));
        assertNotNull(m.lastSidecarError());
        // The values just written are only visible after a reload.
        m.reload();
        CosmeticDefinition blade = m.getDefinition("blade").orElseThrow();
        assertArrayEquals(new float[]{1, 2, 3}, blade.offset());
        assertEquals(10f, blade.firstPerson()[3]);

        assertTrue(m.createAuraSidecar("glow", "Glow", CosmeticSlot.AURA));
        // Creating an id that already exists returns false.
        assertFalse(m.createAuraSidecar("glow", "Glow", CosmeticSlot.AURA));
        Files.writeString(dir.resolve("orb.bbmodel"), model());
        // Only orb.bbmodel has no sidecar, so exactly one is generated. Its display name, "Orb",
        // comes from the file name.
        assertEquals(1, m.generateSidecars());
        m.reload();
        assertEquals(AuraSpec.DEFAULT_STYLE, m.getDefinition("glow").orElseThrow().effectiveAuraSpec().styleId());
        assertEquals("Orb", m.getDefinition("orb").orElseThrow().displayName());
        assertEquals(0, m.generateSidecars());

        // halo.bbmodel is still used by blade, so deleting halo with true keeps the model as
        // shared.
        CosmeticManager.DeleteResult r = m.deleteCosmetic("halo", true);
        assertTrue(r.configDeleted() && r.modelKeptShared() && Files.exists(dir.resolve("halo.bbmodel")));
        r = m.deleteCosmetic("orb", false);
        assertTrue(r.configDeleted() && !r.modelDeleted() && Files.exists(dir.resolve("orb.bbmodel")));
        // Once halo is gone, blade is the model's only user, so its model file is deleted.
        r = m.deleteCosmetic("blade", true);
        assertTrue(r.modelDeleted() && Files.notExists(dir.resolve("halo.bbmodel")));
        assertFalse(m.exists("blade"));
    }

    @Test
    void cratePoolsAndKitsOnDisk(@TempDir Path run) throws Exception {
        Path dir = start(run);
        Files.writeString(dir.resolve("crown.json"), "{slot:'above_head'}");
        // The crates directory is not created here, so this write depends on the earlier init
        // having made it.
        Path crates = run.resolve("config/manas_cosmetics/crates");
        Files.writeString(crates.resolve("heads.json"), "{name:'Heads',slots:['above_head','weapon'],exclude:['manas_cosmetics:crown']}");
        Files.writeString(crates.resolve("_exclusions.json"), "{ids:['manas_cosmetics:blade']}");
        CosmeticManager.get().init(new MinecraftServer(run));
        Crate heads = CrateManager.get().get("heads").orElseThrow();
        // The pool takes the above_head and weapon slots. Crown is removed by the crate's own
        // exclude list and blade by _exclusions.json, which leaves only halo.
        assertEquals(List.of("manas_cosmetics:halo"), CrateManager.get().resolvePool(heads));

        KitManager kits = KitManager.get();
        assertEquals(3, kits.all().size());
        // This saves an empty display name and a group padded with spaces, with 60 as the last
        // argument.
        assertTrue(kits.saveKit("vip", "", List.of("manas_cosmetics:halo"), List.of(" vip "), 60));
        // Calling init and reload makes the kit read back come from disk.
        kits.init(run.resolve("config/manas_cosmetics"));
        kits.reload();
        Kit vip = kits.get("vip").orElseThrow();
        // The empty display name falls back to the id, and the group is trimmed to "vip".
        assertEquals("vip", vip.displayName());
        assertEquals(List.of("vip"), vip.claimGroups());
        assertEquals(60, vip.cooldown().getSeconds());
    }
}
