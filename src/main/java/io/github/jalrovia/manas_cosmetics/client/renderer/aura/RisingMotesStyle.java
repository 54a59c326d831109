/*
 * Draws motes that fly out from a small jittered spot at the pose's ground level along fixed,
 * upward-biased directions, then start over. The constructor computes each particle's direction,
 * speed, phase, start offset, size and tint once from hash values. Render only works out each
 * mote's age from the time and places it along its ray. Because each mote has its own phase, the
 * ages are staggered and the burst looks continuous.
 */
package io.github.jalrovia.manas_cosmetics.client.renderer.aura;

import net.minecraft.class_4587;
import net.minecraft.class_4588;

import org.joml.Matrix4f;

/**
 * Motes launched in random 3D directions from the torso (spherical blast, biased upward).
 * Each mote ages {@code 0 -> 1} over {@link #LIFETIME} seconds (scaled by speed), then
 * starts again.
 */
public final class RisingMotesStyle extends AuraStyle {
    private static final int DEFAULT_COUNT = 260;
    private static final float LIFETIME = 2.4f;
    private static final float SIZE = 0.075f;
    private static final float MIN_SPEED = 0.4f; // shortest launch fraction
    private static final float MAX_SPEED = 1.35f; // longest launch fraction

    // per-particle launch state (unit direction, speed fraction, phase, jitter, look)
    private final float[] dx = new float[MAX_PARTICLES];
    private final float[] dy = new float[MAX_PARTICLES];
    private final float[] dz = new float[MAX_PARTICLES];
    private final float[] spd = new float[MAX_PARTICLES];
    private final float[] phase = new float[MAX_PARTICLES];
    private final float[] sx = new float[MAX_PARTICLES];
    private final float[] sz = new float[MAX_PARTICLES];
    private final float[] scale = new float[MAX_PARTICLES];
    private final float[] tint = new float[MAX_PARTICLES];

    RisingMotesStyle() {
        for (int i = 0; i < MAX_PARTICLES; i++) {
            // Each particle uses eight distinct hash keys, i*8 to i*8+7, one for each random
            // property.
            float s0 = hash(i * 8), s1 = hash(i * 8 + 1), s2 = hash(i * 8 + 2),
                    s3 = hash(i * 8 + 3), s4 = hash(i * 8 + 4), s5 = hash(i * 8 + 5),
                    s6 = hash(i * 8 + 6), s7 = hash(i * 8 + 7);
            // random 3D direction on the sphere, biased upward
            float theta = TWO_PI * s0;
            // A uniform azimuth paired with a uniform cosine in -1..1 spreads points evenly over
            // the unit sphere. The max(0) inside the square root guards against a slightly
            // negative value from float rounding.
            float cosP = s1 * 2f - 1f;
            float sinP = (float) Math.sqrt(Math.max(0f, 1f - cosP * cosP));
            float ddx = sinP * (float) Math.cos(theta);
            // The bias is added before normalizing. A horizontal ray with cosP=0 becomes (cos,
            // 0.45, sin), and after normalizing dy is about 0.41. The length can never be zero,
            // because ddy is zero only at cosP=-0.45, where sinP is about 0.89.
            float ddy = cosP + 0.45f; // up-bias
            float ddz = sinP * (float) Math.sin(theta);
            float len = (float) Math.sqrt(ddx * ddx + ddy * ddy + ddz * ddz);
            dx[i] = ddx / len; dy[i] = ddy / len; dz[i] = ddz / len;
            // The speed fraction is uniform between 0.4 and 1.35. It sets how far a mote has
            // travelled when its life ends.
            spd[i] = MIN_SPEED + s2 * (MAX_SPEED - MIN_SPEED);
            phase[i] = s3;
            // The horizontal start jitter is within ±0.15 before scaling by radius, so the motes
            // do not all leave from a single point.
            sx[i] = (s4 - 0.5f) * 0.3f;
            sz[i] = (s5 - 0.5f) * 0.3f;
            scale[i] = 0.75f + s6 * 0.55f;
            tint[i] = 0.7f + s7 * 0.3f;
        }
    }

    @Override
    public int defaultCount() { return DEFAULT_COUNT; }

    @Override
    public int[][] defaultPalette() {
        return new int[][]{{130, 90, 240}};
    }

    @Override
    public void render(class_4588 buf, class_4587.class_4665 entry, int light, float time,
                       ResolvedAura aura, int count, float vx, float vy, float vz) {
        Matrix4f pose = entry.method_23761();
        // This is the number of lives per second. At speed 1 a mote lives 2.4 seconds.
        float tScale = aura.speed / LIFETIME;
        float ignite = energy(aura, vx, vy, vz);
        float alphaMul = Math.min(1.0f, aura.alpha * (1.0f + 0.35f * ignite));
        // velocity-based trailing-echo shear
        float trail = TRAIL_K * aura.motionResponse;
        for (int i = 0; i < count; i++) {
            float t = (time * tScale + phase[i]) % 1.0f; // mote age: born, travels, dies
            // Distance grows linearly with age. For example, spd 1.0, t 0.5 and radius 1 give 0.5
            // units along the direction.
            float dist = spd[i] * t * aura.radius;
            float px = sx[i] * aura.radius + dx[i] * dist;
            // Vertical travel is scaled by height instead of radius, so raising height stretches
            // the burst upward without widening it.
            float py = dy[i] * dist * aura.height;
            float pz = sz[i] * aura.radius + dz[i] * dist;
            // held trailing copy: offset behind the velocity (most for young motes)
            float lag = trail * (1.0f - t);
            px -= vx * lag;
            py -= vy * lag;
            pz -= vz * lag;
            // Alpha follows the age envelope, peaks at 0.85 of alphaMul, and is then rounded to 0
            // to 255.
            float alpha = envelope(t) * 0.85f * alphaMul;
            int a = Math.round(alpha * 255f);
            // Motes whose alpha rounds to zero produce no quad.
            if (a <= 0) continue;
            // The palette position follows age, so a mote's color shifts from the first stop
            // toward the last as it travels.
            int rgb = gradientRgb(aura, t, tint[i]);
            float s = SIZE * scale[i] * aura.size;
            renderParticle(buf, pose, entry, light, px, py, pz, s, rgb, a);
        }
    }
}
