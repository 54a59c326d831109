package io.github.jalrovia.manas_cosmetics.api;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1811;
import net.minecraft.class_1831;
import net.minecraft.class_1835;
import net.minecraft.class_2960;
import net.minecraft.class_5134;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_9285;
import net.minecraft.class_9334;

/**
 * Decides which {@link WeaponType} an item stack belongs to, so that
 * weapon-type restricted effects can decide whether their trigger
 * applies. Matching falls back through tag membership, then the item's
 * registry name; {@link #isWeaponLike} additionally accepts vanilla
 * weapon item types and items with an attack damage modifier.
 */
public final class WeaponTypeChecker {

    private WeaponTypeChecker() {}

    /** Returns the first matching weapon type for {@code stack}, or {@code null} for empty / non-weapon items. */
    public static WeaponType detect(final class_1799 stack) {
        if (stack.method_7960())
            return null;
        // Types are tried in WeaponType declaration order and the first match wins, so reordering
        // the enum can change which type a stack is given.
        for (final WeaponType t : WeaponType.values())
        {
            // ANY matches every stack in matches(), so without this skip every non-empty stack
            // would be reported as ANY.
            if (t == WeaponType.ANY)
                continue;
            if (matches(stack, t))
                return t;
        }
        return null;
    }

    /** {@code true} if {@code stack} is a weapon-like item for purposes of weapon-hit triggers. */
    public static boolean isWeaponLike(final class_1799 stack)
    {
        if (stack.method_7960())
            return false;
        // Any stack that matches a known weapon type.
        if (detect(stack) != null)
            return true;
        // Tool, ranged weapon and trident items always count.
        final class_1792 item = stack.method_7909();
        if (item instanceof class_1831
                || item instanceof class_1811
                || item instanceof class_1835)
            return true;
        // Otherwise any item carrying an attack damage modifier counts.
        class_9285 mods = stack.method_57825(class_9334.field_49636, class_9285.field_49326);
        // The second argument is the fallback used when the stack lacks the component, so the loop
        // then finds no entries.
        for (class_9285.class_9287 entry : mods.comp_2393())
        {
            // Compared by registry key rather than by holder identity.
            if (entry.comp_2395().method_40230().equals(
                    class_5134.field_23721.method_40230()))
                return true;
        }
        return false;
    }

    public static boolean matches(final class_1799 stack, final WeaponType type) {
        if (type == WeaponType.ANY)
            return true;
        if (stack.method_7960())
            return false;

        // Tag check (data pack defined).
        final class_6862<class_1792> tag = class_6862.method_40092(class_7924.field_41197,
                class_2960.method_60655("manas_cosmetics", "weapon_type/" + type.getId()));
        if (stack.method_31573(tag))
            return true;

        // Registry-name fallback (heuristic).
        final class_2960 rid = class_7923.field_41178.method_10221(stack.method_7909());
        return matchesByName(rid.method_12832(), type);
    }

    private static boolean matchesByName(final String path, final WeaponType type) {
        // Heuristic name matching on the item's registry path.
        return switch (type) {
            // The exclusions are needed because "iron_greatsword" and "iron_long_sword" also end
            // with "sword".
            case SWORD     -> endsWith(path, "sword") && !contains(path, "longsword") && !contains(path, "long_sword") && !contains(path, "greatsword") && !contains(path, "great_sword");
            // "iron_pickaxe" ends with "axe", so it must be excluded here.
            case AXE       -> endsWith(path, "axe") && !contains(path, "pickaxe");
            case SPEAR     -> contains(path, "spear") || contains(path, "lance") || contains(path, "halberd") || contains(path, "trident") || contains(path, "glaive") || contains(path, "naginata") || contains(path, "pike");
            case HAMMER    -> contains(path, "hammer") || contains(path, "warhammer");
            case SCYTHE    -> contains(path, "scythe");
            case BOW       -> endsWith(path, "bow") || contains(path, "crossbow") || contains(path, "longbow") || contains(path, "shortbow");
            case KATANA    -> contains(path, "katana");
            case KODACHI   -> contains(path, "kodachi");
            case GREATSWORD -> contains(path, "greatsword") || contains(path, "great_sword");
            case LONGSWORD -> contains(path, "longsword") || contains(path, "long_sword");
            case SHIELD    -> contains(path, "shield") || contains(path, "buckler");
            case KUNAI     -> contains(path, "kunai") || contains(path, "shuriken");
            case GRIMOIRE  -> contains(path, "grimoire") || contains(path, "tome") || contains(path, "spellbook") || contains(path, "spell_book") || contains(path, "codex");
            case MAGIC_STAFF -> contains(path, "staff") || contains(path, "wand") || contains(path, "scepter") || contains(path, "sceptre");
            case GAUNTLET  -> contains(path, "gauntlet") || contains(path, "knuckle");
            case PICKAXE   -> contains(path, "pickaxe");
            // Unreachable from matches(), which returns early for ANY; the case keeps the enum
            // switch expression exhaustive.
            case ANY       -> true;
        };
    }

    private static boolean contains(final String path, final String sub) { return path.contains(sub); }
    private static boolean endsWith(final String path, final String end) {
        // The last test covers both others: "broadsword" matches "sword" just as "iron_sword"
        // does.
        return path.equals(end) || path.endsWith("_" + end) || path.endsWith(end);
    }
}
