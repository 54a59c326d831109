package io.github.jalrovia.manas_cosmetics.mixin;

import io.github.jalrovia.manas_cosmetics.network.CosmeticsNetworking;
import io.github.jalrovia.manas_cosmetics.network.SyncPlayerCosmeticsPayload;

import net.minecraft.class_1297;
import net.minecraft.class_3222;
import net.minecraft.class_3231;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks the tracking-start callback in {@link class_3231} so a player's
 * current cosmetics are pushed to any player that begins tracking them.
 */
@Mixin(class_3231.class)
public abstract class MixinServerEntity {

    /**
     * Shadowed entity of this tracker entry. It is read to find the player whose cosmetics are
     * sent.
     */
    @Shadow @Final private class_1297 field_14049;

    /**
     * When a player begins tracking this entity, push this entity's current
     * cosmetics to the new tracker. A player is never sent their own sync here.
     */
    @Inject(method = "method_18760(Lnet/minecraft/class_3222;)V", at = @At("TAIL"))
    private void manas_cosmetics$pushCosmeticsOnNewTracker(class_3222 recipient, CallbackInfo ci) {
        // Runs at TAIL, after the original tracking-start body. Only player entities are synced,
        // and the UUID comparison keeps a player from being sent their own cosmetics.
        if (field_14049 instanceof class_3222 tracked && !recipient.method_5667().equals(tracked.method_5667())) {
            CosmeticsNetworking.sendSyncToPlayer(SyncPlayerCosmeticsPayload.of(tracked), recipient);
        }
    }
}
