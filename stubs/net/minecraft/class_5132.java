// Stand-in for Minecraft's DefaultAttributeContainer (intermediary class_5132) and its builder
// (class_5133): an entity type's base attribute values.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_5132 {
    private final Map<class_6880<class_1320>, Double> values;

    private class_5132(Map<class_6880<class_1320>, Double> values) {
        this.values = Map.copyOf(values);
    }

    /** A value the type does not list falls back to the attribute's own default. */
    public double baseValue(class_6880<class_1320> attribute) {
        // The game's container throws for an unlisted attribute rather than falling back.
        return values.getOrDefault(attribute, attribute.comp_349().method_6169());
    }

    public static final class class_5133 {
        private final Map<class_6880<class_1320>, Double> values = new HashMap<>();

        public class_5133 method_26868(class_6880<class_1320> attribute, double base) {
            values.put(attribute, base);
            return this;
        }

        public class_5132 method_26866() {
            return new class_5132(values);
        }
    }
}
