package io.github.jalrovia.manas_cosmetics.core;

import io.github.jalrovia.manas_cosmetics.api.CosmeticDefinition;
import io.github.jalrovia.manas_cosmetics.api.CosmeticSlot;
import io.github.jalrovia.manas_cosmetics.api.WeaponParticleSpec;
import io.github.jalrovia.manas_cosmetics.api.WeaponType;
import io.github.jalrovia.manas_cosmetics.api.WeaponTypeChecker;
import io.github.jalrovia.manas_cosmetics.data.PlayerCosmeticData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_2394;
import net.minecraft.class_2396;
import net.minecraft.class_2400;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Server-authoritative weapon particle trails.
 *
 * <p>Particles are emitted <em>server-side</em> on the wielder's {@link class_3218 ServerLevel}, which
 * sends them to nearby players. There is no packet of our own and no client code.
 *
 * <p>Driven by edge/rate detection: a rising swing edge fires {@code ATTACK}; a rising item-use edge
 * fires {@code USE}; a held item use re-fires {@code CHARGING} every
 * {@link WeaponParticleSpec#intervalTicks()}. Each fire emits from an eyeline anchor offset toward the
 * wielder's main hand (see {@link #HAND_SIDE} and the offsets in {@link #emit}).
 *
 * <p>Every equipped weapon cosmetic whose weapon type is wielded contributes its own
 * {@link WeaponParticleSpec} (see {@link #activeSpecs}), and each is emitted independently.
 */
public final class WeaponParticleEmitter {
    private WeaponParticleEmitter() {}

    /** Lateral offset (blocks) from the player's centreline toward the main hand. */
    private static final double HAND_SIDE = 0.40D;

    /** Per-player edge/rate-detection state (UUID → previous tick's flags + charge counter). */
    private static final Map<UUID, State> STATE = new HashMap<>();

    private static final class State {
        boolean wasSwinging;
        boolean wasUsing;
        int chargeTicks;
    }

    /** Resolves a particle id to a spawnable {@link class_2400} (simple types — no extra params), or empty. */
    private static Optional<class_2394> resolve(String id) {
        // Null, empty or malformed ids give empty instead of throwing.
        if (id == null || id.isEmpty()) return Optional.empty();
        class_2960 rl = class_2960.method_12829(id);
        if (rl == null) return Optional.empty();
        class_2396<?> type = class_7923.field_41180.method_17966(rl).orElse(null);
        // Only parameterless types pass; a type needing extra parameters is never spawnable here,
        // even if registered.
        return type instanceof class_2400 simple ? Optional.of(simple) : Optional.empty();
    }

    /** Whether {@code id} is a known, spawnable particle. */
    public static boolean isSpawnable(String id) {
        return resolve(id).isPresent();
    }

    /**
     * Every id in the particle registry that is a plain {@link class_2400} (i.e. spawnable without
     * extra parameters). Sorted.
     */
    public static List<String> spawnableIds() {
        List<String> out = new ArrayList<>();
        for (Map.Entry<class_5321<class_2396<?>>, class_2396<?>> entry : class_7923.field_41180.method_29722()) {
            if (entry.getValue() instanceof class_2400)
                out.add(entry.getKey().method_29177().toString());
        }
        // Sorted lexicographically by the full namespaced id.
        out.sort(String::compareTo);
        return out;
    }

    /**
     * Called once per server tick. Pure rate/edge detection + the server particle spawn; safe to call
     * every tick for every player.
     */
    public static void tick(MinecraftServer server) {
        // Players not in this set lose their state after the loop. Someone rejoining starts with
        // cleared flags, so a swing already in progress counts as a new edge.
        Set<UUID> alive = new HashSet<>();
        for (class_3222 player : server.method_3760().method_14571()) {
            alive.add(player.method_5667());
            tickPlayer(player);
        }
        // Bound the map to connected players.
        STATE.keySet().retainAll(alive);
    }

    /** Emits the applicable trigger(s) on this tick's rising edges. */
    private static void tickPlayer(class_3222 player) {
        State st = STATE.computeIfAbsent(player.method_5667(), u -> new State());

        boolean swinging = player.field_6252; // true while a swing is in progress
        boolean using = player.method_6115();  // held right-click
        boolean startedSwing = swinging && !st.wasSwinging;
        boolean startedUse = using && !st.wasUsing;
        // chargeTicks counts consecutive using ticks and drops to 0 on the first tick without use.
        if (using) st.chargeTicks++; else st.chargeTicks = 0;

        // Flags are stored before the early return so next tick's edges compare against this tick,
        // even when nothing fires.
        st.wasSwinging = swinging;
        st.wasUsing = using;

        // Cheap early-out: nothing fired this tick → no need to walk the equipped slots at all.
        if (!startedSwing && !startedUse && !using) return;

        // Every active weapon cosmetic emits on the same edge.
        for (WeaponParticleSpec spec : activeSpecs(player)) {
            // Triggers are independent: one spec with ATTACK and CHARGING can emit twice in a
            // tick.
            if (startedSwing && spec.emitsOn(WeaponParticleSpec.Trigger.ATTACK)) emit(player, spec);
            if (startedUse && spec.emitsOn(WeaponParticleSpec.Trigger.USE)) emit(player, spec);
            // chargeTicks > 1 skips the first use tick, where USE fires. With interval 5, charging
            // fires on ticks 5, 10, 15; intervalTicks() must be non-zero or the modulo throws.
            if (using && st.chargeTicks > 1 && spec.emitsOn(WeaponParticleSpec.Trigger.CHARGING)
                    && st.chargeTicks % spec.intervalTicks() == 0) emit(player, spec);
        }
    }

    /** All of the player's equipped weapon cosmetics whose emitter is live and whose weapon-type is currently wielded. */
    private static List<WeaponParticleSpec> activeSpecs(class_3222 player) {
        PlayerCosmeticData data = PlayerCosmeticData.of(player);
        // No data means no specs, so nothing emits.
        if (data == null) return List.of();
        CosmeticManager mgr = CosmeticManager.get();
        List<WeaponParticleSpec> out = new ArrayList<>(1);
        for (CosmeticSlot slot : CosmeticSlot.values()) {
            if (!slot.isWeaponSlot()) continue;
            Optional<String> id = data.getEquipped(slot);
            if (id.isEmpty()) continue;
            CosmeticDefinition def = mgr.getDefinition(id.get()).orElse(null);
            if (def == null || def.particleSpec() == null || !def.particleSpec().active()) continue;
            // Slot and per-type cosmetics are both collected without deduplication, so the same
            // spec can be listed, and emitted, twice.
            if (wielding(player, def.weaponType(), data.isForceEquip(slot)))
                out.add(def.particleSpec());
        }
        // Cosmetics equipped per weapon type, gated on a weapon of that type being held.
        for (Map.Entry<WeaponType, String> e
                : data.getAllEquippedWeapon().entrySet()) {
            CosmeticDefinition def = mgr.getDefinition(e.getValue()).orElse(null);
            if (def != null && def.particleSpec() != null && def.particleSpec().active()
                    && wielding(player, e.getKey(), data.isForceEquipWeapon(e.getKey())))
                out.add(def.particleSpec());
        }
        return out;
    }

    /** Whether the player currently wields an item that matches {@code type} — main OR off-hand, honouring the force flag. */
    private static boolean wielding(class_3222 player, WeaponType type, boolean force) {
        // force skips the held-item check entirely, even with empty hands.
        if (force) return true;
        // ANY looks at the main hand only; an off-hand item alone does not count, unlike a
        // specific type.
        if (type == WeaponType.ANY) return !player.method_6047().method_7960();
        class_1799 main = player.method_6047();
        class_1799 off = player.method_6079();
        return WeaponTypeChecker.matches(main, type) || WeaponTypeChecker.matches(off, type);
    }

    /** Spawns one burst of the configured particle near the wielder's hand, on their {@link class_3218 ServerLevel}. */
    private static void emit(class_3222 player, WeaponParticleSpec spec) {
        class_2394 options = resolve(spec.particle()).orElse(null);
        // The id is resolved again on every emit, so an unresolvable id costs a lookup each time
        // and spawns nothing.
        if (options == null) return; // unresolvable id — fail silently, never crash

        if (!(player.method_37908() instanceof class_3218 level)) return;

        // Anchor below eye height, just in front of the player, offset toward the main hand.
        // Yaw-derived forward + right vectors keep it roughly ahead of the held weapon.
        double yaw = Math.toRadians(player.method_36454());
        // Yaw 0 gives forward (0,0,1) and right (-1,0,0). Yaw 90 gives forward (-1,0,0) and right
        // (0,0,-1).
        class_243 forward = new class_243(-Math.sin(yaw), 0.0, Math.cos(yaw));
        class_243 right = new class_243(-Math.cos(yaw), 0.0, -Math.sin(yaw));
        // When the main arm equals field_6183 the offset runs along right, otherwise the opposite
        // way.
        double side = player.method_6068() == class_1306.field_6183 ? HAND_SIDE : -HAND_SIDE;
        // Height is 0.82 × method_5751, about 1.33 blocks for a value of 1.62. The point is then
        // 0.45 forward and 0.40 sideways.
        class_243 at = player.method_19538()
                .method_1031(0.0, player.method_5751() * 0.82, 0.0)
                .method_1019(forward.method_1021(0.45))
                .method_1019(right.method_1021(side));

        // The same spread is used on all three axes.
        level.method_14199(options, at.field_1352, at.field_1351, at.field_1350,
                spec.count(), spec.spread(), spec.spread(), spec.spread(), spec.speed());
    }

}
