package io.github.jalrovia.manas_cosmetics.client.renderer.aura;

import net.minecraft.class_4587;
import net.minecraft.class_4588;

import org.joml.Matrix4f;

/**
 * Flat sigil at the feet: every particle lies either on a unit circle or on the outline
 * of a {vertices, step} star polygon, sampled along the path's arc length. The whole
 * sigil rotates slowly.
 */
public final class SigilStyle extends AuraStyle {
    private static final int DEFAULT_COUNT = 200;
    private static final float SIZE = 0.075f;
    private static final float RADIUS = 1.1f;
    private static final float SIGIL_Y = 0.06f;
    private static final float OMEGA = 0.5f; // gentle rune rotation

    /**
     * Fractional part of the golden ratio. i * GOLDEN mod 1 scatters consecutive indices across
     * the whole path, so the first count particles still cover the full outline.
     */
    private static final double GOLDEN = 0.6180339887498949;

    private final float[] lx, lz;   // particle position on the unit outline
    private final float[] gradT;    // palette coordinate (progress around the shape)
    private final float[] phase;
    private final float[] scale;
    private final float[] tint;
    /**
     * Returned by reference, so every aura using this style shares it. It must not be modified.
     */
    private final int[][] defaultPalette;

    /**
     * @param vertices  number of star vertices
     * @param step      star polygon step: vertex k connects to vertex k + step
     */
    SigilStyle(int vertices, int step, int[][] defaultPalette) {
        this.defaultPalette = defaultPalette;
        float[][] segments = star(vertices, step);

        this.lx = new float[MAX_PARTICLES];
        this.lz = new float[MAX_PARTICLES];
        this.gradT = new float[MAX_PARTICLES];
        this.phase = new float[MAX_PARTICLES];
        this.scale = new float[MAX_PARTICLES];
        this.tint = new float[MAX_PARTICLES];

        int n = segments.length;
        float[] segLen = new float[n];
        float circleLen = TWO_PI;
        // Path length is the circle (2π) plus all star edges. For {5, 2} each edge is 2 sin 72° ≈
        // 1.90 and the total is ≈ 15.8, so about 40% of the points land on the circle.
        float total = circleLen; // the base circle is always part of the path (outer rim)
        for (int k = 0; k < n; k++) {
            float dx = segments[k][2] - segments[k][0];
            float dz = segments[k][3] - segments[k][1];
            segLen[k] = (float) Math.sqrt(dx * dx + dz * dz);
            total += segLen[k];
        }

        for (int i = 0; i < MAX_PARTICLES; i++) {
            // golden-ratio sampling spreads points evenly along the path
            float arc = (float) ((i * GOLDEN) % 1.0) * total;
            if (arc < circleLen) {
                // base circle
                float f = arc / circleLen;
                float ang = f * TWO_PI;
                lx[i] = (float) Math.cos(ang);
                lz[i] = (float) Math.sin(ang);
                gradT[i] = f;
            } else {
                float d = arc - circleLen;
                int seg = 0;
                // Walk the edges until d fits. Stopping at the last edge absorbs float rounding at
                // the very end of the path.
                while (seg < n - 1 && d >= segLen[seg]) {
                    d -= segLen[seg];
                    seg++;
                }
                // Guard for zero-length edges, as when step is a multiple of vertices and a vertex
                // links to itself.
                float f = segLen[seg] > 1e-6f ? d / segLen[seg] : 0f;
                float[] s = segments[seg];
                lx[i] = s[0] + (s[2] - s[0]) * f;
                lz[i] = s[1] + (s[3] - s[1]) * f;
                // The palette coordinate runs 0..1 over the star edges in order.
                gradT[i] = (seg + f) / n;
            }
            phase[i] = hash(i * 5 + 3);
            scale[i] = 0.75f + hash(i * 5 + 4) * 0.5f;
            tint[i] = 0.8f + hash(i * 5 + 2) * 0.2f;
        }
    }

    /** Outline segments (unit-circle endpoints, x0,z0,x1,z1) of a {n, step} star. */
    private static float[][] star(int n, int step) {
        float[][] segs = new float[n][4];
        for (int k = 0; k < n; k++) {
            // first vertex at angle -PI/2; {step} pattern connects vertex k to k+step
            double a1 = -Math.PI / 2 + k * TWO_PI / n;
            double a2 = -Math.PI / 2 + ((k + step) % n) * TWO_PI / n;
            segs[k][0] = (float) Math.cos(a1);
            segs[k][1] = (float) Math.sin(a1);
            segs[k][2] = (float) Math.cos(a2);
            segs[k][3] = (float) Math.sin(a2);
        }
        return segs;
    }

    @Override
    public int defaultCount() { return DEFAULT_COUNT; }

    @Override
    public int[][] defaultPalette() {
        return this.defaultPalette;
    }

    @Override
    public void render(class_4588 buf, class_4587.class_4665 entry, int light, float time,
                       ResolvedAura aura, int count, float vx, float vy, float vz) {
        Matrix4f pose = entry.method_23761();
        float rot = time * OMEGA * aura.rotationSpeed;
        float sinR = (float) Math.sin(rot);
        float cosR = (float) Math.cos(rot);
        float r = RADIUS * aura.radius;
        float ignite = energy(aura, vx, vy, vz);
        float alphaMul = Math.min(1.0f, aura.alpha * (1.0f + 0.35f * ignite));
        float trail = TRAIL_K * aura.motionResponse; // velocity-based echo shear
        for (int i = 0; i < count; i++) {
            // rotate the unit outline, then scale to radius and add the shear lag
            float px = (lx[i] * cosR - lz[i] * sinR) * r;
            float pz = (lx[i] * sinR + lz[i] * cosR) * r;
            float py = SIGIL_Y;
            float lag = trail * phase[i];
            px -= vx * lag;
            py -= vy * lag;
            pz -= vz * lag;
            // gentle per-point breathe
            float breathe = 0.85f + 0.15f * (float) Math.sin(time * 1.5f + phase[i] * TWO_PI);
            // Breathe keeps the alpha factor between 0.7 and 1.0.
            int a = Math.round(Math.min(1.0f, 0.95f * breathe * alphaMul) * 255f);
            if (a <= 0) continue;
            int rgb = gradientRgb(aura, gradT[i], tint[i]);
            float s = SIZE * scale[i] * aura.size;
            renderParticle(buf, pose, entry, light, px, py, pz, s, rgb, a);
        }
    }
}
