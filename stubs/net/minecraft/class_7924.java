// Stand-in for Minecraft's RegistryKeys (intermediary class_7924): the registries the mod names.
package net.minecraft;

/**
 * Only five registry keys exist here, where the game's class names many more.
 */
public final class class_7924 {
    public static final class_5321<class_2378<class_1792>> field_41197 = key("item");
    public static final class_5321<class_2378<class_1299<?>>> field_41266 = key("entity_type");
    public static final class_5321<class_2378<class_2396<?>>> field_41210 = key("particle_type");
    public static final class_5321<class_2378<class_9331<?>>> field_49659 = key("data_component_type");
    public static final class_5321<class_2378<class_1320>> field_41251 = key("attribute");

    private static <T> class_5321<class_2378<T>> key(String path) {
        return class_5321.method_29180(class_2960.method_60655("minecraft", path));
    }

    private class_7924() {}
}
