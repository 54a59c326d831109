/*
 * Names the places a cosmetic can occupy. Each constant's id is its lowercase name, which sidecars
 * store and fromId matches exactly, so "Helmet" or a null id finds nothing. Reordering the
 * constants changes the draw order and the tab order.
 */
package io.github.jalrovia.manas_cosmetics.api;

import java.util.Locale;
import java.util.Optional;

/**
 * Where a cosmetic sits on the player. Declaration order is the draw order within a frame and
 * the tab order of the builders.
 */
public enum CosmeticSlot {
    HELMET,
    CHESTPLATE,
    LEGS,
    BOOTS,
    ARMOR_SET,
    ABOVE_HEAD,
    EARS,
    BACK,
    FRONT,
    ORBIT,
    GROUND,
    WEAPON,
    WEAPON_AURA,
    AURA,
    PET;

    private final String id = name().toLowerCase(Locale.ROOT);

    public String getId() {
        return id;
    }

    /** Only WEAPON follows the held item; WEAPON_AURA is drawn around it by its own path. */
    public boolean isWeaponSlot() {
        return this == WEAPON;
    }

    public static Optional<CosmeticSlot> fromId(String id) {
        for (CosmeticSlot s : values()) {
            if (s.id.equals(id)) return Optional.of(s);
        }
        return Optional.empty();
    }
}
