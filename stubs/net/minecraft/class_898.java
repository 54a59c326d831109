// Stand-in for Minecraft's EntityRenderDispatcher (intermediary class_898): the renderer for each
// entity type, and the player renderer for players.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_898 {
    private final Map<class_1299<?>, class_897<?>> renderers = new HashMap<>();
    private class_1007 playerRenderer;

    public <T extends class_1297> void register(class_1299<? extends T> type, class_897<T> renderer) { renderers.put(type, renderer); }

    public void setPlayerRenderer(class_1007 renderer) { playerRenderer = renderer; }

    @SuppressWarnings("unchecked")
    public <T extends class_1297> class_897<? super T> method_3953(T entity) {
        // One renderer for any player here; the game picks wide or slim by the client player's
        // skin model.
        if (entity instanceof class_1657) return (class_897<? super T>) (class_897<?>) playerRenderer;
        return (class_897<? super T>) renderers.get(entity.method_5864());
    }
}
