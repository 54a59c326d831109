// Stand-in for Minecraft's DefaultAttributeRegistry (intermediary class_5135): each living entity
// type's default attributes, filled by the loaders' attribute registration.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class class_5135 {
    /**
     * Starts empty, unlike the game's map, which lists every vanilla living entity type.
     */
    public static final Map<class_1299<?>, class_5132> DEFAULTS = new ConcurrentHashMap<>();

    private class_5135() {}
}
