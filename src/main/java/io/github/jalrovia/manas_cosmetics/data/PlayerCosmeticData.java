/*
 * Keeps one player's cosmetic state in memory and moves it to and from the configured store.
 * ONLINE maps each joined player's UUID to their object. loadFromStore fills it on join, while
 * persist, saveAllOnline and onPlayerQuit queue snapshot copies onto the single storage thread, so
 * the store never reads the live object. With the mysql backend, a successful save publishes a
 * reload to other servers. Incoming reloads replace the online object on the server thread and
 * resend it to clients. openStore must run before any load or save finds a store.
 */
package io.github.jalrovia.manas_cosmetics.data;

import io.github.jalrovia.manas_cosmetics.ManasCosmetics;
import io.github.jalrovia.manas_cosmetics.api.CosmeticSlot;
import io.github.jalrovia.manas_cosmetics.api.WeaponType;
import io.github.jalrovia.manas_cosmetics.core.CosmeticManager;
import io.github.jalrovia.manas_cosmetics.core.Kit;
import io.github.jalrovia.manas_cosmetics.core.ManasCosmeticsConfig;
import io.github.jalrovia.manas_cosmetics.core.PetManager;
import io.github.jalrovia.manas_cosmetics.data.store.MysqlPlayerDataStore;
import io.github.jalrovia.manas_cosmetics.data.store.NbtPlayerDataStore;
import io.github.jalrovia.manas_cosmetics.data.store.NetworkSyncService;
import io.github.jalrovia.manas_cosmetics.data.store.PlayerDataStore;
import io.github.jalrovia.manas_cosmetics.network.CosmeticsNetworking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One player's cosmetics: what they own, what they wear, their presets, personal transforms,
 * kit claims and pet settings. Online players' data lives here between join and quit; every
 * load and save goes through the configured {@link PlayerDataStore} on one storage thread, so
 * writes for a player land in the order they were made.
 */
public final class PlayerCosmeticData {
    /**
     * Enforced only by savePreset; readNbt loads however many presets are stored.
     */
    public static final int MAX_PRESETS = 10;
    private static final Logger LOGGER = LoggerFactory.getLogger("manas_cosmetics");
    /**
     * Holds only players whose load succeeded; of falls back to a fresh unloaded object for anyone
     * else.
     */
    private static final Map<UUID, PlayerCosmeticData> ONLINE = new ConcurrentHashMap<>();
    /**
     * A single worker runs tasks one at a time in submission order, which is what keeps one
     * player's writes in order. The daemon flag stops it from holding the JVM open.
     */
    private static final ExecutorService STORAGE = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "manas-cosmetics-storage");
        t.setDaemon(true);
        return t;
    });
    /**
     * Volatile so the storage thread sees a store swapped by openStore. Each task copies it to a
     * local once, so one task never mixes two stores.
     */
    private static volatile PlayerDataStore store;
    private static volatile NetworkSyncService networkSync;

    /** A saved loadout. */
    public record Preset(String name, Map<CosmeticSlot, String> equipped, Map<WeaponType, String> weapons) {
        /**
         * The maps are copied into fresh EnumMaps and wrapped, so savePreset can pass the live
         * equipped maps without later equips changing the preset.
         */
        public Preset {
            equipped = Collections.unmodifiableMap(copy(equipped, CosmeticSlot.class));
            weapons = Collections.unmodifiableMap(copy(weapons, WeaponType.class));
        }
    }

    private final Set<String> unlocked = new LinkedHashSet<>();
    private final Map<CosmeticSlot, String> equipped = new EnumMap<>(CosmeticSlot.class);
    private final Map<WeaponType, String> equippedWeapon = new EnumMap<>(WeaponType.class);
    private final Set<CosmeticSlot> forceEquip = EnumSet.noneOf(CosmeticSlot.class);
    private final Set<CosmeticSlot> hideEquipment = EnumSet.noneOf(CosmeticSlot.class);
    private final Set<WeaponType> forceEquipWeapon = EnumSet.noneOf(WeaponType.class);
    private final Set<WeaponType> hideEquipmentWeapon = EnumSet.noneOf(WeaponType.class);
    private final List<Preset> presets = new ArrayList<>();
    /**
     * Keyed by normalised cosmetic id; setTransformOverride stores a clone of the caller's array.
     */
    private final Map<String, float[]> transformOverrides = new LinkedHashMap<>();
    /**
     * Maps a kit id, not normalised, to the epoch milliseconds of its last claim.
     */
    private final Map<String, Long> kitClaims = new HashMap<>();
    private String petName = "";
    private boolean petCollision = true;
    /**
     * Set to true only by loadFromStore and reloadIfOnline; copies made through readNbt stay
     * false.
     */
    private boolean loaded;

    /** Empty and not loaded; stores fill it. */
    public PlayerCosmeticData() {}

    // Per-player state

    /** False until the join load finished; requests before that are dropped. */
    public boolean isLoaded() { return loaded; }

    /**
     * Ids are normalised first, so "halo" and "manas_cosmetics:halo" are the same entry.
     */
    public boolean unlock(String id) { return unlocked.add(norm(id)); }

    public boolean revoke(String id) { return unlocked.remove(norm(id)); }

    public boolean isUnlocked(String id) { return unlocked.contains(norm(id)); }

    public Set<String> getUnlocked() { return Collections.unmodifiableSet(unlocked); }

    public void equip(CosmeticSlot slot, String id) { equipped.put(slot, norm(id)); }

    public void unequip(CosmeticSlot slot) { equipped.remove(slot); }

    public Optional<String> getEquipped(CosmeticSlot slot) { return Optional.ofNullable(equipped.get(slot)); }

    public Map<CosmeticSlot, String> getAllEquipped() { return Collections.unmodifiableMap(equipped); }

    public void equipWeapon(WeaponType type, String id) { equippedWeapon.put(type, norm(id)); }

    public void unequipWeapon(WeaponType type) { equippedWeapon.remove(type); }

    public Map<WeaponType, String> getAllEquippedWeapon() { return Collections.unmodifiableMap(equippedWeapon); }

    public void setForceEquip(CosmeticSlot slot, boolean v) { flag(forceEquip, slot, v); }

    public boolean isForceEquip(CosmeticSlot slot) { return forceEquip.contains(slot); }

    public void setForceEquipWeapon(WeaponType type, boolean v) { flag(forceEquipWeapon, type, v); }

    public boolean isForceEquipWeapon(WeaponType type) { return forceEquipWeapon.contains(type); }

    public void setHideEquipment(CosmeticSlot slot, boolean v) { flag(hideEquipment, slot, v); }

    public boolean isHideEquipment(CosmeticSlot slot) { return hideEquipment.contains(slot); }

    public void setHideEquipmentWeapon(WeaponType type, boolean v) { flag(hideEquipmentWeapon, type, v); }

    public boolean isHideEquipmentWeapon(WeaponType type) { return hideEquipmentWeapon.contains(type); }

    /** A full armor set and the single armor pieces cannot be worn together; the newer one wins. */
    public void applyArmorExclusivity(CosmeticSlot slot) {
        List<CosmeticSlot> pieces = List.of(CosmeticSlot.HELMET, CosmeticSlot.CHESTPLATE, CosmeticSlot.LEGS, CosmeticSlot.BOOTS);
        // ARMOR_SET clears the four pieces and any piece clears ARMOR_SET; other slots change
        // nothing.
        if (slot == CosmeticSlot.ARMOR_SET) pieces.forEach(equipped::remove);
        else if (pieces.contains(slot)) equipped.remove(CosmeticSlot.ARMOR_SET);
    }

    /** Takes off what the player neither owns nor may use for free. */
    public void sanitiseAgainstUnlocked() {
        // Removing through values() deletes whole entries from the maps.
        equipped.values().removeIf(id -> !owns(id));
        equippedWeapon.values().removeIf(id -> !owns(id));
    }

    public void sanitisePresetsAgainstUnlocked() {
        // Every preset is rebuilt because a Preset's maps are unmodifiable.
        presets.replaceAll(p -> {
            Map<CosmeticSlot, String> e = copy(p.equipped(), CosmeticSlot.class);
            Map<WeaponType, String> w = copy(p.weapons(), WeaponType.class);
            e.values().removeIf(id -> !owns(id));
            w.values().removeIf(id -> !owns(id));
            return new Preset(p.name(), e, w);
        });
    }

    private boolean owns(String id) {
        // The id is checked as given; stored ids are already normalised by equip and unlock.
        return unlocked.contains(id) || CosmeticManager.get().isFree(id);
    }

    /** False when {@link #MAX_PRESETS} are already saved. */
    public boolean savePreset(String name) {
        if (presets.size() >= MAX_PRESETS) return false;
        // The Preset constructor copies both maps, so the saved loadout is frozen at this moment.
        presets.add(new Preset(name, equipped, equippedWeapon));
        return true;
    }

    public void loadPreset(int index) {
        // Out-of-range indexes are ignored. The loadout is applied without checking ownership.
        if (index < 0 || index >= presets.size()) return;
        Preset p = presets.get(index);
        equipped.clear();
        equipped.putAll(p.equipped());
        equippedWeapon.clear();
        equippedWeapon.putAll(p.weapons());
    }

    public void deletePreset(int index) {
        if (index >= 0 && index < presets.size()) presets.remove(index);
    }

    public List<Preset> getPresets() { return Collections.unmodifiableList(presets); }

    /** 9 floats: offset, rotation, scale. */
    public void setTransformOverride(String id, float[] values) { transformOverrides.put(norm(id), values.clone()); }

    public void clearTransformOverride(String id) { transformOverrides.remove(norm(id)); }

    public Map<String, float[]> getAllTransformOverrides() { return Collections.unmodifiableMap(transformOverrides); }

    /** Unlocks the kit's cosmetics and starts its cooldown. */
    public void claim(Kit kit) {
        // Claiming does not check the cooldown itself; unlock normalises each kit cosmetic id.
        kit.cosmeticIds().forEach(this::unlock);
        kitClaims.put(kit.id(), System.currentTimeMillis());
    }

    /** Empty when the kit can be claimed now. */
    public Optional<Long> cooldownRemainingMs(Kit kit) {
        Long last = kitClaims.get(kit.id());
        if (last == null) return Optional.empty();
        // Claimed at t=1000 with a 60000 ms cooldown and now at 31000 gives 30000 ms left; at
        // 61000 left is 0 and the result is empty.
        long left = last + kit.cooldown().toMillis() - System.currentTimeMillis();
        return left > 0 ? Optional.of(left) : Optional.empty();
    }

    public boolean hasEverClaimed(String kitId) { return kitClaims.containsKey(kitId); }

    public void resetKitCooldown(String kitId) { kitClaims.remove(kitId); }

    /** "" when the pet shows its cosmetic's name. */
    public String getPetName() { return petName; }

    /**
     * Null clears the name; other names are trimmed.
     */
    public void setPetName(String name) { petName = name == null ? "" : name.trim(); }

    public boolean hasPetCollision() { return petCollision; }

    public void setPetCollision(boolean v) { petCollision = v; }

    // NBT form, used by the stores and for the snapshots saves work on

    public class_2487 toNbt() {
        class_2487 n = new class_2487();
        // Slots and weapon types are written by getId but read back by their lower-case enum name,
        // so the two must match for an entry to survive a round trip.
        n.method_10566("unlocked", strings(unlocked));
        n.method_10566("equipped", map(equipped, CosmeticSlot::getId));
        n.method_10566("weapons", map(equippedWeapon, WeaponType::getId));
        n.method_10566("force", strings(forceEquip.stream().map(CosmeticSlot::getId).toList()));
        n.method_10566("hide", strings(hideEquipment.stream().map(CosmeticSlot::getId).toList()));
        n.method_10566("force_weapon", strings(forceEquipWeapon.stream().map(WeaponType::getId).toList()));
        n.method_10566("hide_weapon", strings(hideEquipmentWeapon.stream().map(WeaponType::getId).toList()));
        class_2499 list = new class_2499();
        for (Preset p : presets) {
            class_2487 c = new class_2487();
            c.method_10582("name", p.name());
            c.method_10566("equipped", map(p.equipped(), CosmeticSlot::getId));
            c.method_10566("weapons", map(p.weapons(), WeaponType::getId));
            list.add(c);
        }
        n.method_10566("presets", list);
        class_2487 transforms = new class_2487();
        transformOverrides.forEach((id, v) -> {
            class_2487 c = new class_2487();
            // Each value goes under its index as the key. readNbt reads keys "0" to "8" only, so
            // the nine-float layout is what round-trips.
            for (int i = 0; i < v.length; i++) c.method_10548(Integer.toString(i), v[i]);
            transforms.method_10566(id, c);
        });
        n.method_10566("transforms", transforms);
        class_2487 claims = new class_2487();
        kitClaims.forEach(claims::method_10544);
        n.method_10566("kit_claims", claims);
        n.method_10582("pet_name", petName);
        n.method_10556("pet_collision", petCollision);
        return n;
    }

    /** Replaces this object's state with {@code n}'s. */
    public void readNbt(class_2487 n) {
        // Every collection is cleared before it is filled, so reading replaces the state instead
        // of merging into it.
        unlocked.clear();
        unlocked.addAll(strings(n.method_10554("unlocked")));
        equipped.clear();
        equipped.putAll(map(n.method_10562("equipped"), CosmeticSlot.class));
        equippedWeapon.clear();
        equippedWeapon.putAll(map(n.method_10562("weapons"), WeaponType.class));
        flags(forceEquip, n.method_10554("force"), CosmeticSlot.class);
        flags(hideEquipment, n.method_10554("hide"), CosmeticSlot.class);
        flags(forceEquipWeapon, n.method_10554("force_weapon"), WeaponType.class);
        flags(hideEquipmentWeapon, n.method_10554("hide_weapon"), WeaponType.class);
        presets.clear();
        for (class_2520 e : n.method_10554("presets")) {
            if (e instanceof class_2487 c) presets.add(new Preset(c.method_10558("name"),
                    map(c.method_10562("equipped"), CosmeticSlot.class), map(c.method_10562("weapons"), WeaponType.class)));
        }
        transformOverrides.clear();
        class_2487 transforms = n.method_10562("transforms");
        for (String id : transforms.method_10541()) {
            float[] v = new float[9];
            for (int i = 0; i < 9; i++) v[i] = transforms.method_10562(id).method_10583(Integer.toString(i));
            transformOverrides.put(id, v);
        }
        kitClaims.clear();
        class_2487 claims = n.method_10562("kit_claims");
        for (String kit : claims.method_10541()) kitClaims.put(kit, claims.method_10537(kit));
        petName = n.method_10558("pet_name");
        // A missing key reads as true, the same as the field's default.
        petCollision = !n.method_10545("pet_collision") || n.method_10577("pet_collision");
    }

    /**
     * The NBT round trip gives an independent snapshot for the storage thread. It is unloaded and
     * not in ONLINE.
     */
    private PlayerCosmeticData copy() {
        PlayerCosmeticData c = new PlayerCosmeticData();
        c.readNbt(toNbt());
        return c;
    }

    // Online players and storage

    /** Never null: a player whose data has not loaded gets an unloaded, unshared object. */
    public static PlayerCosmeticData of(class_3222 sp) {
        PlayerCosmeticData d = ONLINE.get(sp.method_5667());
        // The fallback object is not registered, so changes to it are never saved and persist
        // ignores it.
        return d != null ? d : new PlayerCosmeticData();
    }

    /** Opens the store the settings name, and on mysql the network sync when it is enabled. */
    public static void openStore(MinecraftServer server, ManasCosmeticsConfig config) throws Exception {
        // Sync is stopped first because it was built on the old store's data source. ONLINE is
        // cleared, so players need loading again before their data counts.
        if (networkSync != null) networkSync.stop();
        networkSync = null;
        if (store != null) store.close();
        store = null;
        ONLINE.clear();
        PlayerDataStore s = ManasCosmeticsConfig.BACKEND_MYSQL.equals(config.playerDataBackend())
                ? new MysqlPlayerDataStore(config.mysql()) : new NbtPlayerDataStore();
        s.init(server);
        store = s;
        ManasCosmeticsConfig.NetworkSyncConfig ns = config.networkSync();
        if (s instanceof MysqlPlayerDataStore mysql && ns.enabled()) {
            NetworkSyncService sync = new NetworkSyncService(mysql.dataSource(), config.mysql().tablePrefix(), ns.serverId(),
                    ns.pollIntervalSeconds() * 1000L, server, uuid -> server.execute(() -> reloadFromNetwork(server, uuid)));
            sync.start();
            networkSync = sync;
        }
    }

    /** Another server changed an online player's data: take it over and show it to the clients. */
    private static void reloadFromNetwork(MinecraftServer server, UUID uuid) {
        // A player who is offline or fails to reload gets nothing sent.
        if (!reloadIfOnline(server, uuid)) return;
        class_3222 sp = server.method_3760().method_14602(uuid);
        ManasCosmetics.sendUnlockedToPlayer(sp);
        ManasCosmetics.sendPresetsToPlayer(sp);
        CosmeticsNetworking.syncToTrackers(sp);
        CosmeticsNetworking.syncPersonalTransformsToTrackers(sp);
        PetManager.get().reconcile(sp);
    }

    /**
     * Loads the player's data and waits for it, so the join handler sees it. The load queues
     * behind any save still pending for the player. A failed load leaves the player unloaded, so
     * nothing overwrites what is stored.
     */
    public static void loadFromStore(MinecraftServer server, UUID uuid) {
        // Read once so the check and the queued load use the same store.
        PlayerDataStore s = store;
        if (s == null) {
            LOGGER.warn("[manas_cosmetics] No player-data store; cosmetics of {} stay unloaded.", uuid);
            return;
        }
        PlayerCosmeticData data = new PlayerCosmeticData();
        try {
            // Waits up to 30 s on the storage thread. A timeout or failure lands in the catch, and
            // this data object is then discarded even if the task finishes later.
            STORAGE.submit(() -> s.load(uuid, data)).get(30, TimeUnit.SECONDS);
            // Only a completed load marks the data loaded and publishes it to ONLINE.
            data.loaded = true;
            ONLINE.put(uuid, data);
        } catch (Exception e) {
            LOGGER.error("[manas_cosmetics] Failed to load cosmetic data of {}", uuid, e);
        }
    }

    /** Queues a save of the player's current state. */
    public static void persist(class_3222 sp) {
        PlayerCosmeticData d = ONLINE.get(sp.method_5667());
        // The snapshot is taken on the caller's thread, so later changes to the live object cannot
        // reach this save.
        if (d != null) save(sp.method_5667(), d.copy());
    }

    private static void save(UUID uuid, PlayerCosmeticData snapshot) {
        PlayerDataStore s = store;
        if (s == null) return;
        onStorageThread(() -> {
            // Only a save the store reports as successful is published.
            if (s.save(uuid, snapshot)) published(s, uuid);
        });
    }

    private static void published(PlayerDataStore s, UUID uuid) {
        NetworkSyncService sync = networkSync;
        // Reloads are published only for a remote store with sync running; local saves tell no
        // one.
        if (s.isRemote() && sync != null) sync.publishReload(uuid);
    }

    public static void onPlayerQuit(MinecraftServer server, class_3222 sp) {
        // Must run before the removal, since persist finds the data through ONLINE.
        persist(sp);
        ONLINE.remove(sp.method_5667());
    }

    public static void saveAllOnline() {
        // Each snapshot is taken here on the caller's thread, before its save is queued.
        ONLINE.forEach((uuid, d) -> save(uuid, d.copy()));
    }

    /** Waits up to {@code seconds} for every queued save to finish. */
    public static void flushAndAwait(long seconds) {
        try {
            // The empty task queues behind everything pending; on one thread its completion means
            // all earlier tasks are done. A timeout leaves those tasks running.
            STORAGE.submit(() -> {}).get(seconds, TimeUnit.SECONDS);
        } catch (Exception e) {
            LOGGER.warn("[manas_cosmetics] Pending cosmetic saves did not finish within {}s", seconds, e);
        }
    }

    public static void onStorageThread(Runnable task) {
        // Catches RuntimeException so a failing task is logged under this mod's logger rather than
        // escaping the worker.
        STORAGE.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("[manas_cosmetics] Storage task failed", e);
            }
        });
    }

    @Nullable
    public static PlayerDataStore store() { return store; }

    /** Set only by the shared database backend. */
    @Nullable
    public static NetworkSyncService networkSync() { return networkSync; }

    /** The stored data of a player who may be offline; run it on the storage thread. */
    public static PlayerCosmeticData readOffline(UUID uuid) {
        PlayerCosmeticData data = new PlayerCosmeticData();
        PlayerDataStore s = store;
        try {
            // With no store, or after a logged failure, the object is returned anyway, so it
            // cannot be told apart from a player with no saved data.
            if (s != null) s.load(uuid, data);
        } catch (RuntimeException e) {
            LOGGER.error("[manas_cosmetics] Failed to read cosmetic data of {}", uuid, e);
        }
        return data;
    }

    /** Read, change and write back a stored record; run it on the storage thread. */
    public static boolean mutateOffline(UUID uuid, Consumer<PlayerCosmeticData> mutation) {
        PlayerDataStore s = store;
        if (s == null) return false;
        try {
            boolean ok = s.mutate(uuid, mutation);
            // A successful change is published like a save, so other servers reload that player.
            if (ok) published(s, uuid);
            return ok;
        } catch (RuntimeException e) {
            LOGGER.error("[manas_cosmetics] Failed to update cosmetic data of {}", uuid, e);
            return false;
        }
    }

    /** Replaces an online player's data with what is stored; false when they are not online. */
    public static boolean reloadIfOnline(MinecraftServer server, UUID uuid) {
        PlayerDataStore s = store;
        // The player-list lookup gives null for anyone not online here.
        if (s == null || server.method_3760().method_14602(uuid) == null) return false;
        PlayerCosmeticData data = new PlayerCosmeticData();
        try {
            s.load(uuid, data);
        } catch (RuntimeException e) {
            LOGGER.error("[manas_cosmetics] Failed to reload cosmetic data of {}", uuid, e);
            return false;
        }
        data.loaded = true;
        // The old object is replaced; code still holding it keeps stale state, while of returns
        // the new one.
        ONLINE.put(uuid, data);
        return true;
    }

    // Helpers

    private static String norm(String id) {
        // Null becomes the bare prefix. Any id that already contains a colon keeps its namespace
        // as written.
        String s = id == null ? "" : id.trim();
        return s.contains(":") ? s : "manas_cosmetics:" + s;
    }

    private static <T> void flag(Set<T> set, T key, boolean on) {
        if (on) set.add(key);
        else set.remove(key);
    }

    private static <K extends Enum<K>> Map<K, String> copy(Map<K, String> m, Class<K> type) {
        Map<K, String> c = new EnumMap<>(type);
        c.putAll(m);
        return c;
    }

    private static class_2499 strings(Iterable<String> values) {
        class_2499 list = new class_2499();
        for (String v : values) list.add(class_2519.method_23256(v));
        return list;
    }

    private static List<String> strings(class_2499 list) {
        List<String> out = new ArrayList<>();
        // Non-string tags in the list are skipped.
        for (class_2520 e : list) if (e instanceof class_2519 s) out.add(s.method_10714());
        return out;
    }

    private static <K> class_2487 map(Map<K, String> m, Function<K, String> key) {
        class_2487 c = new class_2487();
        m.forEach((k, v) -> c.method_10582(key.apply(k), v));
        return c;
    }

    /** Keys that are no longer slot or weapon-type ids are dropped. */
    private static <K extends Enum<K>> Map<K, String> map(class_2487 c, Class<K> type) {
        Map<K, String> out = new EnumMap<>(type);
        for (String k : c.method_10541()) {
            // Keys are matched against each constant's lower-case name using Locale.ROOT, so the
            // default locale cannot change the letters. Unmatched keys are dropped.
            for (K e : type.getEnumConstants()) if (e.name().toLowerCase(java.util.Locale.ROOT).equals(k)) out.put(e, c.method_10558(k));
        }
        return out;
    }

    private static <K extends Enum<K>> void flags(Set<K> set, class_2499 list, Class<K> type) {
        // Cleared first; names that match no constant are ignored.
        set.clear();
        List<String> ids = strings(list);
        for (K e : type.getEnumConstants()) if (ids.contains(e.name().toLowerCase(java.util.Locale.ROOT))) set.add(e);
    }
}
