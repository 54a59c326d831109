// Stand-in for Minecraft's HeldItemFeatureRenderer (intermediary class_989): draws the main-hand
// stack in the right hand through the item renderer, from the biped model's arm.
package net.minecraft;

import org.joml.Quaternionf;

public class class_989<T extends class_1309, M extends class_572<T>> extends class_3887<T, M> {
    public class_989(class_3883<T, M> context) {
        super(context);
    }

    @Override
    public void method_4199(class_4587 ps, class_4597 buffers, int light, T entity, float limbAngle,
                            float limbDistance, float tickDelta, float age, float headYaw, float headPitch) {
        // Only the main-hand stack is drawn, always in the right arm; Minecraft's renderer also
        // draws the off-hand stack and places both by the entity's main arm.
        method_4192(entity, entity.method_6047(), class_811.field_4320, class_1306.field_6183, ps, buffers, light);
    }

    /** renderItem: one arm's stack, placed from that arm's shoulder. */
    protected void method_4192(class_1309 entity, class_1799 stack, class_811 mode, class_1306 arm, class_4587 ps,
                               class_4597 buffers, int light) {
        if (stack.method_7960()) return;
        boolean left = arm == class_1306.field_6182;
        ps.method_22903();
        (left ? method_17165().field_27433 : method_17165().field_3401).method_22703(ps);
        ps.method_22907(new Quaternionf().rotationX((float) Math.toRadians(-90)).rotateY((float) Math.PI));
        ps.method_46416((left ? -1 : 1) / 16f, 0.125f, -0.625f);
        class_310.method_1551().method_1480().method_23177(entity, stack, mode, left, ps, buffers,
                entity.method_37908(), light, class_4608.field_21444, entity.method_5667().hashCode());
        ps.method_22909();
    }
}
