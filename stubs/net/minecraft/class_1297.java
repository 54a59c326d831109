// Stand-in for Minecraft's Entity (intermediary class_1297): position, previous position, velocity
// and the movement flags the mod reads. No physics: the host sets what it needs.
package net.minecraft;

import java.util.UUID;

public abstract class class_1297 {
    protected UUID uuid = UUID.randomUUID();
    public double field_6014;
    public double field_5969;
    protected double x, y, z;
    protected class_243 velocity = class_243.field_1353;
    protected boolean onGround = true;
    protected boolean inWater;
    protected class_4050 pose = class_4050.field_18076;
    protected class_1297 vehicle;

    public UUID method_5667() { return uuid; }
    public void method_5826(UUID id) { uuid = id; }
    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }
    public class_243 method_18798() { return velocity; }
    public void method_18799(class_243 v) { velocity = v; }
    public boolean method_24828() { return onGround; }
    public boolean method_5799() { return inWater; }
    public boolean method_5681() { return false; }
    public boolean method_5765() { return vehicle != null; }
    public class_1297 method_5854() { return vehicle; }
    public boolean method_18276() { return pose == class_4050.field_18081; }
    public class_4050 method_18376() { return pose; }
    public void method_18380(class_4050 p) { pose = p; }

    /** Moves the entity; the previous position is what it stood at before. */
    public void method_5814(double nx, double ny, double nz) {
        field_6014 = x;
        field_5969 = z;
        x = nx;
        y = ny;
        z = nz;
    }
}
