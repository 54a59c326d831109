package io.github.jalrovia.manas_cosmetics.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Immutable description of a cosmetic's aura: style, particle sprite, optional colour
 * palette and a set of tuning values.
 *
 * <p>{@code colors} is the palette; {@code null} means no palette. When non-null it holds
 * 1–4 RGB triples with every channel in 0–255. {@code particleCount} uses {@code 0} as the
 * "not set" value.
 */
public record AuraSpec(String styleId, String particle, @Nullable int[][] colors,
                       int particleCount,
                       float size, float speed, float radius, float height,
                       float alpha, float rotationSpeed, boolean emissive,
                       float motionResponse, float offset) {

    public static final String DEFAULT_STYLE = "rising_motes";

    /** Default sprite id for the particle layer. See {@link #KNOWN_PARTICLES}. */
    public static final String DEFAULT_PARTICLE = "glow";

    /** All style ids known to this version. */
    public static final List<String> KNOWN_STYLES = List.of(
            "rising_motes", "twin_helix", "halo", "circle",
            "vortex_shroud", "rune_circle", "orbiting_orbs", "starfield_shimmer", "ember_crown",
            "falling_embers", "pulse_rings",
            "flame", "flame_scorched", "triangle", "pentagram", "hexagram",
            "magic_circle", "arcane_array", "summoning_circle",
            "square", "octagram", "heptagram", "square_seal", "octagram_array", "pentacle_array",
            "nested_polygons",
            "seal_of_solomon", "sunburst_mandala",
            "radiant_sun", "clockwork_seal", "astral_compass", "pulsar_seal");

    /** All particle sprite ids known to this version. */
    public static final List<String> KNOWN_PARTICLES = List.of(
            "glow", "orb", "spark", "pixel", "smoke", "ring", "crystal", "star", "tear", "comet");

    /** Upper bound applied to {@link #particleCount} when parsing. */
    public static final int MAX_PARTICLES = 1024;

    /** The default aura. */
    public static final AuraSpec DEFAULT = legacy(new int[]{130, 90, 240});

    /**
     * Spec for a cosmetic that only carries a single RGB colour: default style and particle,
     * a one-stop palette, unset particle count and neutral tuning values.
     */
    public static AuraSpec legacy(int[] rgb) {
        // The array is cloned so later edits to the caller's array cannot change this palette.
        // Unlike fromJson, nothing here checks the length or clamps the channels. A null rgb
        // throws.
        return new AuraSpec(DEFAULT_STYLE, DEFAULT_PARTICLE, new int[][]{rgb.clone()},
                0, 1f, 1f, 1f, 1f, 1f, 1f, true, 1f, 0f);
    }

    /**
     * Parse from JSON. Absent fields take defaults. At most 4 palette stops are kept and every
     * channel is clamped to 0–255; an empty {@code colors} array or an absent one gives
     * {@code null}. {@code particle_count} is clamped to 0–{@link #MAX_PARTICLES}, absent gives
     * {@code 0}.
     */
    public static AuraSpec fromJson(JsonObject o) {
        // Style and particle ids are kept as given. They are not checked against KNOWN_STYLES or
        // KNOWN_PARTICLES.
        String style = o.has("style") ? o.get("style").getAsString() : DEFAULT_STYLE;
        String particle = o.has("particle") ? o.get("particle").getAsString() : DEFAULT_PARTICLE;
        int[][] colors = null;
        if (o.has("colors")) {
            var arr = o.getAsJsonArray("colors");
            // Entries beyond the fourth are ignored. For example, 6 entries keep the first 4.
            int n = Math.min(arr.size(), 4);
            if (n > 0) {
                colors = new int[n][3];
                for (int i = 0; i < n; i++) {
                    // Each entry must be an array of at least 3 numbers. Extra channels are
                    // ignored, and a shorter or non-array entry makes Gson throw.
                    var c = arr.get(i).getAsJsonArray();
                    for (int j = 0; j < 3; j++) {
                        colors[i][j] = clamp255(c.get(j).getAsInt());
                    }
                }
            }
        }
        // For example, 5000 becomes 1024 and -3 becomes 0.
        int count = o.has("particle_count")
                ? Math.max(0, Math.min(o.get("particle_count").getAsInt(), MAX_PARTICLES)) : 0;
        // The record does not copy colors. Record equals compares array components by identity, so
        // two specs parsed from the same JSON are not equal.
        return new AuraSpec(style, particle, colors, count,
                readFloat(o, "size"), readFloat(o, "speed"),
                readFloat(o, "radius"), readFloat(o, "height"),
                readFloat(o, "alpha"), readFloat(o, "rotation_speed"),
                !o.has("emissive") || o.get("emissive").getAsBoolean(),
                o.has("motion_response") ? o.get("motion_response").getAsFloat() : 1f,
                o.has("offset") ? o.get("offset").getAsFloat() : 0f);
    }

    /**
     * Serialise. The style is always written; every other field is only written when it
     * differs from its default.
     */
    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("style", styleId);
        // Each omitted field reads back as the same default in fromJson, so output stays minimal
        // and still round-trips.
        if (!DEFAULT_PARTICLE.equals(particle)) {
            o.addProperty("particle", particle);
        }
        // The palette is written as stored. A spec built directly may hold more than 4 stops or
        // out-of-range channels, which fromJson would then truncate or clamp.
        if (colors != null) {
            var arr = new JsonArray();
            for (int[] c : colors) {
                var rgb = new JsonArray();
                rgb.add(c[0]);
                rgb.add(c[1]);
                rgb.add(c[2]);
                arr.add(rgb);
            }
            o.add("colors", arr);
        }
        if (particleCount != 0) {
            o.addProperty("particle_count", particleCount);
        }
        // These are exact float comparisons. Only exactly 1f is omitted, matching the default from
        // readFloat.
        if (size != 1f) {
            o.addProperty("size", size);
        }
        if (speed != 1f) {
            o.addProperty("speed", speed);
        }
        if (radius != 1f) {
            o.addProperty("radius", radius);
        }
        if (height != 1f) {
            o.addProperty("height", height);
        }
        if (alpha != 1f) {
            o.addProperty("alpha", alpha);
        }
        if (rotationSpeed != 1f) {
            o.addProperty("rotation_speed", rotationSpeed);
        }
        if (!emissive) {
            o.addProperty("emissive", false);
        }
        if (motionResponse != 1f) {
            o.addProperty("motion_response", motionResponse);
        }
        if (offset != 0f) {
            o.addProperty("offset", offset);
        }
        return o;
    }

    private static float readFloat(JsonObject o, String key) {
        // Absent keys give the neutral multiplier 1f. Offset and motion_response are read
        // separately because offset defaults to 0f.
        return o.has(key) ? o.get(key).getAsFloat() : 1f;
    }

    private static int clamp255(int v) {
        // For example, -5 becomes 0 and 300 becomes 255.
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
