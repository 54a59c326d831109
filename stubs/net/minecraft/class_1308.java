// Stand-in for Minecraft's MobEntity (intermediary class_1308): goals, navigation, move and look
// controls. Each tick the goal selector, navigation, mobTick and move control run, then plain
// physics: velocity moves it, gravity pulls it down unless it has none, the ground stops it, and
// it pushes the pushable entities its box overlaps.
package net.minecraft;

public abstract class class_1308 extends class_1309 {
    public final class_1355 field_6201 = new class_1355();
    protected class_1335 field_6207;
    protected class_1408 field_6189;
    private final class_1333 lookControl;

    protected class_1308(class_1299<? extends class_1308> type, class_1937 world) {
        super(type, world);
        field_6207 = new class_1335(this);
        field_6189 = new class_1409(this, world);
        lookControl = new class_1333(this);
        method_5959();
    }

    public static class_5132.class_5133 method_26828() {
        return method_26827().method_26868(class_5134.field_23717, 16.0);
    }

    protected void method_5959() {}
    protected void method_5958() {}
    public void method_5977(boolean canPickUpLoot) {}
    public class_1408 method_5942() { return field_6189; }
    public class_1335 method_5962() { return field_6207; }
    public class_1333 method_5988() { return lookControl; }
    public int method_5978() { return 40; }

    /**
     * Returns the data untouched, while the game's version also rolls a random follow-range bonus
     * and left-handedness.
     */
    public class_1315 method_5943(class_5425 world, class_1266 difficulty, class_3730 reason, class_1315 data) {
        return data;
    }

    @Override
    public void method_5773() {
        super.method_5773();
        if (method_31481()) return;
        field_6201.method_6275();
        field_6189.method_6360();
        method_5958();
        field_6207.method_6240();
        // There are no walls or block collisions, only the floor the world reports. The 0.6
        // damping on x/z applies on the ground and in the air alike, unlike the game's block-based
        // friction.
        double vy = velocity.field_1351 - (noGravity ? 0 : 0.08);
        double nx = x + velocity.field_1352, ny = y + vy, nz = z + velocity.field_1350;
        double floor = world.floorBelow(nx, Math.max(y, ny), nz);
        onGround = ny <= floor;
        if (onGround) {
            ny = floor;
            vy = 0;
            field_6017 = 0;
        } else if (vy < 0) {
            field_6017 -= (float) vy;
        }
        method_5814(nx, ny, nz);
        velocity = new class_243(velocity.field_1352 * 0.6, noGravity ? vy * 0.6 : vy * 0.98, velocity.field_1350 * 0.6);
        if (world instanceof class_3218 w) {
            for (class_1297 e : w.entities()) {
                if (e != this && e.method_5810() && Math.abs(e.x - x) < (method_17681() + e.method_17681()) / 2
                        && Math.abs(e.z - z) < (method_17681() + e.method_17681()) / 2
                        && e.y < y + method_17682() && y < e.y + e.method_17682()) method_6087(e);
            }
        }
    }
}
