/*
 * Ticket item bound to one cosmetic id held in the COSMETIC_ID component. Its name and tooltip
 * resolve that id through ClientCosmeticModelCache and fall back to the raw id. On use, a server
 * player redeems it against CosmeticManager's definitions. A successful redeem unlocks the
 * cosmetic in PlayerCosmeticData, persists the change, sends the unlocked set and consumes one
 * ticket.
 */
package io.github.jalrovia.manas_cosmetics.item;

import io.github.jalrovia.manas_cosmetics.ManasCosmetics;
import io.github.jalrovia.manas_cosmetics.api.CosmeticDefinition;
import io.github.jalrovia.manas_cosmetics.api.WeaponType;
import io.github.jalrovia.manas_cosmetics.client.renderer.ClientCosmeticModelCache;
import io.github.jalrovia.manas_cosmetics.core.CosmeticManager;
import io.github.jalrovia.manas_cosmetics.data.PlayerCosmeticData;

import java.util.List;
import java.util.Optional;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * The cosmetic ticket — a collectible, tradeable item. Each stack is bound to one cosmetic id via the
 * {@link ModDataComponents#COSMETIC_ID} data component.
 */
public final class ItemCosmeticTicket extends class_1792 {
    public ItemCosmeticTicket(class_1792.class_1793 properties) {
        super(properties);
    }

    /**
     * Returns the cosmetic id bound to a ticket stack, or empty for a stack created outside
     * {@link #create(String, int)}.
     */
    public static Optional<String> cosmeticIdOf(class_1799 stack) {
        // A stack without the component yields null here, which becomes an empty Optional.
        return Optional.ofNullable(stack.method_57824(ModDataComponents.COSMETIC_ID.get()));
    }

    public static class_1799 create(String cosmeticId, int count) {
        class_1799 stack = new class_1799(ItemRegistry.COSMETIC_TICKET.get(), count);
        // The id is stored unchecked. A ticket for a cosmetic that later disappears is caught when
        // it is redeemed.
        stack.method_57379(ModDataComponents.COSMETIC_ID.get(), cosmeticId);
        return stack;
    }

    @Override
    public class_2561 method_7864(class_1799 stack) {
        // Example: an id whose definition has displayName "Royal Crown" is named "Royal Crown
        // Ticket"; an id with no definition shows the id itself before " Ticket". A stack with no
        // id keeps the item's default name.
        return cosmeticIdOf(stack)
                .<class_2561>map(id -> class_2561.method_43470(lookupDisplayName(id) + " Ticket")
                        .method_27692(class_124.field_1075))
                .orElseGet(() -> super.method_7864(stack));
    }

    @Override
    public void method_7851(class_1799 stack, class_1792.class_9635 context, List<class_2561> tooltip, class_1836 flag) {
        // Stacks without an id get no extra tooltip lines at all.
        cosmeticIdOf(stack).ifPresent(id -> {
            lookupDefinition(id).ifPresent(def -> {
                tooltip.add(class_2561.method_43470("Slot: " + def.slot().getId())
                        .method_27692(class_124.field_1080));
                // The weapon line appears only for a definition with a non-null weapon type other
                // than ANY.
                if (def.weaponType() != null && def.weaponType() != WeaponType.ANY) {
                    tooltip.add(class_2561.method_43470("Weapon: " + def.weaponType().getId())
                            .method_27692(class_124.field_1063));
                }
            });
            tooltip.add(class_2561.method_43470("Right-click to unlock")
                    .method_27695(class_124.field_1065, class_124.field_1056));
            // The raw id is appended only when flag.method_8035() is true.
            if (flag.method_8035()) {
                tooltip.add(class_2561.method_43470(id).method_27692(class_124.field_1063));
            }
        });
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        class_1799 stack = player.method_5998(hand);
        // Only the server redeems; the client's player is never a class_3222.
        if (player instanceof class_3222 sp) redeem(sp, stack);
        // The same stack is returned on both sides whether or not redemption happened; a consumed
        // ticket has already been shrunk in place.
        return class_1271.method_22428(stack);
    }

    private static void redeem(class_3222 sp, class_1799 stack) {
        String id = cosmeticIdOf(stack).orElse("");
        // The server's definitions decide, not the client cache the name and tooltip read.
        Optional<CosmeticDefinition> def = CosmeticManager.get().getDefinition(id);
        // A stale id leaves the ticket in the hand and only sends a message.
        if (def.isEmpty()) {
            sp.method_43496(class_2561.method_43470("[manas_cosmetics] This ticket's cosmetic no longer exists: " + id));
            return;
        }
        // An owned id keeps the ticket, so it can still be traded to someone who lacks it.
        if (!PlayerCosmeticData.of(sp).unlock(id)) {
            sp.method_43496(class_2561.method_43470("[manas_cosmetics] You already own " + def.get().displayName() + "."));
            return;
        }
        // The order is unlock, persist, send the unlocked set and then shrink the stack, so a
        // ticket is consumed only after the unlock has been stored and synced.
        PlayerCosmeticData.persist(sp);
        ManasCosmetics.sendUnlockedToPlayer(sp);
        // This is the only path that consumes a ticket, and it removes exactly one from the stack.
        stack.method_7934(1);
        sp.method_43496(class_2561.method_43470("[manas_cosmetics] Unlocked " + def.get().displayName() + "!"));
    }

    private static Optional<CosmeticDefinition> lookupDefinition(String cosmeticId) {
        // Reads the client-side model cache, which is separate from the server's CosmeticManager
        // used in redeem.
        return ClientCosmeticModelCache.get().getDefinition(cosmeticId);
    }

    private static String lookupDisplayName(String cosmeticId) {
        return lookupDefinition(cosmeticId).map(CosmeticDefinition::displayName).orElse(cosmeticId);
    }
}
