/*
 * Lists the weapon families, with lowercase-name ids; fromId maps anything unmatched, null
 * included, to ANY. ANY has to stay the last constant, because the wardrobe's type picker cycles
 * over every value except the last.
 */
package io.github.jalrovia.manas_cosmetics.api;

import java.util.Locale;

/**
 * Weapon families a WEAPON cosmetic can be bound to. {@link WeaponTypeChecker#detect} takes the
 * first match in declaration order; {@link #ANY} matches every stack.
 */
public enum WeaponType {
    SWORD,
    AXE,
    SPEAR,
    HAMMER,
    SCYTHE,
    BOW,
    KATANA,
    KODACHI,
    GREATSWORD,
    LONGSWORD,
    SHIELD,
    KUNAI,
    GRIMOIRE,
    MAGIC_STAFF,
    GAUNTLET,
    PICKAXE,
    ANY;

    private final String id = name().toLowerCase(Locale.ROOT);

    public String getId() {
        return id;
    }

    /** Unknown or null ids give {@link #ANY}, which the equip handlers refuse. */
    public static WeaponType fromId(String id) {
        for (WeaponType t : values()) {
            if (t.id.equals(id)) return t;
        }
        return ANY;
    }
}
