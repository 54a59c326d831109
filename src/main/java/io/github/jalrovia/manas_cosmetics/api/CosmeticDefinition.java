/*
 * Holds one cosmetic's sidecar data as an immutable record and converts it to and from JSON.
 * fromJson fills every absent key with a default through the private str, obj and vec readers.
 * toJson writes a form that fromJson reads back to the same values, except the id, which the
 * caller always supplies. The with- methods return copies that differ in one group of fields and
 * leave the original as it was, while path, effectiveFirstPerson and effectiveAuraSpec work out
 * their defaults on each call instead of storing them.
 */
package io.github.jalrovia.manas_cosmetics.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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

    /**
     * Every way of building an instance passes through here, including fromJson and the with-
     * copies. So a null floats, which normaliseFloats returns for unknown text, always ends up as
     * "false".
     */
    public CosmeticDefinition {
        // Non-weapons carry ANY so weapon matching never sees null.
        if (weaponType == null) weaponType = WeaponType.ANY;
        if (floats == null) floats = "false";
    }

    /** The id without its namespace. */
    public String path() {
        // Only the first colon splits: "ns:hat" gives "hat", "a:b:c" gives "b:c", and an id
        // without a colon comes back whole.
        int colon = id.indexOf(':');
        return colon < 0 ? id : id.substring(colon + 1);
    }

    /** The first-person values actually used: the override, or the world values mirrored. */
    public float[] effectiveFirstPerson() {
        // Both branches return a fresh array, so a caller can change the result without touching
        // this record; the nine values run offset x y z, rotation x y z, scale x y z.
        if (firstPerson != null) return firstPerson.clone();
        return new float[]{offset[0], offset[1], offset[2], rotation[0], rotation[1], rotation[2],
                scale[0], scale[1], scale[2]};
    }

    /** The aura to draw; never null. */
    public AuraSpec effectiveAuraSpec() {
        return auraSpec != null ? auraSpec : AuraSpec.DEFAULT;
    }

    /**
     * The parameters come in scale, offset, rotation order, which differs from the record's
     * offset, rotation, scale.
     */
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
        // Unlike withTransform, this clones the override, so later writes to the caller's array do
        // not reach the copy.
        return new CosmeticDefinition(id, displayName, slot, weaponType, offset, rotation, scale,
                fp == null ? null : fp.clone(), particleSpec, auraSpec, orbitMotion, floats, mobType,
                needsYFlipOverride, forceEquipAllowed);
    }

    /** The canonical pet flight mode ("false" walker, "true" floater, "auto"), or null when unknown. */
    @Nullable
    public static String normaliseFloats(@Nullable String raw) {
        if (raw == null) return null;
        // Trimming and lowercasing accept " Auto " or "TRUE". Anything else, such as "yes", gives
        // null, which the constructor turns into "false".
        String v = raw.trim().toLowerCase(Locale.ROOT);
        return v.equals("false") || v.equals("true") || v.equals("auto") ? v : null;
    }

    /**
     * Reads a sidecar. Absent keys take their defaults; a missing or unknown {@code slot} throws,
     * since the cosmetic could not be placed anywhere.
     */
    public static CosmeticDefinition fromJson(String id, JsonObject o) {
        // CosmeticSlot.fromId gives empty for a null id, so a sidecar without "slot" fails here
        // just like one with an unknown slot name.
        CosmeticSlot slot = CosmeticSlot.fromId(str(o, "slot"))
                .orElseThrow(() -> new IllegalArgumentException("missing or unknown slot in " + id));
        JsonObject fp = obj(o, "first_person");
        float[] fp9 = null;
        if (fp != null) {
            // Each first_person vector falls back on its own, so an override with only an offset
            // keeps rotation 0 and scale 1.
            float[] off = vec(fp, "offset", 0f), rot = vec(fp, "rotation", 0f), sc = vec(fp, "scale", 1f);
            fp9 = new float[]{off[0], off[1], off[2], rot[0], rot[1], rot[2], sc[0], sc[1], sc[2]};
        }
        // A new-style "aura" object wins, and the "color" array is read only when there is none.
        AuraSpec aura = obj(o, "aura") != null ? AuraSpec.fromJson(obj(o, "aura")) : null;
        // Older sidecars carry only a single colour for their aura.
        if (aura == null && o.has("color") && o.get("color").isJsonArray()) {
            JsonArray c = o.getAsJsonArray("color");
            aura = AuraSpec.legacy(new int[]{c.get(0).getAsInt(), c.get(1).getAsInt(), c.get(2).getAsInt()});
        }
        String name = str(o, "name");
        // A missing "name" gives the id after its first colon: indexOf returns -1 when there is no
        // colon, and -1 + 1 = 0 keeps the whole id. A missing needs_y_flip stays null, meaning no
        // override, which is not the same as an explicit false. A missing force_equip_allowed
        // counts as true.
        return new CosmeticDefinition(id, name != null ? name : id.substring(id.indexOf(':') + 1), slot,
                WeaponType.fromId(str(o, "weapon_type")),
                vec(o, "offset", 0f), vec(o, "rotation", 0f), vec(o, "scale", 1f), fp9,
                obj(o, "particles") != null ? WeaponParticleSpec.fromJson(obj(o, "particles")) : null,
                aura, str(o, "motion"), normaliseFloats(str(o, "floats")), str(o, "mob_type"),
                o.has("needs_y_flip") ? (Boolean) o.get("needs_y_flip").getAsBoolean() : null,
                !o.has("force_equip_allowed") || o.get("force_equip_allowed").getAsBoolean());
    }

    /** The sidecar form read back by {@link #fromJson}; the id is not part of it. */
    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("name", displayName);
        o.addProperty("slot", slot.getId());
        // ANY is left out because fromId reads a missing weapon_type back as ANY, so the value
        // survives the round trip.
        if (weaponType != WeaponType.ANY) o.addProperty("weapon_type", weaponType.getId());
        o.add("offset", vec3(offset));
        o.add("rotation", vec3(rotation));
        o.add("scale", vec3(scale));
        // The override is split back into three vectors (indices 0 to 2, 3 to 5 and 6 to 8), the
        // same layout fromJson packs.
        if (firstPerson != null) {
            JsonObject fp = new JsonObject();
            fp.add("offset", vec3(new float[]{firstPerson[0], firstPerson[1], firstPerson[2]}));
            fp.add("rotation", vec3(new float[]{firstPerson[3], firstPerson[4], firstPerson[5]}));
            fp.add("scale", vec3(new float[]{firstPerson[6], firstPerson[7], firstPerson[8]}));
            o.add("first_person", fp);
        }
        if (particleSpec != null) o.add("particles", particleSpec.toJson());
        // An aura that came from a legacy "color" array is written under "aura", so saving a
        // sidecar moves it to the newer key.
        if (auraSpec != null) o.add("aura", auraSpec.toJson());
        if (orbitMotion != null) o.addProperty("motion", orbitMotion);
        o.addProperty("floats", floats);
        if (mobType != null) o.addProperty("mob_type", mobType);
        if (needsYFlipOverride != null) o.addProperty("needs_y_flip", needsYFlipOverride);
        o.addProperty("force_equip_allowed", forceEquipAllowed);
        return o;
    }

    @Nullable
    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Any primitive comes back as text, so a number or a boolean gives its string form; JSON
        // null, arrays and objects give null.
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    @Nullable
    private static JsonObject obj(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null;
    }

    /**
     * A missing or short array keeps the default in the positions it does not fill, and extra
     * entries are ignored: "scale": [2] gives {2, 1, 1}.
     */
    private static float[] vec(JsonObject o, String key, float def) {
        float[] v = {def, def, def};
        if (o.has(key) && o.get(key).isJsonArray()) {
            JsonArray a = o.getAsJsonArray(key);
            for (int i = 0; i < 3 && i < a.size(); i++) v[i] = a.get(i).getAsFloat();
        }
        return v;
    }

    private static JsonArray vec3(float[] v) {
        JsonArray a = new JsonArray();
        for (int i = 0; i < 3; i++) a.add(v[i]);
        return a;
    }
}
