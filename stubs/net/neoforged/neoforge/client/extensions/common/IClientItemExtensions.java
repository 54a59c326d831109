// Stand-in for NeoForge's IClientItemExtensions: an item's client-side extras, here its custom
// (built-in entity) item renderer; of(item) finds what RegisterClientExtensionsEvent registered.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.class_1792;
import net.minecraft.class_756;

public interface IClientItemExtensions {
    /** No custom renderer unless the item's extensions give one. */
    default class_756 getCustomRenderer() { return null; }

    /**
     * Gives null for an item with no extensions; NeoForge gives a default instance instead.
     */
    static IClientItemExtensions of(class_1792 item) { return RegisterClientExtensionsEvent.ITEMS.get(item); }
}
