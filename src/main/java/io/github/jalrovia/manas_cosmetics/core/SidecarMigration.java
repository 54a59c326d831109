package io.github.jalrovia.manas_cosmetics.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.github.jalrovia.manas_cosmetics.api.CosmeticDefinition;
import io.github.jalrovia.manas_cosmetics.api.WeaponParticleSpec;

/**
 * Backfills {@code weapon_type} / {@code force_equip_allowed} / scale / offset / rotation / particles /
 * first-person values into a model's parsed sidecar object.
 *
 * <p>Only keys that are <em>absent</em> from the object are added — present values always win, so
 * backfill never clobbers operator-tuned numbers.
 */
public final class SidecarMigration {
    private SidecarMigration() {}

    /**
     * Backfills the object's keys from {@code def}, in place. Only absent keys are added.
     *
     * @param obj the parsed sidecar object, mutated in place when anything is added
     * @param def the parsed definition
     * @return {@code true} if {@code obj} was changed and needs re-writing
     */
    public static boolean backfill(JsonObject obj, CosmeticDefinition def) {
        // Each block adds a key only when it is absent. A present key is never rewritten, even
        // when its value differs from def.
        boolean changed = false;

        // type — only weapon slots carry one.
        if (def.slot().isWeaponSlot() && !obj.has("weapon_type")) {
                // weapon_type, particles and first_person are added only for weapon slots.
                // Non-weapon objects never gain them but keep any they already have.
                obj.addProperty("weapon_type", def.weaponType().getId());
                changed = true;
        }
        // force_equip_allowed.
        if (!obj.has("force_equip_allowed")) {
                obj.addProperty("force_equip_allowed", def.forceEquipAllowed());
                changed = true;
        }
        // Model transform: first-class scale/offset/rotation.
        if (!obj.has("scale")) {
                obj.add("scale", vec3(def.scale()));
                changed = true;
        }
        if (!obj.has("offset")) {
                obj.add("offset", vec3(def.offset()));
                changed = true;
        }
        if (!obj.has("rotation")) {
                obj.add("rotation", vec3(def.rotation()));
                changed = true;
        }
        // Weapon particle effect (weapons only). A def carrying no spec writes the disabled spec, so every
        // weapon gets the block and an operator can turn particles on by editing it.
        if (def.slot().isWeaponSlot() && !obj.has("particles")) {
                // A null spec becomes the disabled spec, so every weapon still receives a
                // particles block.
                WeaponParticleSpec spec =
                        def.particleSpec() != null ? def.particleSpec()
                                : WeaponParticleSpec.disabled();
                obj.add("particles", spec.toJson());
                changed = true;
        }
        // Weapon first-person values — always the effective numbers, not the raw override.
        if (def.slot().isWeaponSlot() && !obj.has("first_person")) {
            obj.add("first_person", firstPersonJson(def.effectiveFirstPerson()));
            changed = true;
        }

        // false when every key was already present, so an unchanged file need not be rewritten.
        return changed;
    }

    /** Builds the sidecar {@code first_person} block from a 9-float {@link CosmeticDefinition#effectiveFirstPerson} array. */
    public static JsonObject firstPersonJson(float[] fp) {
        JsonObject o = new JsonObject();
        // fp needs at least 9 entries: 0–2 offset, 3–5 rotation, 6–8 scale. They are written here
        // in scale, offset, rotation order.
        o.add("scale", vec3(new float[]{fp[6], fp[7], fp[8]}));
        o.add("offset", vec3(new float[]{fp[0], fp[1], fp[2]}));
        o.add("rotation", vec3(new float[]{fp[3], fp[4], fp[5]}));
        return o;
    }

    private static JsonArray vec3(float[] v) {
        JsonArray a = new JsonArray();
        // Every element is written; the length is not checked to be 3.
        for (float f : v) a.add(f);
        return a;
    }

}
