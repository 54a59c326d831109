/*
 * Wires the mod's common side together: init registers entities, items, networking and game rules,
 * binds client-to-server payloads to handlers, and hooks server lifecycle, tick, player and
 * command events. Builder and editor handlers first need the level-2 check named in their refusal
 * messages. Those that edit the registry then write a sidecar, reload CosmeticManager and
 * rebroadcast registry chunks and store info. Wardrobe and pet handlers instead need the player's
 * data to be loaded and a free slot in the shared per-player rate window before they change
 * PlayerCosmeticData and resync through CosmeticsNetworking. Joins load and sanitise data before
 * any sync is sent, and shutdown drains pending saves before it closes the store.
 */
package io.github.jalrovia.manas_cosmetics;

import com.mojang.brigadier.CommandDispatcher;

import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.architectury.networking.NetworkManager;

import io.github.jalrovia.manas_cosmetics.api.CosmeticSlot;
import io.github.jalrovia.manas_cosmetics.command.ManasCosmeticsCommand;
import io.github.jalrovia.manas_cosmetics.core.CosmeticManager;
import io.github.jalrovia.manas_cosmetics.core.ManasGameRules;
import io.github.jalrovia.manas_cosmetics.core.PetManager;
import io.github.jalrovia.manas_cosmetics.core.VersionGate;
import io.github.jalrovia.manas_cosmetics.core.WeaponParticleEmitter;
import io.github.jalrovia.manas_cosmetics.data.PlayerCosmeticData;
import io.github.jalrovia.manas_cosmetics.data.store.NetworkSyncService;
import io.github.jalrovia.manas_cosmetics.data.store.PlayerDataStore;
import io.github.jalrovia.manas_cosmetics.entity.EntityRegistry;
import io.github.jalrovia.manas_cosmetics.item.ItemRegistry;
import io.github.jalrovia.manas_cosmetics.network.CosmeticsNetworking;
import io.github.jalrovia.manas_cosmetics.network.CrateBuilderPayloads;
import io.github.jalrovia.manas_cosmetics.network.EditTransformPayloads;
import io.github.jalrovia.manas_cosmetics.network.KitBuilderPayloads;
import io.github.jalrovia.manas_cosmetics.network.SyncCosmeticRegistryPayload;
import io.github.jalrovia.manas_cosmetics.network.SyncPlayerCosmeticsPayload;
import io.github.jalrovia.manas_cosmetics.network.SyncStoreInfoPayload;
import io.github.jalrovia.manas_cosmetics.network.SyncUnlockedPayload;
import io.github.jalrovia.manas_cosmetics.network.VersionHandshakePayload;
import io.github.jalrovia.manas_cosmetics.network.WardrobePayloads;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7157;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members: the logger, the rate-limit map, the transform limits and the handlers
 * that init binds to payload types and events.
 */
public final class ManasCosmetics {

    /**
     * MOD_ID is both the logger name and the namespace that normaliseCosmeticId prepends to bare
     * ids, so changing it changes which registry keys bare names resolve to.
     */
    public static final String MOD_ID = "manas_cosmetics";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Registers everything in one pass. Registries and common networking come first, then the C2S
     * receivers, then the lifecycle, tick, player and command hooks. The hooks only do work when
     * their events fire, so nothing here touches a running server.
     */
    public static void init() {
        EntityRegistry.register();
        ItemRegistry.register();
        CosmeticsNetworking.registerCommon();
        ManasGameRules.register();

        // Builder and editor receivers are bound here, and the player-facing wardrobe receivers
        // follow in registerWardrobePackets. Each call pairs a payload TYPE with its own
        // STREAM_CODEC, so the decoder and the handler agree on the record type.
        c2s(CrateBuilderPayloads.SaveCrateC2SPayload.TYPE, CrateBuilderPayloads.SaveCrateC2SPayload.STREAM_CODEC, ManasCosmetics::handleSaveCrate);
        c2s(KitBuilderPayloads.SaveKitC2SPayload.TYPE, KitBuilderPayloads.SaveKitC2SPayload.STREAM_CODEC, ManasCosmetics::handleSaveKit);
        c2s(VersionHandshakePayload.TYPE, VersionHandshakePayload.STREAM_CODEC, ManasCosmetics::handleVersionHandshake);
        c2s(EditTransformPayloads.SaveStoreUrlC2SPayload.TYPE, EditTransformPayloads.SaveStoreUrlC2SPayload.STREAM_CODEC, ManasCosmetics::handleSaveStoreUrl);
        c2s(EditTransformPayloads.SavePetFloatsC2SPayload.TYPE, EditTransformPayloads.SavePetFloatsC2SPayload.STREAM_CODEC, ManasCosmetics::handleSavePetFloats);
        c2s(EditTransformPayloads.SaveOrbitMotionC2SPayload.TYPE, EditTransformPayloads.SaveOrbitMotionC2SPayload.STREAM_CODEC, ManasCosmetics::handleSaveOrbitMotion);
        c2s(EditTransformPayloads.SaveParticlesC2SPayload.TYPE, EditTransformPayloads.SaveParticlesC2SPayload.STREAM_CODEC, ManasCosmetics::handleSaveParticles);
        c2s(EditTransformPayloads.SaveAuraC2SPayload.TYPE, EditTransformPayloads.SaveAuraC2SPayload.STREAM_CODEC, ManasCosmetics::handleSaveAura);
        c2s(EditTransformPayloads.ResetPersonalTransformC2SPayload.TYPE, EditTransformPayloads.ResetPersonalTransformC2SPayload.STREAM_CODEC, ManasCosmetics::handleResetPersonalTransform);
        c2s(EditTransformPayloads.SavePersonalTransformC2SPayload.TYPE, EditTransformPayloads.SavePersonalTransformC2SPayload.STREAM_CODEC, ManasCosmetics::handleSavePersonalTransform);
        c2s(EditTransformPayloads.SaveTransformC2SPayload.TYPE, EditTransformPayloads.SaveTransformC2SPayload.STREAM_CODEC, ManasCosmetics::handleSaveTransform);
        registerWardrobePackets();

        // SERVER_STARTING loads CosmeticManager before any player can join. SERVER_STOPPING drains
        // pending saves and closes the player store.
        LifecycleEvent.SERVER_STARTING.register(ManasCosmetics::initCosmetics);
        LifecycleEvent.SERVER_STOPPING.register(ManasCosmetics::shutdownCosmetics);
        // Runs after each server tick in a fixed order: pet AI first, then the version gate, then
        // weapon particle emission.
        TickEvent.SERVER_POST.register(server -> {
            tickPets(server);
            VersionGate.tick(server);
            WeaponParticleEmitter.tick(server);
        });
        PlayerEvent.PLAYER_JOIN.register(ManasCosmetics::handlePlayerJoin);
        PlayerEvent.PLAYER_QUIT.register(ManasCosmetics::handlePlayerQuit);
        PlayerEvent.PLAYER_RESPAWN.register(ManasCosmetics::handlePlayerRespawn);
        PlayerEvent.CHANGE_DIMENSION.register(ManasCosmetics::handlePlayerChangedDimension);
        CommandRegistrationEvent.EVENT.register(ManasCosmetics::registerCommands);

        LOGGER.info("[manas_cosmetics] Common init complete (version={}, distribution={}).", Build.VERSION, Build.DISTRIBUTION);
    }

    /**
     * The work is queued through the packet context, so it runs on the game thread and not on the
     * thread that decoded the packet. The level-2 check comes before rateOk, so refused non-OP
     * requests use up no rate budget. The id must match [a-z0-9_]+. For example, 'gem_crate'
     * passes, while 'Gem-Crate' and an empty id are refused and nothing is written.
     */
    private static void handleSaveCrate(CrateBuilderPayloads.SaveCrateC2SPayload payload,
                                        NetworkManager.PacketContext context) {
        context.queue(() -> {
            class_3222 sp = (class_3222) context.getPlayer();
            if (!sp.method_5687(2)) { sp.method_43496(class_2561.method_43470("[manas_cosmetics] You need OP (permission level 2) to edit crates.")); return; }
            // When rateOk returns false the request is dropped without a reply. The sender sees no
            // chat line.
            if (!rateOk(sp)) return;
            if (!payload.crateId().matches("[a-z0-9_]+")) { sp.method_43496(class_2561.method_43470("[manas_cosmetics] Invalid crate id. Nothing saved.")); return; }
            boolean ok = io.github.jalrovia.manas_cosmetics.core.CrateManager.get().saveCrate(payload.crateId(), payload.name(), payload.pool());
            // Store info is rebuilt and sent to each listed player only when the save succeeds.
            // Crates are carried in that payload, so other clients pick up the new crate without a
            // registry resend.
            if (ok) broadcastStoreInfoToAll(sp.method_5682());
            sp.method_43496(class_2561.method_43470(ok
                    ? "[manas_cosmetics] Saved crate '" + payload.crateId() + "' (" + payload.pool().size() + " cosmetic(s))."
                    : "[manas_cosmetics] Failed to save crate '" + payload.crateId() + "'. Check server logs."));
        });
    }

    /**
     * Uses the same order of checks as handleSaveCrate: the level-2 check, then rateOk, then the
     * id pattern. The cosmetics, groups and cooldown are passed to KitManager.saveKit as sent, and
     * the reply counts only the cosmetics list.
     */
    private static void handleSaveKit(KitBuilderPayloads.SaveKitC2SPayload payload,
                                      NetworkManager.PacketContext context) {
        context.queue(() -> {
            class_3222 sp = (class_3222) context.getPlayer();
            if (!sp.method_5687(2)) { sp.method_43496(class_2561.method_43470("[manas_cosmetics] You need OP (permission level 2) to edit kits.")); return; }
            if (!rateOk(sp)) return;
            if (!payload.kitId().matches("[a-z0-9_]+")) { sp.method_43496(class_2561.method_43470("[manas_cosmetics] Invalid kit id. Nothing saved.")); return; }
            boolean ok = io.github.jalrovia.manas_cosmetics.core.KitManager.get().saveKit(payload.kitId(), payload.name(), payload.cosmetics(), payload.groups(), payload.cooldownSeconds());
            if (ok) broadcastStoreInfoToAll(sp.method_5682());
            sp.method_43496(class_2561.method_43470(ok
                    ? "[manas_cosmetics] Saved kit '" + payload.kitId() + "' (" + payload.cosmetics().size() + " cosmetic(s))."
                    : "[manas_cosmetics] Failed to save kit '" + payload.kitId() + "'. Check server logs."));
        });
    }

    /**
     * The shared type parameter T ties the payload type, its codec and its handler together, so a
     * mismatched triple fails at compile time rather than at decode time.
     */
    private static <T extends class_8710> void c2s(class_8710.class_9154<T> type, class_9139<? super class_9129, T> codec,
                                                   NetworkManager.NetworkReceiver<T> handler) {
        NetworkManager.registerReceiver(NetworkManager.Side.C2S, type, codec, handler);
    }

    /**
     * Builds fresh registry chunks and store info for a single player. broadcastRegistryToAll
     * builds them once and reuses them for everyone instead.
     */
    public static void sendRegistryToPlayer(class_3222 player) {
        sendRegistryAndStoreInfo(SyncCosmeticRegistryPayload.buildChunks(), SyncStoreInfoPayload.build(), player);
    }

    /**
     * Only preset names are sent, in the order getPresets returns them. The cosmetics stored in
     * each preset are not part of this payload.
     */
    public static void sendPresetsToPlayer(class_3222 player) {
        NetworkManager.sendToPlayer(player, new WardrobePayloads.SyncPresetsPayload(
                PlayerCosmeticData.of(player).getPresets().stream().map(PlayerCosmeticData.Preset::name).toList()));
    }

    public static void sendUnlockedToPlayer(class_3222 player) {
        NetworkManager.sendToPlayer(player, SyncUnlockedPayload.of(player));
    }


    /** Maximum per-axis deviation of a personal offset/scale from the shared definition. */
    private static final float PERSONAL_TRANSFORM_MAX_DELTA = 1.0f;
    /** Tolerance used when comparing transform floats. */
    private static final float PERSONAL_TRANSFORM_EPSILON = 1.0e-3f;

    /** Validates a player's personal transform edit and stores it as an override when accepted. */
    private static void handlePersonalTransformSave(class_3222 sp,
            EditTransformPayloads.SavePersonalTransformC2SPayload p) {
        // Normalising first means the ownership check, the definition lookup and the stored
        // override all use the same namespaced key. For example, a bare 'halo' becomes
        // 'manas_cosmetics:halo'.
        String id = normaliseCosmeticId(p.cosmeticId());

        // Unlocked OR unlock-all OR free.
        boolean owned = PlayerCosmeticData.of(sp).isUnlocked(id)
                || ManasGameRules.isUnlockAll(sp.method_5682())
                || CosmeticManager.get().isFree(id);

        // Reused by rotation-unchanged + offset/scale delta checks below. A missing definition
        // leaves def null. That makes both editableSlot and withinLimits false, so the edit is
        // refused.
        var def = CosmeticManager.get().getDefinition(id).orElse(null);
        // Aura / weapon-aura slots are not editable through this path.
        boolean editableSlot = def != null
                && def.slot() != CosmeticSlot.AURA
                && def.slot() != CosmeticSlot.WEAPON_AURA;

        // vals keeps the payload order: indices 0-2 are offset, 3-5 rotation and 6-8 scale. The
        // checks below read by these indices and the whole array is stored as the override, so
        // this order must not change.
        float[] vals = { p.offsetX(), p.offsetY(), p.offsetZ(),
                p.rotX(),    p.rotY(),    p.rotZ(),
                p.scaleX(),  p.scaleY(),  p.scaleZ() };
        // The &= fold lets a single NaN or infinity anywhere make finite false. withinLimits tests
        // finite before any per-axis comparison runs.
        boolean finite = true;
        for (float f : vals) finite &= Float.isFinite(f);

        // Rotation must match the shared definition; offset and scale may move within the delta budget.
        boolean withinLimits = def != null
                && finite
                && rotationUnchanged(vals, def.rotation())
                && withinMaxDelta(vals[0], def.offset()[0])
                && withinMaxDelta(vals[1], def.offset()[1])
                && withinMaxDelta(vals[2], def.offset()[2])
                && withinMaxDelta(vals[6], def.scale()[0])
                && withinMaxDelta(vals[7], def.scale()[1])
                && withinMaxDelta(vals[8], def.scale()[2]);
        // Example: the shared offset y is 0.5 and scale x is 1.0, and the request sends y 1.4 and
        // scale x 2.2. The offset passes (0.9 is at most 1.001) but scale x fails (1.2), so
        // nothing is stored. A refused edit still resyncs trackers, so viewers receive the stored
        // state and not the requested values.
        if (!(owned && editableSlot && withinLimits)) {
            CosmeticsNetworking.syncPersonalTransformsToTrackers(sp);
            return;
        }

        // The override is set and persist is called before the broadcast, so trackers are sent the
        // same values that were handed to persistence.
        PlayerCosmeticData.of(sp).setTransformOverride(id, vals);
        PlayerCosmeticData.persist(sp);
        CosmeticsNetworking.syncPersonalTransformsToTrackers(sp);
    }

    /** True when the inbound rotation matches the existing shared definition within epsilon. */
    private static boolean rotationUnchanged(float[] vals, float[] sharedRotation) {
        // Each rotation axis must stay within 0.001 of the definition, with vals[3..5] matched to
        // sharedRotation[0..2]. Against a shared 90, a sent 90.0005 passes but 90.01 fails, which
        // refuses the whole edit.
        return Math.abs(vals[3] - sharedRotation[0]) <= PERSONAL_TRANSFORM_EPSILON
            && Math.abs(vals[4] - sharedRotation[1]) <= PERSONAL_TRANSFORM_EPSILON
            && Math.abs(vals[5] - sharedRotation[2]) <= PERSONAL_TRANSFORM_EPSILON;
    }

    /** Offset and scale share the same +/-1 budget. */
    private static boolean withinMaxDelta(float value, float base) {
        // The epsilon widens the one-unit budget to 1.001, so float rounding at exactly one unit
        // away is not refused. For example, base 1.0 accepts any value from -0.001 to 2.001.
        return Math.abs(value - base) <= PERSONAL_TRANSFORM_MAX_DELTA + PERSONAL_TRANSFORM_EPSILON;
    }

    /** Bare ids get the {@code manas_cosmetics:} namespace before lookup. */
    private static String normaliseCosmeticId(String raw) {
        // Null is treated as empty and surrounding whitespace is trimmed before the colon test.
        // For example, ' halo ' becomes 'manas_cosmetics:halo', while any id that already contains
        // a colon, such as 'other:halo', is kept as it is.
        String id = raw == null ? "" : raw.trim();
        return id.contains(":") ? id : MOD_ID + ":" + id;
    }

    public static void broadcastRegistryToAll(MinecraftServer server) {
        // A null server makes this a no-op, so callers can pass sp.method_5682() through without
        // checking it.
        if (server == null) return;
        // Built once and sent to everyone, rather than rebuilt per player.
        List<SyncCosmeticRegistryPayload> chunks = SyncCosmeticRegistryPayload.buildChunks();
        SyncStoreInfoPayload storeInfo = SyncStoreInfoPayload.build();
        // Each listed player is sent the same chunk list and the same store-info object. Both were
        // built without a player argument.
        for (class_3222 sp : server.method_3760().method_14571()) sendRegistryAndStoreInfo(chunks, storeInfo, sp);
    }

    /**
     * A lighter variant used by the crate and kit saves: only store info is rebuilt and sent, and
     * registry chunks are left alone.
     */
    public static void broadcastStoreInfoToAll(MinecraftServer server) {
        if (server == null) return;
        SyncStoreInfoPayload storeInfo = SyncStoreInfoPayload.build();
        for (class_3222 sp : server.method_3760().method_14571()) sendStoreInfoTo(storeInfo, sp);
    }

    // ── Builder save packets ─────────────────────────────────────────────────────────────────────

    private static final java.util.Map<java.util.UUID, long[]> RATE = new ConcurrentHashMap<>();
    /**
     * A fixed-window limiter keyed by player UUID and shared by every handler that calls it, so
     * equips, presets, pet requests and builder saves all draw on one budget. w[0] holds the
     * window start and w[1] the count. Example: a window opens at t=5000 ms; calls 1 to 30 before
     * t=6000 pass and the 31st returns false. The first call at t=6000 or later resets the window
     * and counts as 1.
     */
    private static boolean rateOk(class_3222 sp) {
        long now = System.currentTimeMillis();
        // computeIfAbsent seeds the window at the first call with a count of 0, and the
        // pre-increment below turns that into 1.
        long[] w = RATE.computeIfAbsent(sp.method_5667(), k -> new long[]{now, 0});
        // The reset is measured from the window start, not from the last call. A steady stream is
        // therefore admitted 30 requests per full second.
        if (now - w[0] >= RATE_WINDOW_MS) { w[0] = now; w[1] = 0; }
        return ++w[1] <= RATE_MAX_PER_WINDOW;
    }
    /**
     * A method body may refer to static fields declared after it, so placing these constants below
     * rateOk does not affect their values.
     */
    private static final long RATE_WINDOW_MS = 1000L;
    private static final int RATE_MAX_PER_WINDOW = 30;

    // ── Preset packets ────────────────────────────────────────────────────────────────────────────

    private static final int MAX_PRESET_NAME_LEN = 48;
    /**
     * Accepts 1 to 48 chars with no ISO control character anywhere. For example, 'Night Out'
     * passes, but a name with a tab or newline fails, as does a 49-char name. Length counts UTF-16
     * units, so a character outside the basic plane counts as two.
     */
    private static boolean validPresetName(String name) {
        if (name == null || name.isEmpty() || name.length() > MAX_PRESET_NAME_LEN) return false;
        for (int i = 0; i < name.length(); i++) {
            if (Character.isISOControl(name.charAt(i))) return false;
        }
        return true;
    }

    /**
     * Binds the player-facing wardrobe and pet packets. Each of these fourteen handlers first
     * checks that the player's data is loaded and then calls rateOk. The level-2 check is used
     * only as an ownership bypass in the equip paths, never as a requirement.
     */
    private static void registerWardrobePackets() {
        c2s(WardrobePayloads.EquipPayload.TYPE, WardrobePayloads.EquipPayload.STREAM_CODEC, ManasCosmetics::handleEquip);
        c2s(WardrobePayloads.UnequipPayload.TYPE, WardrobePayloads.UnequipPayload.STREAM_CODEC, ManasCosmetics::handleUnequip);
        c2s(WardrobePayloads.ForceEquipPayload.TYPE, WardrobePayloads.ForceEquipPayload.STREAM_CODEC, ManasCosmetics::handleForceEquip);
        c2s(WardrobePayloads.HideEquipmentPayload.TYPE, WardrobePayloads.HideEquipmentPayload.STREAM_CODEC, ManasCosmetics::handleHideEquipment);
        c2s(WardrobePayloads.EquipWeaponPayload.TYPE, WardrobePayloads.EquipWeaponPayload.STREAM_CODEC, ManasCosmetics::handleEquipWeapon);
        c2s(WardrobePayloads.UnequipWeaponPayload.TYPE, WardrobePayloads.UnequipWeaponPayload.STREAM_CODEC, ManasCosmetics::handleUnequipWeapon);
        c2s(WardrobePayloads.ForceEquipWeaponPayload.TYPE, WardrobePayloads.ForceEquipWeaponPayload.STREAM_CODEC, ManasCosmetics::handleForceEquipWeapon);
        c2s(WardrobePayloads.HideEquipmentWeaponPayload.TYPE, WardrobePayloads.HideEquipmentWeaponPayload.STREAM_CODEC, ManasCosmetics::handleHideEquipmentWeapon);
        c2s(WardrobePayloads.PresetSavePayload.TYPE, WardrobePayloads.PresetSavePayload.STREAM_CODEC, ManasCosmetics::handlePresetSave);
        c2s(WardrobePayloads.PresetLoadPayload.TYPE, WardrobePayloads.PresetLoadPayload.STREAM_CODEC, ManasCosmetics::handlePresetLoad);
        c2s(WardrobePayloads.PresetDeletePayload.TYPE, WardrobePayloads.PresetDeletePayload.STREAM_CODEC, ManasCosmetics::handlePresetDelete);
        c2s(WardrobePayloads.SetPetCollisionPayload.TYPE, WardrobePayloads.SetPetCollisionPayload.STREAM_CODEC, ManasCosmetics::handleSetPetCollision);
        c2s(WardrobePayloads.SetPetNamePayload.TYPE, WardrobePayloads.SetPetNamePayload.STREAM_CODEC, ManasCosmetics::handleSetPetName);
        c2s(WardrobePayloads.RecallPetPayload.TYPE, WardrobePayloads.RecallPetPayload.STREAM_CODEC, ManasCosmetics::handleRecallPet);
    }

    /**
     * The version from the payload goes straight to VersionGate.onHandshake in the queued task. No
     * permission or rate check is made here.
     */
    private static void handleVersionHandshake(VersionHandshakePayload payload,
                                               NetworkManager.PacketContext context) {
        context.queue(() -> VersionGate
                .onHandshake((class_3222) context.getPlayer(), payload.version()));
    }

    // ── Debug-GUI registry writers ──────

    private static void handleSaveStoreUrl(EditTransformPayloads.SaveStoreUrlC2SPayload payload,
                                               NetworkManager.PacketContext context) {
        context.queue(() -> {
            class_3222 sp = (class_3222) context.getPlayer();
            if (!sp.method_5687(2)) {
                sp.method_43496(class_2561.method_43470("[manas_cosmetics] You need OP (permission level 2) to edit store links."));
                return;
            }
            // The id is normalised here, so the sidecar write, the reload and both chat replies
            // all use the namespaced form.
            String cosmeticId = normaliseCosmeticId(payload.cosmeticId());
            if (!CosmeticManager.get().writeSidecarStoreUrl(cosmeticId, payload.url())) {
                sp.method_43496(class_2561.method_43470(
                        "[manas_cosmetics] Store link not saved for '" + cosmeticId
                                + "': it must be an https:// link with no spaces (or empty to clear)."));
                return;
            }
            // reload runs before the broadcast, so the chunks that broadcastRegistryToAll builds
            // already include the new sidecar. Reversing the two calls would send the old registry
            // to every client.
            CosmeticManager.get().reload();
            ManasCosmetics.broadcastRegistryToAll(sp.method_5682());
            sp.method_43496(class_2561.method_43470(payload.url().isBlank()
                    ? "[manas_cosmetics] Cleared store link for " + cosmeticId
                    : "[manas_cosmetics] Saved store link for " + cosmeticId));
        });
    }

    /**
     * The mode is normalised before it is written. The canonical form is what gets stored and
     * echoed back, so two spellings that normalise alike save the same value.
     */
    private static void handleSavePetFloats(EditTransformPayloads.SavePetFloatsC2SPayload payload,
                                           NetworkManager.PacketContext context) {
        context.queue(() -> {
            class_3222 sp = (class_3222) context.getPlayer();
            if (!sp.method_5687(2)) {
                sp.method_43496(class_2561.method_43470("[manas_cosmetics] You need OP (permission level 2) to edit pets."));
                return;
            }
            String cosmeticId = normaliseCosmeticId(payload.cosmeticId());
            // normaliseFloats returns the canonical mode, or null for an unknown one.
            String mode = io.github.jalrovia.manas_cosmetics.api.CosmeticDefinition
                    .normaliseFloats(payload.mode());
            // A null from normaliseFloats marks an unknown mode. The raw payload text is quoted
            // back to the sender and no sidecar is touched.
            if (mode == null) {
                sp.method_43496(class_2561.method_43470(
                        "[manas_cosmetics] Unknown pet flight mode '" + payload.mode() + "'. Nothing saved."));
                return;
            }

            if (!CosmeticManager.get().writeSidecarFloats(cosmeticId, mode)) {
                sp.method_43496(class_2561.method_43470(
                        "[manas_cosmetics] Failed to save pet flight mode for '" + cosmeticId + "'; check server logs."));
                return;
            }
            CosmeticManager.get().reload();
            broadcastRegistryToAll(sp.method_5682());
            sp.method_43496(class_2561.method_43470("[manas_cosmetics] Saved pet flight mode: " + mode));
        });
    }

    /**
     * A motion is accepted when it is a fixed preset, or when OrbitMotion.clipName extracts a clip
     * that the cosmetic's model lists in its animations map. With no model, or with a null clip
     * name, clipOk is false, so only presets pass.
     */
    private static void handleSaveOrbitMotion(EditTransformPayloads.SaveOrbitMotionC2SPayload payload,
                                             NetworkManager.PacketContext context) {
        context.queue(() -> {
            class_3222 sp = (class_3222) context.getPlayer();
            if (!sp.method_5687(2)) {
                sp.method_43496(class_2561.method_43470("[manas_cosmetics] You need OP (permission level 2) to edit orbits."));
                return;
            }
            String cosmeticId = normaliseCosmeticId(payload.cosmeticId());
            String motion = payload.motion();
            // Validation: must be a known fixed preset OR a clip that actually exists on this
            // model.
            boolean presetOk = io.github.jalrovia.manas_cosmetics.api.OrbitMotion.isPreset(motion);
            String clip = io.github.jalrovia.manas_cosmetics.api.OrbitMotion.clipName(motion);
            boolean clipOk = clip != null && CosmeticManager.get().getModel(cosmeticId)
                    .map(m -> m.animations().containsKey(clip)).orElse(false);
            if (!presetOk && !clipOk) {
                sp.method_43496(class_2561.method_43470(
                        "[manas_cosmetics] Unknown orbit motion '" + motion + "'. Nothing saved."));
                return;
            }
            // The motion string is stored exactly as sent, not the clip name extracted from it.
            if (!CosmeticManager.get().writeSidecarOrbitMotion(cosmeticId, motion)) {
                sp.method_43496(class_2561.method_43470(
                        "[manas_cosmetics] Failed to save orbit motion for '" + cosmeticId + "'; check server logs."));
                return;
            }
            CosmeticManager.get().reload();
            broadcastRegistryToAll(sp.method_5682());
            sp.method_43496(class_2561.method_43470("[manas_cosmetics] Saved orbit motion: " + motion));
        });
    }

    /**
     * specJson is parsed with Gson and then with WeaponParticleSpec.fromJson. Any exception is
     * reported as a malformed spec, including a JSON array or primitive where getAsJsonObject
     * throws.
     */
    private static void handleSaveParticles(EditTransformPayloads.SaveParticlesC2SPayload payload,
                                               NetworkManager.PacketContext context) {
        context.queue(() -> {
            class_3222 sp = (class_3222) context.getPlayer();
            if (!sp.method_5687(2)) {
                sp.method_43496(class_2561.method_43470("[manas_cosmetics] You need OP (permission level 2) to edit particles."));
                return;
            }
            io.github.jalrovia.manas_cosmetics.api.WeaponParticleSpec spec;
            try {
                spec = io.github.jalrovia.manas_cosmetics.api.WeaponParticleSpec.fromJson(
                        com.google.gson.JsonParser.parseString(payload.specJson()).getAsJsonObject());
            } catch (Exception e) {
                sp.method_43496(class_2561.method_43470("[manas_cosmetics] Malformed particle spec. Nothing saved."));
                return;
            }
            if (!CosmeticManager.get().writeSidecarParticles(payload.cosmeticId(), spec)) {
                // lastSidecarError is read right after the failed write, before any other sidecar
                // call could replace it. A null reason falls back to pointing at the server logs.
                String why = CosmeticManager.get().lastSidecarError();
                sp.method_43496(class_2561.method_43470("[manas_cosmetics] Failed to save particles for '"
                        + payload.cosmeticId() + "': " + (why != null ? why : "unknown; check server logs")));
                return;
            }
            CosmeticManager.get().reload();
            broadcastRegistryToAll(sp.method_5682());
            sp.method_43496(class_2561.method_43470("[manas_cosmetics] Saved particles: " + payload.cosmeticId()));
        });
    }

    /**
     * The slot is checked before the JSON is parsed, so a wrong slot is reported even when the
     * spec is also malformed.
     */
    private static void handleSaveAura(EditTransformPayloads.SaveAuraC2SPayload payload,
                                            NetworkManager.PacketContext context) {
        context.queue(() -> {
            class_3222 sp = (class_3222) context.getPlayer();
            if (!sp.method_5687(2)) {
                sp.method_43496(class_2561.method_43470("[manas_cosmetics] You need OP (permission level 2) to edit auras."));
                return;
            }
            // Defensive: only AURA / WEAPON_AURA are accepted here. A malformed request can't
            // overwrite an arbitrary cosmetic.
            var auraSlot = CosmeticSlot.fromId(payload.slotId())
                    .filter(s -> s == CosmeticSlot.AURA
                              || s == CosmeticSlot.WEAPON_AURA)
                    .orElse(null);
            if (auraSlot == null) {
                sp.method_43496(class_2561.method_43470(
                        "[manas_cosmetics] Invalid aura slot '" + payload.slotId() + "'. Nothing saved."));
                return;
            }
            io.github.jalrovia.manas_cosmetics.api.AuraSpec spec;
            try {
                spec = io.github.jalrovia.manas_cosmetics.api.AuraSpec.fromJson(
                        com.google.gson.JsonParser.parseString(payload.specJson()).getAsJsonObject());
            } catch (Exception e) {
                sp.method_43496(class_2561.method_43470("[manas_cosmetics] Malformed aura spec. Nothing saved."));
                return;
            }
            boolean ok = CosmeticManager.get().writeSidecarAura(payload.cosmeticId(), auraSlot, spec);
            if (!ok) {
                // Map the lastSidecarError to a concise chat line.
                String why = CosmeticManager.get().lastSidecarError();
                sp.method_43496(class_2561.method_43470(
                        "[manas_cosmetics] Failed to save aura '" + payload.cosmeticId() + "': "
                                + (why != null ? why : "unknown; check server logs")));
                return;
            }
            CosmeticManager.get().reload();
            broadcastRegistryToAll(sp.method_5682());
            sp.method_43496(class_2561.method_43470(
                    "[manas_cosmetics] Saved aura: " + payload.cosmeticId()));
        });
    }

    /**
     * Clears one override by its normalised id, then persists and resyncs. The code persists and
     * resyncs every time, even when that id had no override to clear.
     */
    private static void handleResetPersonalTransform(EditTransformPayloads.ResetPersonalTransformC2SPayload payload,
                                             NetworkManager.PacketContext context) {
        context.queue(() -> {
            class_3222 sp = (class_3222) context.getPlayer();
            if (!PlayerCosmeticData.of(sp).isLoaded()) return; // pre-load race
            // No OP gate: resets only ever erase the requester's own override.
            if (!rateOk(sp)) return;
            PlayerCosmeticData.of(sp).clearTransformOverride(normaliseCosmeticId(payload.cosmeticId()));
            PlayerCosmeticData.persist(sp);
            CosmeticsNetworking.syncPersonalTransformsToTrackers(sp);
        });
    }

    /**
     * Checks run in order: loaded data, then rate budget, then handlePersonalTransformSave, which
     * does the ownership, slot and range checks.
     */
    private static void handleSavePersonalTransform(EditTransformPayloads.SavePersonalTransformC2SPayload payload,
                                             NetworkManager.PacketContext context) {
        context.queue(() -> {
            class_3222 sp = (class_3222) context.getPlayer();
            if (!PlayerCosmeticData.of(sp).isLoaded()) return; // pre-load race
            if (!rateOk(sp)) return; // each save triggers a sync to every tracker
            handlePersonalTransformSave(sp, payload);
        });
    }

    /**
     * Writes the shared transform for a cosmetic, unlike the personal path, which only stores a
     * per-player override. It needs the level-2 check and a rate slot. It refuses any non-finite
     * offset, rotation or scale, and it validates the optional first-person block before the
     * sidecar write.
     */
    private static void handleSaveTransform(EditTransformPayloads.SaveTransformC2SPayload payload,
                                             NetworkManager.PacketContext context) {
        context.queue(() -> {
            class_3222 sp = (class_3222) context.getPlayer();
            if (!sp.method_5687(2)) {
                sp.method_43496(class_2561.method_43470("[manas_cosmetics] You need OP (permission level 2) to edit cosmetic transforms."));
                return;
            }
            if (!rateOk(sp)) return;

            float[] offset   = new float[]{payload.offsetX(), payload.offsetY(), payload.offsetZ()};
            float[] rotation = new float[]{payload.rotX(),    payload.rotY(),    payload.rotZ()};
            float[] scale    = new float[]{payload.scaleX(),  payload.scaleY(),  payload.scaleZ()};
            // A null firstPerson means no first-person block, and it is passed to
            // writeSidecarTransform as null.
            float[] firstPerson = payload.firstPerson();

            // Reject malformed float values before they hit a sidecar write.
            for (float[] v : new float[][]{offset, rotation, scale}) {
                if (!Float.isFinite(v[0]) || !Float.isFinite(v[1]) || !Float.isFinite(v[2])) {
                    sp.method_43496(class_2561.method_43470("[manas_cosmetics] Rejected transform: values must be finite numbers."));
                    return;
                }
            }

            // Optional 9-float weapon first-person block: must be all-finite or null. A malformed
            // block is rejected outright.
            if (firstPerson != null) {
                // A block that is present must hold exactly 9 floats. For example, 8 or 10 are
                // refused before any value is checked for finiteness.
                if (firstPerson.length != 9) {
                    sp.method_43496(class_2561.method_43470("[manas_cosmetics] Rejected transform: malformed first-person block."));
                    return;
                }
                for (float v : firstPerson) {
                    if (!Float.isFinite(v)) {
                        sp.method_43496(class_2561.method_43470("[manas_cosmetics] Rejected transform: first-person values must be finite numbers."));
                        return;
                    }
                }
                // Only WEAPON cosmetics carry a first-person block. Drop the payload for any
                // other slot.
                boolean isWeapon = CosmeticManager.get().getDefinition(payload.cosmeticId())
                        .map(d -> d.slot() == CosmeticSlot.WEAPON)
                        .orElse(false);
                // A missing definition also maps to false, so for an unknown id the block is
                // dropped without a message. The offset, rotation and scale are still written.
                if (!isWeapon) firstPerson = null;
            }

            boolean ok = CosmeticManager.get().writeSidecarTransform(payload.cosmeticId(), offset, rotation, scale, firstPerson);
            if (!ok) {
                sp.method_43496(class_2561.method_43470(
                        "[manas_cosmetics] Failed to save transform for: " + payload.cosmeticId() + ". Check server logs."));
                return;
            }

            // Reload the cosmetic registry so the new transform takes effect without /reload.
            CosmeticManager.get().reload();

            broadcastRegistryToAll(sp.method_5682());

            sp.method_43496(class_2561.method_43470(
                    "[manas_cosmetics] Saved transform for: " + payload.cosmeticId()));
        });
    }

    // ── Weapon equip/unequip ──────────────────────────────────────────────────────────────────────

    private static void handleHideEquipmentWeapon(WardrobePayloads.HideEquipmentWeaponPayload payload,
                                                  NetworkManager.PacketContext context) {
        // A weapon type of ANY is dropped without a reply. Any other type has its hide flag set
        // from the payload, and trackers are resynced.
        context.queue(() -> {
            class_3222 sp = (class_3222) context.getPlayer();
            if (!PlayerCosmeticData.of(sp).isLoaded()) return;
            if (!rateOk(sp)) return;
            var wt = io.github.jalrovia.manas_cosmetics.api.WeaponType.fromId(payload.weaponTypeId());
            if (wt == io.github.jalrovia.manas_cosmetics.api.WeaponType.ANY) return; // not a deny-able class
            PlayerCosmeticData.of(sp).setHideEquipmentWeapon(wt, payload.value());
            CosmeticsNetworking.syncToTrackers(sp);
        });
    }

    /**
     * An unknown slot id is ignored without any log or reply. A known slot sets its hide flag and
     * resyncs trackers.
     */
    private static void handleHideEquipment(WardrobePayloads.HideEquipmentPayload payload,
                                             NetworkManager.PacketContext context) {
        context.queue(() -> {
            class_3222 sp = (class_3222) context.getPlayer();
            if (!PlayerCosmeticData.of(sp).isLoaded()) return;
            if (!rateOk(sp)) return;
            CosmeticSlot.fromId(payload.slotId()).ifPresent(slot -> {
                PlayerCosmeticData.of(sp).setHideEquipment(slot, payload.value());
                CosmeticsNetworking.syncToTrackers(sp);
            });
        });
    }

    /**
     * Sets only the force flag for one weapon type. The equipped weapon cosmetic is left
     * unchanged.
     */
    private static void handleForceEquipWeapon(WardrobePayloads.ForceEquipWeaponPayload payload,
                                                NetworkManager.PacketContext context) {
        context.queue(() -> {
            class_3222 sp = (class_3222) context.getPlayer();
            if (!PlayerCosmeticData.of(sp).isLoaded()) return;
            if (!rateOk(sp)) return;
            var wt = io.github.jalrovia.manas_cosmetics.api.WeaponType.fromId(payload.weaponTypeId());
            if (wt == io.github.jalrovia.manas_cosmetics.api.WeaponType.ANY) return;
            PlayerCosmeticData.of(sp).setForceEquipWeapon(wt, payload.value());
            CosmeticsNetworking.syncToTrackers(sp);
        });
    }

    /**
     * Clears the weapon for one non-ANY type and resyncs. Unlike slot unequip, no pet or other
     * side effect follows.
     */
    private static void handleUnequipWeapon(WardrobePayloads.UnequipWeaponPayload payload,
                                             NetworkManager.PacketContext context) {
        context.queue(() -> {
            class_3222 sp = (class_3222) context.getPlayer();
            if (!PlayerCosmeticData.of(sp).isLoaded()) return;
            if (!rateOk(sp)) return;
            var wt = io.github.jalrovia.manas_cosmetics.api.WeaponType.fromId(payload.weaponTypeId());
            if (wt == io.github.jalrovia.manas_cosmetics.api.WeaponType.ANY) return;
            PlayerCosmeticData.of(sp).unequipWeapon(wt);
            CosmeticsNetworking.syncToTrackers(sp);
        });
    }

    /**
     * Checks run in order: loaded data, rate budget, a weapon type other than ANY, the cosmetic
     * existing, then ownership. An unknown type or id is dropped without a reply, and only the
     * ownership refusal is reported to the player.
     */
    private static void handleEquipWeapon(WardrobePayloads.EquipWeaponPayload payload,
                                           NetworkManager.PacketContext context) {
        context.queue(() -> {
            class_3222 sp = (class_3222) context.getPlayer();
            if (!PlayerCosmeticData.of(sp).isLoaded()) return;
            if (!rateOk(sp)) return;

            var wt = io.github.jalrovia.manas_cosmetics.api.WeaponType.fromId(payload.weaponTypeId());
            if (wt == io.github.jalrovia.manas_cosmetics.api.WeaponType.ANY) return;

            if (!CosmeticManager.get().exists(payload.cosmeticId())) return;

            // The ownership check is skipped for level-2 players and on unlock-all servers.
            // Otherwise the cosmetic must be unlocked or free. For example, a non-OP player asking
            // for an unowned, non-free cosmetic gets the refusal and nothing changes.
            if (!sp.method_5687(2) && !ManasGameRules.isUnlockAll(sp.method_5682())) {
                if (!PlayerCosmeticData.of(sp).isUnlocked(payload.cosmeticId())
                        && !CosmeticManager.get().isFree(payload.cosmeticId())) {
                    sp.method_43496(class_2561.method_43470("[manas_cosmetics] You haven't unlocked this cosmetic."));
                    return;
                }
            }

            var data = PlayerCosmeticData.of(sp);
            // The force flag is set from the payload on every equip, so any earlier value for this
            // weapon type is replaced.
            data.equipWeapon(wt, payload.cosmeticId());
            data.setForceEquipWeapon(wt, payload.force());

            CosmeticsNetworking.syncToTrackers(sp);
        });
    }

    // ── Preset handlers ───────────────────────────────────────────────────────────────────────────

    private static void handlePresetDelete(WardrobePayloads.PresetDeletePayload payload,
                                           NetworkManager.PacketContext context) {
        // The index is passed straight to deletePreset. The refreshed name list is sent afterwards
        // whether or not anything was removed.
        context.queue(() -> {
            class_3222 sp = (class_3222) context.getPlayer();
            if (!PlayerCosmeticData.of(sp).isLoaded()) return; // join-load still in flight
            if (!rateOk(sp)) return;
            PlayerCosmeticData.of(sp).deletePreset(payload.index());
            sendPresetsToPlayer(sp);
        });
    }

    /**
     * After the preset is loaded, the equipped set is sanitised against unlocks unless the server
     * is unlock-all. Unlike on join, level-2 players are not exempt here. The pet then follows the
     * PET slot as it stands after sanitising: it is spawned when one is equipped and despawned
     * otherwise.
     */
    private static void handlePresetLoad(WardrobePayloads.PresetLoadPayload payload,
                                          NetworkManager.PacketContext context) {
        context.queue(() -> {
            class_3222 sp = (class_3222) context.getPlayer();
            if (!PlayerCosmeticData.of(sp).isLoaded()) {
                LOGGER.warn("[manas_cosmetics] Preset load request from {} but player data not loaded yet", sp.method_5477().getString());
                return;
            }
            if (!rateOk(sp)) {
                LOGGER.debug("[manas_cosmetics] Preset load request from {} rate-limited", sp.method_5477().getString());
                return;
            }
            var data = PlayerCosmeticData.of(sp);
            data.loadPreset(payload.index());
            if (!ManasGameRules.isUnlockAll(sp.method_5682())) data.sanitiseAgainstUnlocked();
            data.getEquipped(CosmeticSlot.PET).ifPresentOrElse(
                    id -> PetManager.get().spawn(sp, id),
                    () -> PetManager.get().despawn(sp));

            CosmeticsNetworking.syncToTrackers(sp);
        });
    }

    /**
     * The name is validated before savePreset is called. A false return from savePreset is
     * reported as the preset limit, which the message gives as 10.
     */
    private static void handlePresetSave(WardrobePayloads.PresetSavePayload payload,
                                          NetworkManager.PacketContext context) {
        context.queue(() -> {
            class_3222 sp = (class_3222) context.getPlayer();
            if (!PlayerCosmeticData.of(sp).isLoaded()) return; // join-load still in flight
            if (!rateOk(sp)) return;
            if (!validPresetName(payload.name())) {
                sp.method_43496(class_2561
                        .method_43470("[manas_cosmetics] Invalid preset name (1-" + MAX_PRESET_NAME_LEN
                                + " characters, no control codes)."));
                return;
            }
            if (!PlayerCosmeticData.of(sp).savePreset(payload.name())) {
                sp.method_43496(class_2561.method_43470(
                        "[manas_cosmetics] Preset limit reached (max 10)."));
                return;
            }
            // The preset names are resent only after a successful save. Refusals leave the
            // client's list as it was.
            sendPresetsToPlayer(sp);
        });
    }

    // ── Force-equip handlers ──────────────────────────────────────────────────────────────────────

    private static void handleForceEquip(WardrobePayloads.ForceEquipPayload payload,
                                          NetworkManager.PacketContext context) {
        // Sets the slot-level force flag from the payload and resyncs trackers. An unknown slot id
        // is ignored without a reply.
        context.queue(() -> {
            class_3222 sp = (class_3222) context.getPlayer();
            if (!PlayerCosmeticData.of(sp).isLoaded()) return; // join-load still in flight
            if (!rateOk(sp)) return;
            CosmeticSlot.fromId(payload.slotId()).ifPresent(slot -> {
                PlayerCosmeticData.of(sp).setForceEquip(slot, payload.value());
                CosmeticsNetworking.syncToTrackers(sp);
            });
        });
    }

    // ── Pet interaction handlers ──────────────────────────────────────────────────────────────────

    private static void handleSetPetCollision(WardrobePayloads.SetPetCollisionPayload payload,
                                              NetworkManager.PacketContext context) {
        // The flag is stored, and then sendPetCollisionToPlayer answers only the requester.
        // Trackers are not resynced by this handler.
        context.queue(() -> {
            class_3222 sp = (class_3222) context.getPlayer();
            if (!PlayerCosmeticData.of(sp).isLoaded()) return;
            if (!rateOk(sp)) return;
            // Store the requested state and send it back to the player.
            PlayerCosmeticData.of(sp).setPetCollision(payload.collide());
            ManasGameRules.sendPetCollisionToPlayer(sp);
        });
    }

    /**
     * The name is stored first, then applied to the live pet by PetManager, then synced to
     * trackers, so the pet is renamed before other clients get the new data.
     */
    private static void handleSetPetName(WardrobePayloads.SetPetNamePayload payload,
                                         NetworkManager.PacketContext context) {
        context.queue(() -> {
            class_3222 sp = (class_3222) context.getPlayer();
            if (!PlayerCosmeticData.of(sp).isLoaded()) return;
            if (!rateOk(sp)) return;
            PlayerCosmeticData.of(sp).setPetName(payload.name());
            PetManager.get().applyPetName(sp);
            CosmeticsNetworking.syncToTrackers(sp);
        });
    }

    /**
     * A recall is refused with a chat line when the PET slot is empty. Otherwise PetManager.recall
     * does the work.
     */
    private static void handleRecallPet(WardrobePayloads.RecallPetPayload payload,
                                        NetworkManager.PacketContext context) {
        context.queue(() -> {
            class_3222 sp = (class_3222) context.getPlayer();
            if (!PlayerCosmeticData.of(sp).isLoaded()) return;
            if (!rateOk(sp)) return;
            if (PlayerCosmeticData.of(sp).getEquipped(CosmeticSlot.PET).isEmpty()) {
                sp.method_43496(class_2561.method_43470("[manas_cosmetics] You don't have a pet equipped."));
                return;
            }
            PetManager.get().recall(sp);
        });
    }

    // ── Unequip handler ───────────────────────────────────────────────────────────────────────────

    private static void handleUnequip(WardrobePayloads.UnequipPayload payload,
                                      NetworkManager.PacketContext context) {
        // Unlike equip, unequip needs no existence or ownership check. Unequipping PET also
        // despawns the live pet. Unknown slots are logged with the raw id, and nothing changes.
        context.queue(() -> {
            class_3222 sp = (class_3222) context.getPlayer();
            if (!PlayerCosmeticData.of(sp).isLoaded()) {
                LOGGER.warn("[manas_cosmetics] Unequip request from {} but player data not loaded yet", sp.method_5477().getString());
                return;
            }
            if (!rateOk(sp)) {
                LOGGER.debug("[manas_cosmetics] Unequip request from {} rate-limited", sp.method_5477().getString());
                return;
            }
            CosmeticSlot.fromId(payload.slotId()).ifPresentOrElse(slot -> {
                PlayerCosmeticData.of(sp).unequip(slot);
                if (slot == CosmeticSlot.PET) PetManager.get().despawn(sp);
                CosmeticsNetworking.syncToTrackers(sp);
            }, () -> LOGGER.warn(
                    "[manas_cosmetics] Unequip request with unknown slot '{}' from {}",
                    payload.slotId(), sp.method_5477().getString()));
        });
    }

    // ── Equip handler ─────────────────────────────────────────────────────────────────────────────

    private static void handleEquip(WardrobePayloads.EquipPayload payload,
                                    NetworkManager.PacketContext context) {
        // Order matters: loaded data, rate budget, known slot, existing cosmetic, then ownership,
        // and only then is anything changed. The not-loaded and unknown-slot cases are logged as
        // warnings and rate limiting at debug level. Only the ownership refusal reaches the
        // player.
        context.queue(() -> {
            class_3222 sp = (class_3222) context.getPlayer();
            if (!PlayerCosmeticData.of(sp).isLoaded()) {
                LOGGER.warn(
                        "[manas_cosmetics] Equip request from {} but player data not loaded yet (timing issue)",
                        sp.method_5477().getString());
                return;
            }
            if (!rateOk(sp)) {
                LOGGER.debug("[manas_cosmetics] Equip request from {} rate-limited", sp.method_5477().getString());
                return;
            }
            CosmeticSlot.fromId(payload.slotId()).ifPresentOrElse(slot -> {
                // Verify cosmetic exists before granting equip permission
                if (!CosmeticManager.get().exists(payload.cosmeticId())) {
                    LOGGER.warn(
                            "[manas_cosmetics] Equip request for unknown cosmetic '{}' from {}",
                            payload.cosmeticId(), sp.method_5477().getString());
                    return;
                }
                // OPs, unlock-all servers, owners of the cosmetic, or free cosmetics may equip.
                if (!sp.method_5687(2)
                        && !ManasGameRules.isUnlockAll(sp.method_5682())
                        && !PlayerCosmeticData.of(sp).isUnlocked(payload.cosmeticId())
                        && !CosmeticManager.get().isFree(payload.cosmeticId())) {
                    sp.method_43496(class_2561.method_43470("[manas_cosmetics] You haven't unlocked this cosmetic."));
                    return;
                }
                // The cosmetic is equipped and its force flag set first, and then
                // applyArmorExclusivity runs for the new slot. A PET equip spawns that cosmetic as
                // the live pet before trackers are resynced.
                var data = PlayerCosmeticData.of(sp);
                data.equip(slot, payload.cosmeticId());
                data.setForceEquip(slot, payload.force());
                data.applyArmorExclusivity(slot);
                if (slot == CosmeticSlot.PET) PetManager.get().spawn(sp, payload.cosmeticId());
                CosmeticsNetworking.syncToTrackers(sp);
            }, () -> LOGGER.warn(
                    "[manas_cosmetics] Equip request with unknown slot '{}' from {}",
                    payload.slotId(), sp.method_5477().getString()));
        });
    }

    // ── Broadcast helpers ─────────────────────────────────────────────────────────────────────────

    /** Send just the store-info packet (unlocks/crates/kits) to a single player. */
    private static void sendStoreInfoTo(SyncStoreInfoPayload storeInfo, class_3222 sp) {
        NetworkManager.sendToPlayer(sp, storeInfo);
    }

    /** Send registry chunks then store info to a single player. */
    private static void sendRegistryAndStoreInfo(List<SyncCosmeticRegistryPayload> chunks, SyncStoreInfoPayload storeInfo, class_3222 sp) {
        // The chunks are sent in list order, and store info always follows the last chunk.
        for (SyncCosmeticRegistryPayload chunk : chunks) {
            NetworkManager.sendToPlayer(sp, chunk);
        }
        NetworkManager.sendToPlayer(sp, storeInfo);
    }

    // ── Server tick handler — pet AI ─────────────────────────────────────────────────────────────

    private static void tickPets(MinecraftServer server) {
        PetManager.get().tick(server);
    }

    /** Re-sync the player's cosmetics and move the pet along after a dimension change. */
    private static void handlePlayerChangedDimension(class_3222 player,
            class_5321 oldLevel,
            class_5321 newLevel) {
        // The player's own equipment and personal transforms are resent to trackers before
        // PetManager moves the pet.
        CosmeticsNetworking.syncToTrackers(player);
        CosmeticsNetworking.syncPersonalTransformsToTrackers(player);
        PetManager.get().onPlayerChangedDimension(player);
    }

    // ── PLAYER_RESPAWN ───────────────────────────────────────────────────────────────────────────

    private static void handlePlayerRespawn(class_3222 newPlayer,
            boolean conqueredEnd,
            class_1297.class_5529 removalReason) {
        // The pattern match on a class_3222 parameter succeeds for any non-null value, so in
        // practice it acts as a null guard before the pet respawn hook.
        if ((Object) newPlayer instanceof class_3222 sp) {
            PetManager.get().onPlayerRespawn(sp);
        }
    }

    // ── PLAYER_JOIN / PLAYER_QUIT ─────────────────────────────────────────────────────────────────

    private static void handlePlayerJoin(class_3222 player) {
        // This acts as the same null guard as in the respawn handler. VersionGate.onJoin runs
        // before the player's cosmetic data is loaded.
        if (!((Object) player instanceof class_3222 sp)) return;
        VersionGate.onJoin(sp);
        // Load the player's cosmetic data so the equip gates below see the right set.
        PlayerCosmeticData.loadFromStore(sp.method_5682(), sp.method_5667());
        // Non-OP players lose any persisted cosmetics they no longer own.
        if (!sp.method_5687(2) && !ManasGameRules.isUnlockAll(sp.method_5682())) {
            // Level-2 players and unlock-all servers keep whatever equipment was stored. Everyone
            // else is filtered against their unlocks before anything is synced.
            PlayerCosmeticData.of(sp).sanitiseAgainstUnlocked();
        }
        // The joiner's own state goes to its trackers first. The loop below then sends the joiner
        // the state of each other listed player.
        CosmeticsNetworking.syncToTrackers(sp);
        CosmeticsNetworking.syncPersonalTransformsToTrackers(sp);

        // Send every other online player's equipment and personal transforms to the joining player.
        var server = sp.method_5682();
        if (server != null) {
            server.method_3760().method_14571().forEach(other -> {
                // The UUID comparison skips the joiner itself, so only other players' equipment
                // and personal transforms are sent here.
                if (!other.method_5667().equals(sp.method_5667())) {
                    CosmeticsNetworking.sendSyncToPlayer(SyncPlayerCosmeticsPayload.of(other), sp);
                    NetworkManager.sendToPlayer(sp, EditTransformPayloads.SyncPersonalTransformsPayload.of(other));
                }
            });
        }

        // Registry and store info go first, then presets, unlocks and pet collision.
        // PetManager.onPlayerLogin runs last, after every sync send above.
        sendRegistryToPlayer(sp);
        sendPresetsToPlayer(sp);
        sendUnlockedToPlayer(sp);
        ManasGameRules.sendPetCollisionToPlayer(sp);
        PetManager.get().onPlayerLogin(sp);
    }

    private static void handlePlayerQuit(class_3222 player) {
        // Pet teardown and version-gate cleanup run before PlayerCosmeticData.onPlayerQuit
        // receives the player.
        if (!((Object) player instanceof class_3222 sp)) return;
        PetManager.get().onPlayerQuit(sp);
        VersionGate.onQuit(sp);
        PlayerCosmeticData.onPlayerQuit(sp.method_5682(), sp);
    }

    // ── Server lifecycle ──────────────────────────────────────────────────────────────────────────

    private static void shutdownCosmetics(MinecraftServer server) {
        // Drain pending saves before closing the store.
        PlayerCosmeticData.saveAllOnline();
        // saveAllOnline runs first so that the flush that follows covers those saves. The argument
        // 30L is passed to flushAndAwait as its wait limit.
        PlayerCosmeticData.flushAndAwait(30L);
        // Stop the sync service, then close the store.
        NetworkSyncService sync = PlayerCosmeticData.networkSync();
        // Either service may be null, in which case its shutdown step is skipped.
        if (sync != null) sync.stop();
        PlayerDataStore store = PlayerCosmeticData.store();
        if (store != null) store.close();
    }

    private static void initCosmetics(MinecraftServer server) {
        // A failure here is logged and swallowed, so the server still starts. According to the
        // message, commands and cosmetics will not work after such a failure.
        try {
            CosmeticManager.get().init(server);
            LOGGER.info("[manas_cosmetics] Initialization complete.");
        } catch (Exception e) {
            LOGGER.error("[manas_cosmetics] CRITICAL: Failed to initialize CosmeticManager. Commands and cosmetics will not work.", e);
        }
    }

    // ── Command registration ──────────────────────────────────────────────────────────────────────

    private static void registerCommands(CommandDispatcher dispatcher,
            class_7157 registry,
            class_2170.class_5364 selection) {
        // Only the dispatcher is passed on. The registry and selection arguments are accepted to
        // match the event signature.
        ManasCosmeticsCommand.register(dispatcher);
    }

}
