package io.github.jalrovia.manas_cosmetics.client;

import io.github.jalrovia.manas_cosmetics.ManasCosmetics;
import io.github.jalrovia.manas_cosmetics.api.CosmeticDefinition;
import io.github.jalrovia.manas_cosmetics.client.renderer.AnimationTransitionTracker;
import io.github.jalrovia.manas_cosmetics.client.renderer.ClientCosmeticModelCache;
import io.github.jalrovia.manas_cosmetics.client.renderer.PetCosmeticRenderer;
import io.github.jalrovia.manas_cosmetics.core.bbmodel.BBModelData;
import io.github.jalrovia.manas_cosmetics.network.SyncCosmeticRegistryPayload;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reassembles a logical registry broadcast from its {@code 1/N, 2/N, …}
 * {@link SyncCosmeticRegistryPayload} chunks.
 *
 * <p>Chunks are staged and only swapped into the live registries by
 * {@link #commit()} once the final chunk has arrived, so the client never
 * renders from a half-updated set.</p>
 */
public final class ClientRegistryAssembler {
    /**
     * Static state with no locking; accept and reset must all be called from one thread.
     */
    private static final List<CosmeticDefinition> stagedDefs = new ArrayList<>();
    private static final Map<String, BBModelData> stagedModels = new LinkedHashMap<>();

    /**
     * -1 means no broadcast is in progress.
     */
    private static int expectedChunks = -1;
    private static int nextChunk = 0;

    private ClientRegistryAssembler() {}

    public static void accept(final SyncCosmeticRegistryPayload payload) {
        final int index = payload.chunkIndex();
        final int count = payload.chunkCount();

        // Chunk 0 always starts over and discards any unfinished earlier broadcast.
        if (index == 0) {
            reset();
            expectedChunks = count;
        } else if (expectedChunks != count || index != nextChunk) {
            // A chunk went missing or arrived out of order — abandon this
            // broadcast rather than commit a registry with a hole in it.
            ManasCosmetics.LOGGER.warn(
                    "[manas_cosmetics] Discarding registry sync: got chunk {} of {}, expected chunk {} of {}.",
                    index, count, nextChunk, expectedChunks);
            reset();
            return;
        }
        // E.g. with count 3, chunks 0, 1 and 2 must arrive in that order; after chunk 2 nextChunk
        // is 3 and the set commits.
        nextChunk = index + 1;

        for (final SyncCosmeticRegistryPayload.Entry entry : payload.getEntries()) {
            final CosmeticDefinition def = entry.definition();
            if (!entry.hasModel()) {
                stagedDefs.add(def);
                continue;
            }
            try {
                // Keyed by id: a repeated id replaces the earlier model, while both definitions
                // stay in stagedDefs.
                stagedModels.put(def.id(),
                        SyncCosmeticRegistryPayload.deserialiseBBModel(entry.bbModelJson()));
                stagedDefs.add(def);
            } catch (final RuntimeException e) {
                // A single bad model must not block the others from
                // loading — skip just this cosmetic.
                ManasCosmetics.LOGGER.error(
                        "[manas_cosmetics] Skipping cosmetic '{}': its model failed to decode.", def.id(), e);
            }
        }

        // With a count of 0 or 1, the first chunk commits at once.
        if (nextChunk >= count) {
            commit();
        }
    }

    private static void commit() {
        ClientCosmeticModelCache.get().replaceAll(stagedDefs, stagedModels);
        AnimationTransitionTracker.clear();
        PetCosmeticRenderer.clearAnimState();
        ClientCosmeticState.get().setAvailableCosmetics(stagedDefs);
        reset();
    }

    public static void reset() {
        stagedDefs.clear();
        stagedModels.clear();
        expectedChunks = -1;
        nextChunk = 0;
    }
}
