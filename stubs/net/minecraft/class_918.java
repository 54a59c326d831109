// Stand-in for Minecraft's ItemRenderer (intermediary class_918). Item models carry the game's two
// stock third-person scales (tools are "handheld" 0.85, other items "generated" 0.55). An item
// with a builtin renderer (Fabric's BuiltinItemRendererRegistry, or a NeoForge client extension's
// custom renderer) is drawn by it; plain item sprites are not drawn.
package net.minecraft;

import java.util.Map;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import org.joml.Vector3f;

public final class class_918 {
    private static final class_1087 HANDHELD = () -> new class_809(Map.of(class_811.field_4320, new class_804(new Vector3f(0.85f)),
            class_811.field_4323, new class_804(new Vector3f(0.85f))));
    private static final class_1087 GENERATED = () -> new class_809(Map.of(class_811.field_4320, new class_804(new Vector3f(0.55f)),
            class_811.field_4323, new class_804(new Vector3f(0.55f))));

    public class_1087 method_4019(class_1799 stack, class_1937 world, class_1309 entity, int seed) {
        return stack.method_7909() instanceof class_1831 ? HANDHELD : GENERATED;
    }

    public void method_23177(class_1309 entity, class_1799 stack, class_811 mode, boolean leftHanded, class_4587 matrices,
                             class_4597 vertexConsumers, class_1937 world, int light, int overlay, int seed) {
        BuiltinItemRendererRegistry.DynamicItemRenderer builtin = BuiltinItemRendererRegistry.INSTANCE.get(stack.method_7909());
        IClientItemExtensions extensions = IClientItemExtensions.of(stack.method_7909());
        if (builtin == null && extensions != null && extensions.getCustomRenderer() != null) builtin = extensions.getCustomRenderer()::method_3166;
        if (stack.method_7960() || builtin == null) return;
        matrices.method_22903();
        // The game first applies the model's display transform for this mode, mirrored when
        // leftHanded, before this shift; here leftHanded is ignored and no transform is applied.
        matrices.method_46416(-0.5f, -0.5f, -0.5f);
        builtin.render(stack, mode, matrices, vertexConsumers, light, overlay);
        matrices.method_22909();
    }
}
