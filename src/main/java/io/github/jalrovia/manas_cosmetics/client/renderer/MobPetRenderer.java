/*
 * Keeps one display mob per entity type, built lazily in the owner's world, and draws it through
 * the game's own renderer for that mob under the given scale. Its tick count is copied from the
 * owner on every frame.
 */
package io.github.jalrovia.manas_cosmetics.client.renderer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_7923;
import net.minecraft.class_897;

/** Draws a pet that is a vanilla mob: one display entity per mob type, through the game's renderer. */
public final class MobPetRenderer {

    /**
     * One cached instance per type, shared by every pet of that type; it is replaced, not removed,
     * when the world changes.
     */
    private static final Map<class_1299<?>, class_1297> MOBS = new HashMap<>();

    private MobPetRenderer() {}

    public static void render(class_1657 owner, String mobType, float[] scale, float bodyYaw, float partialTick,
                              class_4587 ps, class_4597 buffers, int light) {
        class_2960 id = class_2960.method_12829(mobType);
        class_1299<?> type = id == null ? null : class_7923.field_41177.method_17966(id).orElse(null);
        // A mob type string that does not parse or is not registered draws nothing.
        if (type == null) return;
        class_1297 mob = MOBS.get(type);
        // The display mob lives in the owner's world; a world change builds a new one.
        if (mob == null || mob.method_37908() != owner.method_37908()) {
            mob = type.method_5883(owner.method_37908());
            // A type that yields no instance is not cached, so it is tried again on every frame.
            if (mob == null) return;
            MOBS.put(type, mob);
        }
        // Its clock follows the owner's, so idle motions keep playing.
        mob.field_6012 = owner.field_6012;
        class_897<? super class_1297> renderer = class_310.method_1551().method_1561().method_3953(mob);
        if (renderer == null) return;
        ps.method_22903();
        // scale needs three entries and applies only to this mob, since the pop below undoes it.
        ps.method_22905(scale[0], scale[1], scale[2]);
        renderer.method_3936(mob, bodyYaw, partialTick, ps, buffers, light);
        ps.method_22909();
    }
}
