package io.github.jalrovia.manas_cosmetics.client.renderer.aura;

import net.minecraft.class_4587;
import net.minecraft.class_4588;

import org.joml.Matrix4f;

/**
 * "DNA strands": two intertwined helices rising up the body. Particles alternate strands, each
 * spiralling {@code 180°} out of phase and climbing the full height before recycling near the
 * ground, so the column reads as a DNA ladder. The trailing edge lags behind motion.
 */
public final class TwinHelixStyle extends AuraStyle {

    private static final int DEFAULT_COUNT = 160;
    private static final float LIFETIME = 3.0f;
    private static final float SIZE = 0.07f;
    private static final float HEIGHT = 2.4f;
    private static final float RADIUS = 0.55f;
    private static final float TWISTS = 2.5f;      // full turns of each strand over one rise
    private static final float OMEGA = 1.6f;       // ambient spin, rad/s

    /**
     * Per-particle values precomputed for 1024 slots, so render must never be called with count
     * above 1024 or the indexing overruns these arrays.
     */
    private final float[] phase = new float[MAX_PARTICLES];
    private final float[] jx = new float[MAX_PARTICLES];
    private final float[] jz = new float[MAX_PARTICLES];
    private final float[] scale = new float[MAX_PARTICLES];
    private final float[] tint = new float[MAX_PARTICLES];

    TwinHelixStyle() {
        for (int i = 0; i < MAX_PARTICLES; i++) {
            // A stride of 5 gives each of the five fields its own hash input, so no two fields of
            // one particle share a seed.
            phase[i] = hash(i * 5 + 0);
            jx[i] = (hash(i * 5 + 1) - 0.5f) * 0.08f;
            jz[i] = (hash(i * 5 + 2) - 0.5f) * 0.08f;
            // Scale spans 0.75 to 1.3 and tint spans 0.75 to 1.0 as the hash goes from 0 to 1.
            scale[i] = 0.75f + hash(i * 5 + 3) * 0.55f;
            tint[i] = 0.75f + hash(i * 5 + 4) * 0.25f;
        }
    }

    @Override public int defaultCount() { return DEFAULT_COUNT; }

    /** Cyan primary and violet accent. */
    @Override public int[][] defaultPalette() {
        return new int[][]{{80, 220, 255}, {200, 120, 255}};
    }

    @Override
    public void render(class_4588 buf, class_4587.class_4665 entry, int light, float time, ResolvedAura aura,
                       int count, float vx, float vy, float vz) {
        Matrix4f pose = entry.method_23761();
        float tScale = aura.speed / LIFETIME;
        float spin = time * OMEGA * aura.rotationSpeed;
        float ignite = energy(aura, vx, vy, vz);
        float alphaMul = Math.min(1.0f, aura.alpha * (1.0f + 0.35f * ignite));
        float trail = TRAIL_K * aura.motionResponse;

        for (int i = 0; i < count; i++) {
            // Even indices go on one strand and odd on the other, so an odd count leaves strand 0
            // with one extra.
            int strand = i & 1; // 0 or 1
            // Java's % keeps the dividend's sign, so t stays in [0, 1) only while time and
            // aura.speed are non-negative.
            float t = (time * tScale + phase[i]) % 1.0f; // 0 = ground, 1 = top
            float y = t * HEIGHT * aura.height;
            // 180° out of phase between strands; plus a per-particle nudge so it settles into a
            // continuous ladder instead of two discrete spokes.
            float theta = TWISTS * TWO_PI * t + spin + strand * PI + phase[i] * 0.5f;
            // Narrows to 75% at the top; with aura.radius 1 the radius goes from 0.55 down to
            // 0.4125.
            float r = RADIUS * aura.radius * (1.0f - 0.25f * t);

            float px = r * (float) Math.cos(theta) + jx[i];
            float pz = r * (float) Math.sin(theta) + jz[i];
            float py = y;

            // The lag is the full trail at the ground and zero at the top, so the lower turns bend
            // away from the direction of motion.
            float lag = trail * (1.0f - t);
            px -= vx * lag; py -= vy * lag; pz -= vz * lag;

            float alpha = envelope(t) * 0.9f * alphaMul;
            int a = Math.round(alpha * 255.0f);
            // Particles that would round to zero alpha emit no vertices.
            if (a <= 0) continue;
            int rgb = gradientRgb(aura, t, tint[i]);
            // Size swells from 0.8× at both ends to 1.2× at mid-rise, where sin(π·0.5) = 1.
            float h = SIZE * scale[i] * aura.size * (0.8f + 0.4f * (float) Math.sin(PI * t));
            renderParticle(buf, pose, entry, light, px, py, pz, h, rgb, a);
        }
    }
}
