// Stand-in for Minecraft's ArmorFeatureRenderer (intermediary class_970): reads the armor the entity
// wears in each slot; the pieces are model cuboids, which the host does not draw (as for the body).
package net.minecraft;

public class class_970<T extends class_1309, M extends class_572<T>> extends class_3887<T, M> {
    public class_970(class_3883<T, M> context) {
        super(context);
    }

    @Override
    public void method_4199(class_4587 ps, class_4597 buffers, int light, T entity, float limbAngle,
                            float limbDistance, float tickDelta, float age, float headYaw, float headPitch) {
        // Every slot is read here, hands too; the game reads only head, chest, legs and feet.
        for (class_1304 slot : class_1304.values()) entity.method_6118(slot);
    }
}
