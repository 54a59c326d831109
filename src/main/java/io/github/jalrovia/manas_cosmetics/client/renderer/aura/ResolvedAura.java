/*
 * Turns an AuraSpec into final fields that the style renderers read per frame: the style and
 * particle type are looked up once, the colors are flattened into one float array, and a particle
 * count is picked. The style is assigned first because both the fallback palette and the default
 * count come from it.
 */
package io.github.jalrovia.manas_cosmetics.client.renderer.aura;

import io.github.jalrovia.manas_cosmetics.api.AuraSpec;

/**
 * Pre-resolved aura parameters (defaults substituted, palette as float RGB,
 * style/particle resolved once). Built from an {@link AuraSpec}.
 */
public final class ResolvedAura {
    public final AuraStyle style;
    public final AuraParticleType particle;
    public final float[] palette; // RGB floats, length = paletteStops * 3
    public final int paletteStops;
    public final int count;
    public final float size;
    public final float speed;
    public final float radius;
    public final float height;
    public final float alpha;
    public final float rotationSpeed;
    public final float motionResponse;
    public final boolean emissive;

    public ResolvedAura(AuraSpec spec) {
        this.style = AuraStyles.get(spec.styleId());
        this.particle = AuraParticleType.fromId(spec.particle());
        int[][] colors = spec.colors();
        // A null or empty color list falls back to the style's own palette. Each color row must
        // hold at least three entries, since indices 0 to 2 are read.
        if (colors == null || colors.length == 0) colors = style.defaultPalette();
        this.paletteStops = colors.length;
        // Stop i fills slots i*3 to i*3+2. The integer channels are copied as they are, still on
        // the 0 to 255 scale.
        this.palette = new float[paletteStops * 3];
        for (int i = 0; i < paletteStops; i++) {
            palette[i * 3] = colors[i][0];
            palette[i * 3 + 1] = colors[i][1];
            palette[i * 3 + 2] = colors[i][2];
        }
        // A positive requested count is capped at MAX_PARTICLES, the length of every per-particle
        // array in the styles. Zero or a negative value uses the style default, for example 260
        // for the rising motes.
        this.count = spec.particleCount() > 0
                ? Math.min(spec.particleCount(), AuraStyle.MAX_PARTICLES)
                : style.defaultCount();
        this.size = spec.size();
        this.speed = spec.speed();
        this.radius = spec.radius();
        this.height = spec.height();
        this.alpha = spec.alpha();
        this.rotationSpeed = spec.rotationSpeed();
        // A negative motion response is clamped to zero, so the velocity lag can only shift
        // particles backward or leave them in place.
        this.motionResponse = Math.max(0f, spec.motionResponse());
        this.emissive = spec.emissive();
    }
}
