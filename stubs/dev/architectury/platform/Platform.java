// Stand-in for Architectury's Platform: the loader, the side and the game folder, as the host set
// them up.
package dev.architectury.platform;

import dev.architectury.utils.Env;
import java.nio.file.Path;

public final class Platform {
    private static Env env = Env.SERVER;
    private static Path gameFolder = Path.of(".");
    private static boolean neoForge;

    private Platform() {}

    /** Called by the host before the mod starts. */
    public static void setUp(Env side, Path folder, boolean onNeoForge) {
        // Architectury reports the folder and loader; nothing here reads them back.
        env = side;
        gameFolder = folder;
        neoForge = onNeoForge;
    }

    public static Env getEnvironment() { return env; }
}
