// Stand-in for Minecraft's EntityType (intermediary class_1299): a factory, a spawn group and a size;
// its builder (class_1300) and factory (class_4049).
package net.minecraft;

public final class class_1299<T extends class_1297> {
    public static final class_1299<class_1667> field_6122 = class_1300.<class_1667>method_5903(class_1667::new, class_1311.field_17715)
            .method_17687(0.5f, 0.5f).method_5905("arrow");
    private final class_4049<T> factory;
    private final class_1311 group;
    final float width, height;
    final String id;

    private class_1299(class_4049<T> factory, class_1311 group, float width, float height, String id) {
        this.factory = factory;
        this.group = group;
        this.width = width;
        this.height = height;
        this.id = id;
    }

    /** A new entity of this type in the world (not yet added to it). */
    public T method_5883(class_1937 world) {
        return factory.create(this, world);
    }

    /** The type's name: its translation key, read through the language. */
    public class_2561 method_5897() {
        class_2960 key = class_7923.field_41177.method_10221(this);
        return class_2561.method_43471("entity." + key.method_12836() + "." + key.method_12832());
    }

    @Override
    public String toString() {
        return "entity_type:" + id;
    }

    public interface class_4049<T extends class_1297> {
        T create(class_1299<T> type, class_1937 world);
    }

    public static final class class_1300<T extends class_1297> {
        private final class_4049<T> factory;
        private final class_1311 group;
        private float width = 0.6f, height = 1.8f;

        private class_1300(class_4049<T> factory, class_1311 group) {
            this.factory = factory;
            this.group = group;
        }

        public static <T extends class_1297> class_1300<T> method_5903(class_4049<T> factory, class_1311 group) {
            return new class_1300<>(factory, group);
        }

        public class_1300<T> method_17687(float w, float h) {
            width = w;
            height = h;
            return this;
        }

        public class_1299<T> method_5905(String id) {
            return new class_1299<>(factory, group, width, height, id);
        }
    }
}
