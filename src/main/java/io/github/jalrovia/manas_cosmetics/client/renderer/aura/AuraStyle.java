package io.github.jalrovia.manas_cosmetics.client.renderer.aura;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;

import org.joml.Matrix4f;

/**
 * One <strong>visual style</strong> of soul aura.
 *
 * <p>A style is <strong>stateless</strong>: no ticking, only render-time evaluation. Everything
 * it draws comes from {@code time} and the per-particle {@code index}, so any particle can be
 * reconstructed independently. Styles only read the resolved parameters they are handed.
 */
public abstract class AuraStyle {

    /** Cap on total particles. */
    public static final int MAX_PARTICLES = 1024;

    protected static final float TWO_PI = (float) (Math.PI * 2.0);
    protected static final float PI     = (float) Math.PI;

    /** Motion-trail length in ticks. */
    protected static final float TRAIL_K = 4.0F;

    /** The style's baked-in particle count, used when the aura spec doesn't set one. */
    public abstract int defaultCount();

    /** The style's baked-in default colour palette (RGB 0-255 stops), used when the aura spec sets none. */
    public abstract int[][] defaultPalette();

    /**
     * Render one resolved aura at time {@code time} with {@code count} particles.
     *
     * @param buf    the buffer to append quads to
     * @param entry  the pose entry (normal source)
     * @param light  packed light coordinates
     * @param time   animation time in seconds
     * @param aura   resolved parameters
     * @param count  particle count, after level of detail and budget
     * @param vx     wearer's velocity X, blocks per tick
     * @param vy     wearer's velocity Y, blocks per tick
     * @param vz     wearer's velocity Z, blocks per tick
     */
    public abstract void render(class_4588 buf, class_4587.class_4665 entry, int light,
                                float time, ResolvedAura aura, int count,
                                float vx, float vy, float vz);

    // ---- shared toolkit -------------------------------------------------------

    /**
     * Fade in over the first 12%, solid, fade out over the last 25%. {@code t} is the particle's
     * normalised life in {@code [0, 1]}.
     */
    protected static float envelope(float t) {
        // Continuous at both edges, since 0.12 and 0.75 each give 1. Example: t = 0.06 gives 0.5,
        // and t = 0.875 gives 0.5. Outside [0, 1] the result goes negative.
        if (t < 0.12F)      return t / 0.12F;
        else if (t > 0.75F) return (1.0F - t) / 0.25F;
        return 1.0F;
    }

    /**
     * Samples the palette ramp along normalized {@code t} in {@code [0, 1]} (start → end) and
     * multiplies in a brightness {@code tint}. Returns packed 0xRRGGBB ({@code tint = 0} → black,
     * {@code 1} = full gradient).
     */
    protected static int gradientRgb(ResolvedAura aura, float t, float tint) {
        float[] pal = aura.palette;
        // palette holds paletteStops RGB triples back to back. Even with n <= 1 it needs at least
        // three floats.
        int n = aura.paletteStops;
        float r, g, b;
        if (n <= 1) {
            r = pal[0]; g = pal[1]; b = pal[2];
        } else {
            float f = t * (n - 1);
            int i = (int) f;
            if (i < 0) i = 0;
            // Clamping to n - 2 puts t = 1 on the last segment with fr = 1 instead of reading past
            // the array. Example: n = 3 and t = 0.75 give f = 1.5 and i = 1, halfway between stops
            // 1 and 2.
            if (i > n - 2) i = n - 2;
            // For t outside [0, 1], fr leaves [0, 1] and extrapolates, and clamp255 then bounds
            // each channel.
            float fr = f - i;
            int base = i * 3;
            r = pal[base]     + (pal[base + 3] - pal[base])     * fr;
            g = pal[base + 1] + (pal[base + 4] - pal[base + 1]) * fr;
            b = pal[base + 2] + (pal[base + 5] - pal[base + 2]) * fr;
        }
        return (clamp255(Math.round(r * tint)) << 16)
             | (clamp255(Math.round(g * tint)) << 8)
             |  clamp255(Math.round(b * tint));
    }

    /**
     * Motion energy in {@code [0, motionResponse]}. Velocity is saturated via
     * {@code min(1, |v| * 8)} so any meaningful movement reads as full energy.
     */
    protected static float energy(ResolvedAura aura, float vx, float vy, float vz) {
        float vmag = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
        // Saturates at 0.125 blocks per tick. For example, 0.05 gives 0.4 times motionResponse.
        return Math.min(1.0F, vmag * 8.0F) * aura.motionResponse;
    }

    /**
     * Emits a camera-billboarded quad centred at {@code (cx, cy, cz)} with half-size {@code h}.
     *
     * <p>The right/up/normal basis is read from rows 0/1/2 of the current modelview matrix.
     */
    protected static void renderParticle(class_4588 buf, Matrix4f pose,
                                         class_4587.class_4665 entry,
                                         int light, float cx, float cy, float cz,
                                         float h, int rgb, int a) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;

        // The basis comes from the global modelview, not from pose, so it reflects whatever
        // RenderSystem holds at call time.
        Matrix4f mv = RenderSystem.getModelViewMatrix();
        float rx = mv.m00(), ry = mv.m10(), rz = mv.m20();   // camera right
        float ux = mv.m01(), uy = mv.m11(), uz = mv.m21();   // camera up
        float nx = mv.m02(), ny = mv.m12(), nz = mv.m22();   // quad normal (toward camera)

        // Normalising strips any scale from the matrix, so h stays the true half-size. A
        // degenerate axis yields 0 and collapses the quad rather than producing NaN.
        float rInv = invLength(rx, ry, rz);
        float uInv = invLength(ux, uy, uz);
        rx *= rInv; ry *= rInv; rz *= rInv;
        ux *= uInv; uy *= uInv; uz *= uInv;

        quad(buf, pose, entry, light, r, g, b, a,
                cx, cy, cz, rx * h, ry * h, rz * h, ux * h, uy * h, uz * h, nx, ny, nz);
    }

    // Quad spanned by the half-axes p and q around the centre, with UVs 0..1 over the corners.
    private static void quad(class_4588 buf, Matrix4f pose, class_4587.class_4665 entry,
                             int light, int r, int g, int b, int a,
                             float cx, float cy, float cz,
                             float px, float py, float pz,
                             float qx, float qy, float qz,
                             float nx, float ny, float nz) {
        // Corners go (-p,-q), (+p,-q), (+p,+q), (-p,+q), one consistent winding, with UVs in the
        // same order.
        vertex(buf, pose, entry, light, r, g, b, a,
                cx - px - qx, cy - py - qy, cz - pz - qz, 0, 0, nx, ny, nz);
        vertex(buf, pose, entry, light, r, g, b, a,
                cx + px - qx, cy + py - qy, cz + pz - qz, 1, 0, nx, ny, nz);
        vertex(buf, pose, entry, light, r, g, b, a,
                cx + px + qx, cy + py + qy, cz + pz + qz, 1, 1, nx, ny, nz);
        vertex(buf, pose, entry, light, r, g, b, a,
                cx - px + qx, cy - py + qy, cz - pz + qz, 0, 1, nx, ny, nz);
    }

    private static float invLength(float x, float y, float z) {
        float d = x * x + y * y + z * z;
        return d > 1e-12F ? (float) (1.0 / Math.sqrt(d)) : 0.0F;
    }

    private static void vertex(class_4588 buf, Matrix4f pose, class_4587.class_4665 entry,
                               int light, int r, int g, int b, int a,
                               float x, float y, float z, float u, float v,
                               float nx, float ny, float nz) {
        buf.method_22918(pose, x, y, z)
                .method_1336(r, g, b, a)
                .method_22913(u, v)
                .method_22922(class_4608.field_21444)
                .method_60803(light)
                .method_60831(entry, nx, ny, nz);
    }

    protected static int clamp255(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    protected static float hash(int n) {
        // Deterministic per n, so the same particle index gets the same value every frame and
        // particles can be rebuilt without stored state. The result lies in [0, 1].
        n = (n ^ 61) ^ (n >>> 16);
        n *= 9;
        n ^= n >>> 4;
        n *= 0x27d4eb2d;
        n ^= n >>> 15;
        return (n & 0x7FFFFFFF) / 2147483647.0F;
    }
}
