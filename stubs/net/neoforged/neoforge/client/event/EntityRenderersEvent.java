// Stand-in for NeoForge's EntityRenderersEvent: the mod-bus events through which entity renderers
// are registered and player renderers get their layers, over the game's intermediary classes.
package net.neoforged.neoforge.client.event;

import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1657;
import net.minecraft.class_5617;
import net.minecraft.class_8685;
import net.minecraft.class_897;
import net.neoforged.bus.api.Event;

public abstract class EntityRenderersEvent extends Event {
    public static final class RegisterRenderers extends EntityRenderersEvent {
        private final BiConsumer<class_1299<?>, class_5617<?>> registry;

        public RegisterRenderers(BiConsumer<class_1299<?>, class_5617<?>> registry) { this.registry = registry; }

        public <T extends class_1297> void registerEntityRenderer(class_1299<? extends T> type, class_5617<T> factory) {
            registry.accept(type, factory);
        }
    }

    /**
     * Only the player skins are offered here; NeoForge's AddLayers also gives renderers by entity
     * type, plus the entity models.
     */
    public static final class AddLayers extends EntityRenderersEvent {
        private final Map<class_8685.class_7920, class_897<? extends class_1657>> skins;

        public AddLayers(Map<class_8685.class_7920, class_897<? extends class_1657>> skins) { this.skins = skins; }

        public Set<class_8685.class_7920> getSkins() { return skins.keySet(); }

        @SuppressWarnings("unchecked")
        public <R extends class_897<? extends class_1657>> R getSkin(class_8685.class_7920 model) { return (R) skins.get(model); }
    }
}
