// Stand-in for Minecraft's LookAtEntityGoal (intermediary class_1361): now and then looks at the
// nearest entity of a kind within range for 2 to 4 seconds.
package net.minecraft;

import java.util.EnumSet;

public class class_1361 extends class_1352 {
    private final class_1308 mob;
    private final Class<? extends class_1309> kind;
    private final float range;
    private class_1297 target;
    private int lookTime;

    public class_1361(class_1308 mob, Class<? extends class_1309> kind, float range) {
        this.mob = mob;
        this.kind = kind;
        this.range = range;
        method_6265(EnumSet.of(class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        // Has no line-of-sight check and never prefers the mob's attack target, both of which the
        // game's goal does.
        if (mob.method_59922().method_43057() >= 0.02f || !(mob.method_37908() instanceof class_3218 w)) return false;
        target = null;
        for (class_1297 e : w.entities()) {
            if (e != mob && kind.isInstance(e) && e.method_5805() && mob.method_5858(e) <= range * range
                    && (target == null || mob.method_5858(e) < mob.method_5858(target))) target = e;
        }
        return target != null;
    }

    @Override
    public boolean method_6266() {
        return target.method_5805() && mob.method_5858(target) <= range * range && lookTime > 0;
    }

    @Override
    public void method_6269() { lookTime = 40 + mob.method_59922().method_43048(40); }

    @Override
    public void method_6270() { target = null; }

    @Override
    public void method_6268() {
        mob.method_5988().method_6226(target, 10f, mob.method_5978());
        lookTime--;
    }
}
