// Stand-in for Minecraft's LivingEntityRenderer (intermediary class_922): turns to the body yaw,
// flips into model space as the game does (scale -1,-1,1, the renderer's own scale, down 1.501),
// poses the model and runs its features. The model's own cuboids are not drawn.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import org.joml.Quaternionf;

public abstract class class_922<T extends class_1309, M extends class_583<T>> extends class_897<T> implements class_3883<T, M> {
    protected final M field_4737;
    protected final List<class_3887<T, M>> field_4738 = new ArrayList<>();

    protected class_922(class_5617.class_5618 ctx, M model, float shadowRadius) {
        super(ctx);
        field_4737 = model;
    }

    @Override
    public M method_4038() { return field_4737; }

    /** addFeature; public as NeoForge makes it. */
    public boolean method_4046(class_3887<T, M> feature) { return field_4738.add(feature); }

    /** The renderer's own scale (a player's is 0.9375). */
    protected void method_4042(T entity, class_4587 matrices, float tickDelta) {}

    @Override
    public void method_3936(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
        matrices.method_22903();
        float bodyYaw = class_3532.method_17821(tickDelta, entity.field_6220, entity.field_6283);
        float age = entity.field_6012 + tickDelta;
        matrices.method_22907(new Quaternionf().rotationY((float) Math.toRadians(180 - bodyYaw)));
        matrices.method_22905(-1, -1, 1);
        method_4042(entity, matrices, tickDelta);
        matrices.method_46416(0, -1.501f, 0);
        // Current yaw and pitch are used here, where the game interpolates head yaw and pitch by
        // tickDelta; limb angle and distance below are 0, not the walking values.
        float headYaw = entity.method_36454() - bodyYaw, headPitch = entity.method_36455();
        field_4737.method_2819(entity, 0, 0, age, headYaw, headPitch);
        for (class_3887<T, M> f : field_4738)
            f.method_4199(matrices, vertexConsumers, light, entity, 0, 0, tickDelta, age, headYaw, headPitch);
        matrices.method_22909();
    }
}
