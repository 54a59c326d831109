package io.github.jalrovia.manas_cosmetics.client.renderer.aura;

import net.minecraft.class_4587;
import net.minecraft.class_4588;

import org.joml.Matrix4f;

/**
 * A blazing aura body — a full flame from a wide roaring base to a smoke-thin
 * tip, licking upward with curl. Configurable through the aura JSON like the
 * other styles: {@code color} tints it (base hot → cool tip), {@code size} scales
 * the flames, {@code speed}/{@code count}/{@code alpha} control intensity, and
 * the aura radius/height resize the body. Motion + charge intensify it.
 *
 * <p>Two ready-made variants are registered: {@code flame} (hot roaring body) and
 * {@code flame_scorched} (same body over an optional soft ground scar).</p>
 */
public final class FlameStyle extends AuraStyle {
    private static final int DEFAULT_COUNT = 320;
    private static final float LIFETIME = 1.15f;
    /** Base flame particle size at {@code size = 1} (before palette/scale variation). */
    private static final float SIZE = 0.105f;
    /** Inner and outer spawn radius of the body, as fractions of the aura radius. */
    private static final float RING_INNER = 0.20f;
    private static final float RING_OUTER = 1.00f;
    /** Peak rise of body particles and embers, in wearer-height units. */
    private static final float BODY_RISE = 1.55f;
    private static final float EMBER_RISE = 2.50f;
    /** Fraction of flame particles that are EMBERS: hot, small, leaping higher. */
    private static final float EMBER_FRACTION = 0.28f;
    /** Scorch-scar particle size at {@code size = 1} — ground hugging. */
    private static final float SCORCH_SIZE = 0.10f;
    private static final float SCORCH_Y = 0.04f;
    /** Burn RING (just outside the body) vs the burnt-earth CORE scatter. */
    private static final int SCORCH_RING = 110;
    private static final int SCORCH_SCATTER = 55;
    /**
     * Shared zero-length array for the plain variant so the final scar fields are assigned.
     * scorchCount 0 skips the scar loop.
     */
    private static final float[] EMPTY = new float[0];

    // ── Body particles ─────────────────────────────────────────────────────────
    private final float[] ang, rad, phase, riseJit;       // rad in RING_INNER..1
    private final float[] wob1f, wob1p, wob2f, wob2p;     // lateral flame whip
    private final float[] flickf, flickp;                 // brightness flicker
    private final float[] scale, tint;
    private final boolean[] ember;

    // ── Optional ground-scar particles ───────────────────────────────────────────────
    private final boolean scorch;
    private final int scorchCount;
    private final float[] scAng, scRad, scFlickF, scFlickP, scScale, scHeat;

    /** Plain roaring body. */
    FlameStyle() {
        this(false);
    }

    FlameStyle(boolean scorch) {
        this.scorch = scorch;
        // Body arrays hold 1024 particles. render indexes them by i < count, so count must not
        // exceed 1024.
        ang = new float[MAX_PARTICLES];
        rad = new float[MAX_PARTICLES];
        phase = new float[MAX_PARTICLES];
        riseJit = new float[MAX_PARTICLES];
        wob1f = new float[MAX_PARTICLES];
        wob1p = new float[MAX_PARTICLES];
        wob2f = new float[MAX_PARTICLES];
        wob2p = new float[MAX_PARTICLES];
        flickf = new float[MAX_PARTICLES];
        flickp = new float[MAX_PARTICLES];
        scale = new float[MAX_PARTICLES];
        tint = new float[MAX_PARTICLES];
        ember = new boolean[MAX_PARTICLES];
        for (int i = 0; i < MAX_PARTICLES; i++) {
            // Each particle uses thirteen hash inputs (i*13 to i*13+12), one per attribute, so no
            // two attributes of a particle share an input.
            ang[i] = hash(i * 13) * TWO_PI;
            // sqrt biases the spawn radius toward the outer edge, within 0.20 to 1.00 of the aura
            // radius.
            rad[i] = RING_INNER + (RING_OUTER - RING_INNER) * (float) Math.sqrt(hash(i * 13 + 1));
            phase[i] = hash(i * 13 + 2);
            riseJit[i] = 0.75f + hash(i * 13 + 3) * 0.5f;
            wob1f[i] = 3.0f + hash(i * 13 + 4) * 4.0f;
            wob1p[i] = hash(i * 13 + 5);
            wob2f[i] = 3.0f + hash(i * 13 + 6) * 4.0f;
            wob2p[i] = hash(i * 13 + 7);
            flickf[i] = 9.0f + hash(i * 13 + 8) * 8.0f;
            flickp[i] = hash(i * 13 + 9);
            scale[i] = 0.7f + hash(i * 13 + 10) * 0.6f;
            tint[i] = 0.80f + hash(i * 13 + 11) * 0.20f;
            // About 28% of particles become embers if hash is uniform on [0, 1).
            ember[i] = hash(i * 13 + 12) < EMBER_FRACTION;
        }
        if (scorch) {
            // There are 165 scar particles. Indices below 110 form the burn ring, and the
            // remaining 55 form the core scatter.
            int sc = SCORCH_RING + SCORCH_SCATTER;
            scorchCount = sc;
            scAng = new float[sc];
            scRad = new float[sc];
            scFlickF = new float[sc];
            scFlickP = new float[sc];
            scScale = new float[sc];
            scHeat = new float[sc];
            for (int j = 0; j < sc; j++) {
                boolean onRing = j < SCORCH_RING;
                scAng[j] = hash(j * 7 + 1000) * TWO_PI;
                // Ring particles sit at 0.95 to 1.30 of the radius, just outside the body's 1.0
                // edge. Core particles sit at 0.15 to 0.90.
                scRad[j] = onRing
                        ? 0.95f + hash(j * 7 + 1001) * 0.35f
                        : 0.15f + (float) Math.sqrt(hash(j * 7 + 1001)) * 0.75f;
                scFlickF[j] = 7.0f + hash(j * 7 + 1002) * 9.0f;
                scFlickP[j] = hash(j * 7 + 1003);
                scScale[j] = (onRing ? 1.0f : 0.6f) + hash(j * 7 + 1004) * 0.6f;
                // Ring heat runs 0.55 to 1.0 and core heat 0.1 to 0.6, so the ring is drawn hotter
                // and more opaque.
                scHeat[j] = onRing ? 0.55f + hash(j * 7 + 1005) * 0.45f : 0.1f + hash(j * 7 + 1005) * 0.5f;
            }
        } else {
            scorchCount = 0;
            scAng = scRad = scFlickF = scFlickP = scScale = scHeat = EMPTY;
        }
    }

    @Override public int defaultCount() { return DEFAULT_COUNT; }

    @Override public int[][] defaultPalette() {
        return new int[][]{
                {255, 255, 210},   // white-hot base
                {255, 200,  60},   // bright
                {255,  90,  20},   // mid flame
                {120,  20,  10},   // smoke tip
        };
    }

    @Override
    public void render(class_4588 buf, class_4587.class_4665 entry, int light,
                       float time, ResolvedAura aura, int count,
                       float vx, float vy, float vz) {
        Matrix4f pose = entry.method_23761();
        float tScale = aura.speed / LIFETIME;
        // Motion energy: raises alpha and makes the flames rise taller.
        float ignite = energy(aura, vx, vy, vz);
        // Capped at 1. For example, alpha 0.8 with ignite 1 gives 1.08, which is clipped to 1.
        float alphaMul = Math.min(1f, aura.alpha * (1f + 0.35f * ignite));
        float riseBoost = 1.0f + 0.5f * ignite;
        float trail = TRAIL_K * aura.motionResponse;

        // ── Optional soft ground scar ───────────────────────────────────────────────
        if (scorchCount > 0) {
            // The scar thins with the requested count. Count 160 draws round(165 * 0.5) = 83 scar
            // particles, and counts of 320 or more draw all 165.
            float lod = Math.min(1f, count / (float) DEFAULT_COUNT);
            int draw = Math.round(scorchCount * lod);
            for (int j = 0; j < draw; j++) {
                // Flicker modulates the scar's colour, alpha and size.
                float fl = 0.6f * (float) Math.sin(time * scFlickF[j] + scFlickP[j] * TWO_PI)
                        + 0.4f * (float) Math.sin(time * scFlickF[j] * 1.9f + scFlickP[j] * 4.0f);
                // fl lies in [-1, 1], so f lies in [0.5, 1.0].
                float f = 0.5f + 0.25f * (fl + 1.0f);
                float heat = scHeat[j];
                // Hotter particles (mostly the ring) sit nearer the palette's hot end.
                float colorT = 0.45f - heat * 0.39f;
                int rgb = gradientRgb(aura, colorT, (0.7f + 0.3f * heat) * f);
                int a = Math.round((0.40f + 0.50f * heat) * f * alphaMul * 255f);
                if (a <= 0) continue;
                float r = scRad[j] * aura.radius;
                // The scar shifts by the full trail regardless of age. It keeps the fixed SCORCH_Y
                // height, ignoring vertical velocity and aura height.
                float px = r * (float) Math.cos(scAng[j]) - vx * trail;
                float pz = r * (float) Math.sin(scAng[j]) - vz * trail;
                float h = SCORCH_SIZE * scScale[j] * aura.size * (0.85f + 0.30f * f);
                renderParticle(buf, pose, entry, light, px, SCORCH_Y, pz, h, rgb, a);
            }
        }

        // ── Flame body ────────────────────────────────────────────────────────────────
        for (int i = 0; i < count; i++) {
            // As with embers elsewhere, t stays in [0, 1) only while time * tScale + phase is
            // non-negative.
            float t = (time * tScale + phase[i]) % 1.0f;
            boolean em = ember[i];
            // Rise follows an upward-biased curve (t^0.72); the width narrows as it rises.
            float rise = (float) Math.pow(t, 0.72f);
            // Before the boost, body particles peak at 1.55 times a 0.75–1.25 jitter in wearer
            // heights, and embers at 2.5 times the same jitter.
            float maxRise = (em ? EMBER_RISE : BODY_RISE) * riseJit[i] * riseBoost;
            float py = rise * maxRise * aura.height;
            // The radius shrinks to 55% at full rise, tapering the body to a tip.
            float radNow = rad[i] * (1.0f - 0.45f * rise) * aura.radius;
            float bx = radNow * (float) Math.cos(ang[i]);
            float bz = radNow * (float) Math.sin(ang[i]);
            // Whip amplitude is zero at the base and grows with rise. Embers whip a quarter as
            // much as body particles.
            float wamp = (em ? 0.08f : 0.32f) * aura.radius * rise;
            float px = bx + wamp * (float) Math.sin(time * wob1f[i] + wob1p[i] * TWO_PI);
            float pz = bz + wamp * (float) Math.sin(time * wob2f[i] + wob2p[i] * TWO_PI);
            // Light-play: two sine pulses give a brightness factor in [0.55, 1.0].
            float fl = 0.6f * (float) Math.sin(time * flickf[i] + flickp[i] * TWO_PI)
                    + 0.4f * (float) Math.sin(time * flickf[i] * 2.3f + flickp[i] * 5.0f);
            float f = 0.55f + 0.225f * (fl + 1.0f);
            float lag = trail * (1f - t);
            px -= vx * lag; py -= vy * lag; pz -= vz * lag;
            // Embers use only the first third of the gradient and stay hot, while body particles
            // run all the way to the smoke tip.
            float colorT = em ? t * 0.33f : t;
            int rgb = gradientRgb(aura, colorT, tint[i] * f);
            // Body opacity fades from 1.0 at the base to 0.6 at full rise.
            float bodyA = em ? 0.95f : 1.0f - 0.4f * rise;
            float alpha = envelope(t) * bodyA * f * alphaMul * (em ? 0.90f : 0.80f);
            int a = Math.round(alpha * 255f);
            if (a <= 0) continue;
            // Embers keep 0.40 of base size, while body particles shrink from 1.20 at the base to
            // 0.55 at full rise.
            float h = SIZE * scale[i] * aura.size
                    * (em ? 0.40f : 1.20f - 0.65f * rise)
                    * (0.85f + 0.30f * f);
            renderParticle(buf, pose, entry, light, px, py, pz, h, rgb, a);
        }
    }
}
