/*
 * Draws an aura as two particle rings, a fast ring near the feet and a tilted, slowly precessing
 * ring above the head. The constructor fills four per-slot arrays once from hash, and render reads
 * them together with the current time and the velocity passed in to place, fade and colour each
 * particle. The first share of the particles, set by ankleFraction, goes to the lower ring and the
 * rest to the upper one.
 */
package io.github.jalrovia.manas_cosmetics.client.renderer.aura;

import net.minecraft.class_4587;
import net.minecraft.class_4588;

import org.joml.Matrix4f;

/**
 * Two rings of particles: an <b>ankle halo</b> that circles the player fast and
 * close with a gentle bob, and a <b>grand halo</b> above that orbits in a tilted,
 * slowly precessing ring.
 */
public final class HaloRingsStyle extends AuraStyle {
    private static final float SIZE = 0.090f;
    private static final float ANKLE_RADIUS = 0.80f;
    private static final float ANKLE_Y = 0.10f;
    private static final float HALO_RADIUS = 0.45f;
    private static final float HALO_Y = 2.15f;
    private static final float OMEGA_ANKLE = 1.20f;
    private static final float OMEGA_HALO = -0.70f;
    private static final float OMEGA_PRECESS = 0.35f;
    /**
     * The upper ring is tilted 18 degrees, and its sine and cosine are computed once here rather
     * than on every frame.
     */
    private static final float TILT_SIN = (float) Math.sin(Math.toRadians(18));
    private static final float TILT_COS = (float) Math.cos(Math.toRadians(18));

    private final float ankleFraction;
    private final int defaultCount;
    private final int[][] defaultPalette;

    /**
     * All four arrays are indexed by particle slot up to MAX_PARTICLES, so render's count must not
     * exceed that.
     */
    private final float[] phase;
    private final float[] shimmer;
    private final float[] scale;
    private final float[] tint;

    HaloRingsStyle(float ankleFraction, int defaultCount, int[][] defaultPalette) {
        this.ankleFraction = ankleFraction;
        this.defaultCount = defaultCount;
        this.defaultPalette = defaultPalette;
        phase = new float[MAX_PARTICLES];
        shimmer = new float[MAX_PARTICLES];
        scale = new float[MAX_PARTICLES];
        tint = new float[MAX_PARTICLES];
        // Hash slots: index*4 + {0,1,2,3} = phase, shimmer, scale, tint.
        for (int i = 0; i < MAX_PARTICLES; i++) {
            phase[i] = hash(i * 4 + 0);
            shimmer[i] = hash(i * 4 + 1) * (float) (Math.PI * 2);
            // If hash returns values in [0,1), particle sizes vary from 0.80 to 1.25 times SIZE,
            // and tints range from 0.80 to 1.00.
            scale[i] = 0.80f + hash(i * 4 + 2) * 0.45f;
            tint[i] = 0.80f + hash(i * 4 + 3) * 0.20f;
        }
    }

    @Override public int defaultCount() { return defaultCount; }
    @Override public int[][] defaultPalette() { return defaultPalette; }

    @Override
    public void render(class_4588 buf, class_4587.class_4665 entry, int light, float time,
            ResolvedAura aura, int count, float vx, float vy, float vz) {
        Matrix4f pose = entry.method_23761();
        float spinTime = time * aura.rotationSpeed;
        float wA = spinTime * OMEGA_ANKLE;
        float wH = spinTime * OMEGA_HALO;
        float psi = spinTime * OMEGA_PRECESS;
        float sinPsi = (float) Math.sin(psi);
        float cosPsi = (float) Math.cos(psi);
        float ignite = energy(aura, vx, vy, vz);
        // Motion energy raises opacity by up to 35% per unit of ignite, and the result is capped
        // at fully opaque.
        float alphaMul = Math.min(1f, aura.alpha * (1f + 0.35f * ignite));
        // Live motion trails the rings a touch.
        float trail = TRAIL_K * aura.motionResponse;

        // For example, a count of 40 with ankleFraction 0.5 rounds to 20, so slots 0 to 19 form
        // the ankle ring and slots 20 to 39 the grand halo.
        int ankleCount = Math.round(count * ankleFraction);

        for (int i = 0; i < count; i++) {
            float px; float py; float pz;
            if (i < ankleCount) {
                // Ankle halo: coherent fast swirl + gentle synchronized bob.
                float phi = phase[i] * (2 * (float) Math.PI) + wA;
                float r = ANKLE_RADIUS * aura.radius;
                px = r * (float) Math.cos(phi);
                pz = r * (float) Math.sin(phi);
                // The term 3*phi gives three bob crests around the ring, and adding time makes
                // them travel.
                py = ANKLE_Y + 0.04f * (float) Math.sin(3 * phi + time * 2.0f);
            } else {
                // Grand halo: coherent tilted ring + slow precession.
                float phi = phase[i] * (2 * (float) Math.PI) + wH;
                float r = HALO_RADIUS * aura.radius;
                float fx = r * (float) Math.cos(phi);
                float fz = r * (float) Math.sin(phi);
                // This tips the flat ring about the x axis: part of z becomes a height drop, and
                // the rest shrinks by the cosine.
                float ty = -fz * TILT_SIN;
                float tz = fz * TILT_COS;
                // The tilted ring is then turned about the vertical axis by psi, which makes the
                // tilt direction precess.
                px = fx * cosPsi - tz * sinPsi;
                pz = fx * sinPsi + tz * cosPsi;
                py = HALO_Y * aura.height + ty;
            }
            // Each particle lags behind by its phase-scaled share of motion.
            float lag = trail * phase[i];
            px -= vx * lag;
            py -= vy * lag;
            pz -= vz * lag;

            float twinkle = 0.80f + 0.20f * (float) Math.sin(time * 3.0f + shimmer[i]);
            // Twinkle ranges from 0.6 to 1.0. With alphaMul at 1 and twinkle at 1, factor is 0.9,
            // which gives an alpha of 230.
            float factor = Math.min(1f, 0.90f * twinkle * alphaMul);
            int alpha = Math.round(factor * 255f);
            // Particles whose alpha rounds to zero are skipped entirely.
            if (alpha <= 0) continue;
            // The gradient is sampled by phase, so the colour follows each particle's position
            // around its ring.
            int rgb = gradientRgb(aura, phase[i], tint[i]);
            float size = SIZE * scale[i] * aura.size;
            renderParticle(buf, pose, entry, light, px, py, pz, size, rgb, alpha);
        }
    }

}
