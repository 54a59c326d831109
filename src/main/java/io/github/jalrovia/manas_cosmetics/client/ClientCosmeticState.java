/*
 * A singleton cache of the cosmetic data the server sends, written by the network receivers and
 * read by screens and renderers. The three lists are replaced by fresh immutable copies held in
 * volatile fields. Per-player syncs sit in a concurrent map keyed by UUID, and each payload
 * replaces the one before it whole. The local-player getters look up the client's own UUID and
 * hand off to the by-UUID forms, which turn a missing player or payload into empty, false or an
 * empty map.
 */
package io.github.jalrovia.manas_cosmetics.client;

import io.github.jalrovia.manas_cosmetics.api.CosmeticDefinition;
import io.github.jalrovia.manas_cosmetics.api.CosmeticSlot;
import io.github.jalrovia.manas_cosmetics.api.WeaponType;
import io.github.jalrovia.manas_cosmetics.network.SyncPlayerCosmeticsPayload;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_310;

/**
 * What the server told this client: the registry's definitions, the local player's unlocks and
 * presets, and every known player's equipped cosmetics. Filled on the network side and read on the
 * render thread, so each part is swapped whole and nothing returned is ever null.
 */
public final class ClientCosmeticState {
    private static final ClientCosmeticState INSTANCE = new ClientCosmeticState();

    private volatile List<CosmeticDefinition> available = List.of();
    private volatile Set<String> unlocked = Set.of();
    private volatile List<String> presets = List.of();
    /**
     * Nothing here removes a single entry; only clear empties the map.
     */
    private final Map<UUID, SyncPlayerCosmeticsPayload> players = new ConcurrentHashMap<>();

    private ClientCosmeticState() {}

    public static ClientCosmeticState get() {
        return INSTANCE;
    }

    public Collection<CosmeticDefinition> getAvailableCosmetics() {
        return available;
    }

    /** Copies: the registry assembler clears its list right after. */
    public void setAvailableCosmetics(List<CosmeticDefinition> defs) {
        available = List.copyOf(defs);
    }

    public Set<String> getUnlocked() {
        return unlocked;
    }

    public void setUnlocked(Set<String> ids) {
        unlocked = Set.copyOf(ids);
    }

    public List<String> getPresets() {
        return presets;
    }

    public void setPresets(List<String> names) {
        presets = List.copyOf(names);
    }

    public void applyPlayer(SyncPlayerCosmeticsPayload payload) {
        players.put(payload.player(), payload);
    }

    /** Every player whose cosmetics this client has been told. */
    public Set<UUID> getPlayers() {
        // A snapshot copy, so a caller can iterate over it while new syncs arrive.
        return Set.copyOf(players.keySet());
    }

    /** Forgets everything of the server (on disconnect). */
    public void clear() {
        available = List.of();
        unlocked = Set.of();
        presets = List.of();
        players.clear();
    }

    // --- the local player ---------------------------------------------------

    private static UUID local() {
        // Returns null when field_1724 is unset, and every lookup below answers empty or false for
        // a null UUID.
        class_310 mc = class_310.method_1551();
        return mc.field_1724 == null ? null : mc.field_1724.method_5667();
    }

    public Optional<String> getEquipped(CosmeticSlot slot) {
        return getEquippedForPlayer(local(), slot);
    }

    public boolean isHideEquipment(CosmeticSlot slot) {
        return isHideEquipmentForPlayer(local(), slot);
    }

    public boolean isForceEquip(CosmeticSlot slot) {
        return isForceEquipForPlayer(local(), slot);
    }

    public Map<WeaponType, String> getAllEquippedWeapon() {
        return getAllEquippedWeaponForPlayer(local());
    }

    public Optional<String> getEquippedWeapon(WeaponType type) {
        // Reads through the full weapon map, so an unknown player and an unset type both give
        // empty.
        return Optional.ofNullable(getAllEquippedWeapon().get(type));
    }

    public boolean isForceEquipWeapon(WeaponType type) {
        return isForceEquipWeaponForPlayer(local(), type);
    }

    public boolean isHideEquipmentWeapon(WeaponType type) {
        return isHideEquipmentWeaponForPlayer(local(), type);
    }

    // --- any player by UUID -------------------------------------------------

    private Optional<SyncPlayerCosmeticsPayload> of(UUID player) {
        // The shared null guard: a null UUID, or a player with no sync yet, gives empty.
        return player == null ? Optional.empty() : Optional.ofNullable(players.get(player));
    }

    public Optional<String> getEquippedForPlayer(UUID player, CosmeticSlot slot) {
        // Optional.map turns a slot missing from the equipped map into empty rather than an
        // Optional holding null.
        return of(player).map(p -> p.equipped().get(slot));
    }

    public boolean isHideEquipmentForPlayer(UUID player, CosmeticSlot slot) {
        return of(player).map(p -> p.hideEquipment().contains(slot)).orElse(false);
    }

    public boolean isForceEquipForPlayer(UUID player, CosmeticSlot slot) {
        return of(player).map(p -> p.forceEquip().contains(slot)).orElse(false);
    }

    public Map<WeaponType, String> getAllEquippedWeaponForPlayer(UUID player) {
        // Returns the payload's own map, or an empty immutable map when the player is unknown.
        return of(player).map(SyncPlayerCosmeticsPayload::equippedWeapon).orElse(Map.of());
    }

    public boolean isForceEquipWeaponForPlayer(UUID player, WeaponType type) {
        return of(player).map(p -> p.forceEquipWeapon().contains(type)).orElse(false);
    }

    public boolean isHideEquipmentWeaponForPlayer(UUID player, WeaponType type) {
        return of(player).map(p -> p.hideEquipmentWeapon().contains(type)).orElse(false);
    }
}
