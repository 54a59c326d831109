package io.github.jalrovia.manas_cosmetics.client.renderer;

import io.github.jalrovia.manas_cosmetics.api.CosmeticDefinition;
import io.github.jalrovia.manas_cosmetics.core.bbmodel.BBModelData;
import io.github.jalrovia.manas_cosmetics.core.bbmodel.PlayerAnimContext;
import io.github.jalrovia.manas_cosmetics.item.ItemCosmeticTicket;

import java.util.Optional;

import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_811;

import org.joml.Quaternionf;

/**
 * Item renderer for {@link ItemCosmeticTicket}: renders the cosmetic's BBModel as a 3D object on the
 * ground, in hands, and in inventory slots.
 *
 * <p>Reads the {@link CosmeticDefinition} and {@link BBModelData} from the client-side
 * {@link ClientCosmeticModelCache}, takes the textures from {@link CosmeticLayer}, and draws through
 * {@link BBModelRenderer}. The model is normalized so its largest dimension spans 0.8 of a block,
 * centered on the item's pivot, and a per-context display scale is applied on top.
 */
public final class CosmeticTicketItemRenderer {

    private CosmeticTicketItemRenderer() {
    }

    /**
     * Renders the 3D model for {@code stack}. Does nothing when the stack has no cosmetic id or the
     * model cache can't resolve both a definition and a model.
     */
    public static void render(class_1799 stack, class_811 displayContext,
                              class_4587 poseStack, class_4597 buffers,
                              int packedLight, int packedOverlay) {
        Optional<String> idOpt = ItemCosmeticTicket.cosmeticIdOf(stack);
        // Returns before the push, so the pose stack is never left unbalanced.
        if (idOpt.isEmpty()) return;
        String cosmeticId = idOpt.get();
        ClientCosmeticModelCache cache = ClientCosmeticModelCache.get();
        Optional<CosmeticDefinition> defOpt = cache.getDefinition(cosmeticId);
        Optional<BBModelData> modelOpt = cache.getModel(cosmeticId);
        // Skip when either the definition or the model isn't available.
        if (defOpt.isEmpty() || modelOpt.isEmpty()) return;
        BBModelData model = modelOpt.get();

        // Fetched before the push, so nothing between push and pop returns early.
        class_2960[] textures = CosmeticLayer.getOrUploadTextures(cosmeticId, model);

        // Must stay paired with the pop at the end.
        poseStack.method_22903();
        // Move to the item centre and flip the model about X.
        poseStack.method_46416(0.5f, 0.5f, 0.5f);
        poseStack.method_22907(new Quaternionf().rotateX((float) Math.toRadians(180)));

        // Per-context display scale.
        float scale = switch (displayContext) {
            case field_4317 -> 1.0f;
            case field_4318, field_4319 -> 0.8f;
            case field_4321, field_4322, field_4323, field_4320 -> 1.0f;
            case field_4316 -> 1.2f;
            // Any context not listed above uses 0.8.
            default -> 0.8f;
        };

        // GUI tilt (Y -30°, X -30°) so the model reads as a 3D object rather than a flat plane.
        if (displayContext == class_811.field_4317) {
            poseStack.method_22907(new Quaternionf().rotateY((float) Math.toRadians(-30)));
            poseStack.method_22907(new Quaternionf().rotateX((float) Math.toRadians(-30)));
            // The GUI scale ends up at 0.9, replacing the switch value.
            scale = 0.9f;
        }

        poseStack.method_22905(scale, scale, scale);
        // Normalize so the largest model dimension spans 0.8 of a block.
        float[] extents = measureExtents(model);
        float modelWidth = extents[1] - extents[0];
        float modelHeight = extents[3] - extents[2];
        float modelDepth = extents[5] - extents[4];
        float largestDim = Math.max(modelWidth, Math.max(modelHeight, modelDepth));
        // A flat or point-sized model would divide by zero, so normalisation is skipped.
        if (largestDim > 0) {
            // Example: a largest side of 32 px is 2 blocks, giving a scale of 0.4 and 0.8 block on
            // screen.
            float blocks = largestDim / 16f;
            float normalizeScale = 0.8f / blocks;
            poseStack.method_22905(normalizeScale, normalizeScale, normalizeScale);
        }
        // The translation applies after both scales, in model blocks. Example: x from -4 to 12
        // gives centerX 0.25.
        float centerX = (extents[0] + extents[1]) * 0.5f / 16f;
        float centerY = (extents[2] + extents[3]) * 0.5f / 16f;
        float centerZ = (extents[4] + extents[5]) * 0.5f / 16f;
        poseStack.method_46416(-centerX, -centerY, -centerZ);

        // Time 0 with an idle context renders a static pose.
        BBModelRenderer.render(poseStack, buffers, packedLight, model, textures, 0f,
                PlayerAnimContext.idle(0f), null);

        poseStack.method_22909();
    }

    /**
     * Returns {@code {minX, maxX, minY, maxY, minZ, maxZ}} of the model in BBModel pixel units (1/16
     * of a block). Falls back to a 16×16×16 box when the model has no cubes — a broken model
     * shouldn't crash the item render.
     */
    private static float[] measureExtents(BBModelData model) {
        float[] result = new float[] {
                Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY,
                Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY,
                Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY
        };
        for (BBModelData.Bone root : model.bones()) {
            collectBoneExtents(root, result);
        }
        // Any cube sets all six values, so a non-finite minX means no cubes were found.
        if (!Float.isFinite(result[0])) {
            // Fallback 16 px cube: largestDim 16 gives scale 0.8 with the centre at 0.
            return new float[] {-8, 8, -8, 8, -8, 8};
        }
        return result;
    }

    private static void collectBoneExtents(BBModelData.Bone bone, float[] extents) {
        for (BBModelData.Cube cube : bone.cubes()) {
            // from and to can come in either order, so min and max are taken per axis.
            extents[0] = Math.min(extents[0], Math.min(cube.from()[0], cube.to()[0]));
            extents[1] = Math.max(extents[1], Math.max(cube.from()[0], cube.to()[0]));
            extents[2] = Math.min(extents[2], Math.min(cube.from()[1], cube.to()[1]));
            extents[3] = Math.max(extents[3], Math.max(cube.from()[1], cube.to()[1]));
            extents[4] = Math.min(extents[4], Math.min(cube.from()[2], cube.to()[2]));
            extents[5] = Math.max(extents[5], Math.max(cube.from()[2], cube.to()[2]));
        }
        for (BBModelData.Bone child : bone.children()) {
            collectBoneExtents(child, extents);
        }
    }
}
