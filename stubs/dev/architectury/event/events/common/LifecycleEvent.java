// Stand-in for Architectury's LifecycleEvent: the server lifecycle.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import net.minecraft.server.MinecraftServer;

public interface LifecycleEvent {
    Event<ServerState> SERVER_STARTING = new Event<>(l -> s -> l.forEach(x -> x.stateChanged(s)));
    Event<ServerState> SERVER_STARTED = new Event<>(l -> s -> l.forEach(x -> x.stateChanged(s)));
    Event<ServerState> SERVER_STOPPING = new Event<>(l -> s -> l.forEach(x -> x.stateChanged(s)));
    Event<ServerState> SERVER_STOPPED = new Event<>(l -> s -> l.forEach(x -> x.stateChanged(s)));

    interface ServerState {
        void stateChanged(MinecraftServer server);
    }
}
