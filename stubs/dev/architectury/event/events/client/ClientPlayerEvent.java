// Stand-in for Architectury's ClientPlayerEvent: the client's player joins or leaves a server.
package dev.architectury.event.events.client;

import dev.architectury.event.Event;
import net.minecraft.class_746;

public interface ClientPlayerEvent {
    Event<ClientPlayerJoin> CLIENT_PLAYER_JOIN = new Event<>(l -> p -> l.forEach(x -> x.join(p)));
    Event<ClientPlayerQuit> CLIENT_PLAYER_QUIT = new Event<>(l -> p -> l.forEach(x -> x.quit(p)));

    interface ClientPlayerJoin {
        void join(class_746 player);
    }

    interface ClientPlayerQuit {
        void quit(class_746 player);
    }
}
