// Stand-in for Minecraft's MinecraftClient (intermediary class_310): the one client of the host,
// with its run folder, local player, font and open screen (a 854x480 window at GUI scale 2), options, camera, item and entity renderers, textures and
// buffers. Tasks given to execute run at once (the host has a single thread).
package net.minecraft;

import java.io.File;
import java.util.concurrent.Executor;

public final class class_310 implements Executor {
    private static final class_310 INSTANCE = new class_310();

    public File field_1697 = new File(".");
    public class_746 field_1724;
    public class_437 field_1755;
    public final class_327 field_1772 = new class_327();
    public final class_315 field_1690 = new class_315();
    public final class_757 field_1773 = new class_757();
    private final class_918 itemRenderer = new class_918();
    private final class_898 entityRenderDispatcher = new class_898();
    private final class_1060 textureManager = new class_1060();
    private final class_4599 bufferBuilders = new class_4599();
    private final class_824 blockEntityRenderDispatcher = new class_824();
    private final class_5599 entityModels = new class_5599();

    private class_310() {}

    public static class_310 method_1551() { return INSTANCE; }

    public class_918 method_1480() { return itemRenderer; }
    public class_898 method_1561() { return entityRenderDispatcher; }
    public class_1060 method_1531() { return textureManager; }
    public class_4599 method_22940() { return bufferBuilders; }
    public class_824 method_31975() { return blockEntityRenderDispatcher; }
    public class_5599 method_31974() { return entityModels; }

    /** The old screen is told it was removed; the new one is laid out for the window. */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        // Null simply closes the screen here; the game opens the title screen when no world is
        // loaded.
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, 427, 240);
    }

    @Override
    public void execute(Runnable task) { task.run(); }
}
