/*
 * Declares the mod's two items, a cosmetic ticket and a crate key, in a deferred register under
 * "manas_cosmetics", both built with method_7889(64). The suppliers create the items only when the
 * register resolves them.
 */
package io.github.jalrovia.manas_cosmetics.item;

import dev.architectury.registry.registries.DeferredRegister;
import dev.architectury.registry.registries.RegistrySupplier;

import net.minecraft.class_1792;
import net.minecraft.class_7924;

public final class ItemRegistry {
    public static final DeferredRegister<class_1792> ITEMS =
            DeferredRegister.create("manas_cosmetics", class_7924.field_41197);

    public static final RegistrySupplier<ItemCosmeticTicket> COSMETIC_TICKET = ITEMS.register(
            "cosmetic_ticket",
            () -> new ItemCosmeticTicket(new class_1792.class_1793().method_7889(64))
    );

    public static final RegistrySupplier<ItemCrateKey> CRATE_KEY = ITEMS.register(
            "crate_key",
            () -> new ItemCrateKey(new class_1792.class_1793().method_7889(64))
    );

    private ItemRegistry() {}

    /**
     * Submits the item register, then the data component register whose components both items read
     * and write on their stacks.
     */
    public static void register() {
        ITEMS.register();
        ModDataComponents.register();
    }
}
