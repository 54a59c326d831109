// Stand-in for Minecraft's MinecraftServer: a run folder, the player list, a tick counter and a
// task queue drained on the server thread (the thread that created it).
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.class_3312;
import net.minecraft.class_3324;

public class MinecraftServer {
    private final Path runDir;
    private final class_3324 playerManager = new class_3324(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = Thread.currentThread();
    private int ticks;

    public MinecraftServer(Path runDir) {
        this.runDir = runDir;
    }

    /** The run folder (the game's working directory); config/ and world/ live in it. */
    public Path method_3831() {
        return runDir;
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public int method_3780() {
        return ticks;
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
        ticks++;
    }

    private final class_3312 userCache = new class_3312();

    public class_3312 method_3793() {
        return userCache;
    }
}
