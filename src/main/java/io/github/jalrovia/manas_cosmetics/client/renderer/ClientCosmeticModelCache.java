/*
 * Holds the cosmetic definitions and parsed models the client last received, keyed by id. Writers
 * are synchronized and build a new map each time, then publish it through a volatile field.
 * Readers on any thread therefore see either the whole old map or the whole new one, without
 * locking.
 */
package io.github.jalrovia.manas_cosmetics.client.renderer;

import io.github.jalrovia.manas_cosmetics.api.CosmeticDefinition;
import io.github.jalrovia.manas_cosmetics.core.bbmodel.BBModelData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The client's copy of the server registry: definitions and decoded models by id. Readers run on
 * the render thread, so each update swaps in a fresh immutable map.
 */
public final class ClientCosmeticModelCache {
    private static final ClientCosmeticModelCache INSTANCE = new ClientCosmeticModelCache();

    /**
     * Only immutable maps are stored here; they are replaced and never changed in place.
     */
    private volatile Map<String, CosmeticDefinition> definitions = Map.of();
    private volatile Map<String, BBModelData> models = Map.of();

    private ClientCosmeticModelCache() {}

    public static ClientCosmeticModelCache get() {
        return INSTANCE;
    }

    public Optional<CosmeticDefinition> getDefinition(String id) {
        // An unknown id gives an empty Optional rather than null.
        return Optional.ofNullable(definitions.get(id));
    }

    public Optional<BBModelData> getModel(String id) {
        return Optional.ofNullable(models.get(id));
    }

    /** Replaces the entry with the same id (the editor's live preview). */
    public synchronized void updateDefinition(CosmeticDefinition def) {
        // Copying and then freezing again keeps the published map unmodifiable; an existing id
        // keeps its place in the order.
        Map<String, CosmeticDefinition> next = new LinkedHashMap<>(definitions);
        next.put(def.id(), def);
        definitions = Map.copyOf(next);
    }

    /**
     * Copies both: the caller clears its staging lists right after. The aura and texture caches are
     * keyed by id, so they are dropped for an edited cosmetic to be drawn anew.
     */
    public synchronized void replaceAll(List<CosmeticDefinition> defs, Map<String, BBModelData> newModels) {
        Map<String, CosmeticDefinition> next = new LinkedHashMap<>();
        // When ids repeat, the later definition wins.
        for (CosmeticDefinition d : defs) next.put(d.id(), d);
        definitions = Map.copyOf(next);
        models = Map.copyOf(newModels);
        AuraRenderer.clearCaches();
        CosmeticLayer.evictTexture("*");
    }
}
