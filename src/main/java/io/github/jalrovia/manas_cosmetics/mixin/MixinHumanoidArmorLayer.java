/*
 * Wraps the armor layer's render method with a start hook and an end hook, so ArmorHideContext
 * names the entity only while that layer draws it. The start records the entity before the layer
 * reads any armor slot, and the end clears it at each return. Because the two are paired around
 * one call, code reading the same entity's equipment outside this method is not affected.
 */
package io.github.jalrovia.manas_cosmetics.mixin;

import io.github.jalrovia.manas_cosmetics.client.ArmorHideContext;

import net.minecraft.class_1309;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_970;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks the entity whose armor {@link class_970} is drawing, so {@link MixinPlayerArmorHide} empties
 * only the armor slots this layer reads, never a read made elsewhere.
 */
@Mixin(class_970.class)
public class MixinHumanoidArmorLayer {

    /**
     * The descriptor must match the target method exactly, including the six float parameters, or
     * the hook does not apply.
     */
    @Inject(
            method = "method_4199(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_1309;FFFFFF)V",
            at = @At("HEAD")
    )
    private void manas_cosmetics$beginArmorHide(class_4587 poseStack, class_4597 buffer, int packedLight,
                                                class_1309 entity, float limbAngle, float limbDistance,
                                                float tickDelta, float age, float headYaw, float headPitch,
                                                CallbackInfo ci) {
        // Runs before the method body, so every slot read inside the layer already sees the marked
        // entity.
        ArmorHideContext.begin(entity);
    }

    /**
     * A RETURN injection fires at each return of the method, so every normal exit clears the mark.
     */
    @Inject(
            method = "method_4199(Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;ILnet/minecraft/class_1309;FFFFFF)V",
            at = @At("RETURN")
    )
    private void manas_cosmetics$endArmorHide(class_4587 poseStack, class_4597 buffer, int packedLight,
                                              class_1309 entity, float limbAngle, float limbDistance,
                                              float tickDelta, float age, float headYaw, float headPitch,
                                              CallbackInfo ci) {
        // Clears the mark so the next entity drawn, or any later read, starts unmarked.
        ArmorHideContext.end();
    }
}
