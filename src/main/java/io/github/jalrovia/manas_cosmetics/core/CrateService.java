/*
 * Opens crates for a player and reports how much of a crate they still lack, both based on
 * CrateManager.resolvePool filtered against the player's unlocked ids. Opening picks uniformly
 * among the unowned ids, unlocks the pick, persists the player's data and pushes the updated
 * unlocks to the client.
 */
package io.github.jalrovia.manas_cosmetics.core;

import io.github.jalrovia.manas_cosmetics.api.CosmeticDefinition;
import io.github.jalrovia.manas_cosmetics.data.PlayerCosmeticData;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_3222;

/**
 * Server-side crate opening and per-player crate pool statistics.
 */
public final class CrateService {

    private CrateService() {}

    public enum Status { OPENED, UNKNOWN_CRATE, ALREADY_COMPLETE }

    public record Result(Status status, String cosmeticId, String displayName) {
        /**
         * Results other than OPENED carry a null id and a null display name.
         */
        static Result of(Status s) { return new Result(s, null, null); }
    }

    /** Awards one cosmetic from the crate's pool that the player does not own yet, all with equal odds. */
    public static Result openFor(class_3222 sp, String crateId) {
        Crate crate = CrateManager.get().get(crateId).orElse(null);
        if (crate == null) return Result.of(Status.UNKNOWN_CRATE);
        PlayerCosmeticData data = PlayerCosmeticData.of(sp);
        // The pool is resolved again on every open, so config edits apply immediately. An empty
        // resolved pool also reports ALREADY_COMPLETE.
        List<String> left = CrateManager.get().resolvePool(crate).stream().filter(id -> !data.isUnlocked(id)).toList();
        if (left.isEmpty()) return Result.of(Status.ALREADY_COMPLETE);
        // Uniform pick: with 4 unowned ids, each has a 1/4 chance.
        String id = left.get(ThreadLocalRandom.current().nextInt(left.size()));
        data.unlock(id);
        // The unlock is saved before the client is told about it.
        PlayerCosmeticData.persist(sp);
        io.github.jalrovia.manas_cosmetics.ManasCosmetics.sendUnlockedToPlayer(sp);
        // The display name falls back to the raw id when no definition is found.
        return new Result(Status.OPENED, id,
                CosmeticManager.get().getDefinition(id).map(CosmeticDefinition::displayName).orElse(id));
    }

    /** {@code [poolSize, remaining]} for the menu — remaining = pool items the player doesn't own. */
    public static Optional<int[]> poolStats(class_3222 sp, String crateId) {
        Crate crate = CrateManager.get().get(crateId).orElse(null);
        if (crate == null) return Optional.empty();
        List<String> pool = CrateManager.get().resolvePool(crate);
        Set<String> owned = PlayerCosmeticData.of(sp).getUnlocked();
        // Example: a pool of 10 ids where the player owns 3 of them (other unlocks are ignored)
        // gives [10, 7]. The count can never exceed pool.size(), so the int cast loses nothing.
        long remaining = pool.stream().filter(id -> !owned.contains(id)).count();
        return Optional.of(new int[]{pool.size(), (int) remaining});
    }
}
