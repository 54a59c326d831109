/*
 * Checks settings.json: it is created with defaults on the first load, read back after edits on
 * disk, and values that don't validate fall back to defaults.
 */
package io.github.jalrovia.manas_cosmetics.core;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManasCosmeticsConfigTest {

    @Test
    void settingsWrittenOnFirstLoadAndReadBack(@TempDir Path dir) throws Exception {
        Path root = dir.resolve("config/manas_cosmetics");
        ManasCosmeticsConfig first = ManasCosmeticsConfig.loadOrCreate(root);
        assertTrue(Files.exists(root.resolve("settings.json")));
        assertEquals(ManasCosmeticsConfig.BACKEND_NBT, first.playerDataBackend());

        // These edits replace exact strings from the generated file. If its spacing or defaults
        // change, a replace does nothing and the assertions below fail.
        String text = Files.readString(root.resolve("settings.json"))
                .replace("\"player_data_backend\": \"nbt\"", "\"player_data_backend\": \"MySQL\"")
                .replace("\"port\": 3306", "\"port\": 70000")
                .replace("\"store_url\": \"\"", "\"store_url\": \"https://shop.example/a\"");
        Files.writeString(root.resolve("settings.json"), text);
        ManasCosmeticsConfig read = ManasCosmeticsConfig.loadOrCreate(root);
        // The backend is matched without regard to case, so "MySQL" selects BACKEND_MYSQL.
        assertEquals(ManasCosmeticsConfig.BACKEND_MYSQL, read.playerDataBackend());
        // 70000 is outside the TCP port range of 0 to 65535, so the port keeps its default of
        // 3306.
        assertEquals(3306, read.mysql().port());
        assertEquals("https://shop.example/a", read.storeUrl());
    }

    @Test
    void unknownBackendAndBadStoreUrlFallBack(@TempDir Path root) throws Exception {
        // Here the settings file is written by hand, directly under the root, before the first
        // load.
        Files.writeString(root.resolve("settings.json"),
                "{\"player_data_backend\": \"redis\", \"store_url\": \"http://shop.example\"}");
        ManasCosmeticsConfig c = ManasCosmeticsConfig.loadOrCreate(root);
        // An unknown backend name falls back to NBT.
        assertEquals(ManasCosmeticsConfig.BACKEND_NBT, c.playerDataBackend());
        assertEquals("", c.storeUrl());
        // A URL that contains a space fails validation.
        assertFalse(StoreUrl.isValid("https://shop.example/a b"));
    }
}
