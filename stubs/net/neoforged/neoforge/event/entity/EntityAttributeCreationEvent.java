// Stand-in for NeoForge's EntityAttributeCreationEvent: a mod-bus event through which living entity
// types get their default attributes.
package net.neoforged.neoforge.event.entity;

import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_5132;
import net.minecraft.class_5135;
import net.neoforged.bus.api.Event;

public class EntityAttributeCreationEvent extends Event {
    public void put(class_1299<? extends class_1309> type, class_5132 attributes) {
        // A second put for the same type replaces the first one here; NeoForge throws on a
        // duplicate entry.
        class_5135.DEFAULTS.put(type, attributes);
    }
}
