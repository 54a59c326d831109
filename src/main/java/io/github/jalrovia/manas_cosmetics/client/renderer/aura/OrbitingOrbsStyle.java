package io.github.jalrovia.manas_cosmetics.client.renderer.aura;

import net.minecraft.class_4587;
import net.minecraft.class_4588;

import org.joml.Matrix4f;

/**
 * Orbs circling the body, each followed by a tapering trail of {@link #TRAIL} fading copies.
 * {@code count} is split into trails of {@link #TRAIL} → orb count = ceil(count/TRAIL), spread
 * evenly around the orbit. A double-frequency vertical bob makes the orbits distinguishable.
 * Trail copies lag behind the velocity.
 */
public final class OrbitingOrbsStyle extends AuraStyle {
    /**
     * Particle i belongs to orb i / TRAIL and is copy i % TRAIL of that orb's trail. Copy 0 is the
     * head.
     */
    private static final int TRAIL = 14;
    private static final int DEFAULT_ORBS = 5;
    private static final int DEFAULT_COUNT = 70;
    private static final float SIZE = 0.11f;
    private static final float ORBIT_RADIUS = 0.85f;
    private static final float ORBIT_Y = 1.2f;
    private static final float BOB_AMPLITUDE = 0.35f;
    private static final float OMEGA = 1.8f;
    private static final float TRAIL_SPACING = 0.09f;

    private final float[] tint = new float[MAX_PARTICLES];

    OrbitingOrbsStyle() {
        for (int i = 0; i < MAX_PARTICLES; i++) tint[i] = 0.85f + hash(i) * 0.15f;
    }

    @Override
    public int defaultCount() { return DEFAULT_COUNT; }

    @Override
    public int[][] defaultPalette() {
        return new int[][]{{180, 220, 255}, {255, 255, 255}};
    }

    @Override
    public void render(class_4588 buf, class_4587.class_4665 entry, int light, float time,
                       ResolvedAura aura, int count, float vx, float vy, float vz) {
        Matrix4f pose = entry.method_23761();
        // Ceiling division: 70 gives 5 orbs, and 71 gives 6, where the last orb holds a single
        // particle. The floor of 1 keeps the angular spacing below from dividing by zero.
        int orbs = Math.max(1, (count + TRAIL - 1) / TRAIL);
        float spin = time * OMEGA * aura.rotationSpeed;
        float radius = ORBIT_RADIUS * aura.radius;
        float ignite = energy(aura, vx, vy, vz);
        float alphaMul = Math.min(1.0f, aura.alpha * (1.0f + 0.35f * ignite));
        // velocity-based echo lag, strongest for the tail
        float trail = TRAIL_K * aura.motionResponse;

        for (int i = 0; i < count; i++) {
            int k = i / TRAIL;
            int j = i % TRAIL;
            // Each copy sits TRAIL_SPACING radians behind its head, so copy 13 trails by 1.17 rad.
            // The sin(2θ) term gives two bobs per revolution.
            float theta = spin + k * TWO_PI / orbs - j * TRAIL_SPACING;
            float px = radius * (float) Math.cos(theta);
            float pz = radius * (float) Math.sin(theta);
            float py = ORBIT_Y * aura.height + BOB_AMPLITUDE * (float) Math.sin(2.0f * theta);

            float tailFrac = j / (float) TRAIL;
            float lag = trail * tailFrac;
            px -= vx * lag;
            py -= vy * lag;
            pz -= vz * lag;

            // The head has full alpha and size. The last copy (tailFrac 13/14) drops to about 7%
            // alpha and 49% size.
            float fade = 1.0f - tailFrac;
            int a = Math.round(Math.min(1.0f, 0.95f * fade * alphaMul) * 255f);
            if (a <= 0) continue;
            int rgb = gradientRgb(aura, tailFrac, tint[i]);
            float s = SIZE * aura.size * (0.45f + 0.55f * fade);
            renderParticle(buf, pose, entry, light, px, py, pz, s, rgb, a);
        }
    }
}
