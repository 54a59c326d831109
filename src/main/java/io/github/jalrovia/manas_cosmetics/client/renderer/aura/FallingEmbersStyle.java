package io.github.jalrovia.manas_cosmetics.client.renderer.aura;

import net.minecraft.class_4587;
import net.minecraft.class_4588;

import org.joml.Matrix4f;

/**
 * Embers spawn high around the wearer, then drift downward while swaying,
 * fading in and out across their lifetime. Motion energy brightens them.
 */
public final class FallingEmbersStyle extends AuraStyle {
    private static final int DEFAULT_COUNT = 180;
    private static final float LIFETIME = 3.5f;
    private static final float SIZE = 0.06f;
    /** Spawn Y, in wearer-height units. Above the head. */
    private static final float TOP_Y = 2.7f;
    /** Distance the ember falls between spawn and fade-out, in wearer-height units. */
    private static final float FALL_DISTANCE = 2.8f;
    /** Spawn radius envelope; embers are uniformly distributed within this. */
    private static final float SPAWN_RADIUS = 0.95f;
    /** Axis offset of the sway, in radius units. */
    private static final float SWAY = 0.16f;

    /**
     * Fixed at 1024 entries. render reads index i < count, so count must not exceed 1024.
     */
    private final float[] sx = new float[MAX_PARTICLES];
    private final float[] sz = new float[MAX_PARTICLES];
    private final float[] phase = new float[MAX_PARTICLES];
    private final float[] swayFreq = new float[MAX_PARTICLES];
    private final float[] swayPhase = new float[MAX_PARTICLES];
    private final float[] scale = new float[MAX_PARTICLES];
    private final float[] tint = new float[MAX_PARTICLES];

    FallingEmbersStyle() {
        for (int i = 0; i < MAX_PARTICLES; i++) {
            // Each ember uses seven hash inputs (i*7 to i*7+6), and these never overlap between
            // embers.
            float ang = hash(i * 7) * TWO_PI;
            // The square root spreads embers evenly over the disc's area instead of crowding the
            // centre.
            float rad = (float) Math.sqrt(hash(i * 7 + 1)) * SPAWN_RADIUS;
            sx[i] = rad * (float) Math.cos(ang);
            sz[i] = rad * (float) Math.sin(ang);
            phase[i] = hash(i * 7 + 2);
            swayFreq[i] = 1.5f + hash(i * 7 + 3) * 2.0f;
            swayPhase[i] = hash(i * 7 + 4) * TWO_PI;
            scale[i] = 0.7f + hash(i * 7 + 5) * 0.6f;
            tint[i] = 0.80f + hash(i * 7 + 6) * 0.20f;
        }
    }

    @Override public int defaultCount() { return DEFAULT_COUNT; }

    @Override public int[][] defaultPalette() {
        return new int[][]{
                {255, 200, 80},   // hot top
                {180,  40, 10},   // dark ember
        };
    }

    @Override
    public void render(class_4588 buf, class_4587.class_4665 entry, int light,
                       float time, ResolvedAura aura, int count,
                       float vx, float vy, float vz) {
        Matrix4f pose = entry.method_23761();
        // With speed 1, an ember completes one fall every 3.5 time units.
        float tScale = aura.speed / LIFETIME;
        // Motion energy: speed makes the embers brighter.
        float ignite = energy(aura, vx, vy, vz);
        float alphaMul = Math.min(1f, aura.alpha * (1f + 0.35f * ignite));
        float trail = TRAIL_K * aura.motionResponse;

        for (int i = 0; i < count; i++) {
            // Java's % keeps the dividend's sign, so t stays in [0, 1) only while time * tScale +
            // phase is non-negative.
            float t = (time * tScale + phase[i]) % 1.0f;
            // Sideways sway on x, mirrored at reduced strength on z.
            float sway = SWAY * (float) Math.sin(time * swayFreq[i] + swayPhase[i]);
            float px = (sx[i] + sway) * aura.radius;
            float pz = (sz[i] - sway * 0.6f) * aura.radius;
            // An ember falls from 2.7 to -0.1 wearer heights, ending just below the feet.
            float py = (TOP_Y - t * FALL_DISTANCE) * aura.height;
            // Fresh embers lag furthest behind the motion, and the offset reaches zero at the end
            // of life.
            float lag = trail * (1f - t);
            px -= vx * lag; py -= vy * lag; pz -= vz * lag;
            float alpha = envelope(t) * 0.85f * alphaMul;
            int a = Math.round(alpha * 255f);
            if (a <= 0) continue;
            int rgb = gradientRgb(aura, t, tint[i]);
            float h = SIZE * scale[i] * aura.size;
            renderParticle(buf, pose, entry, light, px, py, pz, h, rgb, a);
        }
    }
}
