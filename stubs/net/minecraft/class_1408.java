// Stand-in for Minecraft's EntityNavigation (intermediary class_1408): no pathfinding; while it has
// a target (a point, or an entity it keeps up with) it has the move control head straight there,
// and it goes idle within a block of it.
package net.minecraft;

public abstract class class_1408 {
    protected final class_1308 mob;
    private class_1297 entity;
    private double x, y, z, speed;
    private boolean active;

    protected class_1408(class_1308 mob, class_1937 world) {
        this.mob = mob;
    }

    /** Whether height counts toward reaching the target (fliers). */
    protected abstract boolean flies();

    /**
     * Always reports success, while the game's navigation returns false when it finds no path to
     * the point.
     */
    public boolean method_6337(double tx, double ty, double tz, double sp) {
        entity = null;
        x = tx;
        y = ty;
        z = tz;
        speed = sp;
        return active = true;
    }

    public boolean method_6335(class_1297 target, double sp) {
        method_6337(target.method_23317(), target.method_23318(), target.method_23321(), sp);
        entity = target;
        return true;
    }

    public boolean method_6357() { return !active; }

    public void method_6340() {
        active = false;
        entity = null;
    }

    public void method_6360() {
        if (!active) return;
        if (entity != null) {
            if (entity.method_31481()) { method_6340(); return; }
            x = entity.method_23317();
            y = entity.method_23318();
            z = entity.method_23321();
        }
        double dx = x - mob.method_23317(), dy = flies() ? y - mob.method_23318() : 0, dz = z - mob.method_23321();
        if (dx * dx + dy * dy + dz * dz < 1.0) method_6340();
        else mob.method_5962().method_6239(x, y, z, speed);
    }
}
