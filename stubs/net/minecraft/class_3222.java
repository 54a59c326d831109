// Stand-in for Minecraft's ServerPlayerEntity (intermediary class_3222): name, server, world,
// permission level, connection, and the chat lines it received, kept so a run can print them.
package net.minecraft;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    private final MinecraftServer server;
    private final String name;
    private int permissionLevel;
    public final List<String> chat = new CopyOnWriteArrayList<>();

    public class_3222(MinecraftServer server, UUID id, String name) {
        this.server = server;
        this.uuid = id;
        this.name = name;
        this.world = server == null ? null : server.method_30002();
    }

    public String getNameString() {
        return name;
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    public MinecraftServer method_5682() {
        return server;
    }

    public void setPermissionLevel(int level) {
        permissionLevel = level;
    }

    /**
     * Compares the level set here; the game reads it from the server's operator list.
     */
    public boolean method_5687(int level) {
        return permissionLevel >= level;
    }

    public void method_43496(class_2561 text) {
        chat.add(text.getString());
    }

    public final class_3244 field_13987 = new class_3244(this);

    public class_3218 method_51469() {
        return (class_3218) world;
    }

    public GameProfile method_7334() {
        return new GameProfile(uuid, name);
    }
}
