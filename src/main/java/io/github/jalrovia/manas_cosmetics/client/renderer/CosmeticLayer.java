package io.github.jalrovia.manas_cosmetics.client.renderer;

import io.github.jalrovia.manas_cosmetics.api.CosmeticDefinition;
import io.github.jalrovia.manas_cosmetics.api.CosmeticSlot;
import io.github.jalrovia.manas_cosmetics.api.OrbitMotion;
import io.github.jalrovia.manas_cosmetics.api.WeaponType;
import io.github.jalrovia.manas_cosmetics.api.WeaponTypeChecker;
import io.github.jalrovia.manas_cosmetics.client.ClientCosmeticState;
import io.github.jalrovia.manas_cosmetics.client.FirstPersonPreviewContext;
import io.github.jalrovia.manas_cosmetics.client.PersonalTransforms;
import io.github.jalrovia.manas_cosmetics.client.PreviewRenderContext;
import io.github.jalrovia.manas_cosmetics.client.WardrobeClientConfig;
import io.github.jalrovia.manas_cosmetics.core.bbmodel.BBModelData;
import io.github.jalrovia.manas_cosmetics.core.bbmodel.PlayerAnimContext;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1087;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1839;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_572;
import net.minecraft.class_583;
import net.minecraft.class_630;
import net.minecraft.class_746;
import net.minecraft.class_761;
import net.minecraft.class_7833;
import net.minecraft.class_811;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders equipped cosmetics on a player that is already being rendered.
 *
 * <p>The layer runs inside the parent model's transform chain, so humanoid parts can be used
 * as anchors: a chestplate is attached with {@code field_3391.method_22703(ps)}, a helmet with
 * the head part, weapons with the arm parts, and so on.</p>
 */
public final class CosmeticLayer<T extends class_1657, M extends class_583<T>> extends class_3887<T, M> {

    /**
     * The key is the cosmetic id, and the value holds one location per texture index. Entries are
     * created once and stay until evictTexture removes them.
     */
    private static final Map<String, class_2960[]> TEXTURE_CACHE = new ConcurrentHashMap<>();
    /** Cube inflate used for equipment slots (chestplate, helmet, legs, boots, armor set). */
    private static final float CHESTPLATE_CUBE_DILATE = 0.25f;
    /** Non-local players farther than this from the camera get no cosmetics. */
    private static final double MAX_RENDER_DISTANCE = 64.0;
    /**
     * This is stored squared so the per-player cull needs no square root.
     */
    private static final double MAX_RENDER_DISTANCE_SQ = MAX_RENDER_DISTANCE * MAX_RENDER_DISTANCE;

    /** Offset from an arm part's pivot X to the arm cube's centre X. */
    private static final float ARM_CUBE_OUTBOARD = 1.0f;
    /** Minimum Y extent of a cube to count as an arm-wrap cube. */
    private static final float WRAP_MIN_Y_EXTENT = 8;
    /** Minimum X extent of a cube to count as an arm-wrap cube. */
    private static final float WRAP_MIN_X_EXTENT = 1.5f;
    /**
     * Largest arm recentre applied; also the pivot X an arm bone must pass to count as
     * belonging to a side.
     */
    private static final float MAX_ARM_RECENTER = 2.5f;

    /** Cube inflate for a slot: equipment slots get {@link #CHESTPLATE_CUBE_DILATE}, the rest none. */
    private static float slotCubeDilate(CosmeticSlot slot) {
        // The inflate is 0.25 model units for equipment slots and 0 for every other slot.
        return switch (slot) {
            case CHESTPLATE, HELMET, LEGS, BOOTS, ARMOR_SET -> CHESTPLATE_CUBE_DILATE;
            default -> 0.0f;
        };
    }

    /**
     * Client-local "preview-only" cosmetic id.
     *
     * <p>When non-null, {@link #method_4199} skips every equipped cosmetic of the local player
     * and renders only this definition, as if it were equipped.
     */
    private static volatile String previewOnlyCosmeticId = null;

    public static void setPreviewOnly(String cosmeticId) {
        previewOnlyCosmeticId = cosmeticId;
    }

    public static void clearPreviewOnly() {
        previewOnlyCosmeticId = null;
    }

    /**
     * Client-local "preview-overlay" cosmetic id.
     *
     * <p>Unlike {@link #previewOnlyCosmeticId} (which shows ONLY the preview cosmetic), this
     * renders a cosmetic on top of the local player's equipped ones, while suppressing the
     * equipped cosmetics it would replace. Only used while {@link PreviewRenderContext} is active.
     */
    private static volatile String previewOverlayCosmeticId = null;

    public static void setPreviewOverlay(String cosmeticId) {
        previewOverlayCosmeticId = cosmeticId;
    }

    public static void clearPreviewOverlay() {
        previewOverlayCosmeticId = null;
    }

    /**
     * The real equipped {@link CosmeticSlot}s an overlay in {@code overlaySlot} should
     * suppress — a chestplate/helmet/legs/boots overlay replaces that exact piece and the armor
     * set, an {@code ARMOR_SET} overlay replaces the whole set. Other slots replace only themselves.
     */
    private static Set<CosmeticSlot> slotsSuppressedByOverlay(CosmeticSlot overlaySlot) {
        // A null slot suppresses nothing.
        if (overlaySlot == null) return Set.of();
        return switch (overlaySlot) {
            case ARMOR_SET -> EnumSet.of(CosmeticSlot.ARMOR_SET, CosmeticSlot.HELMET,
                    CosmeticSlot.CHESTPLATE, CosmeticSlot.LEGS, CosmeticSlot.BOOTS);
            case CHESTPLATE, HELMET, LEGS, BOOTS -> EnumSet.of(overlaySlot, CosmeticSlot.ARMOR_SET);
            default -> EnumSet.of(overlaySlot);
        };
    }

    /** PRESENTATION-ONLY: slots to hide during player-preview rendering. */
    public static Set<CosmeticSlot> previewOverlaySuppressedSlots() {
        if (!PreviewRenderContext.isActive()) return Set.of();
        // The id is read once because the field is volatile and may be cleared between checks. The
        // same pattern appears in the two methods below.
        String id = previewOverlayCosmeticId;
        if (id == null) return Set.of();
        CosmeticDefinition def = ClientCosmeticModelCache.get().getDefinition(id).orElse(null);
        if (def == null) return Set.of();
        return slotsSuppressedByOverlay(def.slot());
    }

    /**
     * PRESENTATION-ONLY: whether {@code armorSlot} should be hidden during a player-preview
     * frame because the preview overlay (a) targets {@code armorSlot}, {@code ARMOR_SET}, or
     * {@code ABOVE_HEAD} for the helmet, AND (b) has {@code hideEquipment} set for the overlay
     * slot. Returns {@code false} outside a preview frame.
     */
    public static boolean previewOverlayHidesArmor(CosmeticSlot armorSlot) {
        if (!PreviewRenderContext.isActive()) return false;
        String id = previewOverlayCosmeticId;
        if (id == null) return false;
        CosmeticDefinition def = ClientCosmeticModelCache.get().getDefinition(id).orElse(null);
        if (def == null) return false;
        // Overlay targets this armor slot, the whole armor set, or sits above the head (helmet).
        boolean covers = def.slot() == armorSlot
                || def.slot() == CosmeticSlot.ARMOR_SET
                || (def.slot() == CosmeticSlot.ABOVE_HEAD && armorSlot == CosmeticSlot.HELMET);
        // For example, an ABOVE_HEAD overlay hides only the real helmet, and never chestplate,
        // legs or boots.
        if (!covers) return false;
        // Hide this real armor slot only if hideEquipment is set on the overlay slot.
        return ClientCosmeticState.get().isHideEquipment(def.slot());
    }

    /**
     * PRESENTATION-ONLY: during a player-preview frame with an active WEAPON-slot overlay,
     * return the arm the overlay weapon renders in — or {@code null} if no weapon overlay is
     * active or we're outside a preview frame.
     */
    public static class_1306 previewWeaponArm(class_1657 player) {
        if (!PreviewRenderContext.isActive()) return null;
        String id = previewOverlayCosmeticId;
        if (id == null) return null;
        CosmeticDefinition def = ClientCosmeticModelCache.get().getDefinition(id).orElse(null);
        if (def == null || def.slot() != CosmeticSlot.WEAPON) return null;
        // Same arm resolution as the forced render path, so the result matches where the cosmetic
        // draws: a shield in the hand holding one, any other weapon in the main arm.
        class_1306 held = def.weaponType() == WeaponType.SHIELD ? armHoldingWeapon(player, WeaponType.SHIELD) : null;
        // Otherwise this falls back to the force-equip arm, so it never returns null once a
        // weapon overlay is active.
        return held != null ? held : forceEquipArm(player, def.weaponType());
    }

    private final ClientCosmeticModelCache modelCache;

    public CosmeticLayer(class_3883<T, M> renderer, ClientCosmeticModelCache modelCache) {
        super(renderer);
        this.modelCache = modelCache;
    }

    @Override
    public void method_4199(class_4587 poseStack, class_4597 bufferSource, int packedLight,
                            T player, float limbSwing, float limbSwingAmount,
                            float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Worn-draw deferral is set per player for this render and always reset afterwards.
        BBModelRenderer.setWornDefer(!player.method_5799());
        // Every exit below, including the early returns for the preview-only path and the distance
        // cull, passes through the finally block. That block resets the worn-draw deferral, so the
        // flag set just above never leaks into the next player rendered.
        try {
        UUID uuid = player.method_5667();
        ClientCosmeticState state = ClientCosmeticState.get();

        // Preview-only: the local player draws only the preview cosmetic and nothing else.
        String previewOnlyId = previewOnlyCosmeticId;
        // The volatile field is read once into a local, so a concurrent setPreviewOnly or
        // clearPreviewOnly cannot change the id between this null check and the draw.
        if (previewOnlyId != null && player.method_7340()) {
            renderForcedCosmetic(poseStack, bufferSource, packedLight, player, partialTick, ageInTicks,
                    previewOnlyId);
            return;
        }

        // Preview overlay: drawn on top of the local player's equipped cosmetics during a preview
        // frame. The equipped cosmetics in the slots it replaces are skipped in the loops below.
        String overlayId = previewOverlayCosmeticId;
        CosmeticDefinition overlayDef = null;
        Set<CosmeticSlot> suppressedSlots = Set.of();
        WeaponType previewWeaponType = null;
        // The overlay applies only to the local player, and only while PreviewRenderContext is
        // active. In every other case suppressedSlots stays empty and previewWeaponType stays
        // null, so both loops draw the equipped cosmetics unchanged.
        if (player.method_7340() && overlayId != null && PreviewRenderContext.isActive()) {
            overlayDef = modelCache.getDefinition(overlayId).orElse(null);
            if (overlayDef != null) {
                suppressedSlots = slotsSuppressedByOverlay(overlayDef.slot());
                if (overlayDef.slot() == CosmeticSlot.WEAPON)
                    previewWeaponType = overlayDef.weaponType();
            }
        }

        // The distance cull applies only to other players; the local player is never culled. When
        // there is no camera, nothing is culled.
        if (!player.method_7340()) {
            class_4184 cam = class_310.method_1551().field_1773.method_19418();
            if (cam != null) {
                double dx = player.method_23317() - cam.method_19326().field_1352;
                double dy = player.method_23318() - cam.method_19326().field_1351;
                double dz = player.method_23321() - cam.method_19326().field_1350;
                // Squared distances are compared, so no square root is taken. The limit is 64 * 64
                // = 4096, so a player at dx = 40, dy = 0, dz = 50 (1600 + 2500 = 4100) is skipped.
                if (dx * dx + dy * dy + dz * dz > MAX_RENDER_DISTANCE_SQ) return;
            }
        }

        // First weapon cosmetic drawn (and its arm), used for the nocked-arrow overlay after the loops.
        class_1306 weaponCosmeticDrawnArm = null;
        BBModelData weaponCosmeticDrawnModel = null;

        // Slots are visited in CosmeticSlot declaration order, which is also the draw order within
        // a frame.
        for (CosmeticSlot slot : CosmeticSlot.values()) {
            // Slots replaced by the preview overlay are drawn by the overlay instead.
            if (suppressedSlots.contains(slot)) continue;
            // PET has no mount on the player model and is never drawn here.
            Optional<String> equipped = player.method_7340()
                    ? state.getEquipped(slot)
                    : state.getEquippedForPlayer(uuid, slot);
            // The suppression check above runs first, so a slot replaced by the overlay is skipped
            // even when nothing is equipped in it.
            if (equipped.isEmpty() || slot == CosmeticSlot.PET) continue;

            if (slot == CosmeticSlot.AURA) {
                renderAura(poseStack, bufferSource, packedLight, player, partialTick, ageInTicks,
                        modelCache.getDefinition(equipped.get()).orElse(null));
                continue;
            }

            if (slot == CosmeticSlot.WEAPON_AURA) {
                boolean force = player.method_7340()
                        ? state.isForceEquip(slot) : state.isForceEquipForPlayer(uuid, slot);
                renderWeaponAura(poseStack, bufferSource, packedLight, player, uuid, partialTick, ageInTicks,
                        modelCache.getDefinition(equipped.get()).orElse(null), force);
                continue;
            }

            String id = equipped.get();
            Optional<CosmeticDefinition> defOpt = modelCache.getDefinition(id);
            Optional<BBModelData> modelOpt = modelCache.getModel(id);
            if (defOpt.isEmpty() || modelOpt.isEmpty()) continue;

            CosmeticDefinition def = PersonalTransforms.apply(uuid, defOpt.get());
            BBModelData model = modelOpt.get();
            // Typed weapon cosmetics draw in the hand holding a matching weapon; with force equip
            // they draw in a default hand even without one; otherwise they are skipped.
            class_1306 weaponArm = player.method_6068();
            // A weapon type of ANY skips the hand matching and keeps the main arm. Only typed
            // weapon cosmetics can be dropped by the continue below.
            if (slot.isWeaponSlot() && def.weaponType() != WeaponType.ANY) {
                boolean force = player.method_7340()
                        ? state.isForceEquip(slot) : state.isForceEquipForPlayer(uuid, slot);
                class_1306 held = armHoldingWeapon(player, def.weaponType());
                if (held != null) {
                    weaponArm = held;
                } else if (force) {
                    weaponArm = forceEquipArm(player, def.weaponType());
                } else {
                    continue;
                }
            }
            class_2960[] textures = getOrUploadTextures(id, model);

            // Animation time is in seconds at 20 ticks per second, so ageInTicks 50 gives 2.5.
            float animTime = ageInTicks / 20.0f;
            PlayerAnimContext animCtx = orbitAnimContext(def, model,
                    PlayerAnimContext.fromPlayer(player, animTime));

            if (slot == CosmeticSlot.CHESTPLATE && hasArmBones(model)) {
                renderChestplateWithArmBinding(poseStack, bufferSource, packedLight, player,
                        partialTick, model, def, textures, animTime, animCtx);
                continue;
            }

            if (slot == CosmeticSlot.ARMOR_SET) {
                renderArmorSet(poseStack, bufferSource, packedLight, player,
                        partialTick, model, def, textures, animTime, animCtx);
                continue;
            }

            // Only the first weapon cosmetic drawn is recorded, counting this loop before the
            // per-type loop. Later weapons never move the nocked-arrow overlay.
            if (slot.isWeaponSlot() && weaponCosmeticDrawnArm == null) {
                weaponCosmeticDrawnArm = weaponArm;
                weaponCosmeticDrawnModel = model;
            }
            // Bow-draw for any weapon-slot cosmetic: switch to the draw clip while the bow is pulled.
            BowDrawAnimation.Applied bowPull = slot.isWeaponSlot()
                    ? BowDrawAnimation.resolve(model, player, weaponArm, animTime) : null;
            // bowPull is non-null only for weapon slots while the bow is being pulled. It both
            // switches the clip and supplies the time used in the render call below.
            if (bowPull != null) animCtx = animCtx.withState(bowPull.clipName());
            // This is matched by the method_22909 at the end of the iteration. A continue placed
            // between the two would leave poseStack unbalanced.
            poseStack.method_22903();
            if (slot.isWeaponSlot()) {
                // applyWeaponPlacement returns true when it placed a blocking shield itself; then
                // the throw flip, def transform and auto-orient are skipped.
                boolean guarded = applyWeaponPlacement(poseStack, player, method_17165(),
                        def.weaponType(), weaponArm, model, def);
                // A guarded shield already carries its own placement and scale, so applying the
                // definition transform again would apply its scale twice.
                if (!guarded) {
                    applyThrowSpearFlip(poseStack, player);
                    applyDefTransform(poseStack, def);
                    applyAutoOrient(poseStack, def, model);
                    // An off-hand shield is turned 180° so it faces the same way as a main-hand one.
                    if (def.weaponType() == WeaponType.SHIELD && weaponArm == class_1306.field_6182)
                        applyOffhandShieldFlip(poseStack, model);
                }
            } else {
                applySlotTransform(poseStack, slot, player, partialTick, method_17165(), model, def);
                applyDefTransform(poseStack, def);
                applyAutoOrient(poseStack, def, model);
            }
            // Ground effects go through emitGround (deferred to the world pass when active); a bow
            // being drawn shows its arrow; everything else renders with the arrow hidden.
            if (slot == CosmeticSlot.GROUND) {
                // GROUND is keyed by player and slot, the same as normal renders, so its
                // transitions are kept per player.
                emitGround(poseStack, bufferSource, packedLight, model, textures, animTime, animCtx, slotCubeDilate(slot), uuid + ":" + slot, player);
            } else if (bowPull != null) {
                BBModelRenderer.render(poseStack, bufferSource, packedLight, model, textures, bowPull.time(), animCtx,
                        BowDrawAnimation.arrowVisibility(model, true), slotCubeDilate(slot));
            } else {
                // Keyed per player and slot.
                BBModelRenderer.render(poseStack, bufferSource, packedLight, model, textures, animTime, animCtx,
                        BowDrawAnimation.arrowVisibility(model, false), slotCubeDilate(slot), uuid + ":" + slot);
            }
            poseStack.method_22909();
        }

        // Per-type weapon cosmetics: each draws in the hand holding a matching weapon, or in a
        // default hand when force-equipped; otherwise it is skipped.
        Map<WeaponType, String> weaponEquipped = player.method_7340()
                ? state.getAllEquippedWeapon()
                : state.getAllEquippedWeaponForPlayer(uuid);
        // Entries are keyed by weapon type, so at most one cosmetic is drawn per type. Their order
        // follows the map returned by the state.
        for (Map.Entry<WeaponType, String> wEntry : weaponEquipped.entrySet()) {
            WeaponType wt = wEntry.getKey();
            // A preview weapon overlay replaces the equipped weapon of the same hand role
            // (shield vs. non-shield).
            if (previewWeaponType != null && (wt == WeaponType.SHIELD) == (previewWeaponType == WeaponType.SHIELD)) continue;
            String id = wEntry.getValue();
            Optional<CosmeticDefinition> defOpt = modelCache.getDefinition(id);
            Optional<BBModelData> modelOpt = modelCache.getModel(id);
            if (defOpt.isEmpty() || modelOpt.isEmpty()) continue;

            CosmeticDefinition def = PersonalTransforms.apply(uuid, defOpt.get());
            boolean force = player.method_7340()
                    ? state.isForceEquipWeapon(wt) : state.isForceEquipWeaponForPlayer(uuid, wt);
            // The arm and force rules here match the typed-weapon branch of the slot loop. A
            // cosmetic with no matching item and no force equip is not drawn.
            class_1306 held = armHoldingWeapon(player, wt);
            class_1306 weaponArm;
            if (held != null) {
                weaponArm = held;
            } else if (force) {
                weaponArm = forceEquipArm(player, wt);
            } else {
                continue;
            }

            class_2960[] textures = getOrUploadTextures(id, modelOpt.get());

            // Track the first weapon cosmetic drawn for the nocked-arrow overlay.
            if (weaponCosmeticDrawnArm == null) {
                weaponCosmeticDrawnArm = weaponArm;
                weaponCosmeticDrawnModel = modelOpt.get();
            }

            // This is matched by the method_22909 after the render call, and the continue
            // statements above all run before it.
            poseStack.method_22903();
            boolean guarded = applyWeaponPlacement(poseStack, player, method_17165(), wt, weaponArm,
                    modelOpt.get(), def);
            if (!guarded) {
                applyThrowSpearFlip(poseStack, player);
                applyDefTransform(poseStack, def);
                applyAutoOrient(poseStack, def, modelOpt.get());
                // Off-hand shield faces forward like a main-hand one (see main loop).
                if (wt == WeaponType.SHIELD && weaponArm == class_1306.field_6182)
                    applyOffhandShieldFlip(poseStack, modelOpt.get());
            }
            // While a bow is drawn, use its draw clip and show the arrow; otherwise hide the arrow.
            float animTime = ageInTicks / 20.0f;
            PlayerAnimContext animCtx = PlayerAnimContext.fromPlayer(player, animTime);
            // This loop uses a fresh context without orbitAnimContext, so only the bow-draw clip
            // can change the state.
            BowDrawAnimation.Applied pull = BowDrawAnimation.resolve(modelOpt.get(), player, weaponArm, animTime);
            if (pull != null) animCtx = animCtx.withState(pull.clipName());
            BBModelRenderer.render(poseStack, bufferSource, packedLight, modelOpt.get(), textures,
                    pull != null ? pull.time() : animTime, animCtx,
                    BowDrawAnimation.arrowVisibility(modelOpt.get(), pull != null));
            poseStack.method_22909();
        }

        // Nocked arrow for a weapon cosmetic: only on a humanoid model, only while the player is
        // drawing a bow in that arm, and only if the cosmetic has no arrow bone of its own.
        if (weaponCosmeticDrawnArm != null
                && !BowDrawAnimation.hasArrowBone(weaponCosmeticDrawnModel)
                && method_17165() instanceof class_572<?> bowHumanoid
                && NockedArrowRenderer.isDrawingBowIn(player, weaponCosmeticDrawnArm)) {
            // The overlay is drawn once per player, after both loops, in the arm of the first
            // weapon cosmetic drawn.
            NockedArrowRenderer.renderThirdPerson(poseStack, bufferSource, packedLight,
                    player, bowHumanoid, weaponCosmeticDrawnArm);
        }
        // Preview overlay: drawn through the forced path, after the slots it replaces were skipped.
        if (overlayDef != null) {
            // The overlay is drawn last, so it lands on top of everything drawn in the loops.
            renderForcedCosmetic(poseStack, bufferSource, packedLight, player, partialTick, ageInTicks, overlayId);
        }
        } finally {
            // The reset runs even when a render call throws.
            BBModelRenderer.setWornDefer(false);
        }
    }

    /**
     * Draw an aura now, or queue it for the world pass when one is active and the player is not
     * in the state checked by {@code method_5799}.
     */
    private static void emitAura(class_4587 poseStack, class_4597 bufferSource, int packedLight,
                                 float animTime, CosmeticDefinition def, class_1657 player,
                                 float partialTick, float[] velocity) {
        // Queuing uses the same method_5799 test as setWornDefer in method_4199, so an aura is
        // deferred exactly when the worn draw is deferred.
        if (DeferredWorldFx.isWorldRenderActive() && !player.method_5799()) {
            DeferredWorldFx.enqueue(poseStack,
                    (ps, buffers) -> AuraRenderer.render(ps, buffers, packedLight, animTime, def, player, partialTick, velocity));
        } else {
            AuraRenderer.render(poseStack, bufferSource, packedLight, animTime, def, player, partialTick, velocity);
        }
    }

    private static void emitGround(class_4587 poseStack, class_4597 bufferSource, int packedLight,
                                   BBModelData model, class_2960[] textures, float animTime,
                                   PlayerAnimContext animCtx, float dilate, String transitionKey, class_1657 owner) {
        // Ground-decal mode is switched on and off inside the draw itself, so it brackets the
        // render whether the draw runs now or later from the queue. The finally block keeps the
        // mode from staying on if the render throws.
        DeferredWorldFx.Draw draw = (ps, buffers) -> {
            BBModelRenderer.setGroundDecalMode(true);
            try {
                BBModelRenderer.render(ps, buffers, packedLight, model, textures, animTime, animCtx, null, dilate, transitionKey);
            } finally {
                BBModelRenderer.setGroundDecalMode(false);
            }
        };
        // A queued draw receives poseStack at enqueue time, while an immediate draw renders into
        // the caller's bufferSource.
        if (DeferredWorldFx.isWorldRenderActive() && !owner.method_5799()) {
            DeferredWorldFx.enqueue(poseStack, draw);
        } else {
            draw.render(poseStack, bufferSource);
        }
    }

    /** Flush queued world effects into the client's main buffer source. */
    public static void drainDeferredWorldEffects() {
        // Queued effects render only when this is called; until then they stay in DeferredWorldFx.
        DeferredWorldFx.drain(class_310.method_1551().method_22940().method_23000());
    }

    /** Render one model cosmetic in its slot (forced/preview path). */
    private void renderBBModelCosmetic(class_4587 poseStack, class_4597 bufferSource, int packedLight,
                                       T player, float partialTick, float ageInTicks, CosmeticSlot slot,
                                       CosmeticDefinition def, BBModelData model, class_2960[] textures) {
        // This is the forced and preview path: it has no force-equip check and no transition key,
        // and any non-shield weapon goes to the main arm.
        float animTime = ageInTicks / 20.0f;
        PlayerAnimContext animCtx = orbitAnimContext(def, model, PlayerAnimContext.fromPlayer(player, animTime));
        if (slot == CosmeticSlot.CHESTPLATE && hasArmBones(model)) {
            renderChestplateWithArmBinding(poseStack, bufferSource, packedLight, player, partialTick, model, def,
                    textures, animTime, animCtx);
            return;
        }
        if (slot == CosmeticSlot.ARMOR_SET) {
            renderArmorSet(poseStack, bufferSource, packedLight, player, partialTick, model, def, textures,
                    animTime, animCtx);
            return;
        }
        poseStack.method_22903();
        if (slot.isWeaponSlot()) {
            // A shield goes to the hand holding one, otherwise to the off hand.
            class_1306 weaponArm = player.method_6068();
            // A shield goes to the hand that holds one, otherwise to the opposite of the main arm.
            // This is the same default forceEquipArm gives.
            if (def.weaponType() == WeaponType.SHIELD) {
                class_1306 held = armHoldingWeapon(player, WeaponType.SHIELD);
                weaponArm = held != null ? held : player.method_6068().method_5928();
            }
            boolean guarded = applyWeaponPlacement(poseStack, player, method_17165(), def.weaponType(), weaponArm,
                    model, def);
            if (!guarded) {
                applyThrowSpearFlip(poseStack, player);
                applyDefTransform(poseStack, def);
                applyAutoOrient(poseStack, def, model);
                if (def.weaponType() == WeaponType.SHIELD && weaponArm == class_1306.field_6182)
                    applyOffhandShieldFlip(poseStack, model);
            }
        } else {
            applySlotTransform(poseStack, slot, player, partialTick, method_17165(), model, def);
            applyDefTransform(poseStack, def);
            applyAutoOrient(poseStack, def, model);
        }
        // GROUND passes a null transition key here, unlike the equipped path, which keys by player
        // and slot.
        if (slot == CosmeticSlot.GROUND) {
            emitGround(poseStack, bufferSource, packedLight, model, textures, animTime, animCtx, slotCubeDilate(slot),
                    null, player);
        } else {
            BBModelRenderer.render(poseStack, bufferSource, packedLight, model, textures, animTime, animCtx, null,
                    slotCubeDilate(slot));
        }
        poseStack.method_22909();
    }

    private static void renderAura(class_4587 poseStack, class_4597 bufferSource, int packedLight,
                                   class_1657 player, float partialTick, float ageInTicks, CosmeticDefinition def) {
        // Body yaw is interpolated between the previous and current yaw by partialTick, so the
        // aura turns smoothly between ticks.
        float bodyYaw = class_3532.method_17821(partialTick, player.field_6220, player.field_6283);
        poseStack.method_22903();
        // Back to the player's feet: undo the renderer's 0.9375 scale and flip, then face the body yaw.
        poseStack.method_46416(0.0f, 1.501f, 0.0f);
        // 1.0666667 is 1 / 0.9375, which cancels the player renderer's 0.9375 scale. The 1.501
        // offset above places the origin back at the feet.
        float inv = 1.0666667f;
        poseStack.method_22905(inv, inv, inv);
        poseStack.method_22905(-1.0f, -1.0f, 1.0f);
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(bodyYaw - 180.0f));
        // A null definition still renders, with no spec offset.
        float specOffset = def != null ? def.effectiveAuraSpec().offset() : 0.0f;
        if (specOffset != 0.0f) poseStack.method_46416(0.0f, specOffset, 0.0f);
        emitAura(poseStack, bufferSource, packedLight, ageInTicks / 20.0f, def, player, partialTick, null);
        poseStack.method_22909();
    }

    /**
     * Renders the local player's AURA and GROUND cosmetics at the player's interpolated feet
     * position relative to the camera, for when the player model itself is not rendered
     * (first-person camera, not sleeping). Slots hidden in first person are skipped.
     */
    public static void renderLocalPlayerFootAnchored(class_4587 poseStack, class_4597 bufferSource,
            class_4184 camera, float partialTick) {
        // With a null argument nothing is drawn; there is no exception.
        if (poseStack == null || bufferSource == null || camera == null) return;
        class_746 player = class_310.method_1551().field_1724;
        if (player == null) return;
        // When either check is true nothing is drawn here, because the body layer covers that
        // case.
        if (camera.method_19333() || player.method_6113()) {
            return;
        }
        ClientCosmeticState state = ClientCosmeticState.get();
        // A slot hidden in first person is treated as unequipped, so when both slots are hidden
        // the method returns before touching poseStack.
        Optional<String> auraId = WardrobeClientConfig.isFirstPersonHidden(CosmeticSlot.AURA) ? Optional.empty() : state.getEquipped(CosmeticSlot.AURA);
        Optional<String> groundId = WardrobeClientConfig.isFirstPersonHidden(CosmeticSlot.GROUND) ? Optional.empty() : state.getEquipped(CosmeticSlot.GROUND);
        if (auraId.isEmpty() && groundId.isEmpty()) return;
        ClientCosmeticModelCache cache = ClientCosmeticModelCache.get();
        // This is the same tick-to-seconds conversion as the layer path, so the auras stay in
        // phase between the two paths.
        float ageInTicks = player.field_6012 + partialTick;
        float animTime = ageInTicks / 20.0f;
        class_243 cam = camera.method_19326();
        // The position is interpolated from the previous tick's position to the current one by
        // partialTick, so the effect does not lag the camera.
        double px = class_3532.method_16436(partialTick, player.field_6014, player.method_23317());
        double py = class_3532.method_16436(partialTick, player.field_6036, player.method_23318());
        double pz = class_3532.method_16436(partialTick, player.field_5969, player.method_23321());
        // The light is sampled at the player's block position, because no packed light is passed
        // in here.
        int packedLight = class_761.method_23794(player.method_37908(), player.method_24515());

        poseStack.method_22903();
        // Coordinates are camera-relative: the camera position is subtracted from the player's
        // interpolated feet position.
        poseStack.method_22904(px - cam.field_1352, py - cam.field_1351, pz - cam.field_1350);
        auraId.flatMap(cache::getDefinition).ifPresent(auraDef -> {
            float specOffset = auraDef.effectiveAuraSpec().offset();
            poseStack.method_22903();
            if (specOffset != 0f) poseStack.method_46416(0f, specOffset, 0f);
            emitAura(poseStack, bufferSource, packedLight, animTime, auraDef, player, partialTick, null);
            poseStack.method_22909();
        });
        // GROUND: the pose is already at the player's feet; lift slightly above the surface.
        if (groundId.isPresent()) {
            CosmeticDefinition def = cache.getDefinition(groundId.get()).orElse(null);
            BBModelData model = cache.getModel(groundId.get()).orElse(null);
            if (def != null && model != null) {
                poseStack.method_22903();
                // The 0.03 block lift keeps the ground effect just above the surface.
                poseStack.method_46416(0f, 0.03f, 0f);
                applyDefTransform(poseStack, def);
                applyAutoOrient(poseStack, def, model);
                class_2960[] textures = getOrUploadTextures(groundId.get(), model);
                PlayerAnimContext animCtx = PlayerAnimContext.fromPlayer(player, animTime);
                emitGround(poseStack, bufferSource, packedLight, model, textures, animTime, animCtx, slotCubeDilate(CosmeticSlot.GROUND), String.valueOf(player.method_5667()) + ":" + CosmeticSlot.GROUND, player);
                poseStack.method_22909();
            }
        }
        poseStack.method_22909();
    }

    /**
     * First-person hook of {@code MixinItemInHandRenderer}: draws, in place of the item in
     * {@code hand}, the weapon cosmetic claiming that arm (resolved as {@code MixinItemInHandLayer}
     * does) or, while the editor's first-person page is open, the piece it edits. It sits where
     * vanilla holds the item, then is placed by the first-person values. Returns whether it drew,
     * i.e. whether the vanilla item is skipped.
     */
    public static boolean renderFirstPersonWeapon(class_1657 player, class_1268 hand, class_1799 stack,
            float tickDelta, float swingProgress, float equipProgress, class_4587 poseStack,
            class_4597 bufferSource, int packedLight) {
        class_1306 arm = hand == class_1268.field_5808 ? player.method_6068() : player.method_6068().method_5928();
        ClientCosmeticModelCache cache = ClientCosmeticModelCache.get();
        // Read once: the editor may clear it between checks.
        String id = FirstPersonPreviewContext.get();
        boolean preview = id != null;
        if (!preview) {
            // An empty hand keeps vanilla's bare arm, as third person keeps it empty.
            if (stack.method_7960() || WardrobeClientConfig.isFirstPersonHidden(CosmeticSlot.WEAPON)) return false;
            id = firstPersonWeaponId(player, arm);
            if (id == null) return false;
        }
        CosmeticDefinition def = cache.getDefinition(id).orElse(null);
        BBModelData model = cache.getModel(id).orElse(null);
        // The editor's piece goes where force equip would put it, whatever the hands hold.
        if (def == null || model == null || (preview && weaponCosmeticArm(player, def.weaponType(), true) != arm)) {
            return false;
        }
        float[] fp = def.effectiveFirstPerson();
        // The first-person values stand in for the world ones, so the auto-orient's grip alignment
        // gives way to a first-person offset just as it does to a world one.
        CosmeticDefinition placed = def.withTransform(Arrays.copyOfRange(fp, 6, 9), Arrays.copyOfRange(fp, 0, 3),
                Arrays.copyOfRange(fp, 3, 6));
        float animTime = (player.field_6012 + tickDelta) / 20.0f;
        PlayerAnimContext animCtx = PlayerAnimContext.fromPlayer(player, animTime);
        BowDrawAnimation.Applied pull = BowDrawAnimation.resolve(model, player, arm, animTime);
        if (pull != null) animCtx = animCtx.withState(pull.clipName());

        poseStack.method_22903();
        // Vanilla's place for a held item, so the cosmetic swings and lowers on a swap as the item
        // would: the swing's sway, the hand below the view, then the swing's turn.
        int side = arm == class_1306.field_6183 ? 1 : -1;
        float root = (float) Math.sqrt(swingProgress);
        float sway = (float) Math.sin(root * Math.PI);
        poseStack.method_46416(side * -0.4f * sway, 0.2f * (float) Math.sin(root * TWO_PI),
                -0.2f * (float) Math.sin(swingProgress * Math.PI));
        poseStack.method_46416(side * 0.56f, -0.52f - equipProgress * 0.6f, -0.72f);
        float turn = (float) Math.sin(swingProgress * swingProgress * Math.PI);
        poseStack.method_22907(new Quaternionf().rotateY((float) Math.toRadians(side * (45f - turn * 20f)))
                .rotateZ((float) Math.toRadians(side * sway * -20f)).rotateX((float) Math.toRadians(sway * -80f))
                .rotateY((float) Math.toRadians(side * -45f)));
        // The arrow rests in the hand, outside the cosmetic's own transform, as in third person.
        if (!BowDrawAnimation.hasArrowBone(model) && NockedArrowRenderer.isDrawingBowIn(player, arm)) {
            NockedArrowRenderer.renderFirstPerson(poseStack, bufferSource, packedLight, player,
                    arm == class_1306.field_6182);
        }
        applyDefTransform(poseStack, placed);
        applyAutoOrient(poseStack, placed, model);
        BBModelRenderer.render(poseStack, bufferSource, packedLight, model, getOrUploadTextures(id, model),
                pull != null ? pull.time() : animTime, animCtx, BowDrawAnimation.arrowVisibility(model, pull != null));
        poseStack.method_22909();
        return true;
    }

    /** The local player's weapon cosmetic claiming {@code arm}: a weapon slot's first, then a per-type one. */
    private static String firstPersonWeaponId(class_1657 player, class_1306 arm) {
        ClientCosmeticState state = ClientCosmeticState.get();
        ClientCosmeticModelCache cache = ClientCosmeticModelCache.get();
        for (CosmeticSlot slot : CosmeticSlot.values()) {
            if (!slot.isWeaponSlot()) continue;
            String id = state.getEquipped(slot).orElse(null);
            CosmeticDefinition def = id == null ? null : cache.getDefinition(id).orElse(null);
            if (def != null && weaponCosmeticArm(player, def.weaponType(), state.isForceEquip(slot)) == arm) return id;
        }
        for (Map.Entry<WeaponType, String> e : state.getAllEquippedWeapon().entrySet()) {
            if (cache.getDefinition(e.getValue()).isPresent()
                    && weaponCosmeticArm(player, e.getKey(), state.isForceEquipWeapon(e.getKey())) == arm) {
                return e.getValue();
            }
        }
        return null;
    }

    /** Velocity passed for a weapon aura emitter: none. */
    private static final float[] WEAPON_AURA_NO_VELOCITY = {0f, 0f, 0f};
    /**
     * 0.4 scale per block of weapon length, clamped to 0.12 to 1.2 below. A 2-block weapon gives
     * 0.8; a 4-block weapon would give 1.6 and is clamped to 1.2.
     */
    private static final float WEAPON_AURA_SCALE_PER_BLOCK = 0.4f;
    private static final float WEAPON_AURA_MIN_SCALE = 0.12f;
    private static final float WEAPON_AURA_MAX_SCALE = 1.2f;
    private static final float WEAPON_AURA_DEFAULT_LENGTH = 1.0f;
    /**
     * This is the fallback lift in blocks when no weapon cosmetic is visible or its blade length
     * is 0.
     */
    private static final float WEAPON_AURA_BLADE_LIFT = 0.35f;
    /**
     * The aura sits halfway up the blade, clamped to 0.15 to 1.5 blocks.
     */
    private static final float WEAPON_AURA_BLADE_LIFT_FRACTION = 0.5f;
    private static final float WEAPON_AURA_LIFT_MIN = 0.15f;
    private static final float WEAPON_AURA_LIFT_MAX = 1.5f;

    /**
     * PET_PREVIEW_SIDE is the sideways offset in blocks of a pet shown in the preview.
     */
    private static final float PET_PREVIEW_SIDE = 0.9f;

    /**
     * These are the region kinds returned by classifyRegion and dispatched in renderArmorSet.
     */
    private static final int SET_BODY = 0, SET_HEAD = 1, SET_ARM_R = 2, SET_ARM_L = 3, SET_LEG_R = 4, SET_LEG_L = 5;
    /** Hip bucket for a standing-entity cube: 0 = hip-up (body), 1 = left leg, 2 = right leg. */
    private static final int HIP_BUCKET_BODY = 0, HIP_BUCKET_LEG_L = 1, HIP_BUCKET_LEG_R = 2;
    /** Cube-centre Y separating body cubes from leg cubes on standing-entity bodies. */
    private static final float STANDING_ENTITY_HIP_Y = 12f;
    /** Cube-centre Y separating body cubes from arm cubes on standing-entity bodies. */
    private static final float STANDING_ENTITY_SHOULDER_Y = 22f;
    /**
     * SET_HEAD_BASE_Y is the target Y for head-region alignment, in blocks of the part's space.
     */
    private static final float SET_HEAD_BASE_Y = 0f;
    /**
     * Corrections smaller than 0.5 model units (1/32 block) are dropped, so near-aligned heads are
     * left alone.
     */
    private static final float SET_HEAD_ALIGN_EPSILON = 0.5f;
    /**
     * TWO_PI is 2π; the orbit motion divides it by a period in ticks.
     */
    private static final double TWO_PI = 6.283185307179586;
    /**
     * Guard-pose offsets are in blocks and the tilt is in degrees. At most 30° of head pitch
     * downward is followed.
     */
    private static final float SHIELD_GUARD_SIDE = 0.15f;
    private static final float SHIELD_GUARD_DOWN = 0.4f;
    private static final float SHIELD_GUARD_FORWARD = 0.35f;
    private static final float SHIELD_GUARD_TILT_DEG = -10f;
    private static final float SHIELD_GUARD_MAX_PITCH_DOWN_DEG = 30f;

    /**
     * WeaponCosmeticAnchor pairs a definition with its model. The model may be null when the model
     * is not loaded.
     */
    private static final class WeaponCosmeticAnchor {
        final CosmeticDefinition def;
        final BBModelData model;

        WeaponCosmeticAnchor(CosmeticDefinition def, BBModelData model) {
            this.def = def;
            this.model = model;
        }
    }

    private static float computeWeaponAuraBladeLift(BBModelData model, CosmeticDefinition def) {
        float bladeBBM = bladeLengthBBM(model);
        if (bladeBBM <= 0) return WEAPON_AURA_BLADE_LIFT;
        float scaleY = def != null ? def.scale()[1] : 1f;
        // The blade is measured in model units, 16 to a block, and scaled by the Y scale. For
        // example, 24 units at scale 1 gives 1.5 blocks, and the lift is 1.5 × 0.5 = 0.75.
        float bladeBlocks = bladeBBM * scaleY / 16f;
        return class_3532.method_15363(bladeBlocks * WEAPON_AURA_BLADE_LIFT_FRACTION, WEAPON_AURA_LIFT_MIN, WEAPON_AURA_LIFT_MAX);
    }

    /**
     * Weapon aura: drawn at the main hand, lifted along the visible weapon cosmetic's blade (or
     * an estimate from the held item) and scaled by the weapon's length.
     */
    private void renderWeaponAura(class_4587 poseStack, class_4597 bufferSource, int packedLight,
                           class_1657 player, UUID uuid, float partialTick, float ageInTicks, CosmeticDefinition def,
                           boolean forced) {
        // A null definition draws nothing.
        if (def == null) return;
        WeaponCosmeticAnchor anchor = visibleWeaponCosmeticModel(player, uuid);
        // Without force equip, the aura needs either a visible weapon cosmetic or a weapon-like
        // item in the main hand.
        if (!forced && anchor == null && !WeaponTypeChecker.isWeaponLike(player.method_6047())) return;
        // With no cosmetic anchor, the default lift is scaled by the item's type factor and its
        // third-person display scale. For example, a greatsword at display scale 1 gives 0.35 ×
        // 1.6 = 0.56.
        float bladeLift = anchor != null && anchor.model != null
                ? computeWeaponAuraBladeLift(anchor.model, anchor.def)
                : WEAPON_AURA_BLADE_LIFT * weaponAuraTypeLiftFactor(player.method_6047()) * heldItemDisplayScaleFactor(player);
        // The length is taken from the held weapon, or from its cosmetic, even when the lift came
        // from the visible-anchor path.
        float length = heldWeaponLengthBlocks(player);
        float scale = class_3532.method_15363(length * WEAPON_AURA_SCALE_PER_BLOCK, WEAPON_AURA_MIN_SCALE, WEAPON_AURA_MAX_SCALE);
        poseStack.method_22903();
        applyHandTransform(poseStack, player, method_17165(), player.method_6068());
        // The spec offset is added in blocks on top of the blade lift, before scaling, so the
        // scale below does not shrink it.
        poseStack.method_46416(0, bladeLift + def.effectiveAuraSpec().offset(), 0);
        poseStack.method_22905(scale, scale, scale);
        emitAura(poseStack, bufferSource, packedLight, ageInTicks / 20.0f, def, player, partialTick,
                WEAPON_AURA_NO_VELOCITY);
        poseStack.method_22909();
    }

    /**
     * isFlatAuthored counts a model as flat when its Y extent is no larger than both X and Z, ties
     * included. A 16×2×16 book is flat; a 2×16×2 staff is not. A model without cubes is never
     * flat.
     */
    public static boolean isFlatAuthored(BBModelData model) {
        if (!model.hasCubes()) return false;
        float[] b = model.cubeBounds(); // [minX,minY,minZ, maxX,maxY,maxZ]
        float x = b[3] - b[0];
        float y = b[4] - b[1];
        float z = b[5] - b[2];
        return y <= x && y <= z;
    }

    /** Per-category multiplier on the weapon aura lift, derived from the held weapon's type. */
    public static float weaponAuraTypeLiftFactor(class_1799 held) {
        WeaponType wt = WeaponTypeChecker.detect(held);
        // An undetected item type leaves the lift unchanged.
        if (wt == null) return 1.0f;
        return switch (wt) {
            case GREATSWORD, SCYTHE, SPEAR, LONGSWORD, HAMMER -> 1.6f;
            case MAGIC_STAFF -> 1.4f;
            case KODACHI, KUNAI, GAUNTLET, GRIMOIRE, SHIELD -> 0.7f;
            default -> 1.0f;
        };
    }

    private static float heldItemDisplayScaleFactor(class_1657 player) {
        class_1799 held = player.method_6047();
        // An empty hand uses factor 1 without querying the item model.
        if (held.method_7960()) return 1.0f;
        class_1087 bakedModel = class_310.method_1551().method_1480()
                .method_4019(held, player.method_37908(), player, 0);
        Vector3f s = bakedModel.method_4709().method_3503(
                class_811.field_4320).field_4285;
        float sy = s.y();
        // The third-person Y scale is normalised against 0.85 and clamped to 0.5 to 3. For
        // example, 0.85 gives 1 and 1.7 gives 2. A scale at or near 0 falls back to 1.
        return sy > 0.0001f ? class_3532.method_15363(sy / 0.85f, 0.5f, 3.0f) : 1.0f;
    }

    private float heldWeaponLengthBlocks(class_1657 player) {
        WeaponType wt = WeaponTypeChecker.detect(player.method_6047());
        // Each fallback below returns the default 1-block length scaled by the item's display
        // factor.
        if (wt == null) return WEAPON_AURA_DEFAULT_LENGTH * heldItemDisplayScaleFactor(player);
        String id = resolveWeaponCosmeticId(player, wt);
        if (id == null) return WEAPON_AURA_DEFAULT_LENGTH * heldItemDisplayScaleFactor(player);
        BBModelData model = modelCache.getModel(id).orElse(null);
        CosmeticDefinition wdef = modelCache.getDefinition(id).orElse(null);
        if (model == null || wdef == null || !model.hasCubes()) return WEAPON_AURA_DEFAULT_LENGTH * heldItemDisplayScaleFactor(player);
        float[] b = model.restAABB();
        // The rest bounds are used unless they are missing or all three extents are non-positive;
        // then the cube bounds are used instead.
        if (b == null || (b[3] - b[0] <= 0 && b[4] - b[1] <= 0 && b[5] - b[2] <= 0)) b = model.cubeBounds();
        float[] s = wdef.scale();
        // Extents convert from model units to blocks (÷16) times the absolute scale, so a
        // negative, mirroring scale still counts. For example, 2×32×2 units at scale 1 gives 2
        // blocks.
        float ex = (b[3] - b[0]) / 16f * Math.abs(s[0]);
        float ey = (b[4] - b[1]) / 16f * Math.abs(s[1]);
        float ez = (b[5] - b[2]) / 16f * Math.abs(s[2]);
        // The longest axis is used, so a sideways-authored weapon still measures correctly.
        float len = Math.max(ex, Math.max(ey, ez));
        return len > 0 ? len : WEAPON_AURA_DEFAULT_LENGTH;
    }

    private String resolveWeaponCosmeticId(class_1657 player, WeaponType wt) {
        ClientCosmeticState state = ClientCosmeticState.get();
        boolean local = player.method_7340();
        UUID uuid = player.method_5667();

        // A per-type weapon cosmetic takes precedence over the WEAPON slot.
        String id = local ? state.getEquippedWeapon(wt).orElse(null)
                : state.getAllEquippedWeaponForPlayer(uuid).get(wt);
        if (id != null) return id;

        String slotId = local ? state.getEquipped(CosmeticSlot.WEAPON).orElse(null)
                : state.getEquippedForPlayer(uuid, CosmeticSlot.WEAPON).orElse(null);
        if (slotId != null) {
            CosmeticDefinition d = modelCache.getDefinition(slotId).orElse(null);
            // The WEAPON-slot cosmetic is used only when its type matches or is ANY.
            if (d != null && (d.weaponType() == wt || d.weaponType() == WeaponType.ANY))
                return slotId;
        }
        return null;
    }

    /** The visible weapon cosmetic with the longest blade, or {@code null} if none is shown. */
    private WeaponCosmeticAnchor visibleWeaponCosmeticModel(class_1657 player, UUID uuid) {
        boolean local = player.method_7340();
        ClientCosmeticState state = ClientCosmeticState.get();
        WeaponCosmeticAnchor best = null;
        // Starting at -1 lets even a blade length of 0, or a null model, be chosen.
        float bestBlade = -1f;
        Optional<String> slotId = local ? state.getEquipped(CosmeticSlot.WEAPON)
                : state.getEquippedForPlayer(uuid, CosmeticSlot.WEAPON);
        if (slotId.isPresent()) {
            CosmeticDefinition def = modelCache.getDefinition(slotId.get()).orElse(null);
            if (def != null) {
                boolean force = local ? state.isForceEquip(CosmeticSlot.WEAPON)
                        : state.isForceEquipForPlayer(uuid, CosmeticSlot.WEAPON);
                if (weaponCosmeticVisible(player, def.weaponType(), force)) {
                    BBModelData model = modelCache.getModel(slotId.get()).orElse(null);
                    float blade = bladeLengthBBM(model);
                    // The comparison is strict, so on a tie the WEAPON slot, checked first, wins
                    // over per-type entries.
                    if (blade > bestBlade) {
                        bestBlade = blade;
                        best = new WeaponCosmeticAnchor(def, model);
                    }
                }
            }
        }
        Map<WeaponType, String> weaponEquipped = local ? state.getAllEquippedWeapon()
                : state.getAllEquippedWeaponForPlayer(uuid);
        for (Map.Entry<WeaponType, String> e : weaponEquipped.entrySet()) {
            WeaponType wt = e.getKey();
            CosmeticDefinition def = modelCache.getDefinition(e.getValue()).orElse(null);
            if (def == null) continue;
            boolean force = local ? state.isForceEquipWeapon(wt) : state.isForceEquipWeaponForPlayer(uuid, wt);
            if (!weaponCosmeticVisible(player, wt, force)) continue;
            BBModelData model = modelCache.getModel(e.getValue()).orElse(null);
            float blade = bladeLengthBBM(model);
            if (blade > bestBlade) {
                bestBlade = blade;
                best = new WeaponCosmeticAnchor(def, model);
            }
        }
        return best;
    }

    private static boolean weaponCosmeticVisible(class_1657 player, WeaponType type, boolean force) {
        // ANY is always visible; typed weapons need force equip or a matching held item.
        if (type == WeaponType.ANY) return true;
        return force || armHoldingWeapon(player, type) != null;
    }

    /** Blade length of the weapon-cosmetic model in BBModel units, measured above its grip
     *  (root bone pivot), or {@code 0} if it has no cubes. Falls back to the full model height
     *  when nothing lies above the grip. */
    private static float bladeLengthBBM(BBModelData model) {
        if (model == null || !model.hasCubes()) return 0f;
        float[] b = model.cubeBounds(); // [minX,minY,minZ, maxX,maxY,maxZ]
        float gripY = 0f;
        BBModelData.Bone grip = findWeaponGripBone(model);
        // Without a non-zero root pivot, the grip is taken at Y 0.
        if (isUsefulAnchor(grip)) gripY = grip.pivot()[1];
        float aboveGrip = b[4] - gripY;
        // For example, maxY 28 with the grip at 4 gives 24. If nothing lies above the grip, the
        // full height maxY − minY is used instead.
        return aboveGrip > 0 ? aboveGrip : b[4] - b[1];
    }

    private void renderForcedCosmetic(class_4587 poseStack, class_4597 bufferSource, int packedLight,
                                       T player, float partialTick, float ageInTicks, String cosmeticId) {
        Optional<CosmeticDefinition> defOpt = modelCache.getDefinition(cosmeticId);
        if (defOpt.isEmpty()) return;
        CosmeticDefinition def = defOpt.get();
        CosmeticSlot slot = def.slot();

        if (slot == CosmeticSlot.AURA) {
            renderAura(poseStack, bufferSource, packedLight, player, partialTick, ageInTicks, def);
            return;
        }

        if (slot == CosmeticSlot.WEAPON_AURA) {
            renderWeaponAura(poseStack, bufferSource, packedLight, player, player.method_5667(),
                    partialTick, ageInTicks, def, true);
            return;
        }

        // PET is drawn only through this forced path; the equipped loop always skips it.
        if (slot == CosmeticSlot.PET) {
            renderPetPreview(poseStack, bufferSource, packedLight, player, partialTick, ageInTicks, def);
            return;
        }

        Optional<BBModelData> modelOpt = modelCache.getModel(cosmeticId);
        if (modelOpt.isEmpty()) return;
        BBModelData model = modelOpt.get();
        class_2960[] textures = getOrUploadTextures(cosmeticId, model);
        renderBBModelCosmetic(poseStack, bufferSource, packedLight, player, partialTick, ageInTicks, slot, def, model, textures);
    }

    private void renderPetPreview(class_4587 poseStack, class_4597 bufferSource, int packedLight,
                                   class_1657 player, float partialTick, float ageInTicks,
                                   CosmeticDefinition def) {
        poseStack.method_22903();
        // This is the same feet reset as renderAura (1.501, then 1 / 0.9375, then the flip),
        // before the sideways offset.
        poseStack.method_46416(0.0f, 1.501f, 0.0f);
        float inv = 1.0666667f;
        poseStack.method_22905(inv, inv, inv);
        poseStack.method_22905(-1.0f, -1.0f, 1.0f);
        poseStack.method_46416(PET_PREVIEW_SIDE, 0.0f, 0.0f);

        // A definition with a mob type renders that mob. Otherwise the cosmetic's own model is
        // used, and nothing is drawn when that model is not loaded.
        if (def.mobType() != null && !def.mobType().isEmpty()) {
            float bodyYaw = class_3532.method_17821(partialTick, player.field_6220, player.field_6283);
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(bodyYaw - 180.0f));
            // Only the Y offset is applied to a mob pet, converted from model units (÷16).
            poseStack.method_46416(0, def.offset()[1] / 16.0f, 0);
            MobPetRenderer.render(
                player, def.mobType(), def.scale(), bodyYaw, partialTick,
                poseStack, bufferSource, packedLight);
        } else {
            Optional<BBModelData> modelOpt = modelCache.getModel(def.id());
            if (modelOpt.isPresent()) {
                BBModelData model = modelOpt.get();
                class_2960[] textures = getOrUploadTextures(def.id(), model);
                PetCosmeticRenderer.applyDefTransform(poseStack, def);
                float animTime = ageInTicks / 20.0f;
                BBModelRenderer.render(poseStack, bufferSource, packedLight, model, textures, animTime,
                        PlayerAnimContext.idle(animTime),
                        null);
            }
        }
        poseStack.method_22909();
    }

    /** True if the model has an arm bone on either side. */
    private static boolean hasArmBones(BBModelData model) {
        // Arm bones are searched over the whole bone tree, for either side.
        for (BBModelData.Bone b : model.bones())
            if (findArmBone(b, true) != null || findArmBone(b, false) != null) return true;
        return false;
    }

    /** {@code true} = right arm, {@code false} = left arm. */
    private static BBModelData.Bone findArmBone(BBModelData.Bone root, boolean rightSide) {
        // The search is depth-first, and the first bone that matches wins.
        if (matchesArmSide(root, rightSide)) return root;
        for (BBModelData.Bone c : root.children()) {
            BBModelData.Bone hit = findArmBone(c, rightSide);
            if (hit != null) return hit;
        }
        return null;
    }

    /**
     * True if {@code bone} is the arm for the requested side. A name match alone is not
     * enough: the pivot X must also lie on that side (beyond ±{@link #MAX_ARM_RECENTER}).
     * Bones named {@code root}/{@code root2} count as right/left arms under the same pivot rule.
     */
    private static boolean matchesArmSide(BBModelData.Bone bone, boolean rightSide) {
        String n = bone.name().toLowerCase();
        float px = bone.pivot()[0];
        // A pivot must sit more than 2.5 units off centre. Pivot X −3 counts as right and 3 as
        // left, while −2 counts as neither, whatever the name.
        boolean rightByX = px < -MAX_ARM_RECENTER;
        boolean leftByX = px > MAX_ARM_RECENTER;
        boolean armName = n.equals("arm") || n.startsWith("arm_") || n.startsWith("armr") || n.startsWith("arml")
                || n.startsWith("left_arm") || n.startsWith("right_arm") || n.startsWith("l_arm") || n.startsWith("r_arm")
                || n.startsWith("shoulder");
        // An arm-named bone never falls through to the root rule below.
        if (armName) return rightSide ? rightByX : leftByX;
        // Only the exact names root and root2 are checked, each for one side.
        boolean namedRight = n.equals("root"), namedLeft = n.equals("root2");
        if (rightSide) return namedRight && rightByX;
        return namedLeft && leftByX;
    }

    /** Compute the X/Z shift that centers the authored arm-wrap cube on the vanilla arm cuboid. */
    private static float[] computeArmWrapRecenter(BBModelData.Bone arm, class_630 part, CosmeticDefinition def) {
        // Any authored offset or rotation disables the recentre, so user placement is kept as
        // given.
        float[] off = def.offset(), rot = def.rotation();
        if (off[0] != 0f || off[1] != 0f || off[2] != 0f || rot[0] != 0f || rot[1] != 0f || rot[2] != 0f)
            return new float[]{0f, 0f};
        BBModelData.Cube wrap = findArmWrapCube(arm, null);
        if (wrap == null) return new float[]{0f, 0f};
        float[] s = def.scale();
        float wrapCenterX = (wrap.from()[0] + wrap.to()[0]) * 0.5f;
        float wrapCenterZ = (wrap.from()[2] + wrap.to()[2]) * 0.5f;
        // The arm cube centre is 1 unit outboard of the part's field_3657. For example, −5 gives
        // −6 and 5 gives 6.
        float armCenterX = part.field_3657 + (part.field_3657 < 0 ? -ARM_CUBE_OUTBOARD : ARM_CUBE_OUTBOARD);
        float scaledWrapX = s[0] * wrapCenterX;
        float dx = armCenterX - scaledWrapX;
        // Z is compared directly against the part's field_3655, with no outboard step.
        float dz = part.field_3655 - s[2] * wrapCenterZ;
        // A shift larger than 2.5 units on either axis is discarded entirely, not clamped. For
        // example, the wrap centre X −7 against the arm centre −6 gives dx 1, but −10 would give 4
        // and be rejected.
        if (Math.abs(dx) > MAX_ARM_RECENTER || Math.abs(dz) > MAX_ARM_RECENTER) return new float[]{0f, 0f};
        return new float[]{dx, dz};
    }

    private static BBModelData.Cube findArmWrapCube(BBModelData.Bone bone, BBModelData.Cube best) {
        for (BBModelData.Cube c : bone.cubes()) {
            float yExt = Math.abs(c.to()[1] - c.from()[1]);
            float xExt = Math.abs(c.to()[0] - c.from()[0]);
            // A wrap cube must be at least 8 units tall and 1.5 units wide; the extents are
            // absolute, so reversed from/to still count.
            if (yExt < WRAP_MIN_Y_EXTENT || xExt < WRAP_MIN_X_EXTENT) continue;
            // The tallest qualifying cube in the subtree wins, and on a tie the first one found
            // stays.
            if (best == null) best = c;
            else if (yExt > Math.abs(best.to()[1] - best.from()[1])) best = c;
        }
        for (BBModelData.Bone child : bone.children())
            best = findArmWrapCube(child, best);
        return best;
    }

    /** Renders a chestplate cosmetic whose arm bones follow the player's arm parts, and the
     *  remaining cubes attached to the body part. */
    private void renderChestplateWithArmBinding(class_4587 poseStack, class_4597 bufferSource, int packedLight,
            class_1657 player, float partialTick, BBModelData model, CosmeticDefinition def,
            class_2960[] textures, float animTime, PlayerAnimContext animCtx) {
        // A non-humanoid parent cannot bind the arms, so the whole model is drawn once under the
        // chestplate anchor.
        if (!(method_17165() instanceof class_572<?> humanoid)) {
            // No humanoid parent: use the generic slot-based path.
            poseStack.method_22903();
            applySlotTransform(poseStack, CosmeticSlot.CHESTPLATE, player, partialTick, method_17165(), model, def);
            applyDefTransform(poseStack, def);
            applyAutoOrient(poseStack, def, model);
            BBModelRenderer.render(poseStack, bufferSource, packedLight, model, textures, animTime, animCtx, null,
                    CHESTPLATE_CUBE_DILATE);
            poseStack.method_22909();
            return;
        }

        // Torso cubes: render on the body part, arm bones excluded.
        poseStack.method_22903();
        humanoid.field_3391.method_22703(poseStack);
        applyDefTransform(poseStack, def);
        applyAutoOrient(poseStack, def, model);
        // The same side test decides which bones are hidden here and which are drawn below, so no
        // arm bone is drawn twice.
        BBModelRenderer.render(poseStack, bufferSource, packedLight, model, textures, animTime, animCtx,
                /* bone visibility filter */ b -> !matchesArmSide(b, true)
                        && !matchesArmSide(b, false),
                /* cubeDilate */ CHESTPLATE_CUBE_DILATE);
        poseStack.method_22909();

        // Arm bones: each side on its arm part.
        renderArmBonesFor(poseStack, bufferSource, packedLight, model, def, textures, animTime, animCtx, humanoid, true);
        renderArmBonesFor(poseStack, bufferSource, packedLight, model, def, textures, animTime, animCtx, humanoid, false);
    }

    /**
     * Render the first arm bone found for one side, attached to that side's arm part and offset
     * by the part's rest pivot (see {@link #restPivot}), with the arm-wrap recentre applied.
     */
    private static void renderArmBonesFor(class_4587 poseStack, class_4597 bufferSource, int packedLight,
            BBModelData model, CosmeticDefinition def, class_2960[] textures, float animTime,
            PlayerAnimContext animCtx, class_572<?> humanoid, boolean rightSide) {
        for (BBModelData.Bone rootBone : model.bones()) {
            BBModelData.Bone arm = findArmBone(rootBone, rightSide);
            if (arm == null) continue;
            poseStack.method_22903();
            class_630 part = rightSide ? humanoid.field_3401 : humanoid.field_27433;
            // The rest pivot is fixed for the standard arms, so arm motion comes only from the
            // part transform applied next.
            float[] rest = restPivot(humanoid, part);
            part.method_22703(poseStack);
            // Step back from the part's rest pivot so model coordinates line up with the body origin.
            poseStack.method_46416(-rest[0] / 16f, -rest[1] / 16f, -rest[2] / 16f);
            // This uses the part's current field_3657 and field_3655, not the rest values above.
            float[] recenter = computeArmWrapRecenter(arm, part, def);
            if (recenter[0] != 0f || recenter[1] != 0f)
                poseStack.method_46416(recenter[0] / 16f, 0f, recenter[1] / 16f);
            applyDefTransform(poseStack, def);
            applyAutoOrient(poseStack, def, model);
            BBModelRenderer.renderBoneSubtree(poseStack, bufferSource, packedLight, model, arm, textures, animTime, animCtx,
                    /* cubeDilate */ CHESTPLATE_CUBE_DILATE);
            poseStack.method_22909();
            // This returns after the first side match, so a model with two right-arm bones draws
            // only the first.
            return; // only the first arm bone found for this side
        }
    }

    /** Renders an {@link CosmeticSlot#ARMOR_SET}, dispatching each region bone to its
     *  biped part (head / body / arms / legs). Without a humanoid parent the whole model is
     *  rendered once under the slot anchor. */
    private void renderArmorSet(class_4587 poseStack, class_4597 bufferSource, int packedLight,
            class_1657 player, float partialTick, BBModelData model, CosmeticDefinition def,
            class_2960[] textures, float animTime, PlayerAnimContext animCtx) {
        // This is the same single-anchor fallback as the chestplate path, for a non-humanoid
        // parent.
        if (!(method_17165() instanceof class_572<?> humanoid)) {
            poseStack.method_22903();
            applySlotTransform(poseStack, CosmeticSlot.ARMOR_SET, player, partialTick, method_17165(), model, def);
            applyDefTransform(poseStack, def);
            applyAutoOrient(poseStack, def, model);
            BBModelRenderer.render(poseStack, bufferSource, packedLight, model, textures, animTime, animCtx, null,
                    CHESTPLATE_CUBE_DILATE);
            poseStack.method_22909();
            return;
        }
        // Each region is rendered separately, so a region classified as body never also renders on
        // a limb.
        for (BBModelData.Bone region : regionBones(model)) {
            int regionKind = classifyRegion(region, model);
            // Standing-entity body region with cubes below the hip: hip-up cubes go on the body,
            // the rest on the left or right leg by X sign.
            if (regionKind == SET_BODY && isStandingEntityBody(model) && anyCubeBelowHip(region, STANDING_ENTITY_HIP_Y)) {
                // The three hip buckets are disjoint, so each cube lands on exactly one of body,
                // left leg or right leg.
                renderBoundLimb(poseStack, bufferSource, packedLight, model, def, textures, animTime, animCtx, humanoid,
                        humanoid.field_3391, filterBoneCubesByHipBucket(region, HIP_BUCKET_BODY), false, false);
                renderBoundLimb(poseStack, bufferSource, packedLight, model, def, textures, animTime, animCtx, humanoid,
                        humanoid.field_3397, filterBoneCubesByHipBucket(region, HIP_BUCKET_LEG_L), false, false);
                renderBoundLimb(poseStack, bufferSource, packedLight, model, def, textures, animTime, animCtx, humanoid,
                        humanoid.field_3392, filterBoneCubesByHipBucket(region, HIP_BUCKET_LEG_R), false, false);
                continue;
            }
            // Standing-entity arm region with cubes above the shoulder: cubes at or above the
            // shoulder line go on the body, the rest on the arm.
            if ((regionKind == SET_ARM_R || regionKind == SET_ARM_L) && isStandingEntityBody(model) && anyCubeAboveShoulder(region, STANDING_ENTITY_SHOULDER_Y)) {
                // The body gets cubes at or above Y 22, and the arm gets the rest with the wrap
                // recentre on. The two filters split at the same ≥ test, so no cube is drawn
                // twice.
                class_630 armPart = regionKind == SET_ARM_R ? humanoid.field_3401 : humanoid.field_27433;
                renderBoundLimb(poseStack, bufferSource, packedLight, model, def, textures, animTime, animCtx, humanoid,
                        humanoid.field_3391, filterBoneCubesByYThreshold(region, STANDING_ENTITY_SHOULDER_Y, true), false, false);
                renderBoundLimb(poseStack, bufferSource, packedLight, model, def, textures, animTime, animCtx, humanoid,
                        armPart, filterBoneCubesByYThreshold(region, STANDING_ENTITY_SHOULDER_Y, false), true, false);
                continue;
            }
            // Every other region renders on its biped part; arm regions get the wrap recentre,
            // the head region gets the head alignment correction.
            boolean armRecenter = false, headAlign = false;
            class_630 part;
            switch (regionKind) {
                case SET_HEAD -> { part = humanoid.field_3398; headAlign = true; }
                case SET_ARM_R -> { part = humanoid.field_3401; armRecenter = true; }
                case SET_ARM_L -> { part = humanoid.field_27433; armRecenter = true; }
                case SET_LEG_R -> part = humanoid.field_3392;
                case SET_LEG_L -> part = humanoid.field_3397;
                default -> part = humanoid.field_3391;
            }
            renderBoundLimb(poseStack, bufferSource, packedLight, model, def, textures, animTime, animCtx,
                    humanoid, part, region, armRecenter, headAlign);
        }
    }

    private static boolean anyCubeBelowHip(BBModelData.Bone bone, float hipY) {
        for (BBModelData.Cube cube : bone.cubes()) {
            // The centre Y is compared strictly, so a cube centred exactly at 12 is not below the
            // hip.
            if ((cube.from()[1] + cube.to()[1]) * 0.5f < hipY) return true;
        }
        for (BBModelData.Bone child : bone.children()) {
            if (anyCubeBelowHip(child, hipY)) return true;
        }
        return false;
    }

    /** Copy of {@code bone}'s subtree keeping only the cubes in the given hip bucket. */
    private static BBModelData.Bone filterBoneCubesByHipBucket(BBModelData.Bone bone, int bucket) {
        // The copy keeps every child bone, even one left with no cubes, so the bone tree shape and
        // the pivots stay intact.
        List<BBModelData.Cube> cubes = new ArrayList<>();
        for (BBModelData.Cube cube : bone.cubes()) {
            if (hipBucketOf(cube) == bucket) cubes.add(cube);
        }
        List<BBModelData.Bone> children = new ArrayList<>();
        for (BBModelData.Bone child : bone.children()) {
            children.add(filterBoneCubesByHipBucket(child, bucket));
        }
        return new BBModelData.Bone(bone.name(), bone.pivot(), bone.rotation(), cubes, children);
    }

    private static int hipBucketOf(BBModelData.Cube cube) {
        float cy = (cube.from()[1] + cube.to()[1]) * 0.5f;
        // A centre Y of 12 or more goes to the body. Below that, negative X goes to the right leg
        // and X of 0 or more to the left. For example, a cube centred at (−2, 6) goes to the right
        // leg.
        if (cy >= STANDING_ENTITY_HIP_Y) return HIP_BUCKET_BODY;
        float cx = (cube.from()[0] + cube.to()[0]) * 0.5f;
        return cx < 0 ? HIP_BUCKET_LEG_R : HIP_BUCKET_LEG_L;
    }

    private static boolean anyCubeAboveShoulder(BBModelData.Bone bone, float shoulderY) {
        for (BBModelData.Cube cube : bone.cubes()) {
            if ((cube.from()[1] + cube.to()[1]) * 0.5f > shoulderY) return true;
        }
        for (BBModelData.Bone child : bone.children()) {
            if (anyCubeAboveShoulder(child, shoulderY)) return true;
        }
        return false;
    }

    /** Copy of {@code bone}'s subtree keeping cubes whose centre Y is at or above
     *  {@code threshold} ({@code keepAbove}) or below it ({@code !keepAbove}). */
    private static BBModelData.Bone filterBoneCubesByYThreshold(BBModelData.Bone bone, float threshold,
                                                                boolean keepAbove) {
        List<BBModelData.Cube> cubes = new ArrayList<>();
        for (BBModelData.Cube cube : bone.cubes()) {
            float cy = (cube.from()[1] + cube.to()[1]) * 0.5f;
            // keepAbove and the below filter are exact complements, so they split the cubes with
            // no overlap or gap.
            if ((cy >= threshold) == keepAbove) cubes.add(cube);
        }
        List<BBModelData.Bone> children = new ArrayList<>();
        for (BBModelData.Bone child : bone.children()) {
            children.add(filterBoneCubesByYThreshold(child, threshold, keepAbove));
        }
        return new BBModelData.Bone(bone.name(), bone.pivot(), bone.rotation(), cubes, children);
    }

    /** Top-level bones, or the children of a single cube-less root bone. */
    private static List<BBModelData.Bone> regionBones(BBModelData model) {
        List<BBModelData.Bone> top = model.bones();
        if (top.size() == 1) {
            BBModelData.Bone root = top.get(0);
            // A lone root that carries cubes itself is treated as one region.
            if (root.cubes().isEmpty() && !root.children().isEmpty()) return root.children();
        }
        return top;
    }

    /** Classify a region bone as one of the {@code SET_*} parts: by name first, then by where
     *  its cubes sit within the whole model's bounds. */
    private static int classifyRegion(BBModelData.Bone bone, BBModelData model) {
        // Names are checked in this order, so a bone that could match several names resolves to
        // head, then right arm, left arm, right leg, left leg, and finally body.
        if (isHeadBone(bone)) return SET_HEAD;
        if (matchesArmSide(bone, true)) return SET_ARM_R;
        if (matchesArmSide(bone, false)) return SET_ARM_L;
        if (matchesLegSide(bone, true)) return SET_LEG_R;
        if (matchesLegSide(bone, false)) return SET_LEG_L;
        if (isBodyBone(bone)) return SET_BODY;
        // The accumulator layout is [minX, maxX, minY, maxY, minZ, maxZ], so it differs from
        // cubeBounds().
        float[] acc = {Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE};
        accumulateCubeBounds(bone, acc);
        // A region with no cubes anywhere in its subtree is treated as body.
        if (acc[0] == Float.MAX_VALUE) return SET_BODY;
        float[] b = model.cubeBounds();
        float minY = b[1];
        float maxY = b[4];
        // The height is floored at 0.001 so the fractions below stay meaningful for a flat model.
        float height = Math.max(0.001f, maxY - minY);
        float maxAbsX = Math.max(Math.abs(b[0]), Math.abs(b[3]));
        float cx = (acc[0] + acc[1]) * 0.5f;
        float cy = (acc[2] + acc[3]) * 0.5f;
        float topY = acc[3];
        // For a model 32 units tall from Y 0, a region whose top is below 14.4 counts as a leg,
        // split by the sign of its centre X.
        if (topY < minY + 0.45f * height) return cx < 0 ? SET_LEG_R : SET_LEG_L;
        // A region whose centre lies more than 45% of the widest half-width off axis counts as an
        // arm. For example, with a half-width of 8, any |cx| above 3.6 qualifies.
        if (maxAbsX > 0.001f && Math.abs(cx) > 0.45f * maxAbsX) return cx < 0 ? SET_ARM_R : SET_ARM_L;
        // In the same 32-unit model, a centre above 19.84 counts as head; anything left over is
        // body.
        if (cy > minY + 0.62f * height) return SET_HEAD;
        return SET_BODY;
    }

    private static boolean isBodyBone(BBModelData.Bone bone) {
        String n = bone.name().toLowerCase();
        if (n.isEmpty()) return false;
        return n.equals("body") || n.startsWith("body_") || n.endsWith("body") || n.startsWith("torso")
                || n.startsWith("chest") || n.startsWith("waist");
    }

    private static boolean isHeadBone(BBModelData.Bone bone) {
        String n = bone.name().toLowerCase();
        return n.equals("head") || n.startsWith("head_") || n.startsWith("helmet");
    }

    /** Leg-named bone whose pivot X lies on the requested side. */
    private static boolean matchesLegSide(BBModelData.Bone bone, boolean rightSide) {
        String n = bone.name().toLowerCase();
        float px = bone.pivot()[0];
        // The leg side threshold is 0.5 units, much tighter than the 2.5 used for arms, because
        // leg pivots sit near the centre (±1.9).
        boolean rightByX = px < -0.5f;
        boolean leftByX = px > 0.5f;
        boolean legName = n.equals("leg") || n.startsWith("leg_") || n.startsWith("legr") || n.startsWith("legl")
                || n.startsWith("left_leg") || n.startsWith("right_leg") || n.startsWith("l_leg")
                || n.startsWith("r_leg") || n.startsWith("boot") || n.startsWith("foot");
        if (!legName) return false;
        return rightSide ? rightByX : leftByX;
    }

    /** Grow {@code acc} ([minX,maxX,minY,maxY,minZ,maxZ]) by every cube in the subtree. */
    private static void accumulateCubeBounds(BBModelData.Bone bone, float[] acc) {
        for (BBModelData.Cube cube : bone.cubes()) {
            float[] f = cube.from();
            float[] t = cube.to();
            for (int i = 0; i < 3; i++) {
                // from and to may be reversed, so each axis takes its min and max.
                float lo = Math.min(f[i], t[i]);
                float hi = Math.max(f[i], t[i]);
                if (lo < acc[i * 2]) acc[i * 2] = lo;
                if (hi > acc[i * 2 + 1]) acc[i * 2 + 1] = hi;
            }
        }
        for (BBModelData.Bone c : bone.children()) accumulateCubeBounds(c, acc);
    }

    /** Like {@link #accumulateCubeBounds}, but grows each cube by its inflate (at least the
     *  equipment dilate) as it is rendered. */
    private static void accumulateRenderedCubeBounds(BBModelData.Bone bone, float[] acc) {
        for (BBModelData.Cube cube : bone.cubes()) {
            // Every cube grows by at least the 0.25 equipment dilate, matching how renderBoundLimb
            // draws it.
            float grow = Math.max(cube.inflate(), CHESTPLATE_CUBE_DILATE);
            float[] f = cube.from();
            float[] t = cube.to();
            for (int i = 0; i < 3; i++) {
                float lo = Math.min(f[i], t[i]) - grow;
                float hi = Math.max(f[i], t[i]) + grow;
                if (lo < acc[i * 2]) acc[i * 2] = lo;
                if (hi > acc[i * 2 + 1]) acc[i * 2 + 1] = hi;
            }
        }
        for (BBModelData.Bone c : bone.children()) accumulateRenderedCubeBounds(c, acc);
    }

    /**
     * Y correction (model units) that moves the head region's rendered bounds onto the head
     * base, measured after the def transform and auto-orient. Zero when the definition has an
     * offset, the region has no cubes, or the correction is tiny or not finite.
     */
    private static float headRegionAlignCorrection(class_4587 poseStack, BBModelData model, CosmeticDefinition def,
                                                   BBModelData.Bone bone) {
        float[] o = def.offset();
        // An authored offset disables the correction, matching the arm recentre rule.
        if (o[0] != 0f || o[1] != 0f || o[2] != 0f) return 0f;
        float[] acc = {Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE};
        accumulateRenderedCubeBounds(bone, acc);
        if (acc[0] == Float.MAX_VALUE) return 0f;
        // This copies the current matrix before anything is added to it. The def transform and
        // auto-orient are applied only between the method_22903 and method_22909 below, so
        // poseStack is left as it was.
        Matrix4f outer = new Matrix4f(poseStack.method_23760().method_23761());
        poseStack.method_22903();
        applyDefTransform(poseStack, def);
        applyAutoOrient(poseStack, def, model);
        Matrix4f full = new Matrix4f(poseStack.method_23760().method_23761());
        poseStack.method_22909();
        // Transform from the part's space into the oriented model space.
        Matrix4f m = outer.invert().mul(full);
        // The variable keeps the largest transformed Y over the bounds corners.
        float lowest = -Float.MAX_VALUE;
        Vector3f v = new Vector3f();
        // Bits 0, 1 and 2 of i pick min or max on X, Y and Z, which enumerates all 8 corners.
        for (int i = 0; i < 8; i++) {
            v.set(acc[i & 1] / 16f, acc[2 + ((i >> 1) & 1)] / 16f, acc[4 + ((i >> 2) & 1)] / 16f);
            m.transformPosition(v);
            if (v.y > lowest) lowest = v.y;
        }
        // The correction is converted back to model units; for example, 0.125 blocks becomes 2.
        float correction = (SET_HEAD_BASE_Y - lowest) * 16f;
        if (!Float.isFinite(correction)) return 0f;
        // NaN or infinity, which can come from a non-invertible matrix, yields no correction.
        return Math.abs(correction) < SET_HEAD_ALIGN_EPSILON ? 0f : correction;
    }

    /** Rest pivot (model units) of a biped part; head and body rest at the origin. */
    private static float[] restPivot(class_572<?> humanoid, class_630 part) {
        // These are the standard biped rest pivots in model units; any other part uses its current
        // pivot fields.
        if (part == humanoid.field_3398 || part == humanoid.field_3391) return new float[]{0f, 0f, 0f};
        if (part == humanoid.field_3401) return new float[]{-5f, 2f, 0f};
        if (part == humanoid.field_27433) return new float[]{5f, 2f, 0f};
        if (part == humanoid.field_3392) return new float[]{-1.9f, 12f, 0f};
        if (part == humanoid.field_3397) return new float[]{1.9f, 12f, 0f};
        return new float[]{part.field_3657, part.field_3656, part.field_3655};
    }

    /** Render one bone subtree attached to a biped part, offset by the part's rest pivot. */
    private static void renderBoundLimb(class_4587 poseStack, class_4597 bufferSource, int packedLight,
            BBModelData model, CosmeticDefinition def, class_2960[] textures, float animTime,
            PlayerAnimContext animCtx, class_572<?> humanoid, class_630 part, BBModelData.Bone bone,
            boolean armRecenter, boolean headAlign) {
        poseStack.method_22903();
        float[] rest = restPivot(humanoid, part);
        part.method_22703(poseStack);
        // Subtracting the rest pivot puts the model origin back at the body origin, so authored
        // coordinates line up. For example, the right arm steps by (5, −2, 0) / 16.
        poseStack.method_46416(-rest[0] / 16f, -rest[1] / 16f, -rest[2] / 16f);
        if (armRecenter) {
            float[] recenter = computeArmWrapRecenter(bone, part, def);
            if (recenter[0] != 0f || recenter[1] != 0f)
                poseStack.method_46416(recenter[0] / 16f, 0f, recenter[1] / 16f);
        }
        // The head alignment is measured after the arm recentre and before the def transform it
        // simulates.
        if (headAlign) {
            float correction = headRegionAlignCorrection(poseStack, model, def, bone);
            if (correction != 0f) poseStack.method_46416(0f, correction / 16f, 0f);
        }
        applyDefTransform(poseStack, def);
        applyAutoOrient(poseStack, def, model);
        BBModelRenderer.renderBoneSubtree(poseStack, bufferSource, packedLight, model, bone, textures, animTime,
                animCtx, CHESTPLATE_CUBE_DILATE);
        poseStack.method_22909();
    }

    /** Move the pose to the slot's anchor on the parent model. */
    private static void applySlotTransform(class_4587 ps, CosmeticSlot slot, class_1657 player, float pt,
                                           class_583<?> parentModel, BBModelData model, CosmeticDefinition def) {
        // Non-humanoid parents skip the part transform; the fixed offsets below still apply.
        class_572<?> humanoid = parentModel instanceof class_572<?> h ? h : null;
        switch (slot) {
            case CHESTPLATE -> {
                if (humanoid != null) humanoid.field_3391.method_22703(ps);
            }
            case HELMET -> {
                if (humanoid != null) humanoid.field_3398.method_22703(ps);
                ps.method_22904(0.0, 0.25, 0.0);
            }
            case LEGS -> {
                if (humanoid != null) humanoid.field_3391.method_22703(ps);
                ps.method_22904(0.0, 0.75, 0.0);
            }
            case BOOTS -> {
                if (humanoid != null) humanoid.field_3391.method_22703(ps);
                ps.method_22904(0.0, 1.5, 0.0);
            }
            case ARMOR_SET -> {
                if (humanoid != null) humanoid.field_3391.method_22703(ps);
            }
            case ABOVE_HEAD -> {
                if (humanoid != null) humanoid.field_3398.method_22703(ps);
                ps.method_22904(0.0, 0.9, 0.0);
            }
            case EARS -> {
                if (humanoid != null) humanoid.field_3398.method_22703(ps);
            }
            case BACK -> {
                if (humanoid != null) humanoid.field_3391.method_22703(ps);
                ps.method_22904(0.0, 0.0, 0.125);
            }
            case FRONT -> {
                if (humanoid != null) humanoid.field_3391.method_22703(ps);
                ps.method_22904(0.0, 0.4, -0.2);
            }
            case ORBIT -> applyOrbitTransform(ps, player, pt, model, def);
            case GROUND -> {
                // GROUND ignores the parent model and uses the same feet reset as auras, with the
                // 1.471 offset used here.
                ps.method_22904(0.0, 1.471, 0.0);
                ps.method_22905(-1.0f, -1.0f, 1.0f);
                float bodyYaw = class_3532.method_17821(pt, player.field_6220, player.field_6283);
                ps.method_22907(new Quaternionf().rotateY((float) Math.toRadians(bodyYaw - 180.0f)));
            }
            case WEAPON -> applyHandTransform(ps, player, parentModel);
            default -> {
            }
        }
    }

    /** For ORBIT cosmetics, switch to the motion's clip when the model has it. */
    private static PlayerAnimContext orbitAnimContext(CosmeticDefinition def, BBModelData model, PlayerAnimContext ctx) {
        // Any slot other than ORBIT keeps its context unchanged.
        if (def.slot() != CosmeticSlot.ORBIT) return ctx;
        String clip = OrbitMotion.clipName(OrbitMotion.normalise(def.orbitMotion()));
        // The context switches only when the model actually has the motion's clip.
        if (clip != null && model != null && model.animations().containsKey(clip)) return ctx.withState(clip);
        return ctx;
    }

    private static void applyOrbitTransform(class_4587 ps, class_1657 player, float partialTick, BBModelData model,
                                            CosmeticDefinition def) {
        // Orbiting cosmetics start half a block below the anchor before any motion is added.
        ps.method_22904(0.0, 0.5, 0.0);
        String motion = OrbitMotion.normalise(def.orbitMotion());
        float t = player.field_6012 + partialTick;
        if ("bob".equals(motion)) {
            // The bob has a 40-tick period (2 s) and an amplitude of 0.08 blocks.
            ps.method_22904(0.0, -0.08 * Math.sin(t * TWO_PI / 40.0), 0.0);
        } else if ("sway".equals(motion)) {
            // Each axis of the sway has its own period (60, 45 and 75 ticks), and Z is
            // phase-shifted by 1.3 rad so the path does not repeat quickly.
            ps.method_22904(0.25 * Math.sin(t * TWO_PI / 60.0), 0.1 * Math.sin(t * TWO_PI / 45.0),
                    0.25 * Math.sin(t * TWO_PI / 75.0 + 1.3));
        }
        boolean hasAnims = model != null && model.animations() != null && !model.animations().isEmpty();
        if (!OrbitMotion.spinsInPlace(motion, hasAnims)) return;
        // The spin is 3° per tick, one turn every 120 ticks (6 s).
        float angle = (player.field_6012 + partialTick) * 3.0f;
        ps.method_22907(class_7833.field_40716.rotationDegrees(angle));
    }

    private static void applyHandTransform(class_4587 ps, class_1657 player, class_583<?> parentModel) {
        applyHandTransform(ps, player, parentModel, player.method_6068());
    }

    /** Move the pose into the given arm's hand; a fixed offset when the parent is not humanoid. */
    private static void applyHandTransform(class_4587 ps, class_1657 player, class_583<?> parentModel, class_1306 arm) {
        if (parentModel instanceof class_572<?> humanoid) {
            boolean isRight = arm == class_1306.field_6183;
            class_630 armPart = isRight ? humanoid.field_3401 : humanoid.field_27433;
            armPart.method_22703(ps);
            // sign mirrors every offset and rotation for the left arm, so both hands share one set
            // of numbers.
            float sign = isRight ? 1.0f : -1.0f;
            ps.method_46416(sign * -0.03f, 0.625f, 0.0f);
            ps.method_22907(new Quaternionf().rotateY((float) Math.toRadians(sign * -35.0f)));
            ps.method_22907(new Quaternionf().rotateZ((float) Math.toRadians(sign * 145.0f)));
            ps.method_22907(new Quaternionf()
                    .rotationAxis((float) Math.toRadians(sign * 90.0f), sign * -0.819f, -0.574f, 0.0f));
        } else {
            // Without a humanoid parent, a fixed offset of ±0.3 blocks sideways is used.
            ps.method_22904(arm == class_1306.field_6183 ? 0.3 : -0.3, -0.4, 0.1);
        }
    }

    /** Place a weapon in {@code arm}. Returns true when a blocking shield was placed in the
     *  guard pose (already scaled and centred), false when the normal hand transform was used. */
    private static boolean applyWeaponPlacement(class_4587 ps, class_1657 player, class_583<?> parentModel,
                                                WeaponType type, class_1306 arm, BBModelData model,
                                                CosmeticDefinition def) {
        // The guard pose needs a humanoid parent; otherwise a blocking shield stays in the hand.
        if (type == WeaponType.SHIELD && isBlockingWithShield(player)
                && parentModel instanceof class_572<?> humanoid) {
            applyShieldGuardTransform(ps, humanoid, arm, model, def);
            return true;
        }
        applyHandTransform(ps, player, parentModel, arm);
        return false;
    }

    /** Turn the model 180° about Y around its cube centroid. */
    private static void applyOffhandShieldFlip(class_4587 ps, BBModelData model) {
        // A model without cubes has no centroid and is left unflipped.
        if (!model.hasCubes()) return;
        float[] c = model.cubeCentroid();
        // The model turns 180° about Y around the centroid's X/Z, so it does not swing to the
        // other side of the hand.
        ps.method_46416(c[0] / 16f, 0f, c[2] / 16f);
        ps.method_22907(new Quaternionf().rotateY((float) Math.PI));
        ps.method_46416(-c[0] / 16f, 0f, -c[2] / 16f);
    }

    private static boolean isBlockingWithShield(class_1657 player) {
        return player.method_6115() && player.method_6030().method_7976() == class_1839.field_8949;
    }

    /** Shield held in front of the body while blocking, following the head pitch up to a limit. */
    private static void applyShieldGuardTransform(class_4587 ps, class_572<?> humanoid, class_1306 arm,
                                                  BBModelData model, CosmeticDefinition def) {
        humanoid.field_3391.method_22703(ps);
        // Only downward head pitch is capped, at 30°; upward pitch follows freely.
        float guardPitch = Math.min(humanoid.field_3398.field_3654, (float) Math.toRadians(SHIELD_GUARD_MAX_PITCH_DOWN_DEG));
        ps.method_22907(new Quaternionf().rotateX(guardPitch));
        float sign = arm == class_1306.field_6183 ? 1.0f : -1.0f;
        // -sign moves the shield across the body from its arm, so each hand guards toward the
        // centre.
        ps.method_46416(-sign * SHIELD_GUARD_SIDE, SHIELD_GUARD_DOWN, -SHIELD_GUARD_FORWARD);
        ps.method_22907(new Quaternionf().rotateX((float) Math.toRadians(SHIELD_GUARD_TILT_DEG)));
        ps.method_22907(new Quaternionf().rotateZ((float) Math.PI));
        ps.method_22907(new Quaternionf().rotateY((float) (Math.PI / 2)));
        // This scale stands in for the def transform, which the caller skips when this path is
        // taken. Offset and rotation from the definition are not applied.
        float[] s = def.scale();
        ps.method_22905(s[0], s[1], s[2]);
        if (model.hasCubes()) {
            float[] c = model.cubeCentroid();
            ps.method_46416(-c[0] / 16f, -c[1] / 16f, -c[2] / 16f);
        }
    }

    /** Arm holding an item of {@code type}, checking the off hand first for shields; null if none. */
    private static class_1306 armHoldingWeapon(class_1657 player, WeaponType type) {
        class_1306 main = player.method_6068();
        class_1306 off = main.method_5928();
        // Shields look at the off hand first and everything else at the main hand first, so when
        // both hands match, the usual hand wins.
        class_1306 first = type == WeaponType.SHIELD ? off : main;
        class_1306 second = type == WeaponType.SHIELD ? main : off;
        if (WeaponTypeChecker.matches(itemInArm(player, first), type)) return first;
        if (WeaponTypeChecker.matches(itemInArm(player, second), type)) return second;
        return null;
    }

    private static class_1799 itemInArm(class_1657 player, class_1306 arm) {
        // Any arm that is not the main arm reads the off-hand item.
        return arm == player.method_6068() ? player.method_6047() : player.method_6079();
    }

    /** Default arm for a force-equipped weapon: off hand for shields, main hand otherwise. */
    private static class_1306 forceEquipArm(class_1657 player, WeaponType type) {
        // This is the same default as renderBBModelCosmetic uses for a shield.
        return type == WeaponType.SHIELD ? player.method_6068().method_5928() : player.method_6068();
    }

    public static class_1306 weaponCosmeticArm(class_1657 player, WeaponType type, boolean force) {
        // ANY is always drawn in the main arm, whatever the force flag.
        if (type == WeaponType.ANY) return player.method_6068();
        class_1306 held = armHoldingWeapon(player, type);
        if (held != null) return held;
        return force ? forceEquipArm(player, type) : null;
    }

    /** Turn the weapon over while the player is winding up a spear throw. */
    private static void applyThrowSpearFlip(class_4587 ps, class_1657 player) {
        if (player.method_6115() && player.method_6030().method_7976() == class_1839.field_8951) {
            ps.method_22907(new Quaternionf().rotateZ((float) Math.PI));
        }
    }

    /** Apply the definition's offset (model units), scale and X/Y/Z rotation (degrees). */
    private static void applyDefTransform(class_4587 ps, CosmeticDefinition def) {
        // The offset is applied before the scale, so it is not scaled, and it converts from model
        // units (÷16).
        float[] s = def.scale();
        float[] o = def.offset();
        float[] r = def.rotation();
        ps.method_22904(o[0] / 16.0, o[1] / 16.0, o[2] / 16.0);
        ps.method_22905(s[0], s[1], s[2]);
        // Rotations apply in X, Y, Z order, and zero angles are skipped.
        if (r[0] != 0f) ps.method_22907(new Quaternionf().rotateX((float) Math.toRadians(r[0])));
        if (r[1] != 0f) ps.method_22907(new Quaternionf().rotateY((float) Math.toRadians(r[1])));
        if (r[2] != 0f) ps.method_22907(new Quaternionf().rotateZ((float) Math.toRadians(r[2])));
    }

    /** Per-axis sign of model coordinates after the auto-orient flip. */
    private static final float[] FLIP_NONE = {1f, 1f, 1f};
    /**
     * A 180° turn about X negates Y and Z; about Z it negates X and Y; the (1, −1, 1) scale
     * negates Y only.
     */
    private static final float[] FLIP_BODY_X = {1f, -1f, -1f};
    private static final float[] FLIP_BODY_Z = {-1f, -1f, 1f};
    private static final float[] FLIP_BODY_Y = {1f, -1f, 1f};
    private static final float STANDING_ENTITY_NECK_Y = 24f;
    private static final float BLOCK_BOX_CENTRE = 8f;

    /**
     * Default orientation and placement for a slot, used where the definition leaves rotation
     * and/or offset at zero: head slots are lifted and turned over, ground effects sit on their
     * lowest cube, flat grimoires are tilted up, body slots are flipped as needed and then
     * auto-lifted to the slot's anchor.
     */
    private static void applyAutoOrient(class_4587 ps, CosmeticDefinition def, BBModelData model) {
        // Auto-orient fills in only where the definition leaves the offset or rotation at zero.
        float[] r = def.rotation();
        float[] o = def.offset();
        boolean hasRotation = r[0] != 0f || r[1] != 0f || r[2] != 0f;
        boolean hasOffset = o[0] != 0f || o[1] != 0f || o[2] != 0f;
        switch (def.slot()) {
            case HELMET, ABOVE_HEAD, EARS -> {
                if (!hasOffset) {
                    // The head lifts are −3.5 units (−0.21875 blocks) for a helmet and −13 for
                    // above-head; ears get none.
                    float lift = switch (def.slot()) {
                        case HELMET -> -3.5f;
                        case ABOVE_HEAD -> -13f;
                        default -> 0f;
                    };
                    if (lift != 0f) ps.method_46416(0f, lift / 16f, 0f);
                }
                if (!hasRotation) {
                    ps.method_22907(new Quaternionf().rotateX((float) Math.PI));
                    ps.method_22907(new Quaternionf().rotateY((float) Math.PI));
                }
                if (!hasOffset) {
                    // Models with a raised head bone (standing entities) are lowered onto the head.
                    float headPivotY = standingEntityHeadPivotY(model);
                    // A head bone above 16 units marks a model built on a full body, so it is
                    // lowered by that pivot, for example 24 units, or 1.5 blocks.
                    if (headPivotY > 16f) ps.method_46416(0f, -headPivotY / 16f, 0f);
                }
            }
            case GROUND -> {
                if (!hasOffset && model.hasCubes()) {
                    // This raises the lowest cube to Y 0, so the effect sits on the ground.
                    ps.method_46416(0f, -model.cubeBounds()[1] / 16f, 0f);
                }
            }
            default -> {
                // A flat, unrotated grimoire is tilted up by 85° and returns early, so it gets no
                // auto-lift.
                if (def.slot().isWeaponSlot() && def.weaponType() == WeaponType.GRIMOIRE && !hasRotation
                        && isFlatAuthored(model)) {
                    // 0.3125 blocks is 5 units.
                    if (!hasOffset) ps.method_46416(0f, 0.3125f, 0f);
                    ps.method_22907(new Quaternionf().rotateX((float) Math.toRadians(85.0)));
                    return;
                }
                // BACK and FRONT use the model's body-flip test; every other slot uses the general
                // one.
                boolean baseFlip = def.slot() != CosmeticSlot.BACK && def.slot() != CosmeticSlot.FRONT
                        ? model.needsYFlip() : model.bodyNeedsYFlip();
                if ((def.slot() == CosmeticSlot.CHESTPLATE || def.slot() == CosmeticSlot.ARMOR_SET)
                        && (isStandingEntityBody(model) || isYUpAuthoredBody(model))) {
                    baseFlip = true;
                }
                // A non-null override in the definition beats the model's own flip choice in
                // either direction.
                boolean wantFlip = def.needsYFlipOverride() != null ? def.needsYFlipOverride() : baseFlip;
                float[] flipSign = FLIP_NONE;
                // An authored rotation disables the flip, so flipSign stays at no flip for the
                // lift below.
                if (!hasRotation) {
                    switch (def.slot()) {
                        case CHESTPLATE, ARMOR_SET -> {
                            if (wantFlip) {
                                ps.method_22905(1f, -1f, 1f);
                                flipSign = FLIP_BODY_Y;
                            }
                        }
                        case LEGS, BOOTS, BACK, FRONT -> {
                            if (wantFlip) {
                                if (model.bedrockAuthored()) {
                                    ps.method_22907(new Quaternionf().rotateZ((float) Math.PI));
                                    flipSign = FLIP_BODY_Z;
                                } else {
                                    ps.method_22907(new Quaternionf().rotateX((float) Math.PI));
                                    flipSign = FLIP_BODY_X;
                                }
                            }
                        }
                        default -> {
                        }
                    }
                }
                // An authored offset, or a model without cubes, gets no auto-lift.
                if (hasOffset || !model.hasCubes()) return;
                float[] lift = computeAutoLift(def.slot(), def.weaponType(), model, flipSign);
                if (lift[0] != 0f || lift[1] != 0f || lift[2] != 0f) {
                    ps.method_46416(lift[0] / 16f, lift[1] / 16f, lift[2] / 16f);
                }
            }
        }
    }

    private static boolean isBodySlot(CosmeticSlot slot) {
        return slot == CosmeticSlot.CHESTPLATE || slot == CosmeticSlot.BACK || slot == CosmeticSlot.FRONT
                || slot == CosmeticSlot.LEGS || slot == CosmeticSlot.BOOTS || slot == CosmeticSlot.ARMOR_SET;
    }

    /** True when the model's cube centroid Y lies above the hip line (a full standing body). */
    private static boolean isStandingEntityBody(BBModelData model) {
        // A cube centroid above Y 12 counts as a full standing body.
        return model.hasCubes() && model.cubeCentroid()[1] > STANDING_ENTITY_HIP_Y;
    }

    private static boolean isYUpAuthoredBody(BBModelData model) {
        // A bedrock-authored model whose lowest cube sits below Y −2 counts as authored Y-up.
        return model.bedrockAuthored() && model.hasCubes() && model.cubeBounds()[1] < -2f;
    }

    public static float[] weaponGripAlign(BBModelData model, WeaponType weaponType, boolean bowRiserCentring) {
        if (model == null || !model.hasCubes()) return new float[]{0f, 0f, 0f};
        // Block-authored models shift X and Z by −8, so an 8-unit-centred block box moves to the
        // origin.
        float block = model.blockAuthored() ? -BLOCK_BOX_CENTRE : 0f;
        float bowRiser = 0f;
        if (bowRiserCentring && weaponType == WeaponType.BOW) {
            float[] b = model.cubeBounds();
            // For a bow, the vertical centre moves to the grip. For example, bounds Y −8..24 give
            // a riser shift of −8.
            bowRiser = -(b[1] + b[4]) * 0.5f;
        }
        return new float[]{block, bowRiser, block};
    }

    private static float[] computeAutoLift(CosmeticSlot slot, WeaponType weaponType, BBModelData model, float[] flipSign) {
        // Effect and follower slots never auto-lift.
        if (slot == CosmeticSlot.GROUND || slot == CosmeticSlot.ORBIT || slot == CosmeticSlot.AURA || slot == CosmeticSlot.WEAPON_AURA || slot == CosmeticSlot.PET) {
            return new float[]{0f, 0f, 0f};
        }
        BBModelData.Bone anchor = findAutoAnchorBone(model, slot);
        if (anchor != null) {
            float[] pivot = anchor.pivot();
            // The pivot is negated per axis under the flip, so the anchor bone lands on the origin
            // in rendered space.
            return new float[]{-flipSign[0] * pivot[0], -flipSign[1] * pivot[1], -flipSign[2] * pivot[2]};
        }
        if (slot.isWeaponSlot()) {
            return weaponGripAlign(model, weaponType, true);
        }
        float targetY = slotTargetCentroidY(slot);
        if (Float.isNaN(targetY)) return new float[]{0f, 0f, 0f};
        if (slot == CosmeticSlot.BACK) {
            float[] aabb = model.restAABB();
            float centroidY = (aabb[1] + aabb[4]) * 0.5f;
            // BACK centres by its rest bounds instead of the cube centroid.
            float liftY = targetY * flipSign[1] - centroidY;
            return new float[]{0f, liftY, 0f};
        }
        if (slot == CosmeticSlot.ARMOR_SET && isStandingEntityBody(model)) {
            // The full-body armor set aligns the neck (Y 24) to the slot. For example, flipped Y
            // gives −12 − (24 − 12) = −24.
            float liftY = targetY * flipSign[1] - (STANDING_ENTITY_NECK_Y - targetY);
            return new float[]{0f, liftY, 0f};
        }
        if (slot == CosmeticSlot.CHESTPLATE || slot == CosmeticSlot.ARMOR_SET) {
            float centroidY = model.cubeCentroid()[1];
            // For example, a flipped chestplate with centroid Y 10 gives −6 − 10 = −16.
            float liftY = targetY * flipSign[1] - centroidY;
            return new float[]{0f, liftY, 0f};
        }
        float centroidY = model.cubeCentroid()[1];
        float renderCentroidY = flipSign[1] * centroidY;
        // The remaining body slots compare the target against the centroid as rendered, after the
        // flip.
        return new float[]{0f, targetY - renderCentroidY, 0f};
    }

    /**
     * Target centroid Y values are in model units, measured down from the body anchor; NaN marks a
     * slot with no target.
     */
    private static float slotTargetCentroidY(CosmeticSlot slot) {
        return switch (slot) {
            case CHESTPLATE    -> 6f;
            case LEGS          -> 14f;
            case BOOTS         -> 22f;
            case ARMOR_SET     -> 12f;
            case BACK          -> 4f;
            case FRONT         -> 6f;
            default            -> Float.NaN;
        };
    }

    /** Bone whose pivot the auto-lift moves to the origin, or {@code null} if the slot uses none. */
    private static BBModelData.Bone findAutoAnchorBone(BBModelData model, CosmeticSlot slot) {
        // Chestplate and armor set never use an anchor bone; they always centre by Y.
        return switch (slot) {
            case CHESTPLATE, ARMOR_SET -> null;
            default -> {
                if (slot.isWeaponSlot()) {
                    BBModelData.Bone top = findWeaponGripBone(model);
                    yield isUsefulAnchor(top) ? top : null;
                }
                if (slot == CosmeticSlot.BACK || slot == CosmeticSlot.FRONT) yield null;
                BBModelData.Bone b = findAnchorBone(model);
                yield isUsefulAnchor(b) ? b : null;
            }
        };
    }

    /**
     * The first top-level bone is the grip; with no bones there is no grip.
     */
    private static BBModelData.Bone findWeaponGripBone(BBModelData model) {
        return model.bones().isEmpty() ? null : model.bones().get(0);
    }

    /**
     * A zero pivot is not useful: subtracting it would change nothing, so the callers fall back to
     * other alignment.
     */
    private static boolean isUsefulAnchor(BBModelData.Bone b) {
        if (b == null) return false;
        float[] p = b.pivot();
        return p[0] != 0f || p[1] != 0f || p[2] != 0f;
    }

    /**
     * Top-level bones are searched in order, and the first name match wins.
     */
    private static BBModelData.Bone findAnchorBone(BBModelData model) {
        for (BBModelData.Bone root : model.bones()) {
            BBModelData.Bone hit = findAnchorBoneRecursive(root);
            if (hit != null) return hit;
        }
        return null;
    }

    /** Highest pivot Y of any bone named {@code head} in {@code model} (model units, floored
     *  at 0). Returns 0 when no head bone is found. */
    private static float standingEntityHeadPivotY(BBModelData model) {
        // Only head bones above Y 0 count; negative pivots yield 0.
        float best = 0f;
        for (BBModelData.Bone root : model.bones())
            best = Math.max(best, findHeadPivotYRecursive(root));
        return best;
    }

    private static float findHeadPivotYRecursive(BBModelData.Bone bone) {
        float best = 0f;
        if ("head".equalsIgnoreCase(bone.name())) best = bone.pivot()[1];
        for (BBModelData.Bone c : bone.children()) best = Math.max(best, findHeadPivotYRecursive(c));
        return best;
    }

    private static BBModelData.Bone findAnchorBoneRecursive(BBModelData.Bone bone) {
        String n = bone.name().toLowerCase();
        // The names must match exactly, ignoring case; names that only start with one of these do
        // not count.
        if (n.equals("root") || n.equals("body") || n.equals("main")
                || n.equals("anchor") || n.equals("body_root") || n.equals("root_bone")) {
            return bone;
        }
        for (BBModelData.Bone c : bone.children()) {
            BBModelData.Bone hit = findAnchorBoneRecursive(c);
            if (hit != null) return hit;
        }
        return null;
    }

    // ===== Texture cache =====

    /** Resolve the primary texture, uploading the cosmetic's textures once. */
    public static class_2960 getOrUploadTexture(String id, BBModelData model) {
        class_2960[] all = getOrUploadTextures(id, model);
        // Index 0 always exists, since at least one location is always created.
        return all[0];
    }

    /**
     * Ensure all of a cosmetic's textures are uploaded, returning one {@link class_2960} per
     * texture index (index 0 = primary). A model without textures resolves to a one-element
     * array backed by its legacy texture bytes or a fallback texture.
     */
    public static class_2960[] getOrUploadTextures(String id, BBModelData model) {
        // The id is uploaded once. Later calls return the cached array even if a different model
        // is passed, until evictTexture removes the entry.
        return TEXTURE_CACHE.computeIfAbsent(id, k -> {
            List<BBModelData.Texture> texList = model.textures();
            // At least one location is produced, even for a model without textures.
            int n = Math.max(1, texList.size());
            class_2960[] out = new class_2960[n];
            for (int i = 0; i < n; i++) {
                // Index 0 uses the plain path and later indices add a suffix, for example
                // dynamic/<path>_2 for index 2.
                class_2960 loc = class_2960.method_60655("manas_cosmetics", "dynamic/" + toTexturePath(k) + (i == 0 ? "" : "_" + i));
                // A missing or empty texture entry falls through to the legacy bytes (index 0
                // only) or to the fallback.
                byte[] bytes = i < texList.size() ? texList.get(i).bytes() : new byte[0];
                if (bytes.length > 0) {
                    uploadTexture(loc, bytes);
                } else if (i == 0 && model.textureBytes().length > 0) {
                    uploadTexture(loc, model.textureBytes());
                } else {
                    uploadFallbackTexture(loc);
                }
                out[i] = loc;
            }
            return out;
        });
    }

    /** Encode a cosmetic id (e.g. {@code "manas_cosmetics:example_hat"}) as a safe
     *  {@code [a-z0-9/._-]} resource-path segment — non-allowed characters become {@code _}. */
    private static String toTexturePath(String id) {
        // For example, "manas_cosmetics:Example Hat" becomes "manas_cosmetics/example_hat"; every
        // character outside [a-z0-9/._-] becomes "_".
        String s = id.replace(':', '/').toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '/' || c == '.' || c == '_' || c == '-';
            sb.append(ok ? c : '_');
        }
        return sb.toString();
    }

    private static void uploadTexture(class_2960 loc, byte[] pngBytes) {
        // Upload on the main client thread; a PNG that fails to load gets the fallback texture.
        class_310 mc = class_310.method_1551();
        // The upload is queued with execute, so the location is returned before the texture is
        // registered.
        mc.execute(() -> {
            try {
                InputStream stream = new ByteArrayInputStream(pngBytes);
                class_1011 image = class_1011.method_4309(stream);
                class_1043 tex = new class_1043(image);
                mc.method_1531().method_4616(loc, tex);
            } catch (Exception e) {
                // Any failure to decode or register the image registers the fallback at the same
                // location, so the location is still bound.
                uploadFallbackTexture(loc);
            }
        });
    }

    /** Register a 1x1 white texture at {@code loc}. */
    private static void uploadFallbackTexture(class_2960 loc) {
        class_310 mc = class_310.method_1551();
        mc.execute(() -> {
            // The fallback is one white pixel, 0xFFFFFFFF.
            class_1011 image = new class_1011(1, 1, false);
            image.method_4305(0, 0, 0xFFFFFFFF);
            mc.method_1531().method_4616(loc, new class_1043(image));
        });
    }

    /** Drop a cached upload; {@code "*"} clears the whole cache. */
    public static void evictTexture(String cosmeticId) {
        // "*" clears every entry; any other id removes just that entry, and an unknown id does
        // nothing.
        if ("*".equals(cosmeticId)) {
            TEXTURE_CACHE.clear();
        } else {
            TEXTURE_CACHE.remove(cosmeticId);
        }
    }
}
