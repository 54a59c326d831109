package io.github.jalrovia.manas_cosmetics.client.renderer.aura;

import net.minecraft.class_4587;
import net.minecraft.class_4588;

import org.joml.Matrix4f;

/**
 * Energy rings expanding outward at the feet. Particles are arranged in 3 timed
 * cohorts; each sits at a fixed angle whose radius grows with its age.
 * {@code speed/LIFETIME} is the ring expansion rate; alpha fades in briefly then out
 * as each ring dies.
 */
public final class PulseRingsStyle extends AuraStyle {
    private static final int DEFAULT_COUNT = 150;
    private static final float LIFETIME = 1.8f;
    /**
     * Particle i joins ring i % RINGS. The rings start a third of a cycle apart, so one is always
     * expanding.
     */
    private static final int RINGS = 3;
    private static final float MAX_RADIUS = 1.6f;
    private static final float RING_Y = 0.06f;
    private static final float SIZE = 0.09f;

    private final float[] angle = new float[MAX_PARTICLES];
    private final float[] wobble = new float[MAX_PARTICLES];
    private final float[] scale = new float[MAX_PARTICLES];
    private final float[] tint = new float[MAX_PARTICLES];

    PulseRingsStyle() {
        for (int i = 0; i < MAX_PARTICLES; i++) {
            angle[i] = hash(i * 4) * TWO_PI;
            wobble[i] = (hash(i * 4 + 1) - 0.5f) * 0.06f; // slight radius irregularity
            scale[i] = 0.75f + hash(i * 4 + 2) * 0.5f;
            tint[i] = 0.8f + hash(i * 4 + 3) * 0.2f;
        }
    }

    @Override
    public int defaultCount() { return DEFAULT_COUNT; }

    @Override
    public int[][] defaultPalette() {
        return new int[][]{{120, 220, 255}, {20, 80, 200}};
    }

    @Override
    public void render(class_4588 buf, class_4587.class_4665 entry, int light, float time,
                       ResolvedAura aura, int count, float vx, float vy, float vz) {
        Matrix4f pose = entry.method_23761();
        // Ring cycles per second. At speed 1 each ring lives 1.8 s.
        float tScale = aura.speed / LIFETIME;
        float ignite = energy(aura, vx, vy, vz);
        float alphaMul = Math.min(1.0f, aura.alpha * (1.0f + 0.35f * ignite));
        // velocity-based streak shear (so the rings echo-drag when you move)
        float trail = TRAIL_K * aura.motionResponse;
        for (int i = 0; i < count; i++) {
            int cohort = i % RINGS;
            float t = (time * tScale + cohort / (float) RINGS) % 1.0f;
            // Radius grows from about 0 at birth to MAX_RADIUS (1.6) times aura.radius at t = 1.
            float r = (t * MAX_RADIUS + wobble[i]) * aura.radius;
            float px = r * (float) Math.cos(angle[i]);
            float pz = r * (float) Math.sin(angle[i]);
            float py = RING_Y;
            // younger rings lag further behind the velocity
            float lag = trail * (1.0f - t);
            px -= vx * lag;
            py -= vy * lag;
            pz -= vz * lag;
            // Alpha ramps up over the first 6% of life, then falls off quadratically. At t = 0.5
            // the fade-out factor is 0.25, and it reaches 0 just before the ring restarts at the
            // centre.
            float fadeIn = Math.min(1.0f, t / 0.06f);
            float fadeOut = (1.0f - t) * (1.0f - t);
            float alpha = fadeIn * fadeOut * 0.95f * alphaMul;
            int a = Math.round(alpha * 255f);
            // Fully transparent particles are skipped so no invisible quads are emitted.
            if (a <= 0) continue;
            int rgb = gradientRgb(aura, t, tint[i]);
            float s = SIZE * scale[i] * aura.size;
            renderParticle(buf, pose, entry, light, px, py, pz, s, rgb, a);
        }
    }
}
