// Stand-in for Architectury's TickEvent: server ticks.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import net.minecraft.server.MinecraftServer;

public interface TickEvent<T> {
    Event<Server> SERVER_PRE = new Event<>(l -> s -> l.forEach(x -> x.tick(s)));
    Event<Server> SERVER_POST = new Event<>(l -> s -> l.forEach(x -> x.tick(s)));

    void tick(T instance);

    interface Server extends TickEvent<MinecraftServer> {
    }
}
