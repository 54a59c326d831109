/*
 * Keeps an in-memory registry of kits read from JSON files in a kits folder under a config root,
 * and edits those files on request. init must set the root first: until then reload does nothing
 * and each edit method returns false. Every successful create, delete or change rewrites a file
 * and then calls reload, which builds a fresh ordered map and swaps in an unmodifiable view of it
 * in one step, so get and all always read one complete snapshot. An empty folder is seeded with
 * three default bundle kits before loading.
 */
package io.github.jalrovia.manas_cosmetics.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-wide registry of kits. Each kit is a JSON file under
 * {@code <config root>/kits/<id>.json}.
 */
public final class KitManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("manas_cosmetics");
    private static final KitManager INSTANCE = new KitManager();

    /**
     * Starts as an empty map so get and all work before the first reload; it is replaced whole,
     * never mutated, so readers cannot see a half-built map.
     */
    private final AtomicReference<Map<String, Kit>> kits = new AtomicReference<>(Map.of());
    /**
     * Null until init; the null checks in reload and the edit methods must stay ahead of kitFile,
     * which would throw on a null root.
     */
    private Path configRoot;

    private KitManager() {
    }

    public static KitManager get() {
        return INSTANCE;
    }

    public void init(Path configRoot) {
        this.configRoot = configRoot;
    }

    public void reload() {
        if (configRoot == null) return;
        Path kitsDir = configRoot.resolve("kits");
        Map<String, Kit> map = new LinkedHashMap<>();
        // A failure in directory creation, seeding or walking is logged, and the kits collected so
        // far are still published below; the previous snapshot is always replaced, even by a
        // partial or empty one.
        try {
            Files.createDirectories(kitsDir);
            // Seeding runs before the walk so the default kits load in the same pass.
            writeDefaultsIfEmpty(kitsDir);
            try (Stream<Path> paths = ManasManifestLoader.walkPacks(kitsDir, p -> p.toString().endsWith(".json"), LOGGER, "Kit")) {
                // Each file is loaded on its own, so the walk order decides which file wins a
                // duplicate id.
                paths.forEach(p -> loadKit(p, map));
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.error("[manas_cosmetics] Failed to load kits from {}", kitsDir, e);
        }
        kits.set(Collections.unmodifiableMap(map));
        LOGGER.info("[manas_cosmetics] Loaded {} kit(s).", map.size());
    }

    /**
     * Per-file errors are caught here, so one malformed file skips only that kit and the rest
     * still load.
     */
    private void loadKit(Path file, Map<String, Kit> out) {
        try {
            String json = Files.readString(file, StandardCharsets.UTF_8);
            // getAsJsonObject throws when the top level is not an object; the catch below logs and
            // skips the file.
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
            // Only a trailing .json is stripped, e.g. mid_exclusives.json gives mid_exclusives and
            // a.json.json gives a.json.
            String fileStem = file.getFileName().toString().replaceFirst("\\.json$", "");
            Kit kit = Kit.fromJson(fileStem, obj);
            // The duplicate test uses the id returned by Kit.fromJson, not the file name, so two
            // differently named files can still collide.
            if (out.containsKey(kit.id())) {
                LOGGER.warn("[manas_cosmetics] Duplicate kit id '{}' in {}; keeping the first one.",
                        kit.id(), file.getFileName());
                return;
            }
            out.put(kit.id(), kit);
        } catch (Exception e) {
            LOGGER.error("[manas_cosmetics] Failed to load kit: {}", file, e);
        }
    }

    public Optional<Kit> get(String id) {
        // Reads the current snapshot; an unknown id gives an empty Optional.
        return Optional.ofNullable(kits.get().get(id));
    }

    public Collection<Kit> all() {
        // The returned view belongs to the snapshot current at call time, since each published map
        // is never changed afterwards, so a later reload does not alter it.
        return kits.get().values();
    }

    private Path kitFile(String id) {
        // The id is placed into the file name as given, e.g. vip resolves to kits/vip.json under
        // the config root.
        return configRoot.resolve("kits").resolve(id + ".json");
    }

    /** Create a new empty kit with the given id and display name, then reload. Fails if it exists. */
    public boolean createKit(String id, String name) {
        if (configRoot == null) return false;
        Path file = kitFile(id);
        // Only this id's file is checked; a kit with the same id inside a differently named file
        // is not detected here.
        if (Files.exists(file)) return false;
        try {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("name", name);
            o.add("cosmetics", new JsonArray());
            o.addProperty("cooldown_seconds", 0);
            o.add("groups", new JsonArray());
            ConfigJson.write(file, o);
            // Reloading after the write makes the new kit visible to get and all.
            reload();
            return true;
        } catch (IOException e) {
            LOGGER.error("[manas_cosmetics] Failed to create kit {}", id, e);
            return false;
        }
    }

    /** Delete a kit file, then reload. Returns whether a file was removed. */
    public boolean deleteKit(String id) {
        if (configRoot == null) return false;
        try {
            // The registry is reloaded only when a file was actually removed.
            boolean removed = Files.deleteIfExists(kitFile(id));
            if (removed) reload();
            return removed;
        } catch (IOException e) {
            LOGGER.error("[manas_cosmetics] Failed to delete kit {}", id, e);
            return false;
        }
    }

    /** Load a kit JSON, apply {@code mutator}, write it back and reload. */
    private boolean mutateKit(String id, Predicate<JsonObject> mutator) {
        // A false result can mean no root, no file, no change or an I/O failure; callers cannot
        // tell these apart.
        if (configRoot == null) return false;
        Path file = kitFile(id);
        if (!Files.exists(file)) return false;
        try {
            JsonObject obj = ConfigJson.read(file);
            // The mutator edits obj in place and reports whether it changed anything; only then is
            // the file written and the registry reloaded.
            boolean changed = mutator.test(obj);
            if (changed) {
                ConfigJson.write(file, obj);
                reload();
            }
            return changed;
        } catch (IOException e) {
            LOGGER.error("[manas_cosmetics] Failed to edit kit {}", id, e);
            return false;
        }
    }

    /** Add a cosmetic id to a kit. Returns true if the kit changed. */
    public boolean addKitItem(String id, String cosmeticId) {
        // The kit counts as changed only when ConfigJson.arrayAdd reports true.
        return mutateKit(id, o -> ConfigJson.arrayAdd(o, "cosmetics", cosmeticId));
    }

    /** Remove a cosmetic id from a kit. Returns true if the kit changed. */
    public boolean removeKitItem(String id, String cosmeticId) {
        return mutateKit(id, o -> ConfigJson.arrayRemove(o, "cosmetics", cosmeticId));
    }

    /** Set a kit's per-player cooldown in seconds (negative values are clamped to 0). */
    public boolean setKitCooldown(String id, long seconds) {
        return mutateKit(id, o -> {
            // Negative values become zero, e.g. -5 is stored as 0; the lambda always reports a
            // change, so the file is rewritten even when the value is the same.
            o.addProperty("cooldown_seconds", Math.max(0L, seconds));
            return true;
        });
    }

    /** Replace a kit's groups; entries are trimmed and null or blank ones dropped. */
    public boolean setKitGroups(String id, List<String> groups) {
        // A null list clears the groups; e.g. [" vip ", null, ""] is stored as ["vip"].
        return mutateKit(id, o -> {
            JsonArray arr = new JsonArray();
            if (groups != null) {
                for (String g : groups) {
                    if (g == null) continue;
                    String t = g.trim();
                    if (!t.isEmpty()) arr.add(t);
                }
            }
            o.add("groups", arr);
            return true;
        });
    }

    /**
     * Create or fully overwrite a kit: display name, cosmetics, groups and cooldown.
     * Writes the file then reloads the in-memory registry.
     */
    public boolean saveKit(String id, String name, List<String> cosmetics,
                           List<String> groups, long cooldownSeconds) {
        // No existence check: an existing file for this id is replaced, and a blank or null name
        // falls back to the id.
        if (configRoot == null) return false;
        try {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("name", (name == null || name.isBlank()) ? id : name);
            JsonArray cos = new JsonArray();
            // Cosmetic ids are copied in order without trimming or deduplication, unlike the
            // groups below.
            cosmetics.forEach(cos::add);
            o.add("cosmetics", cos);
            o.addProperty("cooldown_seconds", Math.max(0L, cooldownSeconds));
            JsonArray grp = new JsonArray();
            if (groups != null) {
                for (String g : groups) {
                    if (g == null) continue;
                    String t = g.trim();
                    if (!t.isEmpty()) grp.add(t);
                }
            }
            o.add("groups", grp);
            // The whole object is written, so any field not built above is dropped from an
            // existing file.
            ConfigJson.write(kitFile(id), o);
            reload();
            return true;
        } catch (IOException e) {
            LOGGER.error("[manas_cosmetics] Failed to save kit {}", id, e);
            return false;
        }
    }

    /**
     * Seed the three rank-bundle kits if {@code kits/} has no JSON at all, so a fresh
     * install starts with mid / legendary / combination bundles to edit instead of an
     * empty folder.
     */
    private void writeDefaultsIfEmpty(Path kitsDir) throws IOException {
        // Files.list is not recursive, so only a .json file directly in kits prevents seeding; the
        // try block closes the directory stream.
        try (Stream<Path> existing = Files.list(kitsDir)) {
            if (existing.anyMatch(p -> p.toString().endsWith(".json"))) return;
        }
        // Pretty printing keeps the seeded files readable for hand editing.
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        writeKit(kitsDir, gson, "mid_exclusives", "Mid Rank Cosmetics", List.of(
                "manas_cosmetics:hero_halo", "manas_cosmetics:aurora_wings",
                "manas_cosmetics:seraphim_wings", "manas_cosmetics:wings_of_righteousness",
                "manas_cosmetics:ice_crown", "manas_cosmetics:flower_crown",
                "manas_cosmetics:flower_staff", "manas_cosmetics:rock_armor",
                "manas_cosmetics:candle_crown", "manas_cosmetics:leviathan_helmet",
                "manas_cosmetics:leviathan_spear", "manas_cosmetics:celestial_colossus_chestplate",
                "manas_cosmetics:celestial_colossus_longsword"
        ));
        writeKit(kitsDir, gson, "legendary_exclusives", "Legendary Rank Cosmetics", List.of(
                "manas_cosmetics:divine_overseer_chestplate", "manas_cosmetics:divine_overseer_wings",
                "manas_cosmetics:divine_overseer_wings_basic", "manas_cosmetics:paragon_of_light_chestplate",
                "manas_cosmetics:paragon_wings", "manas_cosmetics:cosmic_overlord_back",
                "manas_cosmetics:cosmic_overlord_crown", "manas_cosmetics:deity_back",
                "manas_cosmetics:deity_crown", "manas_cosmetics:infernal_monarch_wings",
                "manas_cosmetics:infernal_monarch_crown", "manas_cosmetics:demon_king_wings",
                "manas_cosmetics:demon_god_horns", "manas_cosmetics:demon_god_greatsword",
                "manas_cosmetics:cursed_ruinblade", "manas_cosmetics:bringer_of_chaos",
                "manas_cosmetics:eye_of_time", "manas_cosmetics:chaos_sigil",
                "manas_cosmetics:wheel_of_serenity", "manas_cosmetics:crown_of_stone"
        ));
        writeKit(kitsDir, gson, "combination_exclusives", "Combination Rank Cosmetics", List.of(
                "manas_cosmetics:demon_prince_horns", "manas_cosmetics:demon_prince_greatsword",
                "manas_cosmetics:horizon_event", "manas_cosmetics:timeless_spiral",
                "manas_cosmetics:storm_crown", "manas_cosmetics:storm_circle",
                "manas_cosmetics:singularity_staff", "manas_cosmetics:ruin_relic"
        ));
        // The count matches the three writeKit calls above.
        LOGGER.info("[manas_cosmetics] Wrote 3 default rank-bundle kit(s).");
    }

    /**
     * Seeded files get no groups entry, unlike those built by createKit and saveKit, and
     * Files.writeString replaces any existing file of that name.
     */
    private void writeKit(Path kitsDir, Gson gson, String id, String displayName,
                          List<String> cosmetics) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", displayName);
        JsonArray arr = new JsonArray();
        cosmetics.forEach(arr::add);
        o.add("cosmetics", arr);
        o.addProperty("cooldown_seconds", 0);
        Files.writeString(kitsDir.resolve(id + ".json"), gson.toJson(o), StandardCharsets.UTF_8);
    }
}
