package io.github.jalrovia.manas_cosmetics.client.renderer;

import net.minecraft.class_1268;
import net.minecraft.class_1299;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_1667;
import net.minecraft.class_1839;
import net.minecraft.class_1937;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_572;
import net.minecraft.class_630;
import net.minecraft.class_897;

import org.joml.Quaternionf;

/**
 * Draws an arrow resting on the bow while the player draws, using the same
 * vanilla arrow model/texture as a fired arrow (class_897 for class_1667).
 *
 * The renderer caches a dedicated, never-spawned "display" arrow entity (class_1299.field_6122 +
 * new class_1667(type, level)), recreated whenever the level changes.
 */
public final class NockedArrowRenderer {

    /** Offset along the hand bone, in block units, from the arm pivot to the hand. */
    private static final float HAND_ALONG_ARM = 0.625f;
    /** Extra along-bone offset of the arrow while the bow is not drawn. */
    private static final float ARROW_FORWARD = 0.25f;
    /** How far the arrow slides back along the bone at full draw. */
    private static final float ARROW_DRAW_PULL = 0.35f;
    /** First-person arrow frame: translate to the nock, pitch, 180 deg about local Y, then local roll. */
    private static final float FP_DX = 0.06f, FP_DY = 0.32f, FP_DZ = 0.0f;
    private static final float FP_PITCH_DEG = 13.935f, FP_ROLL_DEG = 45.0f;
    /** Use ticks until the bow counts as fully drawn. */
    private static final float FULL_DRAW_TICKS = 20.0f;

    private static class_1667 displayArrow;
    private static class_1937 displayArrowLevel;

    private NockedArrowRenderer() {}

    /** True when the player is drawing a bow held in the given arm. */
    public static boolean isDrawingBowIn(final class_1657 player, final class_1306 arm) {
        // A null arm never matches. The use state is checked before the used item is read.
        if (arm == null || !player.method_6115()) return false;
        if (player.method_6030().method_7976() != class_1839.field_8953) return false;
        if (!BowDrawAnimation.isBowItem(player.method_6030())) return false;
        return usedItemArm(player) == arm;
    }

    private static class_1306 usedItemArm(final class_1657 player) {
        // The using hand is mapped to a physical arm. field_5808 gives the player's method_6068
        // arm, and any other hand gives the opposite arm.
        return player.method_6058() == class_1268.field_5808
              ? player.method_6068()
              : player.method_6068().method_5928();
    }

    private static float drawProgress(final class_1657 player) {
        // Clamped to 0..1, so 10 ticks gives 0.5 and anything past 20 ticks stays at 1.
        return class_3532.method_15363(player.method_6048() / FULL_DRAW_TICKS, 0.0f, 1.0f);
    }

    /** Third-person: attaches the arrow to the drawing arm of the posed humanoid model. */
    public static void renderThirdPerson(final class_4587 poseStack, final class_4597 buffer, final int light,
                                         final class_1657 player, final class_572<?> humanoid, final class_1306 arm) {
        final class_630 armPart = arm == class_1306.field_6183 ? humanoid.field_3401 : humanoid.field_27433;
        // Example: at rest the slide is 0.25, at half draw 0.25 - 0.175 = 0.075, and at full draw
        // -0.10. The arrow therefore sits 0.875 along the bone at rest and 0.525 at full draw.
        final float slide = ARROW_FORWARD - drawProgress(player) * ARROW_DRAW_PULL; // slides back as the bow draws
        // Push and pop bracket every transform, so the caller's stack is unchanged afterwards.
        poseStack.method_22903();
        armPart.method_22703(poseStack);
        poseStack.method_46416(0.0f, HAND_ALONG_ARM + slide, 0.0f);
        // Flip X/Y, then lay the arrow along the arm with a quarter turn about X.
        poseStack.method_22905(-1.0f, -1.0f, 1.0f);
        poseStack.method_22907(new Quaternionf().rotateX((float) (Math.PI / 2.0)));
        drawArrow(poseStack, buffer, light, player.method_37908());
        poseStack.method_22909();
    }

    /** First-person: draws the arrow in the held-bow frame, mirrored for the left hand. */
    public static void renderFirstPerson(final class_4587 poseStack, final class_4597 buffer, final int light,
                                         final class_1657 player, final boolean leftHand) {
        final float sign = leftHand ? -1.0f : 1.0f; // left hand mirrors the X offset
        poseStack.method_22903();
        poseStack.method_46416(sign * FP_DX, FP_DY, FP_DZ);
        // These transforms compose in order. Moving the translate, pitch, yaw flip or roll changes
        // the final arrow pose.
        poseStack.method_22907(new Quaternionf().rotateX((float) Math.toRadians(FP_PITCH_DEG)));
        // 180 deg about local Y, then the local roll.
        poseStack.method_22907(new Quaternionf().rotateY((float) Math.PI));
        poseStack.method_22907(new Quaternionf().rotateZ((float) Math.toRadians(FP_ROLL_DEG)));
        drawArrow(poseStack, buffer, light, player.method_37908());
        poseStack.method_22909();
    }

    private static void drawArrow(final class_4587 poseStack, final class_4597 buffer, final int light,
                                  final class_1937 level) {
        final class_1667 arrow = displayArrow(level);
        // With no level or no renderer, nothing is drawn and nothing is thrown.
        if (arrow == null) return;
        final class_897<? super class_1667> renderer = class_310.method_1551().method_1561().method_3953(arrow);
        if (renderer == null) return;
        renderer.method_3936(arrow, 0.0f, 0.0f, poseStack, buffer, light);
    }

    private static class_1667 displayArrow(final class_1937 level) {
        if (level == null) return null;
        // The level is compared by identity. A different level instance rebuilds the arrow, so the
        // cached arrow never keeps a previous level.
        if (displayArrow == null || displayArrowLevel != level) {
            displayArrow = new class_1667(class_1299.field_6122, level);
            // All four rotation values are zeroed so the arrow's orientation comes only from the
            // pose stack.
            displayArrow.method_36456(0.0f);
            displayArrow.field_5982 = 0.0f;
            displayArrow.method_36457(0.0f);
            displayArrow.field_6004 = 0.0f;
            displayArrowLevel = level;
        }
        return displayArrow;
    }
}
