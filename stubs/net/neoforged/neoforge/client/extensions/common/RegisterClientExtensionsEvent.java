// Stand-in for NeoForge's RegisterClientExtensionsEvent: the mod-bus event that gives items their
// client extensions.
package net.neoforged.neoforge.client.extensions.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_1792;
import net.neoforged.bus.api.Event;

public class RegisterClientExtensionsEvent extends Event {
    static final Map<class_1792, IClientItemExtensions> ITEMS = new ConcurrentHashMap<>();

    public void registerItem(IClientItemExtensions extensions, class_1792... items) {
        for (class_1792 item : items) {
            if (ITEMS.putIfAbsent(item, extensions) != null) throw new IllegalStateException("Item " + item + " already has client extensions");
        }
    }
}
