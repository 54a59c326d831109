/*
 * Runs the client half in the test host. `start` writes two Blockbench-style models and six
 * cosmetic JSON files into the config folder, then boots the host, which syncs them to the client.
 * The tests then check that commands fill the shared client singletons (`ClientCosmeticState`,
 * `ClientCosmeticModelCache`) and that stopping the host empties them. They check that the chunked
 * registry broadcast commits only when every chunk arrives, and that one drawn frame holds the
 * expected quad counts. Because the singletons outlive a test, the test that drives the assembler
 * directly clears the cache at its end.
 */
package io.github.jalrovia.manas_cosmetics.client;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import host.Host;
import io.github.jalrovia.manas_cosmetics.api.CosmeticDefinition;
import io.github.jalrovia.manas_cosmetics.api.CosmeticSlot;
import io.github.jalrovia.manas_cosmetics.client.renderer.ClientCosmeticModelCache;
import io.github.jalrovia.manas_cosmetics.entity.EntityRegistry;
import io.github.jalrovia.manas_cosmetics.entity.PetCosmeticEntity;
import io.github.jalrovia.manas_cosmetics.network.SyncCosmeticRegistryPayload;
import io.github.jalrovia.manas_cosmetics.network.SyncCosmeticRegistryPayload.Entry;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.class_310;
import net.minecraft.class_4597;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client half in the host: registry and player sync, the reset on leaving, and a drawn frame. */
class ClientHostTest {
    /** One bone of the given cubes, every face on texture 0 (no PNG: the fallback texture is used). */
    static String model(String cubes) {
        // The outliner always names children 'a' and 'b', even for a model built with only cube
        // 'a'. Every model shares one 16×16 resolution and a single texture entry with no image
        // file.
        return "{meta:{model_format:'free'},resolution:{width:16,height:16},elements:[" + cubes + "],"
                + "outliner:[{name:'root',origin:[0,0,0],children:['a','b']}],textures:[{name:'t.png'}]}";
    }

    static String cube(String uuid, String from, String to) {
        // Each of the six faces uses the same 4×4 UV rectangle on texture 0, so every cube
        // contributes exactly six quads when drawn.
        String face = "{uv:[0,0,4,4],texture:0}";
        return "{uuid:'" + uuid + "',from:" + from + ",to:" + to + ",faces:{north:" + face + ",south:" + face + ",east:" + face
                + ",west:" + face + ",up:" + face + ",down:" + face + "}}";
    }

    static Host start(Path run) throws Exception {
        Path dir = Files.createDirectories(run.resolve("config/manas_cosmetics/cosmetics"));
        // "hat" gets two stacked cubes and "gem" one; the cube counts drive the quad totals
        // asserted later.
        Files.writeString(dir.resolve("hat.bbmodel"), model(cube("a", "[-4,8,-4]", "[4,10,4]") + "," + cube("b", "[-2,10,-2]", "[2,12,2]")));
        Files.writeString(dir.resolve("gem.bbmodel"), model(cube("a", "[0,0,0]", "[2,2,2]")));
        // hat.json and gem.json name no model, yet their cosmetics get hat.bbmodel and
        // gem.bbmodel, paired by matching file name. crown, blade and pup share gem.bbmodel
        // explicitly.
        Files.writeString(dir.resolve("hat.json"), "{slot:'helmet'}");
        Files.writeString(dir.resolve("crown.json"), "{slot:'above_head',model:'gem.bbmodel'}");
        Files.writeString(dir.resolve("blade.json"), "{slot:'weapon',weapon_type:'any',model:'gem.bbmodel'}");
        Files.writeString(dir.resolve("pup.json"), "{slot:'pet',model:'gem.bbmodel'}");
        Files.writeString(dir.resolve("gem.json"), "{slot:'back'}");
        // The aura's `particle_count` of 50 reappears as the aura quad count in the frame test.
        Files.writeString(dir.resolve("glow.json"), "{slot:'aura',aura:{style:'twin_helix',particle_count:50}}");
        return Host.start(run, "Player", true);
    }

    @Test
    void syncFillsTheClientAndLeavingEmptiesIt(@TempDir Path run) throws Exception {
        Host host = start(run);
        ClientCosmeticModelCache cache = ClientCosmeticModelCache.get();
        // The hat model arrives on the client with both cubes under its first bone.
        assertEquals(2, cache.getModel("manas_cosmetics:hat").orElseThrow().bones().get(0).cubes().size());
        assertEquals(CosmeticSlot.AURA, cache.getDefinition("manas_cosmetics:glow").orElseThrow().slot());
        host.line("join Bob");
        // One "give" command both unlocks and equips, as the helmet slot and the unlocked set both
        // show.
        host.line("/manas_cosmetics give Player manas_cosmetics:hat");
        host.line("/manas_cosmetics give Bob manas_cosmetics:crown");
        ClientCosmeticState state = ClientCosmeticState.get();
        assertEquals(Optional.of("manas_cosmetics:hat"), state.getEquipped(CosmeticSlot.HELMET));
        assertTrue(state.getUnlocked().contains("manas_cosmetics:hat"));
        // Bob's crown is visible through the per-player view keyed by his UUID, not through the
        // local player's own slots.
        assertEquals(Optional.of("manas_cosmetics:crown"), state.getEquippedForPlayer(host.player("Bob").method_5667(), CosmeticSlot.ABOVE_HEAD));
        // The join handshake keeps the version gate quiet past its grace period.
        host.tick(400);
        assertNull(host.local.field_13987.disconnectReason);

        host.stop();
        // Stopping the host clears the state's cosmetics, players and unlocks, and the model
        // cache, so the next start begins empty.
        assertTrue(state.getAvailableCosmetics().isEmpty() && state.getPlayers().isEmpty() && state.getUnlocked().isEmpty());
        assertTrue(cache.getDefinition("manas_cosmetics:hat").isEmpty());
    }

    @Test
    void registryCommitsOnlyWholeBroadcasts() {
        Entry hat = new Entry(def("a:hat"), true, model(cube("a", "[0,0,0]", "[1,1,1]")));
        Entry bad = new Entry(def("a:bad"), true, "{elements:");
        Entry aura = new Entry(def("a:aura"), false, "");
        // Chunks are (index, total, entries).
        ClientRegistryAssembler.accept(new SyncCosmeticRegistryPayload(0, 3, List.of(hat)));
        // Chunk 1 went missing: the broadcast is dropped, not committed with a hole.
        ClientRegistryAssembler.accept(new SyncCosmeticRegistryPayload(2, 3, List.of(aura)));
        assertTrue(ClientCosmeticModelCache.get().getDefinition("a:hat").isEmpty());

        // A complete two-chunk broadcast commits, replacing anything held before.
        ClientRegistryAssembler.accept(new SyncCosmeticRegistryPayload(0, 2, List.of(hat, bad)));
        ClientRegistryAssembler.accept(new SyncCosmeticRegistryPayload(1, 2, List.of(aura)));
        // A model that fails to decode skips its cosmetic only.
        assertEquals(List.of("a:hat", "a:aura"), ClientCosmeticState.get().getAvailableCosmetics().stream().map(CosmeticDefinition::id).toList());
        assertTrue(ClientCosmeticModelCache.get().getModel("a:hat").isPresent());
        assertTrue(ClientCosmeticModelCache.get().getDefinition("a:bad").isEmpty());
        // The assembler writes the process-wide cache, so it is emptied here to keep other tests
        // from seeing these entries.
        ClientCosmeticModelCache.get().replaceAll(List.of(), Map.of());
    }

    static CosmeticDefinition def(String id) {
        // A minimal helmet definition; the entries above supply their models separately.
        return CosmeticDefinition.fromJson(id, JsonParser.parseString("{slot:'helmet'}").getAsJsonObject());
    }

    @Test
    void frameDrawsEquippedModelsAurasPetsAndTheTicket(@TempDir Path run) throws Exception {
        Host host = start(run);
        host.line("join Bob");
        // The player wears the hat, the aura, the blade and the pet, while Bob wears the crown and
        // the gem is given as an item.
        for (String id : List.of("hat", "glow", "blade", "pup")) host.line("/manas_cosmetics give Player manas_cosmetics:" + id);
        host.line("/manas_cosmetics give Bob manas_cosmetics:crown");
        host.line("/manas_cosmetics giveitem Player manas_cosmetics:gem");
        // Bob is moved near the player, and the pet is spawned at (-2, 64, 1) below.
        host.line("tp Bob 2 64 3");
        UUID owner = host.local.method_5667();
        PetCosmeticEntity pet = EntityRegistry.PET_COSMETIC.get().method_5883(host.local.method_37908());
        // The pet's UUID comes from `petUuidFor(owner)`, which ties the spawned entity to the
        // local player.
        pet.method_5826(PetCosmeticEntity.petUuidFor(owner));
        pet.teleport(-2, 64, 1);
        host.local.method_51469().method_8649(pet);

        // The frame result maps each render layer and texture key to how many quads were drawn
        // with it.
        Map<String, Integer> quads = host.frame();
        String tex = "entity_cutout_no_cull manas_cosmetics:dynamic/manas_cosmetics/";
        // Six faces per cube: the hat's two cubes on the player's head, one cube each for Bob's
        // crown, the blade, the pet and the gem ticket in hand.
        assertEquals(12, quads.get(tex + "hat"));
        assertEquals(6, quads.get(tex + "crown"));
        assertEquals(6, quads.get(tex + "blade"));
        assertEquals(6, quads.get(tex + "pup"));
        assertEquals(6, quads.get(tex + "gem"));
        // One quad per aura particle, so this equals glow's `particle_count` of 50.
        assertEquals(50, quads.get("manas_cosmetics_aura_translucent manas_cosmetics:dynamic/aura_particle_glow"));
        // Authored Y-up over a head (8 units from the neck), the hat sits on top of it: above the
        // eyes and the camera behind them, not at the feet or the chest.
        class_4597.Counter hat = class_310.method_1551().method_22940().method_23000().drawn.entrySet().stream()
                .filter(e -> e.getKey().toString().endsWith("/hat")).findFirst().orElseThrow().getValue();
        // The bounds go into the failure message so a misplaced hat shows where it was drawn.
        assertTrue(hat.min.y > 0.1f && hat.max.y < 0.6f, hat.min + " " + hat.max);
        host.stop();
    }
}
