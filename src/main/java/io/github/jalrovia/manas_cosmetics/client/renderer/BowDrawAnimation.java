package io.github.jalrovia.manas_cosmetics.client.renderer;

import io.github.jalrovia.manas_cosmetics.api.WeaponType;
import io.github.jalrovia.manas_cosmetics.api.WeaponTypeChecker;
import io.github.jalrovia.manas_cosmetics.core.bbmodel.BBModelData;

import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_1753;
import net.minecraft.class_1799;
import net.minecraft.class_1839;
import net.minecraft.class_3532;

/**
 * Drives the bow-draw animation off the vanilla draw state.
 *
 * <p>Triggering uses vanilla's own state — a bow being used with the {@code BOW} use animation — and the
 * pull amount uses the ticks the item has been in use, so the animation plays for exactly as long as the
 * player is pulling, for either arm.
 *
 * <p>Two modes, decided by the loaded model:
 * <ul>
 *   <li><b>Stages</b> (preferred): the model defines consecutive {@code bow_pull_0 … bow_pull_N} clips.
 *       Stage {@code ⌊progress × N⌋}, capped at the last stage, is played on the caller's clock.</li>
 *   <li><b>Clip scrub</b> (fallback): a single {@code bow_pull} clip scrubbed along {@code progress}.</li>
 * </ul>
 * {@code progress} is {@code 0 → 1} over {@link #FULL_DRAW_TICKS} ticks.
 */
public final class BowDrawAnimation {

    private BowDrawAnimation() {
    }

    /** Clip this animation looks for, by exact (case-insensitive) name. */
    public static final String CLIP = "bow_pull";

    /** Name of the bone that is hidden while the player is not drawing. */
    public static final String ARROW_BONE = "arrow";

    /** Ticks to reach full draw. 20 ≈ Minecraft's standard full bow draw. */
    private static final float FULL_DRAW_TICKS = 20f;

    /** Upper bound on the {@code bow_pull_N} stage indices scanned. */
    private static final int MAX_STAGES = 16;

    /** A resolved animation to play plus the clock to sample it at. */
    public record Applied(String clipName, float time) {
    }

    /**
     * True while the given arm is the one drawing a bow: the player is using an item with the
     * {@code BOW} use animation, the item is a bow, and it is held in {@code arm}.
     */
    public static boolean isDrawingBowIn(class_1657 player, class_1306 arm) {
        // A null arm is never drawing. player must not be null.
        if (arm == null || !player.method_6115()) return false;
        // An item classed as a bow still counts only while its use animation is this one.
        if (player.method_6030().method_7976() != class_1839.field_8953) return false;
        if (!isBowItem(player.method_6030())) return false;
        return usedItemArm(player) == arm;
    }

    /**
     * Vanilla bow items, or anything {@link WeaponTypeChecker} classes as {@code BOW}; magic staffs are
     * excluded so they don't play the bow draw.
     */
    public static boolean isBowItem(class_1799 stack) {
        // The vanilla bow class always counts, even if WeaponTypeChecker also calls it a magic
        // staff.
        if (stack.method_7909() instanceof class_1753) return true;
        return WeaponTypeChecker.matches(stack, WeaponType.BOW)
                && !WeaponTypeChecker.matches(stack, WeaponType.MAGIC_STAFF);
    }

    /** The arm holding the item currently being used. */
    private static class_1306 usedItemArm(class_1657 player) {
        return player.method_6058() == class_1268.field_5808
                ? player.method_6068()
                : player.method_6068().method_5928();
    }

    /** Bow-draw progress: ticks held toward full draw, normalized over {@link #FULL_DRAW_TICKS}. */
    public static float drawProgress(class_1657 player) {
        // Example: 10 ticks in use gives 0.5, and 30 ticks clamps to 1.
        return class_3532.method_15363(player.method_6048() / FULL_DRAW_TICKS, 0f, 1f);
    }

    /**
     * Resolves the draw animation for {@code model} if {@code arm} is drawing a bow: a stage when the
     * model defines {@code bow_pull_N}, else the {@code bow_pull} clip scrubbed by progress. Returns
     * {@code null} when not drawing or no clip/stage applies.
     */
    public static Applied resolve(BBModelData model, class_1657 player, class_1306 arm, float animTime) {
        if (model == null || !isDrawingBowIn(player, arm)) return null;
        // With no clips, neither stages nor scrubbing can apply.
        Map<String, BBModelData.Animation> anims = model.animations();
        if (anims.isEmpty()) return null;
        float progress = drawProgress(player);

        // Stages: count the consecutive stages, then pick ⌊progress * N⌋ capped at the last one.
        int stages = countStages(anims);
        if (stages > 0) {
            // Example: with 4 stages, progress 0.6 gives (int) 2.4 = stage 2. Progress 1.0 gives
            // 4, which is capped to 3.
            int index = Math.min(stages - 1, (int) (progress * stages));
            String name = stageName(anims, index);
            // If the stage lookup misses, control falls through to clip scrubbing.
            if (name != null) {
                // The selected stage plays on the caller's clock.
                return new Applied(name, animTime);
            }
        }

        // Clip scrubbing — one bow_pull clip scrubbed along progress.
        BBModelData.Animation plain = findClip(anims, CLIP);
        if (plain == null) return null;
        double length = plain.animationLength();
        // Example: a 1.5 s clip at progress 0.4 samples at 0.6 s. A zero or negative length uses
        // progress itself as the time.
        float time = length > 0.0 ? (float) (progress * length) : progress;
        return new Applied(plain.name(), time);
    }

    /** Number of consecutive 0-based {@code bow_pull_N} stages present, bounded by {@link #MAX_STAGES}. */
    private static int countStages(Map<String, BBModelData.Animation> anims) {
        // Counting stops at the first gap: _0, _1, _3 counts as 2, and _1 without _0 counts as 0.
        int n = 0;
        while (n < MAX_STAGES && findClip(anims, CLIP + "_" + n) != null) n++;
        return n;
    }

    /** The name of stage {@code index}, or {@code null} when it isn't defined. */
    private static String stageName(Map<String, BBModelData.Animation> anims, int index) {
        BBModelData.Animation a = findClip(anims, CLIP + "_" + index);
        return a == null ? null : a.name();
    }

    /**
     * Finds a clip by name. Tries an exact (case-insensitive) match, then falls back to the first key
     * whose part after the last dot matches (e.g. a grouped {@code long.dance} matched by {@code dance}).
     */
    private static BBModelData.Animation findClip(Map<String, BBModelData.Animation> anims, String name) {
        // The exact pass covers the whole map before any suffix pass, so an exact key beats a
        // grouped one. Among several matches, map iteration order decides.
        for (Map.Entry<String, BBModelData.Animation> e : anims.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
        }
        for (Map.Entry<String, BBModelData.Animation> e : anims.entrySet()) {
            String key = e.getKey();
            int dot = key.lastIndexOf('.');
            // The suffix is taken after the last dot, so a.b.bow_pull matches bow_pull.
            if (dot >= 0 && key.substring(dot + 1).equalsIgnoreCase(name)) return e.getValue();
        }
        return null;
    }

    /** True when the model contains an {@code arrow} bone (or a {@code arrow_1} / {@code arrow_N} group). */
    public static boolean hasArrowBone(BBModelData model) {
        if (model == null) return false;
        for (BBModelData.Bone root : model.bones()) {
            if (findArrowBone(root)) return true;
        }
        return false;
    }

    private static boolean findArrowBone(BBModelData.Bone bone) {
        if (isArrowBone(bone)) return true;
        for (BBModelData.Bone child : bone.children()) {
            if (findArrowBone(child)) return true;
        }
        return false;
    }

    private static boolean isArrowBone(BBModelData.Bone bone) {
        String name = bone.name().toLowerCase(Locale.ROOT);
        // The prefix match also catches names like arrow_tip. Case is ignored through Locale.ROOT
        // lowercasing.
        return name.equals("arrow") || name.startsWith("arrow_");
    }

    /**
     * Per-bone predicate that hides the {@code arrow} bone while the player is <b>not</b> drawing, so a
     * loose arrow on the model doesn't render in the idle pose. Returns {@code null} (no predicate → draw
     * everything) while drawing or when the model has no arrow bone.
     */
    public static Predicate<BBModelData.Bone> arrowVisibility(
            BBModelData model, boolean drawing) {
        // Callers must treat null as no filter.
        if (drawing || !hasArrowBone(model)) return null;
        // The predicate checks names only. The model is scanned once per arrowVisibility call.
        return bone -> !isArrowBone(bone);
    }
}
