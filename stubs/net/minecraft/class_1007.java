// Stand-in for Minecraft's PlayerEntityRenderer (intermediary class_1007): a living renderer with a
// biped model and the player's 0.9375 scale; its held-item feature draws the main-hand stack in
// the right hand through the item renderer.
package net.minecraft;

import org.joml.Quaternionf;

public class class_1007 extends class_922<class_1657, class_572<class_1657>> {
    public class_1007(class_5617.class_5618 ctx, boolean slim) {
        super(ctx, new class_572<>(), 0.5f);
        method_4046(new class_3887<>(this) {
            @Override
            public void method_4199(class_4587 ps, class_4597 buffers, int light, class_1657 player, float limbAngle,
                                    float limbDistance, float tickDelta, float age, float headYaw, float headPitch) {
                class_1799 stack = player.method_6047();
                if (stack.method_7960()) return;
                ps.method_22903();
                method_17165().field_3401.method_22703(ps);
                ps.method_22907(new Quaternionf().rotationX((float) Math.toRadians(-90)).rotateY((float) Math.PI));
                ps.method_46416(1 / 16f, 0.125f, -0.625f);
                class_310.method_1551().method_1480().method_23177(player, stack, class_811.field_4320, false, ps, buffers,
                        player.method_37908(), light, class_4608.field_21444, player.method_5667().hashCode());
                ps.method_22909();
            }
        });
    }

    @Override
    protected void method_4042(class_1657 player, class_4587 matrices, float tickDelta) {
        matrices.method_22905(0.9375f, 0.9375f, 0.9375f);
    }
}
