// Stand-in for Minecraft's FlightMoveControl (intermediary class_1331): moves the mob straight
// toward its target in all three axes at its flying speed.
package net.minecraft;

public class class_1331 extends class_1335 {
    public class_1331(class_1308 mob, int maxPitchChange, boolean noGravity) {
        super(mob);
    }

    @Override
    public void method_6240() {
        if (!moving) return;
        moving = false;
        double dx = targetX - mob.method_23317(), dy = targetY - mob.method_23318(), dz = targetZ - mob.method_23321();
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (d < 1.0e-4) return;
        double s = Math.min(speed * mob.method_45325(class_5134.field_23720), d) / d;
        mob.method_5814(mob.method_23317() + dx * s, mob.method_23318() + dy * s, mob.method_23321() + dz * s);
        mob.method_36456((float) Math.toDegrees(Math.atan2(dz, dx)) - 90f);
    }
}
