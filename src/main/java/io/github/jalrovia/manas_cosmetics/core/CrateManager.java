/*
 * Singleton that holds every crate and the global exclusion sets, rebuilt in full by reload() from
 * the crates directory under the root passed to init(). Each reload fills fresh collections and
 * publishes them as one immutable Snapshot through an AtomicReference, so a reader that holds one
 * snapshot sees either the old state or the new one, never a mix. The authoring methods edit JSON
 * files on disk and then call reload(), so in-memory state changes only through those files. init
 * must run first; until then reload and every write return early, and queries see an empty
 * snapshot.
 */
package io.github.jalrovia.manas_cosmetics.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.jalrovia.manas_cosmetics.api.CosmeticDefinition;
import io.github.jalrovia.manas_cosmetics.api.CosmeticSlot;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns crate + exclusion state for the server, loaded from the {@code crates/} config directory.
 *
 * <p>A crate's reward pool is <em>derived</em>: its curated pool, or else every cosmetic matching one of
 * its slots, minus anything reserved globally (by id or slot, via {@code _exclusions.json}) or excluded
 * per-crate. Reads go lock-free over an immutable snapshot.
 */
public final class CrateManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("manas_cosmetics");
    private static final CrateManager INSTANCE = new CrateManager();

    /**
     * Starts empty, so queries made before the first reload find no crates instead of failing.
     */
    private final AtomicReference<Snapshot> snapshot =
            new AtomicReference<>(new Snapshot(Map.of(), Set.of(), Set.of()));
    /**
     * Null until init; reload and every authoring method check it and return before touching the
     * disk.
     */
    private Path configRoot;

    private CrateManager() {}

    public static CrateManager get() { return INSTANCE; }

    public void init(Path configRoot) {
        this.configRoot = configRoot;
    }

    // Reload / parsing 
    public void reload() {
        // Without a root there is nothing to read, and the current snapshot is kept unchanged.
        if (configRoot == null) return;
        Path cratesDir = configRoot.resolve("crates");

        Map<String, Crate> crates = new LinkedHashMap<>();
        Set<String> excludedIds = new LinkedHashSet<>();
        Set<CosmeticSlot> excludedSlots = new LinkedHashSet<>();

        if (Files.exists(cratesDir)) {
            try (Stream<Path> paths = ManasManifestLoader.walkPacks(cratesDir, p -> p.toString().endsWith(".json"), LOGGER, "Crate")) {
                paths.forEach(p -> {
                    // _exclusions.json holds the global reservations; every other file is a crate.
                    String stem = p.getFileName().toString().replaceFirst("\\.json$", "");
                    if (stem.equals("_exclusions")) {
                        loadExclusions(p, excludedIds, excludedSlots);
                    } else {
                        loadCrate(p, stem, crates);
                    }
                });
            } catch (IOException e) {
                // After a failed walk, execution still falls through and publishes whatever was
                // collected, which may be empty, replacing the previous snapshot.
                LOGGER.error("[manas_cosmetics] Failed to walk crate dir: {}", cratesDir, e);
            }
        }

        // Map.copyOf does not keep insertion order, so the iteration order of all() is unspecified
        // even though the crates were gathered in a LinkedHashMap.
        snapshot.set(new Snapshot(Map.copyOf(crates), Set.copyOf(excludedIds), Set.copyOf(excludedSlots)));
        LOGGER.info("[manas_cosmetics] Loaded {} crate(s); {} excluded id(s), {} excluded slot(s).",
                crates.size(), excludedIds.size(), excludedSlots.size());
    }

    private void loadCrate(Path file, String stem, Map<String, Crate> out) {
        try {
            JsonObject obj = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            Crate crate = Crate.fromJson(stem, obj);
            // Two files that declare the same "id" field collide here, and whichever the walk
            // visits first wins.
            if (out.containsKey(crate.id())) {
                LOGGER.warn("[manas_cosmetics] Duplicate crate id '{}' in {}; keeping the first.", crate.id(), file.getFileName());
                return;
            }
            out.put(crate.id(), crate);
        } catch (Exception e) {
            LOGGER.error("[manas_cosmetics] Failed to load crate: {}", file, e);
        }
    }

    private void loadExclusions(Path file, Set<String> ids, Set<CosmeticSlot> slots) {
        try {
            JsonObject obj = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            if (obj.has("ids")) {
                // Every file whose stem is _exclusions that the walk finds adds into the same two
                // sets, so their contents are merged.
                for (JsonElement el : obj.getAsJsonArray("ids")) ids.add(el.getAsString());
            }
            if (obj.has("slots")) {
                for (JsonElement el : obj.getAsJsonArray("slots")) {
                    CosmeticSlot.fromId(el.getAsString()).ifPresent(slots::add);
                }
            }
        } catch (Exception e) {
            LOGGER.error("[manas_cosmetics] Failed to load crate exclusions: {}", file, e);
        }
    }

    // Queries 
    public Optional<Crate> get(String id) {
        return Optional.ofNullable(snapshot.get().crates().get(id));
    }

    public Collection<Crate> all() {
        // Returns a view of the snapshot taken at call time, so it keeps showing the old crates
        // after a later reload.
        return snapshot.get().crates().values();
    }

    public boolean isExcluded(CosmeticDefinition def) {
        Snapshot s = snapshot.get();
        // Checks only the global reservations; per-crate exclude lists are applied by isReserved
        // during pool resolution.
        return s.excludedIds().contains(def.id()) || s.excludedSlots().contains(def.slot());
    }

    /** Cosmetic ids a roll from {@code crate} may award: the curated {@link Crate#pool()} if set,
     *  otherwise all registered cosmetics matching the crate's slots, minus global and per-crate exclusions. */
    public List<String> resolvePool(Crate crate) {
        // Reads the snapshot once, so the whole resolution uses one consistent set of exclusions
        // even if a reload runs at the same time.
        Snapshot s = snapshot.get();
        List<String> out = new ArrayList<>();
        Collection<CosmeticDefinition> defs = CosmeticManager.get().getAllDefinitions();
        // A non-empty curated pool overrides slots entirely. Because the loop runs over registered
        // definitions, unregistered pool ids are dropped and the output follows definition order,
        // not pool order: a pool of ["b","a","gone"] with definitions a and b yields [a, b], minus
        // anything reserved.
        if (!crate.pool().isEmpty()) {
            for (CosmeticDefinition def : defs) {
                if (crate.pool().contains(def.id()) && !isReserved(def, crate, s)) out.add(def.id());
            }
            return out;
        }
        // Slot mode: a crate with no slots and an empty pool resolves to an empty list.
        for (CosmeticDefinition def : defs) {
            if (crate.slots().contains(def.slot()) && !isReserved(def, crate, s)) out.add(def.id());
        }
        return out;
    }

    private boolean isReserved(CosmeticDefinition def, Crate crate, Snapshot s) {
        return crate.exclude().contains(def.id())
                || s.excludedIds().contains(def.id())
                || s.excludedSlots().contains(def.slot());
    }

    // Authoring (writes config JSON + hot-reloads) ──────────────────────────

    private Path crateFile(String id) { return configRoot.resolve("crates").resolve(id + ".json"); }

    public boolean createCrate(String id, String name) {
        if (configRoot == null) return false;
        Path file = crateFile(id);
        // Refuses to overwrite an existing file (saveCrate does that). The new crate has no slots
        // and no pool, so it resolves to nothing until it is edited.
        if (Files.exists(file)) return false;
        try {
            ConfigJson.write(file, Crate.defaultJson(id, name, List.of()));
            reload();
            return true;
        } catch (IOException e) {
            LOGGER.error("[manas_cosmetics] Failed to create crate {}", id, e);
            return false;
        }
    }

    public boolean deleteCrate(String id) {
        if (configRoot == null) return false;
        try {
            // Files are found by id + ".json", so a crate whose "id" field differs from its file
            // stem cannot be reached by its id here or in mutateCrate. Reload runs only when a
            // file was actually removed.
            boolean removed = Files.deleteIfExists(crateFile(id));
            if (removed) reload();
            return removed;
        } catch (IOException e) {
            LOGGER.error("[manas_cosmetics] Failed to delete crate {}", id, e);
            return false;
        }
    }

    /**
     * Read-modify-write on one crate file: the mutator edits the object in place and reports
     * whether anything changed, and the file is written and reloaded only when it did.
     */
    private boolean mutateCrate(String id, java.util.function.Predicate<JsonObject> mutator) {
        if (configRoot == null) return false;
        Path file = crateFile(id);
        if (!Files.exists(file)) return false;
        try {
            JsonObject obj = ConfigJson.read(file);
            boolean changed = mutator.test(obj);
            if (changed) {
                ConfigJson.write(file, obj);
                reload();
            }
            return changed;
        } catch (IOException e) {
            LOGGER.error("[manas_cosmetics] Failed to edit crate {}", id, e);
            return false;
        }
    }

    public boolean addSlot(String id, CosmeticSlot slot) {
        // Stores slot.getId(), the same string form that Crate.fromJson parses back through
        // CosmeticSlot.fromId.
        return mutateCrate(id, o -> ConfigJson.arrayAdd(o, "slots", slot.getId()));
    }

    public boolean removeSlot(String id, CosmeticSlot slot) {
        return mutateCrate(id, o -> ConfigJson.arrayRemove(o, "slots", slot.getId()));
    }

    public boolean addPoolItem(String id, String cosmeticId) {
        return mutateCrate(id, o -> ConfigJson.arrayAdd(o, "pool", cosmeticId));
    }

    public boolean removePoolItem(String id, String cosmeticId) {
        return mutateCrate(id, o -> ConfigJson.arrayRemove(o, "pool", cosmeticId));
    }

    private boolean mutateExclusions(java.util.function.Predicate<JsonObject> mutator) {
        if (configRoot == null) return false;
        Path file = configRoot.resolve("crates").resolve("_exclusions.json");
        try {
            // A missing exclusions file starts as an empty object and is written to disk only once
            // a mutation changes it.
            JsonObject obj = Files.exists(file) ? ConfigJson.read(file) : new JsonObject();
            boolean changed = mutator.test(obj);
            if (changed) {
                ConfigJson.write(file, obj);
                reload();
            }
            return changed;
        } catch (IOException e) {
            LOGGER.error("[manas_cosmetics] Failed to edit crate exclusions", e);
            return false;
        }
    }

    /** Globally reserve a cosmetic id from all crates. */
    public boolean reserve(String cosmeticId) {
        return mutateExclusions(o -> ConfigJson.arrayAdd(o, "ids", cosmeticId));
    }

    public boolean unreserve(String cosmeticId) {
        // If the file or the id is absent, arrayRemove reports no change, so nothing is written.
        return mutateExclusions(o -> ConfigJson.arrayRemove(o, "ids", cosmeticId));
    }

    /** Writes (or overwrites) a crate with a curated pool and no slots; a blank name falls back to the id. */
    public boolean saveCrate(String id, String name, List<String> pool) {
        if (configRoot == null) return false;
        try {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            // Null, empty or whitespace-only names fall back to the id.
            o.addProperty("name", name == null || name.isBlank() ? id : name);
            o.add("slots", new JsonArray());
            JsonArray arr = new JsonArray();
            pool.forEach(arr::add);
            o.add("pool", arr);
            o.add("exclude", new JsonArray());
            // Overwrites any existing file, replacing its slots and per-crate excludes with empty
            // arrays.
            ConfigJson.write(crateFile(id), o);
            reload();
            return true;
        } catch (IOException e) {
            LOGGER.error("[manas_cosmetics] Failed to save crate {}", id, e);
            return false;
        }
    }

    /**
     * Immutable bundle that reload swaps in as a whole: crates by id, globally reserved cosmetic
     * ids, and globally reserved slots.
     */
    private record Snapshot(Map<String, Crate> crates, Set<String> excludedIds, Set<CosmeticSlot> excludedSlots) {}
}
