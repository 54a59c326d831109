// Stand-in for Minecraft's LookControl (intermediary class_1333): turns the mob to face a target.
package net.minecraft;

public class class_1333 {
    private final class_1308 mob;

    public class_1333(class_1308 mob) {
        this.mob = mob;
    }

    /**
     * Turns instantly and ignores both turn limits, while the game turns the head a little each
     * tick, within those limits.
     */
    public void method_6226(class_1297 target, float maxYawChange, float maxPitchChange) {
        double dx = target.method_23317() - mob.method_23317(), dz = target.method_23321() - mob.method_23321();
        double dy = target.method_23318() + target.method_5751() - mob.method_23318() - mob.method_5751();
        mob.method_36456((float) Math.toDegrees(Math.atan2(dz, dx)) - 90f);
        mob.method_36457((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }
}
