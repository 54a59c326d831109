// Stand-in for Minecraft's HeldItemRenderer (intermediary class_759): only the first-person draw
// of one hand's item, which the mod's mixin hooks. The host draws no first-person view, so it
// draws nothing.
package net.minecraft;

public class class_759 {
    /** renderFirstPersonItem. */
    private void method_3228(class_742 player, float tickDelta, float pitch, class_1268 hand, float swingProgress,
                             class_1799 item, float equipProgress, class_4587 matrices, class_4597 vertexConsumers,
                             int light) {
    }
}
