package io.github.jalrovia.manas_cosmetics.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import io.github.jalrovia.manas_cosmetics.client.PreviewRenderContext;

import net.minecraft.class_1309;
import net.minecraft.class_332;
import net.minecraft.class_490;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws a rotatable, scalable 3D entity preview clipped to a screen rectangle.
 *
 * <p>{@link #clampPitch(float)} limits pitch to ±{@value #MAX_PITCH}°. The
 * entity's rotation fields are changed for the draw and restored afterwards.
 */
public final class PreviewEntityRenderer {
    public static final float MAX_PITCH = 90.0F;

    private PreviewEntityRenderer() {
    }

    /** Clamps a requested pitch to the supported viewing range. */
    public static float clampPitch(float pitch) {
        // NaN is not clamped, because Math.max and Math.min pass it through.
        return Math.max(-MAX_PITCH, Math.min(MAX_PITCH, pitch));
    }

    /**
     * Renders {@code entity} into the rectangle ({@code x0,y0})-({@code x1,y1}).
     *
     * @param yaw   horizontal rotation in degrees
     * @param pitch vertical rotation in degrees, applied as a camera rotation
     *              around the X axis
     */
    public static void render(class_332 guiGraphics, int x0, int y0, int x1, int y1,
                              int scale, float yaw, float pitch, class_1309 entity) {
        float centerX = (x0 + x1) / 2.0F;
        float centerY = (y0 + y1) / 2.0F;

        // Paired with the scissor pop at the end; every draw in between is clipped to the
        // rectangle.
        guiGraphics.method_44379(x0, y0, x1, y1);

        // Flip the model 180° around Z, then tilt it by the pitch.
        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf cameraOrientation = new Quaternionf().rotateX(pitch * (float) (Math.PI / 180.0));
        pose.mul(cameraOrientation);

        // The live entity is rotated for the draw, so these values are put back afterwards.
        float oldBody = entity.field_6283;
        float oldYRot = entity.method_36454();
        float oldXRot = entity.method_36455();
        float oldHeadO = entity.field_6259;
        float oldHead = entity.field_6241;

        // Adding 180 turns the model toward the viewer, so a yaw of 0 shows its front.
        float yRot = 180.0F + yaw;
        entity.field_6283 = yRot;
        entity.method_36456(yRot);
        entity.method_36457(0.0F);
        entity.field_6241 = yRot;
        entity.field_6259 = yRot;

        // Divide out the entity's own scale so the preview keeps the requested size.
        float entScale = entity.method_55693();
        Vector3f translate = new Vector3f(0.0F, entity.method_17682() / 2.0F, 0.0F);
        // For example, scale 30 on an entity of scale 2 gives 15, so both draw at the same
        // on-screen size. The entity scale must not be zero.
        float renderScale = scale / entScale;

        // Push the fog start out of reach for the draw, then restore it.
        float prevFogStart = RenderSystem.getShaderFogStart();
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
        PreviewRenderContext.begin();
        try {
            class_490.method_48472(guiGraphics, centerX, centerY, renderScale, translate, pose, cameraOrientation, entity);
        } finally {
            PreviewRenderContext.end();
            RenderSystem.setShaderFogStart(prevFogStart);
        }

        entity.field_6283 = oldBody;
        entity.method_36456(oldYRot);
        entity.method_36457(oldXRot);
        entity.field_6259 = oldHeadO;
        entity.field_6241 = oldHead;

        guiGraphics.method_44380();
    }
}
