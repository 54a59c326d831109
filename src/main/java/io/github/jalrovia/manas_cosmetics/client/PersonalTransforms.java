package io.github.jalrovia.manas_cosmetics.client;

import io.github.jalrovia.manas_cosmetics.api.CosmeticDefinition;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_310;

/**
 * Client-side store of each player's personal per-cosmetic transform: the raw
 * 9-float vector ({@code [ox, oy, oz, rx, ry, rz, sx, sy, sz]}) keyed by cosmetic id.
 *
 * <p>Other players' rigs use these so the local model reads as the owner arranged it. The owner's own
 * entries can also be written optimistically (so a just-edited transform shows before the server echo
 * lands); any cosmetic with no entry falls through to the base definition.
 *
 * <p>Feeding the vector to {@link CosmeticDefinition#withTransform(float[], float[], float[])} reproduces
 * the owner's transform on the viewer's model.
 */
public final class PersonalTransforms {

    // playerUuid → (cosmeticId → 9-float [ox,oy,oz,rx,ry,rz,sx,sy,sz]). ConcurrentHashMap so writers on
    // another thread never race the render-thread read.
    private static final Map<UUID, Map<String, float[]>> BY_PLAYER = new ConcurrentHashMap<>();

    private PersonalTransforms() {}

    /**
     * Replaces one player's overrides with copies of the given ones. A null/empty map drops the
     * player from this store. A null player is ignored.
     */
    public static void sync(UUID player, Map<String, float[]> overrides) {
        if (player == null) return;
        // An empty map counts as "no overrides" and removes the player entirely.
        if (overrides == null || overrides.isEmpty()) {
            BY_PLAYER.remove(player);
            return;
        }
        // Builds a fresh map and swaps it in whole, so a reader sees either the old set or the new
        // one, never a mix.
        Map<String, float[]>  copy = new ConcurrentHashMap<>(overrides.size());
        // Cloned so later edits to the caller's arrays don't reach the store. A null key or value
        // throws here.
        overrides.forEach((k, v) -> copy.put(k, v.clone()));
        BY_PLAYER.put(player, copy);
    }

    /** Drops all cached transforms. */
    public static void clearAll() {
        BY_PLAYER.clear();
    }

    /** The local client's own UUID, or null when there is no local player. */
    private static UUID localUuid() {
        class_310 mc = class_310.method_1551();
        return mc.field_1724 == null ? null : mc.field_1724.method_5667();
    }

    /**
     * A copy of the local player's override for a cosmetic, or empty when there is none.
     */
    public static java.util.Optional<float[]> getLocal(String cosmeticId) {
        UUID u = localUuid();
        if (u == null) return java.util.Optional.empty();
        Map<String, float[]> m = BY_PLAYER.get(u);
        if (m == null) return java.util.Optional.empty();
        float[] v = m.get(cosmeticId);
        // Returns a clone so callers can't change the stored vector in place.
        return v == null ? java.util.Optional.empty() : java.util.Optional.of(v.clone());
    }

    /**
     * Optimistically stores a copy of the local player's override for a cosmetic before the server
     * echo arrives. Does nothing when there is no local player.
     */
    public static void putLocalOptimistic(String cosmeticId, float[] vals) {
        UUID u = localUuid();
        if (u == null) return;
        // Clones the input, so later edits by the caller are not seen. A null id or array throws.
        BY_PLAYER.computeIfAbsent(u, k -> new ConcurrentHashMap<>()).put(cosmeticId, vals.clone());
    }

    /** Optimistically removes the local player's override for a cosmetic. */
    public static void removeLocalOptimistic(String cosmeticId) {
        UUID u = localUuid();
        if (u == null) return;
        Map<String, float[]> m = BY_PLAYER.get(u);
        if (m != null) m.remove(cosmeticId);
    }

    /**
     * Applies the player's personal override for {@code def}'s id, returning the definition produced by
     * {@link CosmeticDefinition#withTransform(float[], float[], float[])}. Returns {@code def} unchanged
     * when either argument is null or there is no entry.
     */
    public static CosmeticDefinition apply(UUID player, CosmeticDefinition def) {
        if (def == null || player == null) return def;
        Map<String, float[]> m = BY_PLAYER.get(player);
        if (m == null) return def;
        float[] v = m.get(def.id());
        if (v == null) return def;
        // Arguments go as scale, offset, rotation, unlike the stored order. For example, [1,2,3,
        // 0,90,0, 2,2,2] passes {2,2,2}, {1,2,3}, {0,90,0}. Any stored array shorter than 9 throws
        // here.
        return def.withTransform(new float[]{v[6], v[7], v[8]}, new float[]{v[0], v[1], v[2]}, new float[]{v[3], v[4], v[5]});
    }
}
