/*
 * Draws a Blockbench-style model by walking its bone tree depth first, nesting a transform per
 * bone and per cube so that children inherit their parents' pose. Every public entry funnels into
 * draw. It either draws at once or, while worn deferral is on and the world pass is running,
 * queues the work for DeferredWorldFx with the ground decal flag captured. drawNow picks one clip
 * from the context state, may blend it with the outgoing clip through AnimationTransitionTracker,
 * and hands one Pose to every bone. Both static flags are shared state read during the draw, so
 * the layer must set them before calling render and reset them afterwards.
 */
package io.github.jalrovia.manas_cosmetics.client.renderer;

import io.github.jalrovia.manas_cosmetics.core.bbmodel.BBModelData;
import io.github.jalrovia.manas_cosmetics.core.bbmodel.MolangLite;
import io.github.jalrovia.manas_cosmetics.core.bbmodel.PlayerAnimContext;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Draws a {@link BBModelData} as quads: every cube of every bone, through the bones' pivots and
 * rotations, posed by the clip named by the context's state. Positions are model units (1/16 block).
 */
public final class BBModelRenderer {

    /** Render-thread flags set around a draw by the layer; see {@link DeferredWorldFx}. */
    private static boolean wornDefer;
    /**
     * When set, renderType sends every face to the ground decal type instead of the texture's own
     * type.
     */
    private static boolean groundDecalMode;

    /**
     * The faces tried for each cube; a face that is missing from the cube's map is skipped.
     */
    private static final String[] FACES = {"north", "south", "east", "west", "up", "down"};

    private BBModelRenderer() {}

    public static void setWornDefer(boolean defer) {
        wornDefer = defer;
    }

    public static void setGroundDecalMode(boolean on) {
        groundDecalMode = on;
    }

    /**
     * Draws every root bone with no dilation and no transition key, so a change of clip switches
     * at once without blending.
     */
    public static void render(class_4587 ps, class_4597 buffers, int light, BBModelData model, class_2960[] textures,
                              float animTime, PlayerAnimContext ctx, Predicate<BBModelData.Bone> visible) {
        render(ps, buffers, light, model, textures, animTime, ctx, visible, 0f, null);
    }

    /**
     * cubeDilate grows each cube on every side, in model units; the larger of it and the cube's
     * own inflate is used.
     */
    public static void render(class_4587 ps, class_4597 buffers, int light, BBModelData model, class_2960[] textures,
                              float animTime, PlayerAnimContext ctx, Predicate<BBModelData.Bone> visible, float cubeDilate) {
        render(ps, buffers, light, model, textures, animTime, ctx, visible, cubeDilate, null);
    }

    /**
     * A non-null transitionKey names the blend state to track, so a change of clip fades from the
     * old clip instead of jumping.
     */
    public static void render(class_4587 ps, class_4597 buffers, int light, BBModelData model, class_2960[] textures,
                              float animTime, PlayerAnimContext ctx, Predicate<BBModelData.Bone> visible, float cubeDilate,
                              String transitionKey) {
        draw(ps, buffers, light, model, model.bones(), textures, animTime, ctx, visible, cubeDilate, transitionKey);
    }

    /** One bone and its children; the bone may be a filtered copy, so its clip is found by name. */
    public static void renderBoneSubtree(class_4587 ps, class_4597 buffers, int light, BBModelData model,
                                         BBModelData.Bone bone, class_2960[] textures, float animTime,
                                         PlayerAnimContext ctx, float cubeDilate) {
        // The subtree is drawn with no visibility filter and no transition key.
        draw(ps, buffers, light, model, List.of(bone), textures, animTime, ctx, null, cubeDilate, null);
    }

    private static void draw(class_4587 ps, class_4597 buffers, int light, BBModelData model, List<BBModelData.Bone> bones,
                             class_2960[] textures, float animTime, PlayerAnimContext ctx,
                             Predicate<BBModelData.Bone> visible, float dilate, String key) {
        // Worn cosmetics wait for the world pass like auras do, drawn with the mode they had now.
        if (wornDefer && DeferredWorldFx.isWorldRenderActive()) {
            // Captured now because the layer resets the flag before the queued draw runs.
            boolean ground = groundDecalMode;
            DeferredWorldFx.enqueue(ps, (p, b) -> {
                // The captured mode is swapped in only for this draw, and whatever was set at that
                // time is put back even if drawing throws.
                boolean was = groundDecalMode;
                groundDecalMode = ground;
                try {
                    drawNow(p, b, light, model, bones, textures, animTime, ctx, visible, dilate, key);
                } finally {
                    groundDecalMode = was;
                }
            });
            return;
        }
        drawNow(ps, buffers, light, model, bones, textures, animTime, ctx, visible, dilate, key);
    }

    private static void drawNow(class_4587 ps, class_4597 buffers, int light, BBModelData model, List<BBModelData.Bone> bones,
                                class_2960[] textures, float animTime, PlayerAnimContext ctx,
                                Predicate<BBModelData.Bone> visible, float dilate, String key) {
        // A null clip, from a model without animations, still works: both ends of the blend are
        // null and every bone stays at rest.
        BBModelData.Animation clip = clipFor(model, ctx);
        // Without a key the clip is blended against itself at full weight, so the outgoing and
        // current clips agree.
        AnimationTransitionTracker.Blend blend = key != null
                ? AnimationTransitionTracker.resolve(key, clip, animTime)
                : new AnimationTransitionTracker.Blend(clip, clip, 1f);
        Pose pose = new Pose(blend, animTime, ctx);
        for (BBModelData.Bone bone : bones) drawBone(ps, buffers, light, model, bone, textures, pose, visible, dilate);
    }

    /** The clip named by the state (a motion state or a clip name set by the caller), else idle. */
    private static BBModelData.Animation clipFor(BBModelData model, PlayerAnimContext ctx) {
        // Null or empty animations mean no clip, and every lookup then falls back to the rest
        // pose.
        if (model.animations() == null || model.animations().isEmpty()) return null;
        BBModelData.Animation a = model.animations().get(ctx.state());
        // A state with no clip of its own falls back to the clip named idle, which may also be
        // missing.
        return a != null ? a : model.animations().get("idle");
    }

    /**
     * Bundles what every bone of one draw samples from: the blend, the clip time and the context
     * that keyframe expressions read.
     */
    private record Pose(AnimationTransitionTracker.Blend blend, float time, PlayerAnimContext ctx) {
        /** Channel 0 rotation, 1 position, 2 scale, blended between the outgoing and current clip. */
        float[] sample(String bone, int channel) {
            float[] to = sampleClip(blend.to(), bone, channel, time, ctx);
            // When not blending, the current clip's value is final, null included, and null means
            // the bone has no keys on that channel.
            if (!blend.blending()) return to;
            float[] from = sampleClip(blend.from(), bone, channel, time, ctx);
            // A clip without keys for this bone counts as its rest value, 1 for scale and 0 for
            // rotation and position, so a bone fades to or from rest. Example: no outgoing
            // rotation, a current rotation of 90 and alpha 0.25 give 0 + 90 * 0.25 = 22.5.
            float rest = channel == 2 ? 1f : 0f;
            float[] out = new float[3];
            for (int i = 0; i < 3; i++) {
                float a = from != null ? from[i] : rest, b = to != null ? to[i] : rest;
                out[i] = a + (b - a) * blend.alpha();
            }
            return out;
        }
    }

    /**
     * Returns null when the clip, its bone entry or the channel's frames are missing; callers
     * treat null as no change.
     */
    private static float[] sampleClip(BBModelData.Animation clip, String bone, int channel, float time, PlayerAnimContext ctx) {
        if (clip == null || clip.boneAnimations() == null) return null;
        BBModelData.BoneAnimation ba = clip.boneAnimations().get(bone);
        if (ba == null) return null;
        List<BBModelData.Keyframe> frames = channel == 0 ? ba.rotationFrames() : channel == 1 ? ba.positionFrames() : ba.scaleFrames();
        if (frames == null || frames.isEmpty()) return null;
        float len = (float) clip.animationLength();
        // A length of zero or less uses the raw time; looping clips wrap and others hold at the
        // end. Example: length 2 and time 5 give 1 when looping and 2 when not.
        float t = len <= 0 ? time : clip.loops() ? time % len : Math.min(time, len);
        int next = 0;
        while (next < frames.size() && frames.get(next).time() <= t) next++;
        // Before the first key, the first key's value holds.
        if (next == 0) return values(frames.get(0), ctx);
        // Past the last key, the last key's value holds.
        if (next == frames.size()) return values(frames.get(next - 1), ctx);
        BBModelData.Keyframe a = frames.get(next - 1), b = frames.get(next);
        // The gap is floored at 1e-6, so two keys at the same time cannot divide by zero. Example:
        // keys at 0.5 and 1.5 with t = 1 give f = 0.5, halfway between their values.
        float f = (t - a.time()) / Math.max(1e-6f, b.time() - a.time());
        float[] va = values(a, ctx), vb = values(b, ctx);
        return new float[]{va[0] + (vb[0] - va[0]) * f, va[1] + (vb[1] - va[1]) * f, va[2] + (vb[2] - va[2]) * f};
    }

    private static float[] values(BBModelData.Keyframe k, PlayerAnimContext ctx) {
        // Plain keyframes return their stored array as is; expression keyframes are evaluated
        // against the context on every call, so they follow the live state.
        if (!k.hasExpressions()) return k.values();
        float[] v = new float[3];
        for (int i = 0; i < 3; i++) v[i] = MolangLite.eval(k.expressions()[i], ctx);
        return v;
    }

    private static void drawBone(class_4587 ps, class_4597 buffers, int light, BBModelData model, BBModelData.Bone bone,
                                 class_2960[] textures, Pose pose, Predicate<BBModelData.Bone> visible, float dilate) {
        // A hidden bone skips its whole subtree, children included.
        if (visible != null && !visible.test(bone)) return;
        float[] p = bone.pivot();
        // Each channel may be null, meaning the animation leaves it alone.
        float[] rot = pose.sample(bone.name(), 0), pos = pose.sample(bone.name(), 1), scale = pose.sample(bone.name(), 2);
        ps.method_22903();
        // The animated position is applied outside the pivot step, so it moves the bone without
        // changing the point it turns about. Model units become blocks by dividing by 16.
        if (pos != null) ps.method_46416(pos[0] / 16f, pos[1] / 16f, pos[2] / 16f);
        // Shifting to the pivot, rotating and scaling, then shifting back makes rotation and scale
        // act about the pivot rather than the model origin.
        ps.method_46416(p[0] / 16f, p[1] / 16f, p[2] / 16f);
        float[] r = bone.rotation();
        // Animated rotation is added to the bone's rest rotation, in degrees.
        rotate(ps, r[0] + (rot != null ? rot[0] : 0), r[1] + (rot != null ? rot[1] : 0), r[2] + (rot != null ? rot[2] : 0));
        if (scale != null) ps.method_22905(scale[0], scale[1], scale[2]);
        ps.method_46416(-p[0] / 16f, -p[1] / 16f, -p[2] / 16f);
        // Cubes and child bones are drawn under this bone's transform, which is popped only after
        // the children, so they inherit it.
        for (BBModelData.Cube cube : bone.cubes()) drawCube(ps, buffers, light, model, cube, textures, dilate);
        for (BBModelData.Bone child : bone.children()) drawBone(ps, buffers, light, model, child, textures, pose, visible, dilate);
        ps.method_22909();
    }

    /** Euler degrees, X then Y then Z, as the parser's rest bounds take them. */
    private static void rotate(class_4587 ps, float x, float y, float z) {
        // An all-zero rotation adds nothing.
        if (x == 0 && y == 0 && z == 0) return;
        ps.method_22907(new Quaternionf().rotationZYX((float) Math.toRadians(z), (float) Math.toRadians(y), (float) Math.toRadians(x)));
    }

    private static void drawCube(class_4587 ps, class_4597 buffers, int light, BBModelData model, BBModelData.Cube cube,
                                 class_2960[] textures, float dilate) {
        // Example: inflate 0.25 with dilate 0.5 grows each side by 0.5, so a cube from 0 to 4
        // spans -0.5 to 4.5.
        float grow = Math.max(cube.inflate(), dilate);
        float[] f = cube.from(), t = cube.to(), p = cube.pivot();
        // from and to may come in either order; min and max put x1, y1, z1 at the low corner.
        float x1 = Math.min(f[0], t[0]) - grow, y1 = Math.min(f[1], t[1]) - grow, z1 = Math.min(f[2], t[2]) - grow;
        float x2 = Math.max(f[0], t[0]) + grow, y2 = Math.max(f[1], t[1]) + grow, z2 = Math.max(f[2], t[2]) + grow;
        // Cube rotation turns about the cube's own pivot, nested inside the bone transform and
        // undone by the matching pop below.
        ps.method_22903();
        ps.method_46416(p[0] / 16f, p[1] / 16f, p[2] / 16f);
        rotate(ps, cube.rotation()[0], cube.rotation()[1], cube.rotation()[2]);
        ps.method_46416(-p[0] / 16f, -p[1] / 16f, -p[2] / 16f);
        class_4587.class_4665 entry = ps.method_23760();
        // A mirroring pose (negative determinant) turns faces inside out; reversing the corner
        // order keeps them facing out under back-face culling.
        boolean mirrored = entry.method_23761().determinant3x3() < 0;
        for (String face : FACES) {
            BBModelData.Face fc = cube.faces().get(face);
            // A face is skipped when it is absent, when its texture index is negative, or when no
            // uploaded texture exists at that index.
            if (fc == null || fc.textureIndex() < 0 || textures == null || fc.textureIndex() >= textures.length) continue;
            float[][] c = corners(face, x1, y1, z1, x2, y2, z2);
            float[] n = normal(face);
            float[] uv = fc.uv();
            // Per-texture metadata is optional; without it the model-wide UV size and a single
            // frame are used.
            BBModelData.Texture tex = fc.textureIndex() < model.textures().size() ? model.textures().get(fc.textureIndex()) : null;
            // UVs are divided by these sizes to reach the 0 to 1 range. Example: a height of 16
            // with 4 frames gives th = 64, so v = 16 maps to 0.25, the bottom of the first frame.
            float tw = tex != null && tex.uvWidth() > 0 ? tex.uvWidth() : model.textureWidth();
            // A strip texture stacks its frames downwards; the UVs address the first one.
            float th = (tex != null && tex.uvHeight() > 0 ? tex.uvHeight() : model.textureHeight()) * (tex != null ? tex.frameCount() : 1);
            // Corner UVs in order, turned by the face's rotation in quarter steps.
            float[][] uvs = {{uv[0], uv[1]}, {uv[2], uv[1]}, {uv[2], uv[3]}, {uv[0], uv[3]}};
            // Rotation is cut to whole quarter turns and wrapped: 90 gives 1, 270 gives 3, -90
            // gives 3 and 45 gives 0.
            int turn = Math.floorMod(fc.rotation() / 90, 4);
            // The buffer is fetched per face, since faces of one cube may use different textures
            // and render types.
            class_4588 buf = buffers.getBuffer(renderType(textures[fc.textureIndex()], tex));
            Matrix4f pose = entry.method_23761();
            for (int k = 0; k < 4; k++) {
                // Mirroring reverses only which corner goes first; the UV follows the same corner
                // index, so the texture stays on the right corners.
                int i = mirrored ? 3 - k : k;
                // Example: turn 1 gives corner 0 the UV of corner 1, so the image turns a quarter.
                float[] q = uvs[(i + turn) % 4];
                // Positions go from model units to blocks by dividing by 16, and UVs from texture
                // pixels to the 0 to 1 range by dividing by tw and th.
                buf.method_22918(pose, c[i][0] / 16f, c[i][1] / 16f, c[i][2] / 16f)
                        .method_1336(255, 255, 255, 255)
                        .method_22913(q[0] / tw, q[1] / th)
                        .method_22922(class_4608.field_21444)
                        .method_60803(light)
                        .method_60831(entry, n[0], n[1], n[2]);
            }
        }
        ps.method_22909();
    }

    private static class_1921 renderType(class_2960 texture, BBModelData.Texture tex) {
        // Ground decal mode overrides even translucent textures.
        if (groundDecalMode) return GroundDecalRenderTypes.groundDecalTranslucent(texture);
        if (tex != null && tex.translucent()) return CosmeticRenderTypes.cosmeticTranslucent(texture);
        return class_1921.method_23578(texture);
    }

    /** The face's corners, top-left first going round, seen from outside the cube. */
    private static float[][] corners(String face, float x1, float y1, float z1, float x2, float y2, float z2) {
        // The corner order sets each face's outward winding, and changing it flips faces under
        // culling. The default branch covers down, the only other name in FACES.
        return switch (face) {
            case "north" -> new float[][]{{x2, y2, z1}, {x1, y2, z1}, {x1, y1, z1}, {x2, y1, z1}};
            case "south" -> new float[][]{{x1, y2, z2}, {x2, y2, z2}, {x2, y1, z2}, {x1, y1, z2}};
            case "east" -> new float[][]{{x2, y2, z2}, {x2, y2, z1}, {x2, y1, z1}, {x2, y1, z2}};
            case "west" -> new float[][]{{x1, y2, z1}, {x1, y2, z2}, {x1, y1, z2}, {x1, y1, z1}};
            case "up" -> new float[][]{{x1, y2, z1}, {x2, y2, z1}, {x2, y2, z2}, {x1, y2, z2}};
            default -> new float[][]{{x1, y1, z2}, {x2, y1, z2}, {x2, y1, z1}, {x1, y1, z1}};
        };
    }

    /**
     * Unit normals pointing out of each face, matching corners; the default branch again covers
     * down.
     */
    private static float[] normal(String face) {
        return switch (face) {
            case "north" -> new float[]{0, 0, -1};
            case "south" -> new float[]{0, 0, 1};
            case "east" -> new float[]{1, 0, 0};
            case "west" -> new float[]{-1, 0, 0};
            case "up" -> new float[]{0, 1, 0};
            default -> new float[]{0, -1, 0};
        };
    }
}
