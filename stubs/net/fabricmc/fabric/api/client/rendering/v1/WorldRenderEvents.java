// Stand-in for Fabric API's WorldRenderEvents: the start of the world render, after its entities,
// and its last stage.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;

/**
 * Only three of the real stages exist; others such as BEFORE_ENTITIES and END are absent.
 */
public final class WorldRenderEvents {
    public static final Event<Start> START = new Event<>(l -> ctx -> l.forEach(x -> x.onStart(ctx)));
    public static final Event<AfterEntities> AFTER_ENTITIES = new Event<>(l -> ctx -> l.forEach(x -> x.afterEntities(ctx)));
    public static final Event<Last> LAST = new Event<>(l -> ctx -> l.forEach(x -> x.onLast(ctx)));

    private WorldRenderEvents() {}

    @FunctionalInterface
    public interface Start {
        void onStart(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface AfterEntities {
        void afterEntities(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface Last {
        void onLast(WorldRenderContext context);
    }
}
