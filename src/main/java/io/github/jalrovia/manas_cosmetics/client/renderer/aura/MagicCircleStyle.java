package io.github.jalrovia.manas_cosmetics.client.renderer.aura;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;

import org.joml.Matrix4f;

/**
 * "Magic Circle": a composition of layered flat shapes rendered around the player on one array plane. Each shape is
 * its own type (a sealed interface, one render branch per type): rings of any radius, stars, spoke
 * bursts, gears (ring + teeth), breathing rings that pulse, radiating bursts and rune-dot clumps. Every shape belongs
 * to one of two counter-rotating layers (outer and inner) and is colored from the aura gradient by its position in
 * the list.
 * <p>
 * While moving, each shape lags behind by its own phase-scaled offset along the motion vector, so the circle trails
 * into a wake instead of sliding as one rigid piece.
 */
public final class MagicCircleStyle extends AuraStyle {

    /** Height of the array plane above the anchor. */
    private static final float ARRAY_Y = 0.06F;
    /** Base rotation speed; the inner layer spins slower in the opposite direction. */
    private static final float OMEGA = 0.5F;
    /** Inner/outer rotation ratio, negative so the layers counter-rotate. */
    private static final float INNER_RATIO = -0.7F;
    /** Ring/spoke/gear band half-width (× size). */
    private static final float BAND_HALF = 0.022F;
    /** Base rune-dot quad half-size (scaled by the dot's scale and {@code size}). */
    private static final float RUNE_HALF = 0.03F;
    /** Target angular length of one ring quad (rad) — subdivision is derived from the ring's radius so a big ring is
     *  drawn smooth while a small ring stays cheap (clamped). */
    private static final float RING_SEG_ARC = 0.1F;
    private static final int RING_SEG_MIN = 24;
    private static final int RING_SEG_MAX = 96;
    /** Radius (unit) at/below which a ring collapses to a single flat quad instead of a band. */
    private static final float NODE_DISC_R = 0.22F;

    /**
     * List index drives gradient position, tint and wake phase. The baked rune dots use the same
     * indices, so reordering shapes changes both colors and trails.
     */
    private final List<Shape> shapes;
    private final int defaultCount;
    private final int[][] defaultPalette;

    /**
     * One layer of the sigil. Its color comes from the aura gradient at the shape's position in the list (see
     * {@link #gradT}). {@code inner} assigns which of the two counter-rotating layers the shape belongs to.
     */
    sealed interface Shape permits Ring, Star, Runes, Spokes, Gear, BreathRing, Burst {}

    /** Flat band annulus at ({@code cx},{@code cz}) of radius {@code r}; {@code r <= 0.22} collapses to a center dot. */
    record Ring(float cx, float cz, float r, boolean inner) implements Shape {}

    /** {@code n}-point single-stroke star: vertex k connected to (k + step) % n (5/2 pentagram, 6/2 hexagram, 8/3). */
    record Star(int n, int step, float r, float angleOffset, boolean inner) implements Shape {}

    /** Rune field at radius {@code r}: {@code clumps} clusters of small rune dots around the rim. */
    record Runes(float r, int clumps, boolean inner) implements Shape {}

    /** {@code count} radial dashes from {@code innerR} out to {@code r}. */
    record Spokes(float r, int count, float innerR, boolean inner) implements Shape {}

    /** Ring of teeth: a band at {@code r} plus {@code teeth} radial ticks out to {@code r + toothLen} (a gear). */
    record Gear(float r, int teeth, float toothLen, boolean inner) implements Shape {}

    /** A band ring whose radius breathes: {@code r * (1 + amp * sin(t * freq + phase))}. */
    record BreathRing(float r, float amp, float freq, boolean inner) implements Shape {}

    /** {@code points}-tip radiating burst: {@code 2*points} alternating {@code rOuter}/{@code rInner} vertices. */
    record Burst(int points, float rOuter, float rInner, float angleOffset, boolean inner) implements Shape {}

    MagicCircleStyle(List<Shape> shapes, int defaultCount, int[][] defaultPalette) {
        // copyOf gives a fixed snapshot, so the indices baked into the rune dots stay valid for
        // render. A null shape throws here.
        this.shapes = List.copyOf(shapes);
        this.defaultCount = defaultCount;
        this.defaultPalette = defaultPalette;

        // Pre-bake the rune-field dots in layer-local coordinates; rotation and wake lag are applied per frame.
        List<float[]> dots = new ArrayList<>();
        final int DOTS_PER_CLUMP = 5;
        for (int s = 0; s < this.shapes.size(); s++) {
            if (!(this.shapes.get(s) instanceof Runes runes)) continue;
            // Each Runes shape owns the gradient slot [s/size, (s+1)/size), and the dots of a
            // clump spread across it. With 4 shapes and Runes at s = 2, dot 0 sits at 0.525 and
            // dot 4 at 0.725.
            float gradBase = (float) s / this.shapes.size();
            for (int c = 0; c < runes.clumps(); c++) {
                // Clumps are evenly spaced around the rim, and zero clumps bakes no dots.
                float baseAng = c * TWO_PI / runes.clumps();
                for (int d = 0; d < DOTS_PER_CLUMP; d++) {
                    // Deterministic jitter from (shape, clump, dot) — no runtime RNG, so a clump stays identical
                    // frame to frame.
                    int h = (s * 131 + c) * 17 + d;
                    float jit = hash(h * 5 + 2);
                    float jit2 = hash(h * 5 + 3);
                    float ang = baseAng + (jit - 0.5F) * 0.09F;          // clumped, not perfectly even ticks
                    float r = runes.r() + (jit2 - 0.5F) * 0.06F;          // jittered ±0.03 around the rim
                    dots.add(new float[]{
                        r * (float) Math.cos(ang), r * (float) Math.sin(ang), // lx, lz (layer-local)
                        gradBase + (d + 0.5F) / DOTS_PER_CLUMP / this.shapes.size(), // gradient position
                        hash(h * 5 + 4),                     // phase — wake lag + breath offset
                        0.75F + jit * 0.5F,                  // size jitter
                        0.8F + jit2 * 0.2F,                   // palette tint depth 0.8..1.0
                        runes.inner() ? 1.0F : 0.0F,
                    });
                }
            }
        }
        // Cap the per-frame dot loop.
        this.runeDotCount = Math.min(dots.size(), MAX_PARTICLES);
        // Arrays are sized by the capped count. Dots past 1024 in bake order are never stored, so
        // a late Runes shape can lose all of its dots.
        this.runeLx = new float[runeDotCount];
        this.runeLz = new float[runeDotCount];
        this.runeGradT = new float[runeDotCount];
        this.runePhase = new float[runeDotCount];
        this.runeScale = new float[runeDotCount];
        this.runeTint = new float[runeDotCount];
        this.runeInner = new boolean[runeDotCount];
        // dot[6] carried the layer flag as 1 or 0 through the float array.
        for (int i = 0; i < runeDotCount; i++) {
            float[] dot = dots.get(i);
            runeLx[i] = dot[0]; runeLz[i] = dot[1]; runeGradT[i] = dot[2]; runePhase[i] = dot[3];
            runeScale[i] = dot[4]; runeTint[i] = dot[5]; runeInner[i] = dot[6] != 0;
        }
    }

    /** Pre-baked rune-field dots, parallel arrays indexed per dot. */
    private final float[] runeLx, runeLz, runeGradT, runePhase, runeScale, runeTint;
    private final boolean[] runeInner;
    private final int runeDotCount;

    @Override public int defaultCount() { return defaultCount; }

    @Override public int[][] defaultPalette() { return defaultPalette; }

    @Override
    public void render(class_4588 buf, class_4587.class_4665 entry, int light, float time,
                       ResolvedAura aura, int count, float vx, float vy, float vz) {
        Matrix4f pose = entry.method_23761();
        float rotO = time * OMEGA * aura.rotationSpeed;
        // The inner angle is always -0.7 times the outer one: outer at 1 rad puts inner at -0.7
        // rad.
        float rotI = rotO * INNER_RATIO;
        float sinO = (float) Math.sin(rotO), cosO = (float) Math.cos(rotO);
        float sinI = (float) Math.sin(rotI), cosI = (float) Math.cos(rotI);

        float r = aura.radius;

        // Shared `energy` gate brightens the sigil.
        float ignite = energy(aura, vx, vy, vz);
        // Clamped so the ignite boost never pushes past opaque. Alpha 0.8 with ignite 1 gives
        // 1.08, which is held at 1.0.
        float alphaMul = Math.min(1.0F, aura.alpha * (1.0F + 0.35F * ignite));

        // Wake length; each shape scales it by its own phase.
        float trail = TRAIL_K * aura.motionResponse;
        // breathe spans 0.7..1.0, so before the clamp the sigil alpha swings between 0.665 and
        // 0.95 of alphaMul.
        float breathe = 0.85F + 0.15F * (float) Math.sin(time * 1.5F);
        int baseAlpha = Math.round(Math.min(1.0F, 0.95F * breathe * alphaMul) * 255F);
        // Returning here also skips the rune dots, since they fade with baseAlpha.
        if (baseAlpha <= 0) return;
        // LOD by count: fade the shapes and thin the rune dots as count falls below this style's default.
        float lod = defaultCount > 0 ? Math.min(1.0F, (float) count / defaultCount) : 1.0F;
        // Structural shapes fade by lod, while rune dots are thinned instead.
        int alpha = Math.round(baseAlpha * lod);
        if (alpha <= 0) return;

        // Structural shapes, two passes: the outer layer first, then the inner layer on top.
        for (int pass = 0; pass < 2; pass++) {
            boolean innerPass = pass == 1;
            float sin = innerPass ? sinI : sinO, cos = innerPass ? cosI : cosO;
            for (int idx = 0; idx < shapes.size(); idx++) {
                Shape shape = shapes.get(idx);
                if (shape instanceof Ring ring) {
                    // continue here advances the shape loop, so each shape is emitted only in
                    // its own layer's pass.
                    if (ring.inner() != innerPass) continue;
                    emitRing(buf, pose, entry, light, ring, idx, aura, r, sin, cos, trail, vx, vy, vz, alpha);
                } else if (shape instanceof Star star) {
                    if (star.inner() != innerPass) continue;
                    emitStar(buf, pose, entry, light, star, idx, aura, r, sin, cos, trail, vx, vy, vz, alpha);
                } else if (shape instanceof Spokes spokes) {
                    if (spokes.inner() != innerPass) continue;
                    emitSpokes(buf, pose, entry, light, spokes, idx, aura, r, sin, cos, trail, vx, vy, vz, alpha);
                } else if (shape instanceof Gear gear) {
                    if (gear.inner() != innerPass) continue;
                    emitGear(buf, pose, entry, light, gear, idx, aura, r, sin, cos, trail, vx, vy, vz, alpha);
                } else if (shape instanceof BreathRing br) {
                    if (br.inner() != innerPass) continue;
                    emitBreathRing(buf, pose, entry, light, br, idx, aura, r, sin, cos, trail, vx, vy, vz, alpha, time);
                } else if (shape instanceof Burst burst) {
                    if (burst.inner() != innerPass) continue;
                    emitBurst(buf, pose, entry, light, burst, idx, aura, r, sin, cos, trail, vx, vy, vz, alpha);
                }
                // Runes: the dots are pre-baked in the constructor and drawn after both passes.
            }
        }

        // Rune-field dots: the LOD thins how many are drawn, each breathes with its own phase offset.
        // Dots were baked in shape and clump order, so thinning keeps a prefix: later clumps and
        // later Runes shapes vanish first. With 40 dots and lod 0.5, dots 0..19 are drawn.
        int dotsToDraw = Math.round(runeDotCount * lod);
        for (int i = 0; i < dotsToDraw; i++) {
            float sin = runeInner[i] ? sinI : sinO, cos = runeInner[i] ? cosI : cosO;
            float lxv = runeLx[i], lzv = runeLz[i];
            float px = (lxv * cos - lzv * sin) * r; // flat on the array plane
            float pz = (lxv * sin + lzv * cos) * r;
            float py = ARRAY_Y;
            float lag = trail * runePhase[i];
            // Subtracting moves the dot opposite the motion, into the wake.
            px -= vx * lag; py -= vy * lag; pz -= vz * lag;

            float dotBreathe = 0.85F + 0.15F * (float) Math.sin(time * 1.5F + runePhase[i] * TWO_PI);
            // Dots fade with baseAlpha, not the LOD-scaled alpha, so a low count removes dots
            // rather than dimming them.
            int a = Math.round(Math.min(1.0F, baseAlpha / 255.0F * dotBreathe) * 255.0F);
            if (a > 0) {
                int rgb = gradientRgb(aura, runeGradT[i], runeTint[i]);
                // Unlike the collapsed ring node, dot size does not scale with the aura radius.
                float h = RUNE_HALF * runeScale[i] * aura.size;
                flatQuad(buf, pose, entry, light, px, py, pz, h, rgb, a);
            }
        }
    }

    /** Flat, up-facing quad of half-size {@code h} centered at ({@code px},{@code py},{@code pz}), colored uniformly
     *  with the packed 0x00RRGGBB {@code c}. */
    private static void flatQuad(class_4588 buf, Matrix4f pose, class_4587.class_4665 entry, int light,
                                 float px, float py, float pz, float h, int c, int a) {
        // The top byte of c is ignored, and alpha comes only from a.
        int rr = (c >> 16) & 0xFF, gg = (c >> 8) & 0xFF, bb = c & 0xFF;
        // Corners run (−,−), (+,−), (+,+), (−,+) around the square; any other order crosses the
        // quad.
        buf.method_22918(pose, px - h, py, pz - h).method_1336(rr, gg, bb, a).method_22913(0, 0)
            .method_22922(class_4608.field_21444).method_60803(light).method_60831(entry, 0, 1, 0);
        buf.method_22918(pose, px + h, py, pz - h).method_1336(rr, gg, bb, a).method_22913(1, 0)
            .method_22922(class_4608.field_21444).method_60803(light).method_60831(entry, 0, 1, 0);
        buf.method_22918(pose, px + h, py, pz + h).method_1336(rr, gg, bb, a).method_22913(1, 1)
            .method_22922(class_4608.field_21444).method_60803(light).method_60831(entry, 0, 1, 0);
        buf.method_22918(pose, px - h, py, pz + h).method_1336(rr, gg, bb, a).method_22913(0, 1)
            .method_22922(class_4608.field_21444).method_60803(light).method_60831(entry, 0, 1, 0);
    }

    /** Emit one up-facing band quad from its near pair (a0, a1) to its far pair (b0, b1). */
    private static void bandSeg(class_4588 buf, Matrix4f pose, class_4587.class_4665 entry, int light,
                                float py,
                                float ax0, float az0, float ax1, float az1,
                                float bx0, float bz0, float bx1, float bz1,
                                int rr, int gg, int bb, int a) {
        // Vertices go a0, b0, b1, a1 around the quad's rim. Callers pass each pair as the two
        // sides across the band, and emitting them in another order would twist the quad into a
        // bow-tie.
        buf.method_22918(pose, ax0, py, az0).method_1336(rr, gg, bb, a).method_22913(0.5F, 0)
            .method_22922(class_4608.field_21444).method_60803(light).method_60831(entry, 0, 1, 0);
        buf.method_22918(pose, bx0, py, bz0).method_1336(rr, gg, bb, a).method_22913(0.5F, 0)
            .method_22922(class_4608.field_21444).method_60803(light).method_60831(entry, 0, 1, 0);
        buf.method_22918(pose, bx1, py, bz1).method_1336(rr, gg, bb, a).method_22913(0.5F, 1)
            .method_22922(class_4608.field_21444).method_60803(light).method_60831(entry, 0, 1, 0);
        buf.method_22918(pose, ax1, py, az1).method_1336(rr, gg, bb, a).method_22913(0.5F, 1)
            .method_22922(class_4608.field_21444).method_60803(light).method_60831(entry, 0, 1, 0);
    }

    /** Layer-local → world: rotate by the layer trig and scale to the sigil radius, on the array plane
     *  ({@code py} added by the caller). */
    private static float rx(float x, float z, float sin, float cos, float r) {
        // This is a 2D rotation by the layer angle followed by scaling. Local (1, 0) at 90° with
        // radius 2 lands at (0, 2).
        return (x * cos - z * sin) * r;
    }

    private static float rz(float x, float z, float sin, float cos, float r) {
        return (x * sin + z * cos) * r;
    }

    private void emitRing(class_4588 buf, Matrix4f pose, class_4587.class_4665 entry, int light, Ring ring, int idx,
                          ResolvedAura aura, float r, float sin, float cos,
                          float trail, float vx, float vy, float vz, int alpha) {
        int rgb = gradientRgb(aura, gradT(idx), tint(idx));
        int rr = (rgb >> 16) & 0xFF, gg = (rgb >> 8) & 0xFF, bb = rgb & 0xFF;
        float lag = trail * phase(idx);
        float dx = vx * lag, dy = vy * lag, dz = vz * lag;
        // Vertical lag moves the plane itself, so a shape trails below or above during vertical
        // motion.
        float py = ARRAY_Y - dy;
        // The collapsed node is a square with half-size ring.r × size × radius. Ring r 0.2, size 1
        // and radius 2 give a quad 0.8 across.
        if (ring.r() <= NODE_DISC_R) {
            // A small ring collapses to a single flat quad instead of a degenerate band.
            float cxw = rx(ring.cx(), ring.cz(), sin, cos, r) - dx;
            float czw = rz(ring.cx(), ring.cz(), sin, cos, r) - dz;
            float h = ring.r() * aura.size * r;
            flatQuad(buf, pose, entry, light, cxw, py, czw, h, rgb, alpha);
            return;
        }
        // thick is in unit space and rx/rz multiply by the radius, so the world half-width is
        // 0.022 × size × radius.
        float thick = BAND_HALF * aura.size;
        int segs = ringSegments(ring.r());
        // March the band one subdivision at a time, carrying the previous segment's inner/outer world pair so the
        // quads form a seamless strip.
        float prevAng = 0F;
        float[] prev = ringEdge(ring, prevAng, thick, sin, cos, r, dx, dz);
        // k runs to segs inclusive, so the last slice lands back at 2π and closes the strip on the
        // first edge.
        for (int k = 1; k <= segs; k++) {
            float ang = (float) k / segs * TWO_PI;
            float[] cur = ringEdge(ring, ang, thick, sin, cos, r, dx, dz);
            bandSeg(buf, pose, entry, light, py, prev[0], prev[1], prev[2], prev[3], cur[0], cur[1], cur[2], cur[3], rr, gg, bb, alpha);
            prev = cur;
        }
    }

    /** {@code [ix, iz, ox, oz]} world inner/outer point at angle {@code ang} for one ring slice. */
    private static float[] ringEdge(Ring ring, float ang, float thick, float sin, float cos, float r,
                                    float dx, float dz) {
        float c = (float) Math.cos(ang), s = (float) Math.sin(ang);
        // Edges are offset around the ring's own center before rotation, so an off-center ring
        // orbits the layer center as the layer spins.
        float ix = ring.cx() + (ring.r() - thick) * c, iz = ring.cz() + (ring.r() - thick) * s;
        float ox = ring.cx() + (ring.r() + thick) * c, oz = ring.cz() + (ring.r() + thick) * s;
        return new float[]{rx(ix, iz, sin, cos, r) - dx, rz(ix, iz, sin, cos, r) - dz,
            rx(ox, oz, sin, cos, r) - dx, rz(ox, oz, sin, cos, r) - dz};
    }

    /** Subdivision count for a ring of unit radius {@code unitR}: target {@link #RING_SEG_ARC}-angle quads, clamped. */
    private static int ringSegments(float unitR) {
        // Segments are about circumference / 0.1. Radius 1 gives 63, radius 0.3 gives 19 raised to
        // 24, and radius 2 gives 126 cut to 96. Any radius at or below 0.05, negative included,
        // ends up at 24.
        int segs = Math.round(TWO_PI * Math.max(unitR, 0.05F) / RING_SEG_ARC);
        return Math.max(RING_SEG_MIN, Math.min(RING_SEG_MAX, segs));
    }

    /** {@code n}-point star around the radius-{@code r} circle: each vertex {@code k = 0..n-1} is connected to
     *  {@code (k+step) % n} (5/2 pentagram, 6/2 hexagram, 8/3 octagram). Flat bands on the array. */
    private void emitStar(class_4588 buf, Matrix4f pose, class_4587.class_4665 entry, int light, Star star, int idx,
                          ResolvedAura aura, float r, float sin, float cos,
                          float trail, float vx, float vy, float vz, int alpha) {
        int rgb = gradientRgb(aura, gradT(idx), tint(idx));
        int rr = (rgb >> 16) & 0xFF, gg = (rgb >> 8) & 0xFF, bb = rgb & 0xFF;
        float lag = trail * phase(idx);
        float dx = vx * lag, dy = vy * lag, dz = vz * lag;
        float py = ARRAY_Y - dy;
        float thick = BAND_HALF * aura.size;
        int n = star.n();

        // Precompute the n vertex positions on the unit layer plane.
        float[] vxs = new float[n], vzs = new float[n];
        for (int k = 0; k < n; k++) {
            // Starting at -π/2 puts vertex 0 at local (0, -r) when angleOffset is 0, before layer
            // rotation.
            double a = -Math.PI / 2 + star.angleOffset() + k * TWO_PI / n;
            vxs[k] = star.r() * (float) Math.cos(a);
            vzs[k] = star.r() * (float) Math.sin(a);
        }
        for (int k = 0; k < n; k++) {
            // If step is a multiple of n, j equals k. The zero-length edge is then skipped below,
            // and only the joint squares are drawn.
            int j = (k + star.step()) % n;
            // Connector A=(x1,z1)→B=(x2,z2), widened into a quad by ±normal(thick).
            float x1 = vxs[k], z1 = vzs[k], x2 = vxs[j], z2 = vzs[j];
            float ex = x2 - x1, ez = z2 - z1;
            float len = (float) Math.sqrt(ex * ex + ez * ez);
            if (len < 1.0e-5F) continue;
            // This is the unit perpendicular to the edge scaled by thick, in unit space like the
            // vertices.
            float nx = -ez / len * thick, nz = ex / len * thick;
            float[] a0 = world(x1 - nx, z1 - nz, sin, cos, r, dx, dz);
            float[] a1 = world(x1 + nx, z1 + nz, sin, cos, r, dx, dz);
            float[] b0 = world(x2 - nx, z2 - nz, sin, cos, r, dx, dz);
            float[] b1 = world(x2 + nx, z2 + nz, sin, cos, r, dx, dz);
            bandSeg(buf, pose, entry, light, py, a0[0], a0[1], a1[0], a1[1], b0[0], b0[1], b1[0], b1[1], rr, gg, bb, alpha);
        }
        // Stamp a small square at every vertex to fill the joints between connectors.
        float jointH = thick * 1.15F * r;
        for (int k = 0; k < n; k++) {
            float cxw = rx(vxs[k], vzs[k], sin, cos, r) - dx;
            float czw = rz(vxs[k], vzs[k], sin, cos, r) - dz;
            flatQuad(buf, pose, entry, light, cxw, py, czw, jointH, rgb, alpha);
        }
    }

    /** Layer-local → world with this layer's wake lag removed.
     *  @return {@code [worldX, worldZ]} */
    private static float[] world(float x, float z, float sin, float cos, float r, float dx, float dz) {
        return new float[]{rx(x, z, sin, cos, r) - dx, rz(x, z, sin, cos, r) - dz};
    }

    /** Flat band between radii {@code rIn}..{@code rOut} at angle {@code ang} (layer-local), {@code halfW} wide. */
    private void radialBand(class_4588 buf, Matrix4f pose, class_4587.class_4665 entry, int light, float py,
                            float rIn, float rOut, float ang, float halfW,
                            float sin, float cos, float r, float dx, float dz, int rr, int gg, int bb, int a) {
        float c = (float) Math.cos(ang), s = (float) Math.sin(ang);
        // The offset is tangent to the rim at this angle, so the dash keeps width halfW along its
        // whole length.
        float tx = -s * halfW, tz = c * halfW; // across-spoke offset, tangent to the rim
        float aix = rIn * c, aiz = rIn * s;   // spoke inner point
        float box = rOut * c, boz = rOut * s; // spoke outer point
        float[] a0 = world(aix - tx, aiz - tz, sin, cos, r, dx, dz);
        float[] a1 = world(aix + tx, aiz + tz, sin, cos, r, dx, dz);
        float[] b0 = world(box - tx, boz - tz, sin, cos, r, dx, dz);
        float[] b1 = world(box + tx, boz + tz, sin, cos, r, dx, dz);
        bandSeg(buf, pose, entry, light, py, a0[0], a0[1], a1[0], a1[1], b0[0], b0[1], b1[0], b1[1], rr, gg, bb, a);
    }

    /** A band ring at radius {@code rad}, subdivided flat on the array by its own radius. Used by
     *  {@link #emitGear}/{@link #emitBreathRing}. */
    private void ringBand(class_4588 buf, Matrix4f pose, class_4587.class_4665 entry, int light, float py,
                          float rad, float thick, boolean inner,
                          float sin, float cos, float r, float dx, float dz, int rr, int gg, int bb, int alpha) {
        // A centered throwaway Ring lets ringEdge be reused; its inner flag plays no part in the
        // geometry.
        Ring base = new Ring(0F, 0F, rad, inner);
        int segs = ringSegments(rad);
        float[] prev = ringEdge(base, 0F, thick, sin, cos, r, dx, dz);
        for (int k = 1; k <= segs; k++) {
            float ang = (float) k / segs * TWO_PI;
            float[] cur = ringEdge(base, ang, thick, sin, cos, r, dx, dz);
            bandSeg(buf, pose, entry, light, py, prev[0], prev[1], prev[2], prev[3], cur[0], cur[1], cur[2], cur[3], rr, gg, bb, alpha);
            prev = cur;
        }
    }

    /** {@code count} dashes from {@code innerR} out to {@code r} — a wheel of spokes. */
    private void emitSpokes(class_4588 buf, Matrix4f pose, class_4587.class_4665 entry, int light, Spokes sp, int idx,
                            ResolvedAura aura, float r, float sin, float cos,
                            float trail, float vx, float vy, float vz, int alpha) {
        int rgb = gradientRgb(aura, gradT(idx), tint(idx));
        int rr = (rgb >> 16) & 0xFF, gg = (rgb >> 8) & 0xFF, bb = rgb & 0xFF;
        float lag = trail * phase(idx);
        float dx = vx * lag, dz = vz * lag;
        float py = ARRAY_Y - vy * lag;
        float halfW = BAND_HALF * aura.size;
        for (int k = 0; k < sp.count(); k++) {
            float ang = k * TWO_PI / sp.count();
            radialBand(buf, pose, entry, light, py, sp.innerR(), sp.r(), ang, halfW, sin, cos, r, dx, dz, rr, gg, bb, alpha);
        }
    }

    /** The band ring + {@code teeth} radial ticks poking out to {@code r + toothLen}. */
    private void emitGear(class_4588 buf, Matrix4f pose, class_4587.class_4665 entry, int light, Gear g, int idx,
                          ResolvedAura aura, float r, float sin, float cos,
                          float trail, float vx, float vy, float vz, int alpha) {
        int rgb = gradientRgb(aura, gradT(idx), tint(idx));
        int rr = (rgb >> 16) & 0xFF, gg = (rgb >> 8) & 0xFF, bb = rgb & 0xFF;
        float lag = trail * phase(idx);
        float dx = vx * lag, dz = vz * lag;
        float py = ARRAY_Y - vy * lag;
        float thick = BAND_HALF * aura.size;
        ringBand(buf, pose, entry, light, py, g.r(), thick, g.inner(), sin, cos, r, dx, dz, rr, gg, bb, alpha);
        // Teeth start at the band's outer edge, r + thick, so they don't overlap the band. Each
        // tooth is 1.6× the band's half-width.
        float toothHalf = thick * 1.6F;
        for (int t = 0; t < g.teeth(); t++) {
            float ang = t * TWO_PI / g.teeth();
            radialBand(buf, pose, entry, light, py, g.r() + thick, g.r() + g.toothLen(), ang, toothHalf, sin, cos, r, dx, dz, rr, gg, bb, alpha);
        }
    }

    /** A band ring whose radius pulses in/out by ×(1 ± amp) at {@code freq}. */
    private void emitBreathRing(class_4588 buf, Matrix4f pose, class_4587.class_4665 entry, int light, BreathRing br, int idx,
                                ResolvedAura aura, float r, float sin, float cos,
                                float trail, float vx, float vy, float vz, int alpha, float time) {
        int rgb = gradientRgb(aura, gradT(idx), tint(idx));
        int rr = (rgb >> 16) & 0xFF, gg = (rgb >> 8) & 0xFF, bb = rgb & 0xFF;
        float lag = trail * phase(idx);
        float dx = vx * lag, dz = vz * lag;
        float py = ARRAY_Y - vy * lag;
        // The per-shape phase keeps several breath rings from pulsing in step. With amp 0.1 the
        // radius swings between 0.9r and 1.1r.
        float pulse = 1F + br.amp() * (float) Math.sin(time * br.freq() + phase(idx) * TWO_PI);
        // This keeps the radius positive when amp ≥ 1. For r 0.5, amp 1.2 and sin −1 the result is
        // −0.1, which is raised to 0.05.
        float rad = Math.max(0.05F, br.r() * pulse);
        float thick = BAND_HALF * aura.size;
        ringBand(buf, pose, entry, light, py, rad, thick, br.inner(), sin, cos, r, dx, dz, rr, gg, bb, alpha);
    }

    /** {@code 2*points}-vertex alternating {@code rOuter}/{@code rInner} polygon, drawn with bands like a {@link Star}. */
    private void emitBurst(class_4588 buf, Matrix4f pose, class_4587.class_4665 entry, int light, Burst bu, int idx,
                           ResolvedAura aura, float r, float sin, float cos,
                           float trail, float vx, float vy, float vz, int alpha) {
        int rgb = gradientRgb(aura, gradT(idx), tint(idx));
        int rr = (rgb >> 16) & 0xFF, gg = (rgb >> 8) & 0xFF, bb = rgb & 0xFF;
        float lag = trail * phase(idx);
        float dx = vx * lag, dz = vz * lag;
        float py = ARRAY_Y - vy * lag;
        float thick = BAND_HALF * aura.size;
        // Six points give 12 vertices. Even indices are tips at rOuter, and odd ones are valleys
        // at rInner.
        int n = bu.points() * 2;
        float[] vxs = new float[n], vzs = new float[n];
        for (int k = 0; k < n; k++) {
            double a = -Math.PI / 2 + bu.angleOffset() + k * TWO_PI / n;
            float rad = (k % 2 == 0) ? bu.rOuter() : bu.rInner();
            vxs[k] = rad * (float) Math.cos(a);
            vzs[k] = rad * (float) Math.sin(a);
        }
        for (int k = 0; k < n; k++) { // consecutive vertices only — the zig-zag outline
            int j = (k + 1) % n;
            float x1 = vxs[k], z1 = vzs[k], x2 = vxs[j], z2 = vzs[j];
            float ex = x2 - x1, ez = z2 - z1;
            float len = (float) Math.sqrt(ex * ex + ez * ez);
            if (len < 1.0e-5F) continue;
            float nx = -ez / len * thick, nz = ex / len * thick;
            float[] a0 = world(x1 - nx, z1 - nz, sin, cos, r, dx, dz);
            float[] a1 = world(x1 + nx, z1 + nz, sin, cos, r, dx, dz);
            float[] b0 = world(x2 - nx, z2 - nz, sin, cos, r, dx, dz);
            float[] b1 = world(x2 + nx, z2 + nz, sin, cos, r, dx, dz);
            bandSeg(buf, pose, entry, light, py, a0[0], a0[1], a1[0], a1[1], b0[0], b0[1], b1[0], b1[1], rr, gg, bb, alpha);
        }
        float jointH = thick * 1.15F * r;
        for (int k = 0; k < n; k += 2) { // tip joints only (rOuter vertices)
            float cxw = rx(vxs[k], vzs[k], sin, cos, r) - dx;
            float czw = rz(vxs[k], vzs[k], sin, cos, r) - dz;
            flatQuad(buf, pose, entry, light, cxw, py, czw, jointH, rgb, alpha);
        }
    }

    /** Where shape {@code idx} sits on the gradient. A single shape sits at 0.5. */
    private float gradT(int idx) {
        // Positions are slot centers: with 4 shapes they are 0.125, 0.375, 0.625 and 0.875.
        return shapes.size() <= 1 ? 0.5F : (idx + 0.5F) / shapes.size();
    }

    /** Per-shape palette-depth tint in {@code [0.85, 1]} so shapes at similar gradient positions still read apart. */
    private float tint(int idx) {
        // Salt +1 here and +2 in phase keep a shape's tint and wake phase from being the same hash
        // value.
        return 0.85F + hash(idx * 7 + 1) * 0.15F;
    }

    /** Per-shape wake phase — staggers each shape's trail so the wake isn't one rigid slide. */
    private float phase(int idx) {
        return hash(idx * 7 + 2);
    }
}
