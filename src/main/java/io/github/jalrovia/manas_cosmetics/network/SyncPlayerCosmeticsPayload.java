/*
 * Carries one player's cosmetic loadout from the server to clients: the slot and weapon-type
 * cosmetic ids plus four flag sets. `of` builds a snapshot from the server-side
 * `PlayerCosmeticData`. `STREAM_CODEC` writes it as the UUID, two id-keyed maps and four id lists.
 * It reads them back in that same fixed order, rebuilding enum maps and sets. Writer and reader
 * must stay in lockstep, because the stream has no field tags and a swapped or added field shifts
 * every later read.
 */
package io.github.jalrovia.manas_cosmetics.network;

import io.github.jalrovia.manas_cosmetics.api.CosmeticSlot;
import io.github.jalrovia.manas_cosmetics.api.WeaponType;
import io.github.jalrovia.manas_cosmetics.data.PlayerCosmeticData;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * S2C: one player's equipped cosmetics (per slot and per weapon type) with their force-equip and
 * hide-equipment flags. Slots and types travel by id; ids this side doesn't know are dropped.
 */
public record SyncPlayerCosmeticsPayload(UUID player, Map<CosmeticSlot, String> equipped,
                                         Map<WeaponType, String> equippedWeapon,
                                         Set<CosmeticSlot> forceEquip, Set<CosmeticSlot> hideEquipment,
                                         Set<WeaponType> forceEquipWeapon, Set<WeaponType> hideEquipmentWeapon)
        implements class_8710 {
    /**
     * Payload id, namespace "manas_cosmetics" and path "sync_player_cosmetics"; the receiving side
     * must register the same id to route it to this codec.
     */
    public static final class_8710.class_9154<SyncPlayerCosmeticsPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("manas_cosmetics", "sync_player_cosmetics"));

    /**
     * Order on the wire: player UUID, slot map, weapon map, slot force set, slot hide set, weapon
     * force set, weapon hide set. Keys go out as the enums' string ids rather than ordinals, so
     * reordering an enum does not change the encoding.
     */
    public static final class_9139<class_9129, SyncPlayerCosmeticsPayload> STREAM_CODEC =
            class_9139.method_56437((buf, p) -> {
                buf.method_10797(p.player());
                buf.method_34063(p.equipped(), (b, s) -> b.method_10814(s.getId()), class_2540::method_10814);
                buf.method_34063(p.equippedWeapon(), (b, t) -> b.method_10814(t.getId()), class_2540::method_10814);
                // Both slot sets use the same element writer, so looping over them keeps force
                // before hide; the reader's `slots(buf)` calls must keep that order.
                for (Set<CosmeticSlot> set : List.of(p.forceEquip(), p.hideEquipment())) {
                    buf.method_34062(set, (b, s) -> b.method_10814(s.getId()));
                }
                for (Set<WeaponType> set : List.of(p.forceEquipWeapon(), p.hideEquipmentWeapon())) {
                    buf.method_34062(set, (b, t) -> b.method_10814(t.getId()));
                }
            }, buf -> {
                UUID uuid = buf.method_10790();
                // An EnumMap keeps entries in enum declaration order whatever order the map
                // arrived in. A slot id that `CosmeticSlot.fromId` does not recognise returns
                // empty and its entry is skipped.
                Map<CosmeticSlot, String> equipped = new EnumMap<>(CosmeticSlot.class);
                buf.method_34067(class_2540::method_19772, class_2540::method_19772)
                        .forEach((k, v) -> CosmeticSlot.fromId(k).ifPresent(s -> equipped.put(s, v)));
                Map<WeaponType, String> weapons = new EnumMap<>(WeaponType.class);
                // `WeaponType.fromId` returns `ANY` for an unknown or null id rather than an empty
                // result, so such an entry lands under `ANY`. If several keys fold to `ANY`, each
                // put overwrites the last.
                buf.method_34067(class_2540::method_19772, class_2540::method_19772)
                        .forEach((k, v) -> weapons.put(WeaponType.fromId(k), v));
                // Java evaluates declarators left to right, so `force` consumes the first set in
                // the stream and `hide` the second, matching the writer.
                Set<CosmeticSlot> force = slots(buf), hide = slots(buf);
                Set<WeaponType> forceW = EnumSet.noneOf(WeaponType.class), hideW = EnumSet.noneOf(WeaponType.class);
                // Unknown weapon ids fold into `ANY` here too, so a set can gain `ANY` without the
                // sender having listed it.
                buf.method_34066(class_2540::method_19772).forEach(k -> forceW.add(WeaponType.fromId(k)));
                buf.method_34066(class_2540::method_19772).forEach(k -> hideW.add(WeaponType.fromId(k)));
                return new SyncPlayerCosmeticsPayload(uuid, equipped, weapons, force, hide, forceW, hideW);
            });

    /**
     * Reads one length-prefixed list of slot ids into an EnumSet and silently skips ids this side
     * cannot resolve; an empty list yields an empty set.
     */
    private static Set<CosmeticSlot> slots(class_9129 buf) {
        Set<CosmeticSlot> out = EnumSet.noneOf(CosmeticSlot.class);
        buf.method_34066(class_2540::method_19772).forEach(k -> CosmeticSlot.fromId(k).ifPresent(out::add));
        return out;
    }

    /**
     * Builds the flag sets by asking `PlayerCosmeticData` about every enum constant, so only
     * constants whose flag is set end up in a set. A player with no flags sends empty sets.
     */
    public static SyncPlayerCosmeticsPayload of(class_3222 player) {
        PlayerCosmeticData data = PlayerCosmeticData.of(player);
        Set<CosmeticSlot> force = EnumSet.noneOf(CosmeticSlot.class), hide = EnumSet.noneOf(CosmeticSlot.class);
        for (CosmeticSlot s : CosmeticSlot.values()) {
            if (data.isForceEquip(s)) force.add(s);
            if (data.isHideEquipment(s)) hide.add(s);
        }
        Set<WeaponType> forceW = EnumSet.noneOf(WeaponType.class), hideW = EnumSet.noneOf(WeaponType.class);
        for (WeaponType t : WeaponType.values()) {
            if (data.isForceEquipWeapon(t)) forceW.add(t);
            if (data.isHideEquipmentWeapon(t)) hideW.add(t);
        }
        // `Map.copyOf` detaches the payload from the live player data and makes it unmodifiable;
        // it throws if a key or value is null.
        return new SyncPlayerCosmeticsPayload(player.method_5667(), Map.copyOf(data.getAllEquipped()),
                Map.copyOf(data.getAllEquippedWeapon()), force, hide, forceW, hideW);
    }

    /**
     * Returns the shared `TYPE` so the payload is matched to the id and codec it was registered
     * with.
     */
    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
