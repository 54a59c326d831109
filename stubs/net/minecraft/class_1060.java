// Stand-in for Minecraft's TextureManager (intermediary class_1060): textures registered by id.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class class_1060 {
    private final Map<class_2960, class_1044> textures = new ConcurrentHashMap<>();

    /**
     * Replaces an earlier texture under the same id without closing it, which the game's manager
     * does.
     */
    public void method_4616(class_2960 id, class_1044 texture) { textures.put(id, texture); }
}
