/*
 * Hooks the first-person method that draws one hand's held item and asks CosmeticLayer whether a
 * weapon cosmetic claims that hand. The hook passes every argument through unchanged; it cancels
 * the vanilla drawing only when the cosmetic was drawn, otherwise vanilla runs as usual.
 */
package io.github.jalrovia.manas_cosmetics.mixin;

import io.github.jalrovia.manas_cosmetics.client.renderer.CosmeticLayer;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;
import net.minecraft.class_759;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * First person: a hand whose arm an equipped weapon cosmetic claims shows the cosmetic, drawn by
 * {@link CosmeticLayer#renderFirstPersonWeapon}, instead of the held item.
 */
@Mixin(class_759.class)
public class MixinItemInHandRenderer {

    /** At HEAD, so a drawn cosmetic skips vanilla's item, placement included. */
    @Inject(
            method = "method_3228(Lnet/minecraft/class_742;FFLnet/minecraft/class_1268;FLnet/minecraft/class_1799;FLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void manas_cosmetics$drawWeaponCosmetic(class_742 player, float tickDelta, float pitch, class_1268 hand,
                                                    float swingProgress, class_1799 item, float equipProgress,
                                                    class_4587 poseStack, class_4597 buffer, int packedLight,
                                                    CallbackInfo ci) {
        // A true result means the cosmetic was drawn for this hand; on false nothing is cancelled
        // and vanilla draws the item itself.
        if (CosmeticLayer.renderFirstPersonWeapon(player, hand, item, tickDelta, swingProgress, equipProgress,
                poseStack, buffer, packedLight)) {
            // Cancelling at HEAD skips the whole vanilla body, so no held item is drawn over the
            // cosmetic.
            ci.cancel();
        }
    }
}
