// Stand-in for Minecraft's EntityAttributes (intermediary class_5134): the attributes the mod uses.
package net.minecraft;

/**
 * These holders are built directly with their keys rather than registered, unlike the game's.
 */
public final class class_5134 {
    public static final class_6880<class_1320> field_23716 = of("generic.max_health", 20.0);
    public static final class_6880<class_1320> field_23717 = of("generic.follow_range", 32.0);
    public static final class_6880<class_1320> field_23719 = of("generic.movement_speed", 0.7);
    public static final class_6880<class_1320> field_23720 = of("generic.flying_speed", 0.4);
    public static final class_6880<class_1320> field_23721 = of("generic.attack_damage", 2.0);

    private static class_6880<class_1320> of(String path, double fallback) {
        return new class_6880<>(new class_1320(fallback), class_5321.method_29179(class_7924.field_41251, class_2960.method_60655("minecraft", path)));
    }

    private class_5134() {}
}
