/*
 * Draws a spinning ground ring of clumped runes plus sparks that rise from the ring and draw
 * inward. The first 40% of the particle indices, rounded, form the ring, and the rest are sparks.
 * Both groups share the arrays built once in the constructor. The same hash value feeds both the
 * spark life phase and the rune's clump position. Ring particles never age: their lag and color
 * come from the fixed phase. Sparks loop through an age from 0 to 1 at speed/LIFETIME.
 */
package io.github.jalrovia.manas_cosmetics.client.renderer.aura;

import net.minecraft.class_4587;
import net.minecraft.class_4588;

import org.joml.Matrix4f;

/**
 * Rune circle. ~40% of the particles lie on a spinning ground rune ring (runes grouped
 * in clumps); the rest are sparks rising from the ring at the feet, drawing inward
 * as they rise.
 */
public final class RuneCircleStyle extends AuraStyle {
    private static final int DEFAULT_COUNT = 200;
    private static final float LIFETIME = 2.2f;
    private static final float RING_FRACTION = 0.4f;
    private static final float RING_RADIUS = 0.9f;
    private static final float RING_Y = 0.06f;
    private static final float RING_SIZE = 0.1f;
    private static final float SPARK_SIZE = 0.06f;
    private static final float SPARK_HEIGHT = 1.7f;
    private static final float OMEGA_RING = 0.8f; // ring spin rad/s
    private static final int RUNE_CLUMPS = 24;

    private final float[] phase = new float[MAX_PARTICLES];     // spark life phase 0..1
    private final float[] runePhase = new float[MAX_PARTICLES]; // fixed rune position on ring
    private final float[] sparkAngle = new float[MAX_PARTICLES];
    private final float[] scale = new float[MAX_PARTICLES];
    private final float[] tint = new float[MAX_PARTICLES];

    RuneCircleStyle() {
        for (int i = 0; i < MAX_PARTICLES; i++) {
            float p = hash(i * 5);
            // Because p is reused, a rune's clump index and its phase-based color and lag are
            // tied. For example, p=0.51 gives floor(12.24)=12, which is clump 12 at half a turn,
            // plus a jitter of at most ±0.009 turn.
            phase[i] = p;
            // quantize runes to clumps around the ring
            runePhase[i] = (float) Math.floor(p * RUNE_CLUMPS) / RUNE_CLUMPS + (hash(i * 5 + 1) - 0.5f) * 0.018f;
            sparkAngle[i] = hash(i * 5 + 2) * TWO_PI;
            scale[i] = 0.75f + hash(i * 5 + 3) * 0.5f;
            tint[i] = 0.78f + hash(i * 5 + 4) * 0.22f;
        }
    }

    @Override
    public int defaultCount() { return DEFAULT_COUNT; }

    @Override
    public int[][] defaultPalette() {
        return new int[][]{{80, 255, 160}, {180, 255, 220}};
    }

    @Override
    public void render(class_4588 buf, class_4587.class_4665 entry, int light, float time,
                       ResolvedAura aura, int count, float vx, float vy, float vz) {
        Matrix4f pose = entry.method_23761();
        float tScale = aura.speed / LIFETIME;
        // The ring angle grows linearly with time, at 0.8 rad/s times rotationSpeed.
        float wRing = time * OMEGA_RING * aura.rotationSpeed;
        float ignite = energy(aura, vx, vy, vz);
        float alphaMul = Math.min(1.0f, aura.alpha * (1.0f + 0.35f * ignite));
        // velocity-based trailing-echo shear
        float trail = TRAIL_K * aura.motionResponse;
        // With count 200 this gives 80 ring runes and 120 sparks. With count 1, round(0.4)=0, so
        // only a spark is drawn.
        int ringCount = Math.round(count * RING_FRACTION);

        for (int i = 0; i < count; i++) {
            // Which indices are runes depends on count, so changing the count moves particles
            // between the two groups.
            if (i < ringCount) {
                // rune ring: clumped positions turning around, with a small radius ripple
                float phi = runePhase[i] * TWO_PI + wRing;
                // The ripple puts eight waves around the circle with an amplitude of 0.025 before
                // scaling. The time*3 term makes the waves travel.
                float r = (RING_RADIUS + 0.025f * (float) Math.sin(8.0f * phi + time * 3.0f)) * aura.radius;
                float px = r * (float) Math.cos(phi);
                float pz = r * (float) Math.sin(phi);
                float py = RING_Y;
                // Runes do not age, so each rune's lag fraction is its fixed phase, which makes
                // the ring shear unevenly when the player moves.
                float lag = trail * phase[i];
                px -= vx * lag;
                py -= vy * lag;
                pz -= vz * lag;
                // Rune alpha has no envelope. It changes only with alphaMul, capped at full
                // opacity.
                int a = Math.round(Math.min(1.0f, 0.9f * alphaMul) * 255f);
                if (a <= 0) continue;
                int rgb = gradientRgb(aura, phase[i], tint[i]);
                float s = RING_SIZE * scale[i] * aura.size;
                renderParticle(buf, pose, entry, light, px, py, pz, s, rgb, a);
            } else {
                // rising spark: height from age, radius shrinks as it rises
                float t = (time * tScale + phase[i]) % 1.0f;
                // The radius shrinks linearly with age, down to 60% of the ring radius at t=1.
                // This is how the sparks draw inward as they rise.
                float r = RING_RADIUS * aura.radius * (1.0f - t * 0.4f);
                float px = r * (float) Math.cos(sparkAngle[i]);
                float pz = r * (float) Math.sin(sparkAngle[i]);
                // A spark climbs from the ground to 1.7 times the height over its life.
                float py = t * SPARK_HEIGHT * aura.height;
                float lag = trail * (1.0f - t);
                px -= vx * lag;
                py -= vy * lag;
                pz -= vz * lag;
                // The flicker swings between 0.2 and 1.0 at 25 radians per unit of age. The phase
                // term offsets neighboring sparks from each other.
                float flicker = 0.6f + 0.4f * (float) Math.sin(25f * t + phase[i] * TWO_PI);
                float alpha = envelope(t) * flicker * alphaMul;
                int a = Math.round(alpha * 255f);
                if (a <= 0) continue;
                // The spark's palette position follows its age. Runes instead use their phase.
                int rgb = gradientRgb(aura, t, tint[i]);
                float s = SPARK_SIZE * scale[i] * aura.size;
                renderParticle(buf, pose, entry, light, px, py, pz, s, rgb, a);
            }
        }
    }
}
