/*
 * Immutable kit definition parsed from a kit JSON object: a display name, cosmetic ids, a
 * cooldown, and claim group names. The parser and the compact constructor both clamp negative
 * cooldowns to zero, and the constructor turns a null group list into an empty one.
 */
package io.github.jalrovia.manas_cosmetics.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public record Kit(String id, String displayName, List<String> cosmeticIds, Duration cooldown, List<String> claimGroups) {

    public Kit {
        cosmeticIds = List.copyOf(cosmeticIds);
        // A null claimGroups becomes empty, but a null cosmeticIds makes List.copyOf throw.
        claimGroups = claimGroups == null ? List.of() : List.copyOf(claimGroups);
        // Kits built directly, not through fromJson, with a null or negative cooldown also end up
        // with zero.
        if (cooldown == null || cooldown.isNegative()) {
            cooldown = Duration.ZERO;
        }
    }

    /** Parses a kit JSON object, using {@code fallbackId} when the {@code id} field is absent. */
    public static Kit fromJson(String fallbackId, JsonObject obj) {
        String id = obj.has("id") ? obj.get("id").getAsString() : fallbackId;
        String displayName = obj.has("name") ? obj.get("name").getAsString() : id;
        List<String> cosmetics = new ArrayList<>();
        if (obj.has("cosmetics")) {
            JsonArray arr = obj.getAsJsonArray("cosmetics");
            for (JsonElement el : arr) {
                // Unlike groups, cosmetics are not filtered, so a nested array or object here
                // makes getAsString throw and fails the whole parse.
                cosmetics.add(el.getAsString());
            }
        }
        // A missing cooldown_seconds means no cooldown.
        long cooldownSeconds = obj.has("cooldown_seconds") ? obj.get("cooldown_seconds").getAsLong() : 0L;
        List<String> groups = new ArrayList<>();
        if (obj.has("groups") && obj.get("groups").isJsonArray()) {
            for (JsonElement el : obj.getAsJsonArray("groups")) {
                // Non-primitive entries are skipped, and entries are trimmed with blanks dropped:
                // [" vip ", "", 3] gives ["vip", "3"].
                if (!el.isJsonPrimitive()) continue;
                String g = el.getAsString().trim();
                if (!g.isEmpty()) groups.add(g);
            }
        }
        // A negative value is clamped: cooldown_seconds of -30 gives a zero Duration.
        return new Kit(id, displayName, cosmetics, Duration.ofSeconds(Math.max(0, cooldownSeconds)), groups);
    }
}
