package io.github.jalrovia.manas_cosmetics.client;

import io.github.jalrovia.manas_cosmetics.network.SyncStoreInfoPayload;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Holds the latest storefront settings pushed down by the server plus
 * convenience lookups for the global and per-cosmetic store URLs and
 * cosmetic sources.
 */
public final class ClientStoreInfo {
    /**
     * Starts with an empty URL and empty maps, so lookups before the first sync give empty results
     * rather than null.
     */
    private static volatile SyncStoreInfoPayload current = new SyncStoreInfoPayload(
            "", Map.of(), Map.of());

    private ClientStoreInfo() {}

    public static void accept(final SyncStoreInfoPayload payload) {
        // The whole payload is swapped in one volatile write, so readers see either the old
        // settings or the new ones, never a mix.
        current = payload;
    }

    public static String globalStoreUrl() {
        return current.globalStoreUrl();
    }

    public static Optional<String> storeUrl(final String cosmeticId) {
        return Optional.ofNullable(current.cosmeticStoreUrls().get(cosmeticId));
    }

    public static List<String> sourcesFor(final String cosmeticId) {
        return current.sources().getOrDefault(cosmeticId, List.of());
    }
}
