/*
 * Immutable crate definition built from a parsed crate JSON object, plus a builder for the blank
 * JSON that a new crate file starts with. fromJson fills missing fields with defaults and drops
 * slot ids that CosmeticSlot.fromId does not recognise. The compact constructor then freezes all
 * three collections.
 */
package io.github.jalrovia.manas_cosmetics.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.github.jalrovia.manas_cosmetics.api.CosmeticSlot;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A crate definition loaded from a {@code crates/<id>.json} config file: a display name, the slots it
 * draws cosmetics from, an optional curated {@link #pool} of cosmetic ids, and per-crate excluded ids.
 */
public record Crate(String id, String displayName, List<CosmeticSlot> slots, List<String> pool,
                    Set<String> exclude) {

    public Crate {
        // List.copyOf and Set.copyOf make unmodifiable copies and throw NullPointerException on a
        // null collection or a null element, so callers must pass non-null values.
        slots = List.copyOf(slots);
        pool = List.copyOf(pool);
        exclude = Set.copyOf(exclude);
    }

    public static Crate fromJson(String fallbackId, JsonObject obj) {
        // A file with neither "id" nor "name" ends up with both the id and the display name equal
        // to fallbackId.
        String id = obj.has("id") ? obj.get("id").getAsString() : fallbackId;
        String displayName = obj.has("name") ? obj.get("name").getAsString() : id;

        List<CosmeticSlot> slots = new ArrayList<>();
        if (obj.has("slots")) {
            for (JsonElement el : obj.getAsJsonArray("slots")) {
                // Unrecognised slot ids are skipped silently and do not fail the load.
                CosmeticSlot.fromId(el.getAsString()).ifPresent(slots::add);
            }
        }

        List<String> pool = new ArrayList<>();
        if (obj.has("pool")) {
            for (JsonElement el : obj.getAsJsonArray("pool")) {
                pool.add(el.getAsString());
            }
        }

        // A LinkedHashSet collapses repeated excluded ids, while the pool list above keeps any
        // duplicates it is given.
        Set<String> exclude = new LinkedHashSet<>();
        if (obj.has("exclude")) {
            for (JsonElement el : obj.getAsJsonArray("exclude")) {
                exclude.add(el.getAsString());
            }
        }
        return new Crate(id, displayName, slots, pool, exclude);
    }

    /** A fresh, empty crate JSON for the given slots. */
    static JsonObject defaultJson(String id, String name, List<String> slotIds) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        JsonArray arr = new JsonArray();
        slotIds.forEach(arr::add);
        o.add("slots", arr);
        o.add("pool", new JsonArray());
        o.add("exclude", new JsonArray());
        return o;
    }
}
