// Stand-in for Minecraft's PlayerEntityRenderer (intermediary class_1007): a living renderer with a
// biped model and the player's 0.9375 scale; its features are the armor (class_970) and the held
// item (class_989).
package net.minecraft;

public class class_1007 extends class_922<class_1657, class_572<class_1657>> {
    /**
     * slim is ignored; the real renderer picks a slim or wide player model by it.
     */
    public class_1007(class_5617.class_5618 ctx, boolean slim) {
        super(ctx, new class_572<>(), 0.5f);
        method_4046(new class_970<>(this));
        method_4046(new class_989<>(this));
    }

    @Override
    protected void method_4042(class_1657 player, class_4587 matrices, float tickDelta) {
        matrices.method_22905(0.9375f, 0.9375f, 0.9375f);
    }
}
