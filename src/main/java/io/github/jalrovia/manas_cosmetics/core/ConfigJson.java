/*
 * Reads and writes whole config files as pretty-printed UTF-8 JSON objects and edits string arrays
 * inside them as if they were sets. Callers read an object, apply arrayAdd or arrayRemove, and
 * write it back only when that call reports a change. Membership compares each primitive element's
 * string form, so nested arrays, objects and nulls never match and are kept by removals.
 */
package io.github.jalrovia.manas_cosmetics.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Tiny shared JSON I/O helpers for the config-editing managers. */
final class ConfigJson {

    static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private ConfigJson() {}

    /**
     * getAsJsonObject throws an unchecked IllegalStateException, not an IOException, when the
     * file's top-level value is not an object.
     */
    static JsonObject read(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static void write(Path file, JsonObject obj) throws IOException {
        Files.writeString(file, GSON.toJson(obj), StandardCharsets.UTF_8);
    }

    /** Returns the array at {@code key}, creating (and attaching) a new one when absent. */
    static JsonArray array(JsonObject obj, String key) {
        // A key that holds a non-array value is overwritten by the new empty array, so the old
        // value is lost.
        if (obj.has(key) && obj.get(key).isJsonArray()) return obj.getAsJsonArray(key);
        JsonArray arr = new JsonArray();
        obj.add(key, arr);
        return arr;
    }

    static boolean arrayContains(JsonObject obj, String key, String value) {
        if (!obj.has(key) || !obj.get(key).isJsonArray()) return false;
        for (JsonElement el : obj.getAsJsonArray(key)) {
            if (el.isJsonPrimitive() && el.getAsString().equals(value)) return true;
        }
        return false;
    }

    static boolean arrayAdd(JsonObject obj, String key, String value) {
        // A duplicate add returns false, which lets callers skip both the write and the reload.
        if (arrayContains(obj, key, value)) return false;
        array(obj, key).add(value);
        return true;
    }

    static boolean arrayRemove(JsonObject obj, String key, String value) {
        if (!obj.has(key) || !obj.get(key).isJsonArray()) return false;
        JsonArray src = obj.getAsJsonArray(key);
        boolean removed = false;
        JsonArray kept = new JsonArray();
        for (JsonElement el : src) {
            // Matching uses the string form, so a numeric primitive 5 also matches the value "5".
            if (el.isJsonPrimitive() && el.getAsString().equals(value)) {
                removed = true;
                continue; // drop this entry
            }
            kept.add(el);
        }
        // Every copy of the value is dropped, and the key is replaced only if something matched:
        // ["a","b","a"] minus "a" becomes ["b"], and minus "c" leaves the original array
        // untouched.
        if (removed) obj.add(key, kept);
        return removed;
    }
}
