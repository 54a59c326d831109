package io.github.jalrovia.manas_cosmetics.client.renderer.aura;

/**
 * The built-in <em>particle shapes</em>.
 *
 * <p>A shape is a 2D, camera-facing (billboarded) sprite. {@link #alpha} maps a sprite-local
 * coordinate in {@code [-1, 1]^2} to an opacity in {@code [0, 1]}.
 *
 * <p>Adding a shape is one enum constant plus one {@code alpha} body.
 */
public enum AuraParticleType {

    /** Soft radial falloff. Also the fallback for unknown ids. */
    GLOW("glow") {
        @Override public float alpha(float u, float v) {
            // Fully opaque out to radius 0.1 and zero from radius 1, so the square's corners are
            // always clear.
            return 1.0F - smoothstep(0.10F, 1.00F, len(u, v));
        }
    },

    /** Near-solid disc with a short soft edge. */
    ORB("orb") {
        @Override public float alpha(float u, float v) {
            // Solid to 0.55 and gone by 0.78. The midpoint, 0.665, gives 0.5.
            return 1.0F - smoothstep(0.55F, 0.78F, len(u, v));
        }
    },

    /** A four-point starburst. */
    SPARK("spark") {
        @Override public float alpha(float u, float v) {
            float au = Math.abs(u);
            float av = Math.abs(v);
            // Each arm is nonzero only within 1/6 of its axis and tapers linearly toward the edge.
            // Squaring sharpens it: at (0.5, 0) the arm is 0.5, squared 0.25.
            float armX = Math.max(0.0F, 1.0F - av * 6.0F) * Math.max(0.0F, 1.0F - au);
            float armY = Math.max(0.0F, 1.0F - au * 6.0F) * Math.max(0.0F, 1.0F - av);
            float arms = Math.max(armX * armX, armY * armY);
            float core = 1.0F - smoothstep(0.0F, 0.30F, len(u, v));
            return Math.min(1.0F, Math.max(arms, core));
        }
    },

    /** A solid-ish square dissolving at the edge. */
    PIXEL("pixel") {
        @Override public float alpha(float u, float v) {
            // The larger of the two distances makes the falloff square rather than round.
            return 1.0F - smoothstep(0.55F, 0.70F, Math.max(Math.abs(u), Math.abs(v)));
        }
    },

    /** Soft, organic blob with low internal noise. */
    SMOKE("smoke") {
        @Override public float alpha(float u, float v) {
            float radial = 1.0F - smoothstep(0.05F, 0.95F, len(u, v));
            // This maps [-1, 1] to [0, 6], so the sprite spans six noise cells per axis. Alpha
            // then varies between 40% and 100% of the radial falloff.
            float n = noise((u + 1.0F) * 3.0F, (v + 1.0F) * 3.0F);
            return radial * (0.4F + 0.6F * n);
        }
    },

    /** A hollow shell with a faint translucent core. */
    RING("ring") {
        @Override public float alpha(float u, float v) {
            float d = len(u, v);
            // The shell is fully opaque only between radius 0.42 and 0.52.
            float shell = smoothstep(0.25F, 0.42F, d) * (1.0F - smoothstep(0.52F, 0.72F, d));
            float core = (1.0F - smoothstep(0.0F, 0.26F, d)) * 0.28F;
            return Math.min(1.0F, shell + core);
        }
    },

    /** A six-facet gem. */
    CRYSTAL("crystal") {
        @Override public float alpha(float u, float v) {
            float d = len(u, v);
            // At the exact centre the angle means nothing, so the radial peak of 1 is returned
            // instead of a direction-dependent facet value.
            if (d < 0.001F) return 1.0F;
            float angle = (float) Math.atan2(v, u);
            // Six lobes, one every 60 degrees. facet ranges from 0.2 to 1.0.
            float facet = 0.60F + 0.40F * (float) Math.cos(6.0F * angle);
            float radial = 1.0F - smoothstep(0.0F, 0.78F, d);
            return radial * radial * facet;
        }
    },

    /** A soft six-point star. */
    STAR("star") {
        @Override public float alpha(float u, float v) {
            float d = len(u, v);
            if (d < 0.001F) return 1.0F;
            float angle = (float) Math.atan2(v, u);
            // Negative cosine lobes are clamped, so between the points the floor is 0.25.
            float spike = 0.25F + 0.75F * Math.max(0.0F, (float) Math.cos(6.0F * angle));
            float radial = 1.0F - smoothstep(0.0F, 0.85F, d);
            return radial * radial * spike;
        }
    },

    /** A round droplet with an offset specular highlight. */
    TEAR("tear") {
        @Override public float alpha(float u, float v) {
            float d = len(u, v);
            float body = 1.0F - smoothstep(0.05F, 0.78F, d);
            // The highlight is centred at (-0.28, 0.28) and added at 45% over the squared body.
            float highlight = 1.0F - smoothstep(0.0F, 0.24F, len(u + 0.28F, v - 0.28F));
            return Math.min(1.0F, body * body + highlight * 0.45F);
        }
    },

    /** A bright head inside a wide fading coma. */
    COMET("comet") {
        @Override public float alpha(float u, float v) {
            float d = len(u, v);
            float head = 1.0F - smoothstep(0.0F, 0.24F, d);
            float coma = (1.0F - smoothstep(0.12F, 0.90F, d)) * 0.42F;
            // The coma peaks at 0.42 and overlaps the head out to 0.24, hence the clamp.
            return Math.min(1.0F, head * head + coma);
        }
    };

    private final String id;

    AuraParticleType(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /** Opacity in {@code [0, 1]} at sprite-local {@code (u, v)}, each in {@code [-1, 1]}. */
    public abstract float alpha(float u, float v);

    /** Reverse lookup by id; unknown ids fall back to {@link #GLOW}. */
    public static AuraParticleType fromId(String id) {
        // A null or unmatched id falls through to GLOW. With duplicate ids, the first constant in
        // declaration order would win.
        for (AuraParticleType t : values()) {
            if (t.id.equals(id)) return t;
        }
        return GLOW;
    }

    private static float len(float u, float v) {
        return (float) Math.sqrt(u * u + v * v);
    }

    private static float smoothstep(float edge0, float edge1, float x) {
        // edge0 must differ from edge1. Example: smoothstep(0.55, 0.78, 0.665) = 0.5.
        float t = Math.max(0.0F, Math.min(1.0F, (x - edge0) / (edge1 - edge0)));
        return t * t * (3.0F - 2.0F * t);
    }

    // ---- 2D value noise, only for SMOKE ----
    private static float noise(float x, float y) {
        // floor, unlike a cast, keeps cells correct for negative inputs. The fractions are then
        // eased with the same cubic as smoothstep.
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        float fx = x - x0;
        float fy = y - y0;
        fx = fx * fx * (3.0F - 2.0F * fx);
        fy = fy * fy * (3.0F - 2.0F * fy);
        float n00 = lattice(x0, y0);
        float n10 = lattice(x0 + 1, y0);
        float n01 = lattice(x0, y0 + 1);
        float n11 = lattice(x0 + 1, y0 + 1);
        float nx0 = n00 + (n10 - n00) * fx;
        float nx1 = n01 + (n11 - n01) * fx;
        return nx0 + (nx1 - nx0) * fy;
    }

    private static float lattice(int x, int y) {
        // int overflow wraps deterministically in Java, so a lattice point always yields the same
        // value in [0, 1].
        int n = x * 374761393 + y * 668265263;
        n = (n ^ (n >>> 13)) * 1274126177;
        n ^= n >>> 16;
        return (n & 0x7FFFFFFF) / 2147483647.0F;
    }
}
