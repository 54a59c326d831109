package io.github.jalrovia.manas_cosmetics.client.renderer.aura;

import net.minecraft.class_4587;
import net.minecraft.class_4588;

import org.joml.Matrix4f;

/**
 * Fixed glittering constellation on a shell around the player. Each star sits at a
 * fixed spherical position (uniform over the sphere) and twinkles with its own
 * phase/frequency; the whole field drifts slowly.
 */
public final class StarfieldStyle extends AuraStyle {
    private static final int DEFAULT_COUNT = 140;
    private static final float SIZE = 0.06f;
    private static final float SHELL_RADIUS = 0.85f;
    private static final float SHELL_CENTER_Y = 1.0f;
    /**
     * Before aura.height scales it, the shell spans y = -0.05 to 2.05, and the centre is scaled
     * too.
     */
    private static final float SHELL_STRETCH = 1.05f; // vertical stretch of the shell
    // Slow drift of the whole sky.
    private static final float DRIFT_OMEGA = 0.08f;

    private final float[] sx = new float[MAX_PARTICLES];
    private final float[] sy = new float[MAX_PARTICLES];
    private final float[] sz = new float[MAX_PARTICLES];
    private final float[] freq = new float[MAX_PARTICLES];
    private final float[] twPhase = new float[MAX_PARTICLES];
    private final float[] scale = new float[MAX_PARTICLES];
    private final float[] tint = new float[MAX_PARTICLES];

    StarfieldStyle() {
        for (int i = 0; i < MAX_PARTICLES; i++) {
            // uniform spherical distribution (theta azimuth, cosPhi from -1..1 keeps it even)
            float theta = hash(i * 6) * TWO_PI;
            float cosP = hash(i * 6 + 1) * 2f - 1f;
            float sinP = (float) Math.sqrt(Math.max(0f, 1f - cosP * cosP));
            sx[i] = SHELL_RADIUS * sinP * (float) Math.cos(theta);
            sz[i] = SHELL_RADIUS * sinP * (float) Math.sin(theta);
            sy[i] = SHELL_CENTER_Y + cosP * SHELL_STRETCH;
            // Converts cycles per second to radians per second.
            freq[i] = (0.8f + hash(i * 6 + 2) * 2.2f) * TWO_PI; // twinkle rate
            twPhase[i] = hash(i * 6 + 3) * TWO_PI;
            scale[i] = 0.8f + hash(i * 6 + 4) * 0.4f;
            tint[i] = 0.85f + hash(i * 6 + 5) * 0.15f;
        }
    }

    @Override
    public int defaultCount() { return DEFAULT_COUNT; }

    @Override
    public int[][] defaultPalette() {
        return new int[][]{{255, 255, 255}, {255, 230, 160}};
    }

    @Override
    public void render(class_4588 buf, class_4587.class_4665 entry, int light, float time,
                       ResolvedAura aura, int count, float vx, float vy, float vz) {
        Matrix4f pose = entry.method_23761();
        // At rotationSpeed 1 the sky takes about 78.5 s for a full turn.
        float drift = time * DRIFT_OMEGA * aura.rotationSpeed;
        float sinD = (float) Math.sin(drift);
        float cosD = (float) Math.cos(drift);
        // motion energy boosts the field's alpha
        float ignite = energy(aura, vx, vy, vz);
        float alphaMul = Math.min(1f, aura.alpha * (1f + 0.35f * ignite));
        float trail = TRAIL_K * aura.motionResponse;
        for (int i = 0; i < count; i++) {
            // slow azimuth drift
            float px = (sx[i] * cosD - sz[i] * sinD) * aura.radius;
            float pz = (sx[i] * sinD + sz[i] * cosD) * aura.radius;
            float py = sy[i] * aura.height;
            // lag scales with the star's twinkle phase as a fraction of a full turn (0..1)
            float lag = trail * twPhase[i] * 0.15915494f;
            px -= vx * lag;
            py -= vy * lag;
            pz -= vz * lag;
            // per-star twinkle: a raised sine shaped into a sharp spike + faint floor
            float tw = (float) Math.sin(time * aura.speed * freq[i] + twPhase[i]);
            // The negative half of the sine is clipped, so each star spends about half its cycle
            // at the alpha floor.
            tw = Math.max(0f, tw);
            // Cubing sharpens the peaks: 0.5 becomes 0.125.
            tw = tw * tw * tw; // sharpen into spikes
            // The 0.15 floor keeps every star faintly visible. Since alphaMul is at most 1, alpha
            // never exceeds 1.
            float alpha = 0.15f + 0.85f * tw;
            alpha *= alphaMul;
            int a = Math.round(alpha * 255f);
            if (a <= 0) continue;
            int rgb = gradientRgb(aura, tw, tint[i]);
            // Star size swings from 0.6 to 1.3 times the base along with the twinkle.
            float s = SIZE * scale[i] * aura.size * (0.6f + 0.7f * tw);
            renderParticle(buf, pose, entry, light, px, py, pz, s, rgb, a);
        }
    }
}
