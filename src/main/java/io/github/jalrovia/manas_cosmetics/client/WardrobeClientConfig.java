/*
 * Holds the wardrobe GUI's client-side preferences as static state and persists them as JSON: a
 * hue/saturation/value colour, a light-mode flag and the set of slots hidden in first-person.
 * Other code reads and writes the public fields directly, and changes the slot set through
 * setFirstPersonHidden. load() overwrites only the keys present in the file. save() writes only
 * when something differs from the snapshot taken at the last successful load or write.
 */
package io.github.jalrovia.manas_cosmetics.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.jalrovia.manas_cosmetics.api.CosmeticSlot;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persists client-only UI preferences (like GUI hue) across game restarts.
 * Stored in {@code config/manas_cosmetics/wardrobe_client.json}.
 */
public final class WardrobeClientConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("manas_cosmetics");

    /**
     * Hue is in degrees and load() clamps it to 0–360, so a stored 400 becomes 360; saturation and
     * value below are clamped to 0–1.
     */
    public static float guiHue = 210f;
    public static float guiSat = 0.667f;
    public static float guiVal = 1.0f;
    /** When true the wardrobe GUI renders in a light theme; otherwise dark. */
    public static boolean lightMode = false;

    /** Slots whose cosmetic geometry is hidden in first-person. */
    private static final EnumSet<CosmeticSlot> fpHidden = EnumSet.noneOf(CosmeticSlot.class);

    // Last persisted values; save() skips writing when nothing changed.
    private static float lastHue = guiHue;
    private static float lastSat = guiSat;
    private static float lastVal = guiVal;
    private static boolean lastLightMode = lightMode;
    /**
     * Starts empty like fpHidden, so untouched defaults count as already saved and save() writes
     * nothing.
     */
    private static EnumSet<CosmeticSlot> lastFpHidden = EnumSet.noneOf(CosmeticSlot.class);

    private WardrobeClientConfig() {}

    private static Path configFile() {
        Path gameDir = class_310.method_1551().field_1697.toPath();
        return gameDir.resolve("config").resolve("manas_cosmetics").resolve("wardrobe_client.json");
    }

    public static void load() {
        try {
            Path file = configFile();
            // Without a file the defaults stay, and the snapshot still matches them.
            if (!Files.exists(file)) return;

            // A root that is not a JSON object throws here and lands in the catch. Fields assigned
            // before a later failure keep their new values while the snapshot is not updated, so
            // the next save() rewrites the file.
            JsonObject o = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            if (o.has("gui_hue"))   guiHue   = clamp(o.get("gui_hue").getAsFloat(),   0f, 360f);
            if (o.has("gui_sat"))   guiSat   = clamp(o.get("gui_sat").getAsFloat(),   0f, 1f);
            if (o.has("gui_val"))   guiVal   = clamp(o.get("gui_val").getAsFloat(),   0f, 1f);
            if (o.has("light_mode")) lightMode = o.get("light_mode").getAsBoolean();
            if (o.has("fp_hidden")) {
                // The set is cleared only when the key exists, and ids that CosmeticSlot.fromId
                // does not recognise are dropped.
                fpHidden.clear();
                for (JsonElement el : o.getAsJsonArray("fp_hidden")) {
                    CosmeticSlot.fromId(el.getAsString()).ifPresent(fpHidden::add);
                }
            }

            // The snapshot holds the clamped values, so a file with out-of-range numbers is not
            // rewritten until something actually changes.
            snapshot();
            LOGGER.info("[manas_cosmetics] Loaded wardrobe_client.json: gui_hue={}, gui_sat={}, gui_val={}, light_mode={}",
                    guiHue, guiSat, guiVal, lightMode);
        } catch (Exception e) {
            LOGGER.warn("[manas_cosmetics] Could not parse wardrobe_client.json; using defaults.", e);
        }
    }

    public static void save() {
        // Exact float comparison works here because the last* values are plain copies of these
        // same fields.
        if (guiHue == lastHue && guiSat == lastSat && guiVal == lastVal
                && lightMode == lastLightMode && fpHidden.equals(lastFpHidden)) {
            return;
        }

        try {
            Path file = configFile();
            Files.createDirectories(file.getParent());

            JsonObject o = new JsonObject();
            o.addProperty("gui_hue",  guiHue);
            o.addProperty("gui_sat",  guiSat);
            o.addProperty("gui_val",  guiVal);
            o.addProperty("light_mode", lightMode);
            JsonArray fp = new JsonArray();
            // EnumSet iterates in enum declaration order, so the array order is stable between
            // saves.
            for (CosmeticSlot slot : fpHidden) fp.add(slot.getId());
            o.add("fp_hidden", fp);

            Files.writeString(file,
                    new GsonBuilder().setPrettyPrinting().create().toJson(o),
                    StandardCharsets.UTF_8);

            // Only a successful write updates the snapshot, so after a failure the next save()
            // tries again.
            snapshot();
        } catch (Exception e) {
            LOGGER.warn("[manas_cosmetics] Could not write wardrobe_client.json.", e);
        }
    }

    /** True when {@code slot}'s cosmetic geometry should be hidden in first-person. */
    public static boolean isFirstPersonHidden(CosmeticSlot slot) {
        return fpHidden.contains(slot);
    }

    /** Sets the first-person visibility of a slot. Call {@link #save()} afterwards to persist it. */
    public static void setFirstPersonHidden(CosmeticSlot slot, boolean hidden) {
        if (hidden) fpHidden.add(slot);
        else fpHidden.remove(slot);
    }

    private static void snapshot() {
        lastHue = guiHue;
        lastSat = guiSat;
        lastVal = guiVal;
        lastLightMode = lightMode;
        // A copy is required, because sharing the same set would make the equals check in save()
        // always true.
        lastFpHidden = EnumSet.copyOf(fpHidden);
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }
}
