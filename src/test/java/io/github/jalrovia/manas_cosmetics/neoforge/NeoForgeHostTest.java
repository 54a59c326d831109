/*
 * Writes a one-cube .bbmodel and three cosmetic definitions into a temporary run folder. It then
 * launches host.Host in a child JVM with the same classpath, as NeoForge and with op. Commands are
 * piped to the child's input: four gives, a run of ticks, one frame, and stop. The merged output
 * is then searched for errors, the pet spawn and the quad counts.
 */
package io.github.jalrovia.manas_cosmetics.neoforge;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The host started as NeoForge, in its own process (the host loads a loader once per process):
 * the mod bus builds the server and the client as the Fabric start does.
 */
class NeoForgeHostTest {
    @Test
    void neoForgeStartJoinsAndDraws(@TempDir Path run) throws Exception {
        Path dir = Files.createDirectories(run.resolve("config/manas_cosmetics/cosmetics"));
        // One face with a 4 by 4 UV area on texture 0, reused for all six sides.
        String face = "{uv:[0,0,4,4],texture:0}";
        // A single box from (-4,8,-4) to (4,10,4) with six faces under one root bone, so every
        // draw of it gives 6 quads.
        Files.writeString(dir.resolve("hat.bbmodel"), "{meta:{model_format:'free'},resolution:{width:16,height:16},elements:[{uuid:'a',"
                + "from:[-4,8,-4],to:[4,10,4],faces:{north:" + face + ",south:" + face + ",east:" + face + ",west:" + face + ",up:" + face
                + ",down:" + face + "}}],outliner:[{name:'root',origin:[0,0,0],children:['a']}],textures:[{name:'t.png'}]}");
        Files.writeString(dir.resolve("hat.json"), "{slot:'helmet'}");
        // The pet reuses the hat model, so it also draws 6 quads.
        Files.writeString(dir.resolve("pup.json"), "{slot:'pet',model:'hat.bbmodel'}");
        // The helix aura with particle_count 50 is checked later as 50 particle quads.
        Files.writeString(dir.resolve("glow.json"), "{slot:'aura',aura:{style:'twin_helix',particle_count:50}}");

        // Starts the running JVM's own java binary with the test classpath, so the child sees the
        // same classes.
        Process host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "host.Host", "--dir", run.toString(), "--op", "--neoforge")
                .redirectErrorStream(true).start();
        // Closing the writer ends the child's input after stop; if writing fails, the test fails
        // with whatever the child printed.
        try (Writer in = host.outputWriter(StandardCharsets.UTF_8)) {
            in.write("/manas_cosmetics give Player manas_cosmetics:hat\n/manas_cosmetics give Player manas_cosmetics:glow\n"
                    + "/manas_cosmetics give Player manas_cosmetics:pup\n/manas_cosmetics giveitem Player manas_cosmetics:hat\n"
                    + "tick 400\nframe\nstop\n");
        } catch (IOException e) {
            fail(new String(host.getInputStream().readAllBytes(), StandardCharsets.UTF_8), e);
        }
        // readAllBytes blocks until the child closes its output, so the 60-second wait that
        // follows only catches a child that never exits.
        String out = new String(host.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(host.waitFor(60, TimeUnit.SECONDS), out);

        assertFalse(out.contains("reached no receiver") || out.contains("was disconnected"), out);
        // The pet needs the attributes that the attribute event gives its type.
        assertTrue(out.contains("[host] spawned 1 manas_cosmetics:pet_cosmetic"), out);
        // The hat worn and the hat ticket held (drawn through the client extension's renderer): 6 quads each.
        assertTrue(out.contains("manas_cosmetics/hat: 12 quads") && out.contains("manas_cosmetics/pup: 6 quads"), out);
        assertTrue(out.contains("aura_particle_glow: 50 quads"), out);
    }
}
