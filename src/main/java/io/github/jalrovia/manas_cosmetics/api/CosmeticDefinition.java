package io.github.jalrovia.manas_cosmetics.api;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * One cosmetic as loaded from its sidecar: identity, slot, model transform and the optional
 * per-slot settings (weapon particles, aura, orbit motion, pet flight mode).
 *
 * <p>{@code offset} is in model units (1/16 block), {@code rotation} in degrees; each of
 * {@code offset}, {@code rotation} and {@code scale} holds 3 floats. {@code firstPerson} is a
 * 9-float override (offset, rotation, scale), {@code null} meaning "mirror the world values".
 */
public record CosmeticDefinition(String id, String displayName, CosmeticSlot slot, WeaponType weaponType,
                                 float[] offset, float[] rotation, float[] scale,
                                 @Nullable float[] firstPerson,
                                 @Nullable WeaponParticleSpec particleSpec,
                                 @Nullable AuraSpec auraSpec,
                                 @Nullable String orbitMotion,
                                 String floats,
                                 @Nullable String mobType,
                                 @Nullable Boolean needsYFlipOverride,
                                 boolean forceEquipAllowed) {

    public CosmeticDefinition {
        // Non-weapons carry ANY so weapon matching never sees null.
        if (weaponType == null) weaponType = WeaponType.ANY;
        if (floats == null) floats = "false";
    }

    /** The id without its namespace. */
    public String path() {
        int colon = id.indexOf(':');
        return colon < 0 ? id : id.substring(colon + 1);
    }

    /** The first-person values actually used: the override, or the world values mirrored. */
    public float[] effectiveFirstPerson() {
        if (firstPerson != null) return firstPerson.clone();
        return new float[]{offset[0], offset[1], offset[2], rotation[0], rotation[1], rotation[2],
                scale[0], scale[1], scale[2]};
    }

    /** The aura to draw; never null. */
    public AuraSpec effectiveAuraSpec() {
        return auraSpec != null ? auraSpec : AuraSpec.DEFAULT;
    }

    public CosmeticDefinition withTransform(float[] scale, float[] offset, float[] rotation) {
        return new CosmeticDefinition(id, displayName, slot, weaponType, offset, rotation, scale, firstPerson,
                particleSpec, auraSpec, orbitMotion, floats, mobType, needsYFlipOverride, forceEquipAllowed);
    }

    public CosmeticDefinition withOrbitMotion(String motion) {
        return new CosmeticDefinition(id, displayName, slot, weaponType, offset, rotation, scale, firstPerson,
                particleSpec, auraSpec, motion, floats, mobType, needsYFlipOverride, forceEquipAllowed);
    }

    /** {@code null} restores "mirror the world values". */
    public CosmeticDefinition withFirstPerson(@Nullable float[] fp) {
        return new CosmeticDefinition(id, displayName, slot, weaponType, offset, rotation, scale,
                fp == null ? null : fp.clone(), particleSpec, auraSpec, orbitMotion, floats, mobType,
                needsYFlipOverride, forceEquipAllowed);
    }

    /** The canonical pet flight mode ("false" walker, "true" floater, "auto"), or null when unknown. */
    @Nullable
    public static String normaliseFloats(@Nullable String raw) {
        if (raw == null) return null;
        String v = raw.trim().toLowerCase(Locale.ROOT);
        return v.equals("false") || v.equals("true") || v.equals("auto") ? v : null;
    }
}
