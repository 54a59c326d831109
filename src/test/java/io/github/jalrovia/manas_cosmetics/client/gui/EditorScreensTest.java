/*
 * Drives the cosmetic and particle editors through the host and checks that their edits reach the
 * cosmetic's JSON sidecar on disk. The first test changes the transform, the store link and the
 * particles in one session. It then checks the order of the three save confirmations and the exact
 * JSON that was written. The second test covers personal transforms: an accepted save is kept, and
 * an edit made after ownership is revoked is taken back by the server's sync.
 */
package io.github.jalrovia.manas_cosmetics.client.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import host.Host;
import io.github.jalrovia.manas_cosmetics.client.PersonalTransforms;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_310;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The cosmetic and particle editors in the host: opened by command, saved by click. */
class EditorScreensTest {
    @Test
    void transformParticlesAndStoreLinkReachTheSidecar(@TempDir Path run) throws Exception {
        Path sidecar = Files.createDirectories(run.resolve("config/manas_cosmetics/cosmetics")).resolve("flame_sword.json");
        Files.writeString(sidecar, "{\"name\": \"Flame Sword\", \"slot\": \"weapon\"}");
        Host host = Host.start(run, "Steve", true);
        host.line("/manas_cosmetics edit manas_cosmetics:flame_sword");
        assertEquals(1, BuilderScreensTest.backdrops());
        // This nudge shows up as the offset [-0.5, 0.0, 0.0] in the sidecar.
        host.line("click -");
        host.line("type 1 https://shop.example/sword");
        host.line("click Particles…");
        host.line("type 1 flame");
        host.line("click minecraft:flame");
        // Ticking this box is what writes "on": ["attack"] to the particle entry.
        host.line("click [ ] Attack");
        host.line("click Save & Reload");
        // Saving in the particle editor returns to the cosmetic editor instead of closing, so the
        // cosmetic's own Save is still reachable.
        assertInstanceOf(CosmeticEditorScreen.class, class_310.method_1551().field_1755);
        host.line("click Save");
        // The slice from 1 to 4 skips the first chat line and fixes the order: particles, then
        // transform, then store link.
        assertEquals(List.of("[manas_cosmetics] Saved particles: manas_cosmetics:flame_sword",
                "[manas_cosmetics] Saved transform for: manas_cosmetics:flame_sword",
                "[manas_cosmetics] Saved store link for manas_cosmetics:flame_sword"), host.local.chat.subList(1, 4));
        JsonObject json = JsonParser.parseString(Files.readString(sidecar)).getAsJsonObject();
        assertEquals("[-0.5,0.0,0.0]", json.get("offset").toString());
        // Only the particle and its trigger were chosen. The count, spread, speed and interval are
        // written with these values even though the test never typed them.
        assertEquals("{\"particle\":\"minecraft:flame\",\"on\":[\"attack\"],\"count\":6,\"spread\":0.2,\"speed\":0.02,\"interval\":3}",
                json.get("particles").toString());
        assertEquals("https://shop.example/sword", json.get("store_url").getAsString());
        host.stop();
    }

    @Test
    void personalTransformSyncsBack(@TempDir Path run) throws Exception {
        Files.writeString(Files.createDirectories(run.resolve("config/manas_cosmetics/cosmetics")).resolve("halo.json"),
                "{\"name\": \"Halo\", \"slot\": \"above_head\"}");
        Host host = Host.start(run, "Steve", true);
        host.line("/manas_cosmetics unlock Steve manas_cosmetics:halo");
        host.line("/manas_cosmetics personalise manas_cosmetics:halo");
        host.line("click + 2");
        host.line("click Save");
        float[] saved = {0, 0.5f, 0, 0, 0, 0, 1, 1, 1};
        // Of the nine values, only the second changed, to 0.5.
        assertArrayEquals(saved, PersonalTransforms.getLocal("manas_cosmetics:halo").orElseThrow());
        // Refused once the piece is no longer owned: the server's sync takes back the client's optimistic copy.
        host.line("/manas_cosmetics personalise manas_cosmetics:halo");
        host.line("/manas_cosmetics revoke Steve manas_cosmetics:halo");
        host.line("click +");
        host.line("click Save");
        // After the refused save, the local copy still equals the last accepted one.
        assertArrayEquals(saved, PersonalTransforms.getLocal("manas_cosmetics:halo").orElseThrow());
        host.stop();
    }
}
