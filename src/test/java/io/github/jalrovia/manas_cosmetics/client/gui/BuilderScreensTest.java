/*
 * Drives the crate and kit builder screens through the host, as an operator would. The start
 * helper writes a Halo sidecar and a given number of helmet sidecars named Hat a, Hat b and so on.
 * The after helper returns only the chat lines that one command produces, and backdrops counts how
 * many fills cover the whole window. Each test opens a builder by command, picks cosmetics by
 * clicking, moves on to the configure page, and types its fields. It then saves and checks the
 * confirmation and the matching info or list output.
 */
package io.github.jalrovia.manas_cosmetics.client.gui;

import static org.junit.jupiter.api.Assertions.*;

import host.Host;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The crate and kit builders as an operator uses them in the host: opened by command, saved by click. */
class BuilderScreensTest {
    static Host start(Path run, int hats) throws Exception {
        Path dir = Files.createDirectories(run.resolve("config/manas_cosmetics/cosmetics"));
        Files.writeString(dir.resolve("halo.json"), "{\"name\": \"Halo\", \"slot\": \"above_head\"}");
        // The index becomes a letter, so i = 0 gives "Hat a" and i = 13 gives "Hat n". Past 25 the
        // names run beyond 'z'.
        for (int i = 0; i < hats; i++) Files.writeString(dir.resolve("hat" + i + ".json"), "{\"name\": \"Hat " + (char) ('a' + i) + "\", \"slot\": \"helmet\"}");
        return Host.start(run, "Steve", true);
    }

    static List<String> after(Host host, String line) throws Exception {
        // The chat size is recorded before the command, so the sublist below holds just the lines
        // the command added.
        int n = host.local.chat.size();
        host.line(line);
        // This is a view backed by the live chat list, so callers use it before more chat arrives.
        return host.local.chat.subList(n, host.local.chat.size());
    }

    /** How many fills of the open screen's frame cover the whole window: the backdrop, once, under the panel. */
    static int backdrops() {
        // This assumes a screen is open. With none, s is null and the render call below throws.
        class_437 s = class_310.method_1551().field_1755;
        // A one-element array serves as a counter that the anonymous class can change, because
        // captured locals must be effectively final.
        int[] n = {0};
        s.method_25394(new class_332() {
            @Override
            public void method_25294(int x0, int y0, int x1, int y1, int argb) {
                // Only a fill from (0, 0) to the screen's two size fields counts. For a 320 by 240
                // screen, fill(0, 0, 320, 240) is counted but a smaller panel fill is not.
                if (x0 == 0 && y0 == 0 && x1 == s.field_22789 && y1 == s.field_22790) n[0]++;
            }
        }, -1, -1, 0f);
        return n[0];
    }

    @Test
    void crateSavedFromTheBuilder(@TempDir Path run) throws Exception {
        Host host = start(run, 14);
        host.line("/manas_cosmetics crate edit starter");
        assertEquals(1, backdrops());
        // 13 rows show; a click on the list's bottom edge is below the last of them (Hat m), not on Hat n.
        class_310.method_1551().field_1755.method_25402(150, 39 + 13 * 12, 0);
        host.line("click Hat b");
        host.line("click Above Head");
        host.line("click Halo");
        host.line("click Configure →");
        assertEquals(1, backdrops());
        host.line("type 1 Starter Crate");
        // The count of two is Hat b and Halo, which shows the edge click above selected nothing.
        assertEquals(List.of("[manas_cosmetics] Saved crate 'starter' (2 cosmetic(s))."), after(host, "click Save"));
        // A successful save closes the builder.
        assertNull(class_310.method_1551().field_1755);
        // With two cosmetics at equal odds, each has 1/2, shown as 50.00%.
        assertEquals(List.of("Starter Crate: 2 cosmetic(s), equal odds (50.00% each), guaranteed new each open:", "  Halo", "  Hat b"),
                after(host, "/manas_cosmetics crate info starter"));
        host.stop();
    }

    @Test
    void kitSavedFromTheBuilder(@TempDir Path run) throws Exception {
        Host host = start(run, 1);
        // Steve joins the vip group that the builder's group button offers further down, and the
        // kit is then listed as claimable.
        host.line("group Steve vip");
        host.line("/manas_cosmetics kit edit daily");
        assertEquals(1, backdrops());
        host.line("click Above Head");
        host.line("click Halo");
        host.line("click Configure →");
        assertEquals(1, backdrops());
        host.line("type 1 Daily Kit");
        host.line("type 2 3600");
        host.line("click vip");
        assertEquals(List.of("[manas_cosmetics] Saved kit 'daily' (1 cosmetic(s))."), after(host, "click Save"));
        assertTrue(after(host, "/manas_cosmetics kit list").contains("  daily (Daily Kit) [claimable]"));
        host.stop();
    }
}
