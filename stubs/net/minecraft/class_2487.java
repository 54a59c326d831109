// Stand-in for Minecraft's NbtCompound (intermediary class_2487): a map from keys to values.
// Getters return the type's zero value when the key is absent or holds another type.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class class_2487 implements class_2520 {
    final Map<String, Object> values = new LinkedHashMap<>();

    public Set<String> method_10541() { return values.keySet(); }
    public boolean method_10545(String key) { return values.containsKey(key); }

    public void method_10582(String key, String v) { values.put(key, v); }
    public String method_10558(String key) { return values.get(key) instanceof String s ? s : ""; }
    public void method_10544(String key, long v) { values.put(key, v); }
    /**
     * Only a long put by the long setter is read back; the game's getter also converts any other
     * stored number, such as a float.
     */
    public long method_10537(String key) { return values.get(key) instanceof Long l ? l : 0L; }
    public void method_10548(String key, float v) { values.put(key, v); }
    public float method_10583(String key) { return values.get(key) instanceof Float f ? f : 0f; }
    public void method_10556(String key, boolean v) { values.put(key, v); }
    public boolean method_10577(String key) { return values.get(key) instanceof Boolean b && b; }
    public void method_10566(String key, class_2520 v) { values.put(key, v); }
    public class_2487 method_10562(String key) {
        return values.get(key) instanceof class_2487 c ? c : new class_2487();
    }
    public class_2499 method_10554(String key) {
        return values.get(key) instanceof class_2499 l ? l : new class_2499();
    }

    public void method_25927(String key, UUID id) { values.put(key, id); }
    public boolean method_25928(String key) { return values.get(key) instanceof UUID; }
    public UUID method_25926(String key) { return (UUID) values.get(key); }
}
