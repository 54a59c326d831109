// Stand-in for Minecraft's Camera (intermediary class_4184): at the focused entity's eyes, or 4
// blocks behind them (in front for the front view) in third person.
package net.minecraft;

public final class class_4184 {
    private class_243 pos = class_243.field_1353;
    private boolean thirdPerson;

    public void method_19321(class_1937 area, class_1297 focused, boolean thirdPerson, boolean inverseView, float tickDelta) {
        this.thirdPerson = thirdPerson;
        double yaw = Math.toRadians(focused.method_36454());
        // Always 4 blocks; the game shortens it when blocks stand between camera and eyes.
        double back = thirdPerson ? (inverseView ? -4 : 4) : 0;
        pos = new class_243(focused.method_23317() + Math.sin(yaw) * back, focused.method_23318() + focused.method_5751(),
                focused.method_23321() - Math.cos(yaw) * back);
    }

    public class_243 method_19326() { return pos; }
    public boolean method_19333() { return thirdPerson; }
}
