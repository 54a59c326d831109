// Stand-in for Minecraft's MinecraftServer: a run folder, the player list, one flat world, game
// rules saved in world/level.dat, a tick counter and a task queue drained on the server thread
// (the thread that created it).
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import net.minecraft.class_1928;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2507;
import net.minecraft.class_3218;
import net.minecraft.class_3312;
import net.minecraft.class_3324;

public class MinecraftServer {
    private final Path runDir;
    private final class_3324 playerManager = new class_3324(this);
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    /**
     * The server thread is whichever thread built this object; Minecraft runs its server on a
     * thread of its own.
     */
    private final Thread thread = Thread.currentThread();
    private int ticks;

    public MinecraftServer(Path runDir) {
        this.runDir = runDir;
        this.userCache = new class_3312(runDir.resolve("usercache.json"));
    }

    /** The run folder (the game's working directory); config/ and world/ live in it. */
    public Path method_3831() {
        return runDir;
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public boolean method_18854() {
        return Thread.currentThread() == thread;
    }

    /** Runs at once on the server thread, otherwise on the next tick. */
    public void execute(Runnable task) {
        if (method_18854()) task.run();
        else tasks.add(task);
    }

    /** One server tick: queued tasks run, the counter moves on. */
    public void tick() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
        // Only the overworld ticks, because this stub holds only the overworld; Minecraft also
        // ticks the nether and the end.
        overworld.tick();
        ticks++;
    }

    /** Runs queued tasks between ticks, as a server does, until none has come for quietMs. */
    public void runTasks(long quietMs) {
        try {
            for (Runnable r; (r = tasks.poll(quietMs, TimeUnit.MILLISECONDS)) != null; ) r.run();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private final class_3218 overworld = new class_3218(this, class_1937.field_25179);
    private class_1928 gameRules;

    public class_3218 method_30002() {
        return overworld;
    }

    public Iterable<class_3218> method_3738() {
        return List.of(overworld);
    }

    public class_1928 method_3767() {
        if (gameRules == null) {
            Path level = runDir.resolve("world/level.dat");
            try {
                // Game rules are read lazily from a top-level GameRules tag; Minecraft keeps them
                // under the Data tag of level.dat and loads them with the world.
                gameRules = new class_1928(Files.exists(level) ? class_2507.method_30613(level).method_10562("GameRules") : new class_2487());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return gameRules;
    }

    /** Saves the world's data (its game rules) to world/level.dat. */
    public void save() throws IOException {
        class_2487 level = new class_2487();
        level.method_10566("GameRules", method_3767().method_20770());
        Files.createDirectories(runDir.resolve("world"));
        class_2507.method_30614(level, runDir.resolve("world/level.dat"));
    }

    private final class_3312 userCache;

    public class_3312 method_3793() {
        return userCache;
    }
}
