// Stand-in for Minecraft's Language (intermediary class_2477): the en_us translations, read from the
// assets/<namespace>/lang/en_us.json files on the classpath that the host loads; a missing key reads
// as itself.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_2477 {
    private static final class_2477 INSTANCE = new class_2477();
    private final Map<String, String> entries = new ConcurrentHashMap<>();

    public static class_2477 method_10517() { return INSTANCE; }

    public String method_48307(String key) { return entries.getOrDefault(key, key); }

    /** What the client's resource reload does for one namespace. */
    public void load(String namespace) {
        try (InputStream in = class_2477.class.getResourceAsStream("/assets/" + namespace + "/lang/en_us.json")) {
            if (in == null) return;
            for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet())
                entries.put(e.getKey(), e.getValue().getAsString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
