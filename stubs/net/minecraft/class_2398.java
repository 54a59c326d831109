// Stand-in for Minecraft's ParticleTypes (intermediary class_2398): a few of the game's particles,
// registered under their ids; "dust" takes parameters, so it is not a simple type.
package net.minecraft;

public final class class_2398 {
    public static final class_2400 field_11201 = simple("heart");
    public static final class_2400 field_11204 = simple("cloud");

    static {
        for (String id : new String[] {"flame", "soul_fire_flame", "smoke", "crit", "enchanted_hit", "end_rod", "glow", "portal"})
            simple(id);
        class_2378.method_10230(class_7923.field_41180, class_2960.method_60655("minecraft", "dust"), new class_2396<>());
    }

    private static class_2400 simple(String id) {
        return class_2378.method_10230(class_7923.field_41180, class_2960.method_60655("minecraft", id), new class_2400());
    }

    private class_2398() {}
}
