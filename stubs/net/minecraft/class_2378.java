// Stand-in for Minecraft's Registry (intermediary class_2378): ids to values, in registration order.
// An unknown value's id is the registry's default id, as in the game's defaulted registries.
package net.minecraft;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class class_2378<T> {
    private final class_5321<? extends class_2378<T>> key;
    private final class_2960 defaultId;
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> ids = new LinkedHashMap<>();

    public class_2378(class_5321<? extends class_2378<T>> key, class_2960 defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    public class_5321<? extends class_2378<T>> method_30517() { return key; }
    public Optional<T> method_17966(class_2960 id) { return Optional.ofNullable(byId.get(id)); }
    public class_2960 method_10221(T value) { return ids.getOrDefault(value, defaultId); }

    public Set<Map.Entry<class_5321<T>, T>> method_29722() {
        Set<Map.Entry<class_5321<T>, T>> out = new LinkedHashSet<>();
        byId.forEach((id, v) -> out.add(new AbstractMap.SimpleImmutableEntry<>(class_5321.method_29179(key, id), v)));
        return out;
    }

    /** A second value under a taken id is refused, as in the game. */
    public static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T value) {
        if (registry.byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + registry.key.method_29177());
        registry.byId.put(id, value);
        // A value already registered under another id is accepted here and its id is overwritten,
        // whereas the game also refuses a duplicate value.
        registry.ids.put(value, id);
        return value;
    }
}
