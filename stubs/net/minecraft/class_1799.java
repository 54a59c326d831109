// Stand-in for Minecraft's ItemStack (intermediary class_1799): an item, a count and its data
// components.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(class_1802.field_8162, 0);
    private final class_1792 item;
    private int count;
    private final Map<class_9331<?>, Object> components = new HashMap<>();

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean method_7960() { return this == field_8037 || item == class_1802.field_8162 || count <= 0; }
    public class_1792 method_7909() { return method_7960() ? class_1802.field_8162 : item; }
    public class_1839 method_7976() { return method_7909().method_7853(this); }
    public int method_7947() { return method_7960() ? 0 : count; }
    public void method_7939(int c) { if (this != field_8037) count = c; }
    public void method_7934(int n) { method_7939(count - n); }
    public void method_7933(int n) { method_7939(count + n); }
    /**
     * This reads only the item's settings, so a max stack size component set on the stack is
     * ignored, unlike the game.
     */
    public int method_7914() { return item.method_7882(); }

    @SuppressWarnings("unchecked")
    public <T> T method_57824(class_9331<? extends T> type) { return (T) components.get(type); }

    @SuppressWarnings("unchecked")
    public <T> T method_57825(class_9331<? extends T> type, T fallback) {
        return components.containsKey(type) ? (T) components.get(type) : fallback;
    }

    @SuppressWarnings("unchecked")
    public <T> T method_57379(class_9331<? super T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    /** No data packs load here, so no item is in any tag. */
    public boolean method_31573(class_6862<class_1792> tag) { return false; }

    public class_1799 method_7972() {
        // An empty stack copies to a new empty stack here, not to the shared empty stack that the
        // game's copy returns.
        class_1799 copy = new class_1799(item, method_7947());
        copy.components.putAll(components);
        return copy;
    }

    /** Same item and same components: the stacks may merge. */
    public static boolean method_31577(class_1799 a, class_1799 b) {
        return a.method_7909() == b.method_7909() && a.components.equals(b.components);
    }

    @Override
    public String toString() {
        return method_7947() + " " + class_7923.field_41178.method_10221(method_7909()) + (components.isEmpty() ? "" : " " + components.values());
    }
}
