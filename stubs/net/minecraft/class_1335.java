// Stand-in for Minecraft's MoveControl (intermediary class_1335): each tick it moves the mob
// straight toward its target on x/z at its movement speed (gravity does the rest). No pathfinding.
package net.minecraft;

public class class_1335 {
    protected final class_1308 mob;
    protected double targetX, targetY, targetZ, speed;
    protected boolean moving;

    public class_1335(class_1308 mob) {
        this.mob = mob;
    }

    public void method_6239(double x, double y, double z, double speed) {
        targetX = x;
        targetY = y;
        targetZ = z;
        this.speed = speed;
        moving = true;
    }

    /** Blocks per tick the mob covers at this speed. */
    protected double step() {
        return speed * mob.method_45325(class_5134.field_23719);
    }

    /**
     * Sets the position directly rather than the forward speed, and turns the yaw at once, while
     * the game limits each tick's turn.
     */
    public void method_6240() {
        if (!moving) return;
        moving = false;
        double dx = targetX - mob.method_23317(), dz = targetZ - mob.method_23321(), d = Math.sqrt(dx * dx + dz * dz);
        if (d < 1.0e-4) return;
        double s = Math.min(step(), d) / d;
        mob.method_5814(mob.method_23317() + dx * s, mob.method_23318(), mob.method_23321() + dz * s);
        mob.method_36456((float) Math.toDegrees(Math.atan2(dz, dx)) - 90f);
    }
}
