package io.github.jalrovia.manas_cosmetics.api;

import org.jetbrains.annotations.Nullable;

/**
 * The reserved string tokens of the orbiter {@code motion} field. All matching is
 * case-sensitive.
 */
public final class OrbitMotion {
    public static final String AUTO = "auto";
    public static final String SPIN = "spin";
    public static final String STILL = "still";
    public static final String BOB = "bob";
    public static final String SWAY = "sway";
    public static final String CLIP_PREFIX = "anim:";

    private OrbitMotion() {}

    /**
     * Canonical normaliser: {@code null}, blanks, and unknown tokens all collapse to
     * {@link #AUTO}; presets and non-empty {@code anim:X} tokens are kept (trimmed).
     */
    public static String normalise(@Nullable String raw) {
        if (raw == null) return AUTO;
        // The value is trimmed before matching, so " spin " is kept as "spin", while "Spin"
        // collapses to auto.
        String v = raw.trim();
        if (isPreset(v)) return v;
        // A bare "anim:" names no clip, so it falls through to auto.
        if (v.startsWith(CLIP_PREFIX) && v.length() > CLIP_PREFIX.length()) return v;
        return AUTO;
    }

    /** Exact preset tokens ({@link #AUTO}…{@link #SWAY}); {@code anim:X} clips are not presets. */
    public static boolean isPreset(String v) {
        return AUTO.equals(v) || SPIN.equals(v) || STILL.equals(v)
                || BOB.equals(v) || SWAY.equals(v);
    }

    /** The clip name behind an {@code anim:X} token, or null. */
    @Nullable
    public static String clipName(@Nullable String motion) {
        // There is no trimming here, so pass a normalised value. A bare "anim:" yields an empty
        // name.
        return (motion != null && motion.startsWith(CLIP_PREFIX))
                ? motion.substring(CLIP_PREFIX.length()) : null;
    }

    /** Whether the orbiter spins in place: never for clips, for auto only when the model has no animations. */
    public static boolean spinsInPlace(String motion, boolean modelHasAnimations) {
        if (clipName(motion) != null) return false;
        // Still, bob, sway and unknown tokens all give false.
        return AUTO.equals(motion) ? !modelHasAnimations : SPIN.equals(motion);
    }

    /** The token that plays one named animation clip. */
    public static String forClip(String clip) {
        // The clip is not checked. An empty clip gives "anim:", which normalise maps to auto.
        return CLIP_PREFIX + clip;
    }
}
