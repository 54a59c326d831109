package io.github.jalrovia.manas_cosmetics.client.renderer.aura;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry of {@link AuraStyle}s keyed by the JSON {@code style} id.
 *
 * <p>Each registered style yields a single shared singleton instance —
 * {@link AuraStyle} implementations are stateless beyond their parsed
 * primitive sets, so sharing across all wearers is both correct and cheap.
 */
public final class AuraStyles {
    private static final Logger LOGGER = LoggerFactory.getLogger("manas_cosmetics");

    /**
     * Written only in the static initializer and read-only afterwards. Class initialization makes
     * those writes visible to every thread, so a plain HashMap is enough as long as nothing
     * registers later.
     */
    private static final Map<String, Supplier<AuraStyle>> FACTORIES = new HashMap<>();
    /**
     * Filled lazily by get, so a style's constructor runs only when its id is first requested.
     * computeIfAbsent keeps one instance per key even when first calls race.
     */
    private static final Map<String, AuraStyle> INSTANCES = new ConcurrentHashMap<>();
    /** Unknown style ids already warned about — warn once each, not every frame. */
    private static final Set<String> WARNED_UNKNOWN = ConcurrentHashMap.newKeySet();

    static {
        // This id must stay registered, because get substitutes it for unknown ids and calls its
        // factory without a null check. A later put with an existing id replaces the earlier
        // factory.
        FACTORIES.put("rising_motes", RisingMotesStyle::new);
        FACTORIES.put("twin_helix", TwinHelixStyle::new);
        FACTORIES.put("rune_circle", RuneCircleStyle::new);
        FACTORIES.put("orbiting_orbs", OrbitingOrbsStyle::new);
        FACTORIES.put("starfield_shimmer", StarfieldStyle::new);
        FACTORIES.put("falling_embers", FallingEmbersStyle::new);
        FACTORIES.put("pulse_rings", PulseRingsStyle::new);

        // Fire: the full body flame whose colours are owned by the cosmetic's palette gradient
        // (first = hot base, last = smoke tip). Energy from motion or charge intensifies it.
        FACTORIES.put("flame", FlameStyle::new);

        // Scorched variant: same leaping body plus a faint burnt-earth scar rim at the feet.
        FACTORIES.put("flame_scorched", () -> new FlameStyle(true));

        // Halo: a luminous ring hovering above the wearer (angel halo / nimbus).
        FACTORIES.put("halo", () -> new HaloRingsStyle(0.0f, 70, new int[][]{
                {255, 235, 170}, {255, 255, 255}}));

        // Circle: the same halo rings as a single clean ring.
        FACTORIES.put("circle", () -> new HaloRingsStyle(1.0f, 80, new int[][]{
                {150, 230, 255}, {230, 255, 255}}));

        FACTORIES.put("halo_rings", () -> new HaloRingsStyle(0.45f, 120, new int[][]{
                {255, 235, 170}, {255, 255, 255}}));
        // Palette rows here are {r, g, b} triples in 0–255.
        FACTORIES.put("triangle", () -> new SigilStyle(3, 1, new int[][]{
                {80, 255, 140}, {200, 255, 220}}));
        FACTORIES.put("pentagram", () -> new SigilStyle(5, 2, new int[][]{
                {255, 40, 40}, {120, 0, 20}}));
        FACTORIES.put("hexagram", () -> new SigilStyle(6, 2, new int[][]{
                {255, 215, 120}, {255, 255, 255}}));
        FACTORIES.put("magic_circle", () -> new MagicCircleStyle(java.util.List.of(
                new MagicCircleStyle.Ring(0, 0, 1.0f, false),
                new MagicCircleStyle.Ring(0, 0, 0.85f, false),
                new MagicCircleStyle.Runes(0.925f, 28, false),
                new MagicCircleStyle.Star(6, 2, 0.85f, 0, true),
                new MagicCircleStyle.Ring(0, 0, 0.4f, true)), 260, new int[][]{
                {120, 200, 255}, {220, 240, 255}}));

        // Arcane Array: two offset squares forming an eight-pointed star, a rune belt
        // and an inner ring.
        FACTORIES.put("arcane_array", () -> new MagicCircleStyle(java.util.List.of(
                new MagicCircleStyle.Ring(0, 0, 1.0f, false),
                new MagicCircleStyle.Star(4, 1, 1.0f, 0, false),
                new MagicCircleStyle.Star(4, 1, 1.0f, (float) (Math.PI / 4), true),
                new MagicCircleStyle.Runes(0.62f, 16, true),
                new MagicCircleStyle.Ring(0, 0, 0.3f, true)), 240, new int[][]{
                {180, 90, 255}, {255, 160, 240}}));

        // Summoning Circle: heavy rim, rune belt, triangle with three small rings at its vertices.
        FACTORIES.put("summoning_circle", () -> new MagicCircleStyle(java.util.List.of(
                new MagicCircleStyle.Ring(0, 0, 1.05f, false),
                new MagicCircleStyle.Runes(0.92f, 20, false),
                new MagicCircleStyle.Star(3, 1, 0.8f, 0, true),
                new MagicCircleStyle.Ring(0, -0.80f, 0.14f, true),
                new MagicCircleStyle.Ring(0.6928f, 0.40f, 0.14f, true),
                new MagicCircleStyle.Ring(-0.6928f, 0.40f, 0.14f, true),
                new MagicCircleStyle.Ring(0, 0, 0.18f, true)), 260, new int[][]{
                {255, 120, 40}, {255, 220, 120}}));

        // Tornado vortex: a spiral column of wind bands around the wearer.
        FACTORIES.put("vortex_shroud", () -> new VortexShroudStyle(0f, 2.3f, 0.75f, 240, new int[][]{
                {255, 200, 60}, {255, 90, 20}, {120, 20, 20}}));
        // Ember Crown: an open-topped ring of rising flame flares above the wearer.
        FACTORIES.put("ember_crown", () -> new VortexShroudStyle(2, 0.6f, 0.35f, 80, new int[][]{
                {255, 170, 60}, {200, 40, 10}}));

        FACTORIES.put("square", () -> new SigilStyle(4, 1, new int[][]{
                {120, 200, 255}, {220, 240, 255}}));
        FACTORIES.put("octagram", () -> new SigilStyle(8, 3, new int[][]{
                {180, 100, 255}, {235, 200, 255}}));
        FACTORIES.put("heptagram", () -> new SigilStyle(7, 3, new int[][]{
                {120, 255, 200}, {220, 255, 240}}));

        // Magic-circle composites: rings + rune belt + star with moving vertex nodes.
        FACTORIES.put("square_seal", () -> new MagicCircleStyle(java.util.List.of(
                new MagicCircleStyle.Ring(0, 0, 1.0f, false),
                new MagicCircleStyle.Star(4, 1, 1.0f, 0, false),
                new MagicCircleStyle.Star(4, 1, 0.78f, (float) (Math.PI / 4), true),
                new MagicCircleStyle.Runes(0.62f, 12, true),
                new MagicCircleStyle.Ring(0, 0, 0.32f, true)), 250, new int[][]{
                {90, 180, 255}, {210, 235, 255}}));
        // The inner octagram is turned by π/8, half the 2π/8 spacing between points, so its points
        // fall midway between the outer star's.
        FACTORIES.put("octagram_array", () -> new MagicCircleStyle(java.util.List.of(
                new MagicCircleStyle.Ring(0, 0, 1.0f, false),
                new MagicCircleStyle.Star(8, 3, 1.0f, 0, false),
                new MagicCircleStyle.Star(8, 3, 0.82f, (float) (Math.PI / 8), true),
                new MagicCircleStyle.Runes(0.9f, 24, false),
                new MagicCircleStyle.Ring(0, 0, 0.3f, true)), 260, new int[][]{
                {170, 90, 255}, {235, 180, 255}}));
        // The inner pentagram's π/5 turn is half its 2π/5 point spacing, so its points sit between
        // the outer ones.
        FACTORIES.put("pentacle_array", () -> new MagicCircleStyle(java.util.List.of(
                new MagicCircleStyle.Ring(0, 0, 1.0f, false),
                new MagicCircleStyle.Star(5, 2, 1.0f, 0, false),
                new MagicCircleStyle.Star(5, 2, 0.7f, (float) (Math.PI / 5), true),
                new MagicCircleStyle.Runes(0.6f, 15, true),
                new MagicCircleStyle.Ring(0, 0, 0.25f, true)), 255, new int[][]{
                {255, 60, 60}, {150, 0, 30}}));
        // The figures nest at 1.0, 0.70 and 0.42 of the radius, each inside the previous.
        FACTORIES.put("nested_polygons", () -> new MagicCircleStyle(java.util.List.of(
                new MagicCircleStyle.Ring(0, 0, 1.0f, false),
                new MagicCircleStyle.Star(6, 1, 1.0f, 0, false),
                new MagicCircleStyle.Star(4, 1, 0.70f, (float) (Math.PI / 4), true),
                new MagicCircleStyle.Star(3, 1, 0.42f, 0, false),
                new MagicCircleStyle.Ring(0, 0, 0.2f, true)), 250, new int[][]{
                {120, 230, 170}, {220, 255, 235}}));
        // A 3-point star and its copy turned by π overlap as two opposed triangles of equal size.
        FACTORIES.put("seal_of_solomon", () -> new MagicCircleStyle(java.util.List.of(
                new MagicCircleStyle.Ring(0, 0, 1.0f, false),
                new MagicCircleStyle.Ring(0, 0, 0.9f, false),
                new MagicCircleStyle.Star(3, 1, 0.85f, 0, true),
                new MagicCircleStyle.Star(3, 1, 0.85f, (float) Math.PI, true),
                new MagicCircleStyle.Runes(0.62f, 12, false)), 255, new int[][]{
                {255, 220, 130}, {255, 255, 230}}));
        FACTORIES.put("sunburst_mandala", () -> new MagicCircleStyle(java.util.List.of(
                new MagicCircleStyle.Ring(0, 0, 1.0f, false),
                new MagicCircleStyle.Spokes(0.97f, 24, 0.55f, false),
                new MagicCircleStyle.Ring(0, 0, 0.52f, true),
                new MagicCircleStyle.Runes(0.74f, 16, true),
                new MagicCircleStyle.Ring(0, 0, 0.2f, true)), 260, new int[][]{
                {255, 210, 90}, {255, 150, 40}, {255, 245, 200}}));
        FACTORIES.put("radiant_sun", () -> new MagicCircleStyle(java.util.List.of(
                new MagicCircleStyle.Ring(0, 0, 1.0f, false),
                new MagicCircleStyle.Spokes(1.0f, 16, 0.62f, false),
                new MagicCircleStyle.Burst(8, 0.6f, 0.3f, 0, true),
                new MagicCircleStyle.Ring(0, 0, 0.22f, true)), 250, new int[][]{
                {255, 230, 120}, {255, 140, 0}, {255, 255, 210}}));
        FACTORIES.put("clockwork_seal", () -> new MagicCircleStyle(java.util.List.of(
                new MagicCircleStyle.Gear(0.92f, 24, 0.09f, false),
                new MagicCircleStyle.Ring(0, 0, 0.78f, false),
                new MagicCircleStyle.Runes(0.66f, 20, true),
                new MagicCircleStyle.Gear(0.5f, 14, 0.07f, true),
                new MagicCircleStyle.Ring(0, 0, 0.24f, true)), 255, new int[][]{
                {210, 180, 120}, {120, 90, 50}, {255, 235, 190}}));
        // Two 4-point bursts, the smaller turned by π/4, alternate into eight points.
        FACTORIES.put("astral_compass", () -> new MagicCircleStyle(java.util.List.of(
                new MagicCircleStyle.Ring(0, 0, 1.0f, false),
                new MagicCircleStyle.Burst(4, 1.0f, 0.34f, 0, false),
                new MagicCircleStyle.Burst(4, 0.78f, 0.26f, (float) (Math.PI / 4), true),
                new MagicCircleStyle.Ring(0, 0, 0.5f, true),
                new MagicCircleStyle.Runes(0.66f, 8, false)), 250, new int[][]{
                {150, 210, 255}, {235, 245, 255}}));
        FACTORIES.put("pulsar_seal", () -> new MagicCircleStyle(java.util.List.of(
                new MagicCircleStyle.BreathRing(0.95f, 0.06f, 1.6f, false),
                new MagicCircleStyle.BreathRing(0.66f, 0.09f, 1.6f, true),
                new MagicCircleStyle.Star(6, 2, 0.5f, 0, true),
                new MagicCircleStyle.Runes(0.82f, 18, false),
                new MagicCircleStyle.Ring(0, 0, 0.2f, true)), 255, new int[][]{
                {120, 220, 255}, {40, 90, 220}, {220, 245, 255}}));
    }

    /**
     * Static registry only; never instantiated.
     */
    private AuraStyles() {}

    /**
     * Returns the shared {@link AuraStyle} singleton for {@code styleId}.
     * Unknown styles fall back to the default so a bad JSON value never
     * crashes the renderer.
     */
    public static AuraStyle get(String styleId) {
        // key may be swapped for the fallback below, while the warning still reports the id that
        // was asked for.
        String key = styleId;
        if (!FACTORIES.containsKey(key)) {
            // Warn once per bad id rather than on every frame.
            if (WARNED_UNKNOWN.add(styleId)) {
                // WARNED_UNKNOWN gains one entry per distinct unknown id and is never cleared, so
                // each id is logged at most once per run.
                LOGGER.warn("[manas_cosmetics] Unknown aura style '{}'; falling back to '{}'.",
                        styleId, "rising_motes");
            }
            key = "rising_motes";
        }
        // The factory lookup is non-null because key is either a registered id or the fallback.
        // Every caller gets the same instance for a key, so styles must hold no per-wearer state.
        return INSTANCES.computeIfAbsent(key, k -> FACTORIES.get(k).get());
    }

}
