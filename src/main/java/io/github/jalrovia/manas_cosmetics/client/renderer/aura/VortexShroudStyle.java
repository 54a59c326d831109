package io.github.jalrovia.manas_cosmetics.client.renderer.aura;

import net.minecraft.class_4587;
import net.minecraft.class_4588;

import org.joml.Matrix4f;

/**
 * Funnel / tornado flames: particles spiral inward and upward from a broad base, accelerating as
 * they funnel toward a narrow chimney — dense at the bottom, thinning out toward the top. The
 * per-particle spiral gives it a twisting tornado look rather than a static cone.
 * Parameterised so each variant gets its own mass, palette and reach.
 */
public final class VortexShroudStyle extends AuraStyle {

    private static final float LIFETIME = 2.0f;
    private static final float SIZE = 0.08f;
    private static final float OMEGA = 2.2f;     // funnel rotation rate, rad/s
    private static final float SWIRL = 4.0f;     // radians of spiral as a particle climbs

    private final float yBase;     // start height (negative = dug into the ground)
    private final float extent;    // climb range
    private final float baseRadius;
    private final int defaultCount;
    private final int[][] defaultPalette;

    /**
     * Sized for 1024 particles; count must not exceed that.
     */
    private final float[] phase = new float[MAX_PARTICLES];
    private final float[] radJit = new float[MAX_PARTICLES];
    private final float[] scale = new float[MAX_PARTICLES];
    private final float[] tint = new float[MAX_PARTICLES];

    /**
     * @param yBase      local-Y where the funnel starts
     * @param extent     how far it climbs
     * @param baseRadius its radius at the bottom (narrows toward the top)
     */
    VortexShroudStyle(float yBase, float extent, float baseRadius, int defaultCount, int[][] defaultPalette) {
        this.yBase = yBase;
        this.extent = extent;
        this.baseRadius = baseRadius;
        this.defaultCount = defaultCount;
        this.defaultPalette = defaultPalette;
        for (int i = 0; i < MAX_PARTICLES; i++) {
            phase[i] = hash(i * 4 + 0);
            // Radius jitter is 0.8× to 1.2× and scale is 0.7× to 1.3× across hash values 0 to 1.
            radJit[i] = 0.8f + hash(i * 4 + 1) * 0.4f;
            scale[i] = 0.7f + hash(i * 4 + 2) * 0.6f;
            tint[i] = 0.75f + hash(i * 4 + 3) * 0.25f;
        }
    }

    @Override public int defaultCount() { return defaultCount; }

    /**
     * Returns the same array instance the constructor received, so changes to it are seen by every
     * caller.
     */
    @Override public int[][] defaultPalette() { return defaultPalette; }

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
            float t = (time * tScale + phase[i]) % 1.0f;
            // Faster climb near the top = funnel constriction.
            float rise = t * (float) Math.sqrt(t);
            // aura.height scales yBase too, so a negative start sinks deeper as height grows.
            float py = (yBase + rise * extent) * aura.height;
            // At the top the radius is 30% of the base, before the per-particle jitter.
            float r = baseRadius * aura.radius * (1.0f - 0.7f * rise) * radJit[i];
            // The phase spreads particles around the full circle. SWIRL then adds 4 radians of
            // twist over one climb.
            float theta = phase[i] * TWO_PI + SWIRL * t + spin;
            float px = r * (float) Math.cos(theta);
            float pz = r * (float) Math.sin(theta);

            float lag = trail * (1.0f - t);
            px -= vx * lag; py -= vy * lag; pz -= vz * lag;

            // Thin out as it funnels upward.
            float alpha = envelope(t) * (1.0f - 0.5f * rise) * alphaMul;
            int a = Math.round(alpha * 255.0f);
            if (a <= 0) continue;
            int rgb = gradientRgb(aura, t, tint[i]);
            // Shrinks to 65% size at the top.
            float h = SIZE * scale[i] * aura.size * (1.0f - 0.35f * rise);
            renderParticle(buf, pose, entry, light, px, py, pz, h, rgb, a);
        }
    }
}
