// Stand-in for Minecraft's PlayerManager (intermediary class_3324): the online players. Joining and
// leaving fire Architectury's player events here, where its hooks sit in the game.
package net.minecraft;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.MinecraftServer;
import dev.architectury.event.events.common.PlayerEvent;

public class class_3324 {
    private final MinecraftServer server;
    private final List<class_3222> players = new CopyOnWriteArrayList<>();

    public class_3324(MinecraftServer server) {
        this.server = server;
    }

    public List<class_3222> method_14571() {
        return players;
    }

    public class_3222 method_14602(UUID id) {
        for (class_3222 p : players) if (p.method_5667().equals(id)) return p;
        return null;
    }

    public class_3222 method_14566(String name) {
        for (class_3222 p : players) if (p.getNameString().equalsIgnoreCase(name)) return p;
        return null;
    }

    public void add(class_3222 p) {
        players.add(p);
        server.method_3793().add(new com.mojang.authlib.GameProfile(p.method_5667(), p.getNameString()));
    }

    public void remove(class_3222 p) {
        players.remove(p);
    }

    /** A player connects: placed in its world, listed, then the join event. */
    public void method_14570(class_3222 p) {
        p.method_51469().method_8649(p);
        add(p);
        PlayerEvent.PLAYER_JOIN.invoker().join(p);
    }

    /** A player leaves: the quit event while still listed, then out of the list and the world. */
    public void method_14611(class_3222 p) {
        if (!players.contains(p)) return;
        PlayerEvent.PLAYER_QUIT.invoker().quit(p);
        remove(p);
        p.method_5650(class_1297.class_5529.field_27001);
        p.method_51469().removeEntity(p);
    }
}
