/*
 * Loads cosmetic sidecars from the config folder into a map from namespaced id to definition,
 * sidecar path, optional model path and optional store link. Lookups, lazily parsed models and the
 * free list are served from it. init creates the folders, reads free.json and calls reload, then
 * brings up crates, kits and the player store, setting initialized last. reload builds a whole new
 * map and publishes it in one volatile write. Sidecar writers change files on disk only; the
 * registry is unchanged until reload runs.
 */
package io.github.jalrovia.manas_cosmetics.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.github.jalrovia.manas_cosmetics.api.AuraSpec;
import io.github.jalrovia.manas_cosmetics.api.CosmeticDefinition;
import io.github.jalrovia.manas_cosmetics.api.CosmeticSlot;
import io.github.jalrovia.manas_cosmetics.api.OrbitMotion;
import io.github.jalrovia.manas_cosmetics.api.WeaponParticleSpec;
import io.github.jalrovia.manas_cosmetics.command.ManasCosmeticsCommand;
import io.github.jalrovia.manas_cosmetics.core.bbmodel.BBModelData;
import io.github.jalrovia.manas_cosmetics.core.bbmodel.BBModelParser;
import io.github.jalrovia.manas_cosmetics.data.PlayerCosmeticData;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's cosmetic registry. Each cosmetic is a JSON sidecar under
 * {@code config/manas_cosmetics/cosmetics/}, with its Blockbench model beside it
 * ({@code <name>.bbmodel}, or the file its {@code model} key names) when it has one.
 * Reads go over an immutable snapshot that {@link #reload} swaps.
 */
public final class CosmeticManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("manas_cosmetics");
    private static final CosmeticManager INSTANCE = new CosmeticManager();
    private static final String NS = "manas_cosmetics:";

    /**
     * storeUrl is null when the sidecar has none or it fails StoreUrl.isValid; model is null when
     * no regular file is found.
     */
    private record Entry(CosmeticDefinition def, Path sidecar, @Nullable Path model, @Nullable String storeUrl) {}

    /** What {@link #deleteCosmetic} removed; {@code modelPath} is null when there was no model. */
    public record DeleteResult(boolean configDeleted, boolean modelDeleted, boolean modelKeptShared,
                               @Nullable String modelPath) {}

    /**
     * Replaced whole on reload and never edited in place.
     */
    private volatile Map<String, Entry> entries = Map.of();
    /**
     * Parsed models by full id; failures are stored as empty, so they are not retried until the
     * next reload clears the map.
     */
    private final Map<String, Optional<BBModelData>> models = new ConcurrentHashMap<>();
    /**
     * Holds normalised ids, kept across reloads and rebuilt only by init.
     */
    private final Set<String> free = ConcurrentHashMap.newKeySet();
    private volatile Path root;
    private volatile ManasCosmeticsConfig config;
    private volatile boolean initialized;
    /**
     * Set only on a refusal; a success leaves the last reason in place.
     */
    private volatile String lastSidecarError;

    private CosmeticManager() {}

    public static CosmeticManager get() { return INSTANCE; }

    public void init(MinecraftServer server) throws Exception {
        Path r = server.method_3831().resolve("config").resolve("manas_cosmetics");
        config = ManasCosmeticsConfig.loadOrCreate(r);
        // The crates and kits folders are made here too, before their managers init against the
        // same root.
        for (String dir : List.of("cosmetics", "crates", "kits")) Files.createDirectories(r.resolve(dir));
        // root is set only after the folders exist, so reload and the writers see a usable root.
        root = r;
        free.clear();
        Path freeFile = r.resolve("free.json");
        try {
            // A bad free.json is logged and skipped; ids read before the error stay in the set.
            if (Files.exists(freeFile)) ConfigJson.array(ConfigJson.read(freeFile), "ids").forEach(e -> free.add(e.getAsString()));
        } catch (RuntimeException e) {
            LOGGER.error("[manas_cosmetics] Ignoring unreadable {}", freeFile, e);
        }
        // Cosmetics load before crates and kits, and initialized becomes true only after every
        // step returns; an exception leaves it false.
        reload();
        CrateManager.get().init(r);
        CrateManager.get().reload();
        KitManager.get().init(r);
        KitManager.get().reload();
        PlayerCosmeticData.openStore(server, config);
        initialized = true;
    }

    public boolean isInitialized() { return initialized; }

    /** Null before {@link #init}. */
    @Nullable
    public ManasCosmeticsConfig config() { return config; }

    public void reload() {
        Path r = root;
        // Before init there is no root and nothing to load.
        if (r == null) return;
        Map<String, Entry> map = new LinkedHashMap<>();
        try (Stream<Path> files = ManasManifestLoader.walkPacks(r.resolve("cosmetics"),
                p -> p.toString().endsWith(".json"), LOGGER, "Cosmetic")) {
            // A sidecar that fails to load is skipped on its own; a failure of the walk keeps
            // whatever loaded before it.
            files.forEach(p -> load(p, map));
        } catch (IOException | UncheckedIOException e) {
            LOGGER.error("[manas_cosmetics] Failed to walk the cosmetics dir", e);
        }
        // Cleared so that getModel parses again from the new files.
        models.clear();
        entries = Collections.unmodifiableMap(map);
        LOGGER.info("[manas_cosmetics] Loaded {} cosmetic(s).", map.size());
    }

    private void load(Path file, Map<String, Entry> out) {
        try {
            JsonObject o = ConfigJson.read(file);
            String stem = stem(file);
            // Example: crown.json becomes manas_cosmetics:crown. The folder does not enter the id,
            // so two files with the same name in different folders collide.
            String id = NS + stem;
            if (out.containsKey(id)) {
                // The first file in walk order wins, and the duplicate is not loaded.
                LOGGER.warn("[manas_cosmetics] Duplicate cosmetic id '{}' in {}; keeping the first.", id, file);
                return;
            }
            CosmeticDefinition def = CosmeticDefinition.fromJson(id, o);
            // Missing fields are written back into the file on disk when backfill reports a
            // change.
            if (SidecarMigration.backfill(o, def)) ConfigJson.write(file, o);
            // The model key is resolved beside the sidecar; without it, the model is the sidecar's
            // own name with .bbmodel.
            Path model = file.resolveSibling(o.has("model") ? o.get("model").getAsString() : stem + ".bbmodel");
            String url = o.has("store_url") ? o.get("store_url").getAsString().trim() : "";
            // A missing model file leaves model null rather than failing the load.
            out.put(id, new Entry(def, file, Files.isRegularFile(model) ? model : null, StoreUrl.isValid(url) ? url : null));
        } catch (Exception e) {
            LOGGER.error("[manas_cosmetics] Failed to load cosmetic: {}", file, e);
        }
    }

    // Queries (a bare id means the manas_cosmetics namespace)

    public Optional<CosmeticDefinition> getDefinition(String id) {
        // Example: "crown" and "manas_cosmetics:crown" find the same entry.
        return Optional.ofNullable(entries.get(normalise(id))).map(Entry::def);
    }

    /** In sidecar path order. */
    public Collection<CosmeticDefinition> getAllDefinitions() {
        // A new list on every call, in walk order.
        return entries.values().stream().map(Entry::def).toList();
    }

    public boolean exists(String id) { return entries.containsKey(normalise(id)); }

    /** The parsed model, read once per reload; empty when there is none or it does not parse. */
    public Optional<BBModelData> getModel(String id) {
        Entry e = entries.get(normalise(id));
        if (e == null || e.model() == null) return Optional.empty();
        // Cached under the definition's id, so every spelling of an id shares one parse; the read
        // error from getModelJson is caught here and logged.
        return models.computeIfAbsent(e.def().id(), k -> {
            try {
                return getModelJson(k).map(BBModelParser::parse);
            } catch (Exception ex) {
                LOGGER.error("[manas_cosmetics] Failed to read model {}", e.model(), ex);
                return Optional.empty();
            }
        });
    }

    /** The raw .bbmodel text, as the registry sync sends it. */
    public Optional<String> getModelJson(String id) {
        Entry e = entries.get(normalise(id));
        if (e == null || e.model() == null) return Optional.empty();
        try {
            // Read fresh from disk on every call; the text is not cached.
            return Optional.of(Files.readString(e.model(), StandardCharsets.UTF_8));
        } catch (IOException ex) {
            // I/O errors are rethrown unchecked.
            throw new UncheckedIOException(ex);
        }
    }

    public Optional<String> storeUrl(String id) {
        return Optional.ofNullable(entries.get(normalise(id))).map(Entry::storeUrl);
    }

    public boolean isFree(String id) { return free.contains(normalise(id)); }

    public Set<String> getFreeIds() { return Set.copyOf(free); }

    /** Kept in {@code free.json} so it outlives restarts. */
    public void setFree(String id, boolean value) {
        // Both add and remove use the normalised id, matching isFree.
        if (value) free.add(normalise(id));
        else free.remove(normalise(id));
        // Before init, the change stays in memory only.
        if (root == null) return;
        JsonObject o = new JsonObject();
        JsonArray ids = new JsonArray();
        // Sorted so that the saved file keeps a stable order from one save to the next.
        new TreeSet<>(free).forEach(ids::add);
        o.add("ids", ids);
        try {
            ConfigJson.write(root.resolve("free.json"), o);
        } catch (IOException e) {
            LOGGER.error("[manas_cosmetics] Failed to save free.json", e);
        }
    }

    /** Reason for the last refused sidecar write, for the chat reply. */
    @Nullable
    public String lastSidecarError() { return lastSidecarError; }

    // Sidecar writers: each edits the file only; callers reload.

    public boolean writeSidecarStoreUrl(String id, String url) {
        String u = url == null ? "" : url.trim();
        // An empty link removes the key; any other link must pass StoreUrl.isValid, or nothing is
        // written.
        if (!u.isEmpty() && !StoreUrl.isValid(u)) return fail("a store link must be an https:// link with no spaces");
        return edit(id, o -> {
            if (u.isEmpty()) o.remove("store_url");
            else o.addProperty("store_url", u);
        });
    }

    public boolean writeSidecarFloats(String id, String mode) {
        // A null result from normaliseFloats marks an unknown mode.
        String m = CosmeticDefinition.normaliseFloats(mode);
        if (m == null) return fail("unknown pet flight mode '" + mode + "'");
        return edit(id, o -> o.addProperty("floats", m));
    }

    public boolean writeSidecarOrbitMotion(String id, String motion) {
        return edit(id, o -> o.addProperty("motion", OrbitMotion.normalise(motion)));
    }

    public boolean writeSidecarParticles(String id, WeaponParticleSpec spec) {
        // Only an active spec has its particle checked.
        if (spec.active() && !WeaponParticleEmitter.isSpawnable(spec.particle()))
            return fail("'" + spec.particle() + "' is not a spawnable particle");
        return edit(id, o -> o.add("particles", spec.toJson()));
    }

    public boolean writeSidecarAura(String id, CosmeticSlot auraSlot, AuraSpec spec) {
        CosmeticDefinition def = getDefinition(id).orElse(null);
        // An unknown id passes this check and is then refused by edit.
        if (def != null && def.slot() != auraSlot)
            return fail("it is a " + def.slot().getId() + " cosmetic, not " + auraSlot.getId());
        return edit(id, o -> o.add("aura", spec.toJson()));
    }

    /** {@code firstPerson} (9 floats) is written only when given. */
    public boolean writeSidecarTransform(String id, float[] offset, float[] rotation, float[] scale,
                                         @Nullable float[] firstPerson) {
        return edit(id, o -> {
            o.add("offset", vec3(offset));
            o.add("rotation", vec3(rotation));
            o.add("scale", vec3(scale));
            if (firstPerson != null) o.add("first_person", SidecarMigration.firstPersonJson(firstPerson));
        });
    }

    private boolean edit(String id, Consumer<JsonObject> change) {
        // Unknown ids are refused before any file is touched.
        Entry e = entries.get(normalise(id));
        if (e == null) return fail("unknown cosmetic '" + normalise(id) + "'");
        try {
            // The sidecar is read again from disk, so edits made since the last reload are kept,
            // and the JSON is then rewritten whole.
            JsonObject o = ConfigJson.read(e.sidecar());
            change.accept(o);
            ConfigJson.write(e.sidecar(), o);
            return true;
        } catch (IOException | RuntimeException ex) {
            LOGGER.error("[manas_cosmetics] Failed to write sidecar {}", e.sidecar(), ex);
            return fail("its sidecar could not be written; check server logs");
        }
    }

    /**
     * Always returns false, so writers can return its result directly.
     */
    private boolean fail(String why) {
        lastSidecarError = why;
        return false;
    }

    /** Scaffolds {@code cosmetics/<shortId>.json} for a new aura with the default look. */
    public boolean createAuraSidecar(String shortId, String displayName, CosmeticSlot slot) {
        if (slot != CosmeticSlot.AURA && slot != CosmeticSlot.WEAPON_AURA) return fail("only auras can be created here");
        if (root == null) return fail("the mod is not initialised");
        // Rejects uppercase letters, hyphens and empty ids.
        if (!shortId.matches("[a-z0-9_]+")) return fail("ids are lowercase letters, digits and underscores");
        Path file = root.resolve("cosmetics").resolve(shortId + ".json");
        // Checks both the registry and the disk, since a file written since the last reload is not
        // in entries yet.
        if (exists(shortId) || Files.exists(file)) return fail("a cosmetic with that id already exists");
        try {
            ConfigJson.write(file, scaffold(shortId, displayName, slot, AuraSpec.DEFAULT).toJson());
            return true;
        } catch (IOException e) {
            LOGGER.error("[manas_cosmetics] Failed to create {}", file, e);
            return fail("the sidecar could not be written; check server logs");
        }
    }

    /** Writes a default sidecar beside every model that no sidecar uses; returns how many. */
    public int generateSidecars() {
        if (root == null) return 0;
        // Model paths referenced by loaded sidecars; a model used under another name still counts
        // as used.
        Set<Path> used = entries.values().stream().map(Entry::model).filter(Objects::nonNull).collect(Collectors.toSet());
        int n = 0;
        try (Stream<Path> found = ManasManifestLoader.walkPacks(root.resolve("cosmetics"),
                p -> p.toString().endsWith(".bbmodel"), LOGGER, "Model")) {
            for (Path model : (Iterable<Path>) found::iterator) {
                String stem = stem(model);
                Path sidecar = model.resolveSibling(stem + ".json");
                // A model is skipped when a sidecar already uses it or a sidecar with its name
                // already sits beside it.
                if (used.contains(model) || Files.exists(sidecar)) continue;
                // New sidecars default to the HELMET slot, with a display name built from the file
                // name.
                ConfigJson.write(sidecar, scaffold(stem, ManasCosmeticsCommand.toDisplayName(stem), CosmeticSlot.HELMET, null).toJson());
                n++;
            }
        } catch (IOException | UncheckedIOException e) {
            LOGGER.error("[manas_cosmetics] Failed to generate sidecars", e);
        }
        LOGGER.info("[manas_cosmetics] Generated {} sidecar(s).", n);
        return n;
    }

    /** Deletes the sidecar and, when asked, its model unless another sidecar still uses it; then reloads. */
    public DeleteResult deleteCosmetic(String id, boolean withModel) {
        Entry e = entries.get(normalise(id));
        if (e == null) return new DeleteResult(false, false, false, null);
        // Taken relative to the config root before deleting, for example cosmetics/crown.bbmodel.
        String modelPath = e.model() == null ? null : root.relativize(e.model()).toString();
        boolean configDeleted = delete(e.sidecar());
        boolean shared = false;
        boolean modelDeleted = false;
        // The model is touched only when the sidecar was actually deleted.
        if (configDeleted && withModel && e.model() != null) {
            // Checked against the entries loaded before this delete, so a sidecar added since the
            // last reload is not seen.
            shared = entries.values().stream().anyMatch(o -> o != e && e.model().equals(o.model()));
            if (!shared) modelDeleted = delete(e.model());
        }
        // Reload runs even when nothing was deleted.
        reload();
        return new DeleteResult(configDeleted, modelDeleted, shared, modelPath);
    }

    private static boolean delete(Path file) {
        try {
            return Files.deleteIfExists(file);
        } catch (IOException e) {
            LOGGER.error("[manas_cosmetics] Failed to delete {}", file, e);
            return false;
        }
    }

    private static CosmeticDefinition scaffold(String shortId, String name, CosmeticSlot slot, @Nullable AuraSpec aura) {
        // Zero offset and rotation, unit scale, and the given aura.
        return new CosmeticDefinition(NS + shortId, name, slot, null, new float[3], new float[3],
                new float[]{1f, 1f, 1f}, null, null, aura, null, null, null, null, true);
    }

    private static String normalise(String id) {
        String s = id == null ? "" : id.trim();
        // Any id with a colon is taken as already namespaced and others gain this namespace; null
        // is treated as an empty short id.
        return s.contains(":") ? s : NS + s;
    }

    private static String stem(Path file) {
        String name = file.getFileName().toString();
        // Needs a dot in the name; callers pass only files filtered by .json or .bbmodel.
        return name.substring(0, name.lastIndexOf('.'));
    }

    private static JsonArray vec3(float[] v) {
        JsonArray a = new JsonArray();
        // Only the first three entries are written.
        for (int i = 0; i < 3; i++) a.add(v[i]);
        return a;
    }
}
