// Stand-in for Fabric API's EntityRendererRegistry: renderer factories per entity type, which the
// host builds when it sets up its renderers.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_5617;

public final class EntityRendererRegistry {
    private static final Map<class_1299<?>, class_5617<?>> FACTORIES = new LinkedHashMap<>();

    private EntityRendererRegistry() {}

    public static <E extends class_1297> void register(class_1299<? extends E> type, class_5617<E> factory) {
        FACTORIES.put(type, factory);
    }

    /**
     * forEach is not part of the real class; here the host reads the factories through it.
     */
    public static void forEach(BiConsumer<class_1299<?>, class_5617<?>> action) { FACTORIES.forEach(action); }
}
