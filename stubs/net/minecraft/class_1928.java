// Stand-in for Minecraft's GameRules (intermediary class_1928): rule keys registered once per game
// (class_4313), each server's rule values, the boolean rule with its change callback (class_4310),
// rule types (class_4314) and categories (class_5198). Boolean values save to NBT by name.
package net.minecraft;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class class_1928 {
    private static final Map<String, class_4313<?>> KEYS = new LinkedHashMap<>();
    private final Map<class_4313<?>, Object> rules = new HashMap<>();
    private final class_2487 saved;

    public class_1928(class_2487 saved) {
        this.saved = saved;
    }

    /** Registering a second rule under a taken name fails, as in the game. */
    public static synchronized <T> class_4313<T> method_8359(String name, class_5198 category, class_4314<T> type) {
        if (KEYS.containsKey(name)) throw new IllegalStateException("Duplicate game rule registration for " + name);
        class_4313<T> key = new class_4313<>(name, category, type);
        KEYS.put(name, key);
        return key;
    }

    @SuppressWarnings("unchecked")
    public <T> T method_20746(class_4313<T> key) {
        // Rule values are built on first read, so a key registered later still gets one, whereas
        // the game builds every rule value once when the rules object is made.
        return (T) rules.computeIfAbsent(key, k -> {
            T rule = key.type.factory().get();
            if (rule instanceof class_4310 b && saved.method_10545(key.name)) b.value = Boolean.parseBoolean(saved.method_10558(key.name));
            return rule;
        });
    }

    public boolean method_8355(class_4313<class_4310> key) {
        return method_20746(key).method_20753();
    }

    public class_2487 method_20770() {
        class_2487 out = new class_2487();
        // Only boolean rules are saved here; the game saves every rule as a string.
        for (class_4313<?> key : KEYS.values())
            if (method_20746(key) instanceof class_4310 b) out.method_10582(key.name, String.valueOf(b.value));
        return out;
    }

    public static final class class_4313<T> {
        final String name;
        final class_5198 category;
        final class_4314<T> type;

        class_4313(String name, class_5198 category, class_4314<T> type) {
            this.name = name;
            this.category = category;
            this.type = type;
        }
    }

    public record class_4314<T>(Supplier<T> factory) {
    }

    public static final class class_4310 {
        private boolean value;
        private final BiConsumer<MinecraftServer, class_4310> onChange;

        private class_4310(boolean value, BiConsumer<MinecraftServer, class_4310> onChange) {
            this.value = value;
            this.onChange = onChange;
        }

        public static class_4314<class_4310> method_20760(boolean initial, BiConsumer<MinecraftServer, class_4310> onChange) {
            return new class_4314<>(() -> new class_4310(initial, onChange));
        }

        public boolean method_20753() { return value; }

        /** Sets the value; the change callback runs when a server is given. */
        public void method_20758(boolean v, MinecraftServer server) {
            value = v;
            if (server != null) onChange.accept(server, this);
        }
    }

    public enum class_5198 {
        field_24094 // player
    }
}
