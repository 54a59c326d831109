package io.github.jalrovia.manas_cosmetics.item;

import io.github.jalrovia.manas_cosmetics.core.Crate;
import io.github.jalrovia.manas_cosmetics.core.CrateManager;
import io.github.jalrovia.manas_cosmetics.core.CrateService;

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
 * A crate key. The crate id lives in a data component (as in {@link ItemCosmeticTicket}), and the key
 * also carries a display name, which is preferred over the id when naming the stack.
 */
public final class ItemCrateKey extends class_1792 {
    public ItemCrateKey(class_1792.class_1793 properties) {
        super(properties);
    }

    /** The crate id bound to a key stack, or empty for a stack not created via {@link #create}. */
    public static Optional<String> crateIdOf(class_1799 stack) {
        return Optional.ofNullable(stack.method_57824(ModDataComponents.CRATE_ID.get()));
    }

    public static class_1799 create(String crateId, int count) {
        class_1799 stack = new class_1799(ItemRegistry.CRATE_KEY.get(), count);
        stack.method_57379(ModDataComponents.CRATE_ID.get(), crateId);
        // The name is stored at creation, so a key keeps it if the crate is renamed or deleted.
        stack.method_57379(ModDataComponents.CRATE_NAME.get(), lookupCrateName(crateId));
        return stack;
    }

    @Override
    public class_2561 method_7864(class_1799 stack) {
        // The stack name comes from the stored name when present. A stack with no crate id keeps
        // the default item name.
        return crateIdOf(stack)
                .<class_2561>map(id -> class_2561.method_43470(displayNameOf(stack, id) + " Key")
                        .method_27692(class_124.field_1065))
                .orElseGet(() -> super.method_7864(stack));
    }

    // Prefers the name stored on the stack, falling back to the crate id lookup.
    private static String displayNameOf(class_1799 stack, String crateId) {
        String baked = stack.method_57824(ModDataComponents.CRATE_NAME.get());
        // A null or blank stored name falls back to the lookup, so a key built without CRATE_NAME
        // still gets a label.
        if (baked != null && !baked.isBlank()) return baked;
        return lookupCrateName(crateId);
    }

    @Override
    public void method_7851(class_1799 stack, class_1792.class_9635 context, List<class_2561> tooltip, class_1836 flag) {
        crateIdOf(stack).ifPresent(id -> {
            tooltip.add(class_2561.method_43470("Opens a random cosmetic you don't own")
                    .method_27692(class_124.field_1080));
            tooltip.add(class_2561.method_43470("Equal odds · never a duplicate")
                    .method_27692(class_124.field_1063));
            tooltip.add(class_2561.method_43470("Right-click to open")
                    .method_27695(class_124.field_1054, class_124.field_1056));
            // The crate id is shown only with advanced tooltips enabled.
            if (flag.method_8035()) {
                tooltip.add(class_2561.method_43470(id).method_27692(class_124.field_1063));
            }
        });
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        class_1799 stack = player.method_5998(hand);
        // Only the server opens crates; the client's player is never a class_3222.
        if (player instanceof class_3222 sp) open(sp, stack);
        return class_1271.method_22428(stack);
    }

    private static void open(class_3222 sp, class_1799 stack) {
        String crateId = crateIdOf(stack).orElse("");
        CrateService.Result result = CrateService.openFor(sp, crateId);
        // Only an opening uses up a key; a key for a finished or missing crate stays in the hand.
        switch (result.status()) {
            case OPENED -> {
                stack.method_7934(1);
                sp.method_43496(class_2561.method_43470("[manas_cosmetics] You won " + result.displayName() + "!"));
            }
            case ALREADY_COMPLETE -> sp.method_43496(class_2561.method_43470(
                    "[manas_cosmetics] You already own every cosmetic in " + displayNameOf(stack, crateId) + "."));
            case UNKNOWN_CRATE -> sp.method_43496(class_2561.method_43470(
                    "[manas_cosmetics] This key's crate no longer exists: " + crateId));
        }
    }

    // Unknown crates fall back to the id.
    private static String lookupCrateName(String crateId) {
        return CrateManager.get().get(crateId).map(Crate::displayName).orElse(crateId);
    }
}
