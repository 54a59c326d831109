// Stand-in for Minecraft's MutableText (intermediary class_5250).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_5250 implements class_2561 {
    private final StringBuilder text;
    private final List<class_124> formatting = new ArrayList<>();
    private String key;

    public class_5250(String s) {
        this.text = new StringBuilder(s);
    }

    class_5250 translatable(String key) {
        this.key = key;
        return this;
    }

    public class_5250 method_27692(class_124 f) {
        formatting.add(f);
        return this;
    }

    public class_5250 method_27695(class_124... fs) {
        formatting.addAll(List.of(fs));
        return this;
    }

    public class_5250 method_10852(class_2561 other) {
        // Copies the other text's string now; the game keeps it as a sibling and reads it whenever
        // printed.
        text.append(other.getString());
        return this;
    }

    @Override
    public String getString() {
        return key == null ? text.toString() : class_2477.method_10517().method_48307(key) + text;
    }

    @Override
    public String toString() {
        return getString();
    }
}
