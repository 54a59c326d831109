/*
 * Loads and saves three client aura settings as one JSON object, kept in volatile static fields
 * that other code reads directly. load only overwrites fields whose keys are present, clamping
 * values on the way in. save writes all three back. Failures in either are logged as warnings
 * rather than thrown.
 */
package io.github.jalrovia.manas_cosmetics.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-only aura settings persisted to
 * {@code config/manas_cosmetics/aura_client.json}. A missing or unreadable
 * file leaves the defaults in place.
 */
public final class AuraClientConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("manas_cosmetics");

    /** 0..1; clamped to that range on load. */
    public static volatile float quality = 1.0f;

    /** Aura frame budget; never negative after load. */
    public static volatile int frameBudget = 4_000;

    /**
     * When {@code true}, the local player's own aura is hidden in
     * first-person view.
     */
    public static volatile boolean hideOwnAuraFirstPerson = false;

    private AuraClientConfig() {}

    private static Path configFile() {
        // The path is rebuilt on each call from the client instance's game directory, so the
        // client must already exist.
        Path gameDir = class_310.method_1551().field_1697.toPath();
        return gameDir.resolve("config").resolve("manas_cosmetics").resolve("aura_client.json");
    }

    public static void load() {
        try {
            Path file = configFile();
            // A missing file returns quietly, with no log, and keeps the current values.
            if (!Files.exists(file)) return;
            // Top-level JSON that is not an object throws here and lands in the catch below.
            JsonObject o = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // For example, 1.7 is stored as 1.0 and -0.2 as 0.0.
            if (o.has("quality")) quality = Math.max(0f, Math.min(1f, o.get("quality").getAsFloat()));
            // A value of -50 becomes 0.
            if (o.has("frame_budget")) frameBudget = Math.max(0, o.get("frame_budget").getAsInt());
            if (o.has("hide_own_aura_first_person")) hideOwnAuraFirstPerson = o.get("hide_own_aura_first_person").getAsBoolean();
            LOGGER.info("[manas_cosmetics] Loaded aura_client.json: quality={}, frame_budget={}, hide_own_aura_first_person={}",
                    quality, frameBudget, hideOwnAuraFirstPerson);
        } catch (Exception e) {
            LOGGER.warn("[manas_cosmetics] Could not parse aura_client.json; using defaults.", e);
        }
    }

    public static void save() {
        try {
            Path file = configFile();
            // This lets the first save succeed when the folder does not exist yet.
            Files.createDirectories(file.getParent());
            JsonObject o = new JsonObject();
            o.addProperty("quality", quality);
            o.addProperty("frame_budget", frameBudget);
            o.addProperty("hide_own_aura_first_person", hideOwnAuraFirstPerson);
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(o), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOGGER.warn("[manas_cosmetics] Could not write aura_client.json.", e);
        }
    }
}
