// Stand-in for Minecraft's BuiltinModelItemRenderer (intermediary class_756): draws items whose
// model is a built-in entity; the vanilla one draws none of the mod's items.
package net.minecraft;

public class class_756 {
    public class_756(class_824 blockEntityRenderDispatcher, class_5599 entityModels) {}

    /**
     * Empty body here; the game's renderer draws shields, tridents, beds, chests, banners and
     * heads.
     */
    public void method_3166(class_1799 stack, class_811 mode, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay) {}
}
