package io.github.jalrovia.manas_cosmetics.mixin;

import io.github.jalrovia.manas_cosmetics.api.CosmeticSlot;
import io.github.jalrovia.manas_cosmetics.client.ArmorHideContext;
import io.github.jalrovia.manas_cosmetics.client.ClientCosmeticState;
import io.github.jalrovia.manas_cosmetics.client.renderer.ClientCosmeticModelCache;
import io.github.jalrovia.manas_cosmetics.client.renderer.CosmeticLayer;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hides vanilla player armor equipment from rendering, for any player, when
 * the matching cosmetic slot holds a known cosmetic AND the per-slot
 * HIDE_EQUIPMENT flag is on.
 *
 * <p>Hooks {@link class_1657#method_6118(class_1304)}:
 * <ul>
 *   <li>The local cosmetic preview player is driven by the editor's
 *       live-edit overlay via {@link CosmeticLayer}'s overlay helpers.</li>
 *   <li>Any other player is looked up via
 *       {@link ClientCosmeticState#getEquippedForPlayer(UUID, CosmeticSlot)}
 *       and {@link ClientCosmeticState#isHideEquipmentForPlayer(UUID, CosmeticSlot)}.</li>
 * </ul>
 *
 * <p>Models still emit their parts; only the returned item stack is cleared.
 */
@Mixin(class_1657.class)
public class MixinPlayerArmorHide {

    /**
     * With require = 0 the mixin still applies when this target is not found, and the hook then
     * never runs.
     */
    @Inject(
            method = "method_6118(Lnet/minecraft/class_1304;)Lnet/minecraft/class_1799;",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void manas_cosmetics$hideArmorForCosmetic(class_1304 slot,
                                                      CallbackInfoReturnable<class_1799> cir) {
        // Gate strictly to the entity currently being rendered. Other code
        // also calls this method; without this gate the emptied stack would
        // leak outside the render pass.
        class_1309 rendering = ArmorHideContext.current();
        // The cast through Object is needed because the mixin class is not a class_1657 at compile
        // time.
        class_1657 self = (class_1657) (Object) this;
        // A null context never equals this player, so nothing is hidden outside a render pass.
        if (rendering != self) return;

        CosmeticSlot cosmeticSlot = manas_cosmetics$mapArmorSlot(slot);
        // Only the four armor slots map. Any other slot yields null and its stack is returned
        // unchanged.
        if (cosmeticSlot == null) return;

        UUID uuid = self.method_5667();
        ClientCosmeticState state = ClientCosmeticState.get();

        // Overlay suppression applies only when method_7340() holds. Other players get an empty
        // set, so every check below falls through to the equipped state.
        Set<CosmeticSlot> overlaySuppressed = self.method_7340()
                ? CosmeticLayer.previewOverlaySuppressedSlots()
                : Set.of();

        // Live preview overlay: the armor piece being replaced hides regardless
        // of HIDE_EQUIPMENT.
        if (self.method_7340() && CosmeticLayer.previewOverlayHidesArmor(cosmeticSlot)) {
            cir.setReturnValue(class_1799.field_8037);
            return;
        }

        // ARMOR_SET hides every armor piece regardless of which one was asked for.
        if (!overlaySuppressed.contains(CosmeticSlot.ARMOR_SET)
                && manas_cosmetics$shouldHide(self, uuid, state, CosmeticSlot.ARMOR_SET)) {
            cir.setReturnValue(class_1799.field_8037);
            return;
        }

        // An ABOVE_HEAD cosmetic also hides the vanilla helmet.
        if (cosmeticSlot == CosmeticSlot.HELMET
                && !overlaySuppressed.contains(CosmeticSlot.ABOVE_HEAD)
                && manas_cosmetics$shouldHide(self, uuid, state, CosmeticSlot.ABOVE_HEAD)) {
            cir.setReturnValue(class_1799.field_8037);
            return;
        }

        // Otherwise hide only the slot the cosmetic targets.
        if (!overlaySuppressed.contains(cosmeticSlot)
                && manas_cosmetics$shouldHide(self, uuid, state, cosmeticSlot)) {
            cir.setReturnValue(class_1799.field_8037);
        }
    }

    /**
     * Hiding needs three things: an equipped id, a cached definition for that id, and the hide
     * flag. If the definition is missing, this returns false even with the flag on.
     */
    @Unique
    private static boolean manas_cosmetics$shouldHide(class_1657 self, UUID uuid,
                                                      ClientCosmeticState state,
                                                      CosmeticSlot cosmeticSlot) {
        Optional<String> cosmeticId = self.method_7340()
                ? state.getEquipped(cosmeticSlot)
                : state.getEquippedForPlayer(uuid, cosmeticSlot);
        if (cosmeticId.isEmpty()) return false;
        if (ClientCosmeticModelCache.get().getDefinition(cosmeticId.get()).isEmpty()) return false;
        return self.method_7340()
                ? state.isHideEquipment(cosmeticSlot)
                : state.isHideEquipmentForPlayer(uuid, cosmeticSlot);
    }

    /**
     * Any slot not listed here returns null, and callers then leave that stack alone.
     */
    @Unique
    private static CosmeticSlot manas_cosmetics$mapArmorSlot(class_1304 slot) {
        if (slot == class_1304.field_6169) return CosmeticSlot.HELMET;
        if (slot == class_1304.field_6174) return CosmeticSlot.CHESTPLATE;
        if (slot == class_1304.field_6172) return CosmeticSlot.LEGS;
        if (slot == class_1304.field_6166) return CosmeticSlot.BOOTS;
        return null;
    }
}
