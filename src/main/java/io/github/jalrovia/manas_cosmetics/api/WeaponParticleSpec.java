package io.github.jalrovia.manas_cosmetics.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * Weapon particle layer: a particle sprite emitted in bursts on any number of
 * {@link Trigger}s.
 *
 * <p>Parsing is lenient (see {@link #fromJson}): malformed input falls back to defaults or
 * to an inactive spec instead of failing.
 */
public record WeaponParticleSpec(String particle, Set<Trigger> triggers, int count,
                                 float spread, float speed, int intervalTicks) {

    /** The events that can emit particles, each with its wire tag. */
    public enum Trigger {
        ATTACK("attack"),
        USE("use"),
        CHARGING("charging");

        private final String id;

        Trigger(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        /** Parse a wire tag (trimmed, case-insensitive); {@code null} for anything unknown. */
        public static Trigger fromId(String s) {
            if (s == null) return null;
            // Locale.ROOT keeps lowercasing independent of the default locale, so tags still match
            // under locales with special case rules.
            String n = s.trim().toLowerCase(Locale.ROOT);
            for (Trigger t : values()) {
                if (t.id.equals(n)) return t;
            }
            return null;
        }
    }

    public static final int DEFAULT_COUNT = 6;
    public static final float DEFAULT_SPREAD = 0.2f;
    public static final float DEFAULT_SPEED = 0.02f;
    public static final int DEFAULT_INTERVAL = 3;
    /** Per-burst cap on {@code count}. */
    public static final int MAX_COUNT = 64;
    public static final int MIN_INTERVAL = 1;
    public static final int MAX_INTERVAL = 40;

    /** The dormant state: no sprite + no triggers, so it never emits. */
    public static WeaponParticleSpec disabled() {
        // EnumSet is mutable, and the record keeps whatever set it is given.
        return new WeaponParticleSpec("", EnumSet.noneOf(Trigger.class), DEFAULT_COUNT,
                DEFAULT_SPREAD, DEFAULT_SPEED, DEFAULT_INTERVAL);
    }

    /** True when the layer can actually emit: a sprite id plus at least one trigger. */
    public boolean active() {
        // A null particle is checked here because the constructor accepts one directly, even
        // though fromJson never produces null.
        return particle != null && !particle.isEmpty() && !triggers.isEmpty();
    }

    /** True when a burst should fire for {@code t}. */
    public boolean emitsOn(Trigger t) {
        return active() && triggers.contains(t);
    }

    /**
     * Parse from JSON. Lenient by design: a {@code null} object gives {@link #disabled()},
     * the particle id is trimmed (empty = disabled), unknown {@code on} tokens are dropped,
     * and every number is type-checked and clamped; wrong types or non-finite values fall
     * back to the default.
     */
    public static WeaponParticleSpec fromJson(JsonObject o) {
        if (o == null) return disabled();
        // A non-primitive particle becomes "", which leaves the spec inactive. Triggers and
        // numbers are still parsed.
        String particle = o.has("particle") && o.get("particle").isJsonPrimitive()
                ? o.get("particle").getAsString().trim() : "";
        Set<Trigger> triggers = EnumSet.noneOf(Trigger.class);
        if (o.has("on") && o.get("on").isJsonArray()) {
            for (JsonElement el : o.getAsJsonArray("on")) {
                // Non-primitive entries map to null and are dropped. Duplicate tags collapse in
                // the set.
                Trigger t = Trigger.fromId(el.isJsonPrimitive() ? el.getAsString() : null);
                if (t != null) triggers.add(t);
            }
        }
        // Count is at least 1, so an active spec always emits something per burst.
        int count = clampInt(o, "count", DEFAULT_COUNT, 1, MAX_COUNT);
        float spread = clampFloat(o, "spread", DEFAULT_SPREAD, 0f, 4f);
        float speed = clampFloat(o, "speed", DEFAULT_SPEED, 0f, 2f);
        int interval = clampInt(o, "interval", DEFAULT_INTERVAL, MIN_INTERVAL, MAX_INTERVAL);
        return new WeaponParticleSpec(particle, triggers, count, spread, speed, interval);
    }

    /** Serialise with every field written and triggers in declaration order. */
    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        // Null is written as "", which reads back as an inactive spec.
        o.addProperty("particle", particle == null ? "" : particle);
        JsonArray on = new JsonArray();
        // Iterating values() gives declaration order whatever order the set holds.
        for (Trigger t : Trigger.values()) {
            if (triggers.contains(t)) on.add(t.getId());
        }
        o.add("on", on);
        o.addProperty("count", count);
        o.addProperty("spread", spread);
        o.addProperty("speed", speed);
        o.addProperty("interval", intervalTicks);
        return o;
    }

    private static int clampInt(JsonObject o, String key, int def, int lo, int hi) {
        if (!o.has(key) || !o.get(key).isJsonPrimitive()) return def;
        try {
            // A non-numeric string throws NumberFormatException, and the default is used instead.
            return Math.max(lo, Math.min(hi, o.get(key).getAsInt()));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static float clampFloat(JsonObject o, String key, float def, float lo, float hi) {
        if (!o.has(key) || !o.get(key).isJsonPrimitive()) return def;
        try {
            float v = o.get(key).getAsFloat();
            // The isFinite check is needed because Math.min and Math.max pass NaN through instead
            // of clamping it.
            return Float.isFinite(v) ? Math.max(lo, Math.min(hi, v)) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
