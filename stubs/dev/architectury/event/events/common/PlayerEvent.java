// Stand-in for Architectury's PlayerEvent: a player joins, quits, respawns or changes dimension.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_3222;
import net.minecraft.class_5321;

public interface PlayerEvent {
    Event<PlayerJoin> PLAYER_JOIN = new Event<>(l -> p -> l.forEach(x -> x.join(p)));
    Event<PlayerQuit> PLAYER_QUIT = new Event<>(l -> p -> l.forEach(x -> x.quit(p)));
    Event<PlayerRespawn> PLAYER_RESPAWN = new Event<>(l -> (p, end, reason) -> l.forEach(x -> x.respawn(p, end, reason)));
    Event<ChangeDimension> CHANGE_DIMENSION = new Event<>(l -> (p, from, to) -> l.forEach(x -> x.change(p, from, to)));

    interface PlayerJoin {
        void join(class_3222 player);
    }

    interface PlayerQuit {
        void quit(class_3222 player);
    }

    interface PlayerRespawn {
        void respawn(class_3222 newPlayer, boolean conqueredEnd, class_1297.class_5529 removalReason);
    }

    interface ChangeDimension {
        void change(class_3222 player, class_5321<class_1937> oldLevel, class_5321<class_1937> newLevel);
    }
}
