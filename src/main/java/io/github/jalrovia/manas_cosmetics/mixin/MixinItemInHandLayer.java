/*
 * Cancels vanilla rendering of a held item at the head of class_989's method_4192 when a cosmetic
 * claims the arm being drawn. The checks run in a fixed order: the preview player's preview arm,
 * then shield handling, then slot-based weapon cosmetics, then the per-weapon-type map. The first
 * match cancels. Every lookup reads the same ClientCosmeticState and ClientCosmeticModelCache
 * singletons. It uses the local accessors when method_7340 is true and the UUID-keyed ones
 * otherwise.
 */
package io.github.jalrovia.manas_cosmetics.mixin;

import io.github.jalrovia.manas_cosmetics.api.CosmeticDefinition;
import io.github.jalrovia.manas_cosmetics.api.CosmeticSlot;
import io.github.jalrovia.manas_cosmetics.api.WeaponType;
import io.github.jalrovia.manas_cosmetics.api.WeaponTypeChecker;
import io.github.jalrovia.manas_cosmetics.client.ClientCosmeticState;
import io.github.jalrovia.manas_cosmetics.client.renderer.ClientCosmeticModelCache;
import io.github.jalrovia.manas_cosmetics.client.renderer.CosmeticLayer;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_583;
import net.minecraft.class_811;
import net.minecraft.class_989;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides the vanilla item-in-hand rendered by {@link class_989} for any
 * arm being claimed by an equipped weapon cosmetic.
 *
 * <p>The set of claimed arms is computed by
 * {@link CosmeticLayer#weaponCosmeticArm(class_1309, WeaponType, boolean)},
 * the same arm resolution the renderer uses to decide placement.
 *
 * <p><strong>Shield HIDE_EQUIPMENT</strong> hides the vanilla shield item when a
 * shield cosmetic is equipped and its hide flag is on.
 *
 * <p>The preview player is gated by {@code method_7340()}; remote
 * players are looked up in {@link ClientCosmeticState} under their
 * {@link UUID}.
 */
@Mixin(class_989.class)
public class MixinItemInHandLayer<T extends class_1309, M extends class_583<T>> {

    /**
     * The descriptor has to match the target method exactly. cancellable is needed because each
     * hiding path calls ci.cancel().
     */
    @Inject(
            method = "method_4192(Lnet/minecraft/class_1309;Lnet/minecraft/class_1799;Lnet/minecraft/class_811;Lnet/minecraft/class_1306;Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void manas_cosmetics$hideArmItemForCosmetic(class_1309 entity, class_1799 stack,
                                                         class_811 displayContext,
                                                         class_1306 arm, class_4587 poseStack,
                                                         class_4597 buffer, int packedLight,
                                                         CallbackInfo ci) {
        // Entities that are not class_1657 keep vanilla rendering. The pattern binds player for
        // every later check.
        if (!(entity instanceof class_1657 player)) return;
        // Stacks for which method_7960 is true are left to vanilla before any cosmetic state is
        // read.
        if (stack.method_7960()) return;

        // For the preview player, the arm given by previewWeaponArm is hidden before any equipped
        // state is consulted, so it hides even when nothing is equipped.
        if (player.method_7340() && arm == CosmeticLayer.previewWeaponArm(player)) {
            ci.cancel();
            return;
        }

        UUID uuid = player.method_5667();
        ClientCosmeticState state = ClientCosmeticState.get();
        ClientCosmeticModelCache cache = ClientCosmeticModelCache.get();

        // A held shield that has a shield cosmetic returns here in both branches, so the
        // weapon-arm loops below never see it. The vanilla shield is hidden only when the hide
        // flag is on. Otherwise it renders, even if a weapon cosmetic would resolve to this arm.
        if (WeaponTypeChecker.matches(stack, WeaponType.SHIELD)
                && manas_cosmetics$hasShieldCosmetic(player, uuid, state, cache)) {
            if (manas_cosmetics$shieldHideOn(player, uuid, state)) {
                ci.cancel();
            }
            return;
        }

        // Slot-based weapon cosmetics: an id that has no definition in the cache is skipped rather
        // than hiding the item. The definition's weaponType, together with the slot's force flag,
        // decides the claimed arm.
        for (CosmeticSlot slot : CosmeticSlot.values()) {
            if (!slot.isWeaponSlot()) continue;
            Optional<String> cosmeticId = player.method_7340()
                    ? state.getEquipped(slot)
                    : state.getEquippedForPlayer(uuid, slot);
            if (cosmeticId.isEmpty()) continue;
            Optional<CosmeticDefinition> defOpt = cache.getDefinition(cosmeticId.get());
            if (defOpt.isEmpty()) continue;
            CosmeticDefinition def = defOpt.get();

            // The force flag is read per slot, not per weapon type, for this pass.
            boolean force = player.method_7340()
                    ? state.isForceEquip(slot)
                    : state.isForceEquipForPlayer(uuid, slot);
            // When weaponCosmeticArm resolves to the same arm as the one being rendered, the item
            // is hidden. A slot cosmetic resolving to the other arm leaves this arm's item
            // visible.
            if (CosmeticLayer.weaponCosmeticArm(player, def.weaponType(), force) == arm) {
                ci.cancel();
                return;
            }
        }

        // Hide the vanilla item for every equipped weapon type that resolves to this arm.
        Map<WeaponType, String> weaponMap = player.method_7340()
                ? state.getAllEquippedWeapon()
                : state.getAllEquippedWeaponForPlayer(uuid);
        // The map keys already give the weapon type, so only the presence of a cached definition
        // is checked. Force comes from the per-weapon-type flag.
        for (Map.Entry<WeaponType, String> entry : weaponMap.entrySet()) {
            WeaponType wt = entry.getKey();
            if (cache.getDefinition(entry.getValue()).isEmpty()) continue;
            boolean force = player.method_7340()
                    ? state.isForceEquipWeapon(wt)
                    : state.isForceEquipWeaponForPlayer(uuid, wt);
            if (CosmeticLayer.weaponCosmeticArm(player, wt, force) == arm) {
                ci.cancel();
                return;
            }
        }
    }

    /**
     * Returns true if the map's SHIELD id resolves in the cache, or if any weapon slot holds a
     * cached definition whose weaponType is SHIELD. A SHIELD id missing from the cache counts as
     * no shield cosmetic.
     */
    @Unique
    private boolean manas_cosmetics$hasShieldCosmetic(class_1657 player, UUID uuid,
                                                      ClientCosmeticState state,
                                                      ClientCosmeticModelCache cache) {
        Map<WeaponType, String> weaponMap = player.method_7340()
                ? state.getAllEquippedWeapon()
                : state.getAllEquippedWeaponForPlayer(uuid);
        String shieldId = weaponMap.get(WeaponType.SHIELD);
        if (shieldId != null && cache.getDefinition(shieldId).isPresent()) return true;
        for (CosmeticSlot slot : CosmeticSlot.values()) {
            if (!slot.isWeaponSlot()) continue;
            Optional<String> id = player.method_7340()
                    ? state.getEquipped(slot)
                    : state.getEquippedForPlayer(uuid, slot);
            if (id.isEmpty()) continue;
            Optional<CosmeticDefinition> def = cache.getDefinition(id.get());
            if (def.isPresent() && def.get().weaponType() == WeaponType.SHIELD) return true;
        }
        return false;
    }

    /**
     * Reads the SHIELD weapon-type hide flag. This flag also governs shields found through a
     * weapon slot in hasShieldCosmetic.
     */
    @Unique
    private boolean manas_cosmetics$shieldHideOn(class_1657 player, UUID uuid, ClientCosmeticState state) {
        return player.method_7340()
                ? state.isHideEquipmentWeapon(WeaponType.SHIELD)
                : state.isHideEquipmentWeaponForPlayer(uuid, WeaponType.SHIELD);
    }
}
