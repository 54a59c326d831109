// Stand-in for Minecraft's Entity (intermediary class_1297): position, previous position, velocity,
// the movement flags the mod reads, its world, type, name and removal. Only mobs get physics
// (class_1308); the host sets the rest.
package net.minecraft;

import java.util.UUID;

public abstract class class_1297 {
    protected UUID uuid = UUID.randomUUID();
    public double field_6014;
    public double field_5969;
    public double field_6036;
    public float field_5982, field_6004; // previous yaw, pitch
    protected double x, y, z;
    protected class_243 velocity = class_243.field_1353;
    protected boolean onGround = true;
    protected boolean inWater;
    protected class_4050 pose = class_4050.field_18076;
    protected class_1297 vehicle;

    public UUID method_5667() { return uuid; }
    public void method_5826(UUID id) { uuid = id; }
    public class_1299<?> method_5864() { return type; }
    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }
    public class_243 method_18798() { return velocity; }
    public boolean method_24828() { return onGround; }
    public boolean method_5799() { return inWater; }
    public boolean method_5681() { return false; }
    public boolean method_5765() { return vehicle != null; }
    public class_1297 method_5854() { return vehicle; }
    public boolean method_18276() { return pose == class_4050.field_18081; }
    public class_4050 method_18376() { return pose; }

    /** Moves the entity; the previous position is what it stood at before. */
    public void method_5814(double nx, double ny, double nz) {
        // Every call copies the old position into the previous fields, while the game's
        // setPosition leaves them alone and refreshes them once per tick.
        field_6014 = x;
        field_6036 = y;
        field_5969 = z;
        x = nx;
        y = ny;
        z = nz;
    }

    protected class_1299<?> type;
    protected class_1937 world;
    protected float yaw, pitch;
    public int field_6012;
    public float field_6017;
    protected final class_5819 field_5974 = class_5819.method_43047();
    protected boolean noGravity;
    private class_5529 removalReason;
    private class_2561 customName;
    private boolean customNameVisible;

    public class_1297() {
    }

    protected class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
    }

    public class_1937 method_37908() { return world; }
    public void setWorld(class_1937 w) { world = w; }
    public float method_36454() { return yaw; }
    public float method_36455() { return pitch; }
    public void method_36456(float y) { yaw = y; }
    public void method_36457(float p) { pitch = p; }
    public class_243 method_19538() { return new class_243(x, y, z); }
    public class_2338 method_24515() { return class_2338.method_49637(x, y, z); }
    public void method_18800(double vx, double vy, double vz) { velocity = new class_243(vx, vy, vz); }
    public void method_5875(boolean b) { noGravity = b; }
    public class_5819 method_59922() { return field_5974; }
    /**
     * With no type, as for a player built by the no-argument constructor, the size falls back to
     * 0.6 by 1.8 and the eye height to 1.62.
     */
    public float method_17681() { return type != null ? type.width : 0.6f; }
    public float method_17682() { return type != null ? type.height : 1.8f; }
    /**
     * Eye height ignores pose here, so sneaking never lowers it as it does in the game.
     */
    public float method_5751() { return type != null ? method_17682() * 0.85f : 1.62f; }
    public double method_23322(double w) { return x + (2 * field_5974.method_43058() - 1) * method_17681() * w; }
    public double method_23319() { return y + method_17682() * field_5974.method_43058(); }
    public double method_23325(double w) { return z + (2 * field_5974.method_43058() - 1) * method_17681() * w; }

    public double method_5858(class_1297 o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public void method_5808(double nx, double ny, double nz, float yw, float pt) {
        method_5814(nx, ny, nz);
        yaw = yw;
        pitch = pt;
    }

    /** Where the host puts a player: on the ground when a solid block is right below. */
    public void teleport(double nx, double ny, double nz) {
        method_5814(nx, ny, nz);
        onGround = world != null && world.floorBelow(nx, ny, nz) >= ny;
    }

    public boolean method_5805() { return removalReason == null; }
    public boolean method_31481() { return removalReason != null; }
    public void method_5650(class_5529 reason) { removalReason = reason; }
    public void method_31472() { method_5650(class_5529.field_26999); }

    public void method_5665(class_2561 name) { customName = name; }
    public void method_5880(boolean v) { customNameVisible = v; }
    public class_2561 method_5797() { return customName; }
    public boolean method_5807() { return customNameVisible; }

    public boolean method_5810() { return false; }

    /**
     * These do nothing here, while in the game they are abstract and each entity type saves and
     * loads its own data.
     */
    public void method_5652(class_2487 tag) {}
    public void method_5749(class_2487 tag) {}

    /** One game tick of this entity. */
    public void method_5773() { field_6012++; }

    public enum class_5529 {
        field_26999, // discarded
        field_27000, // unloaded to chunk
        field_27001, // unloaded with player
        field_27002  // changed dimension
    }
}
