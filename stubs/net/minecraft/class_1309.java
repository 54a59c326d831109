// Stand-in for Minecraft's LivingEntity (intermediary class_1309): health and attributes from the
// type's default attribute container, hands, swinging and item use.
package net.minecraft;

public abstract class class_1309 extends class_1297 {
    private final class_5132 attributes;
    private float health;
    public boolean field_6252;
    /** Body yaw, previous body yaw, head yaw and the previous head yaw. */
    public float field_6283, field_6220, field_6241, field_6259;
    private int swingTicks;
    private boolean usingItem;

    /** A player: the game builds its attributes itself. */
    protected class_1309() {
        attributes = method_26827().method_26866();
        health = method_6063();
    }

    protected class_1309(class_1299<? extends class_1309> type, class_1937 world) {
        super(type, world);
        attributes = class_5135.DEFAULTS.get(type);
        // As in the game, a living type without registered default attributes cannot be built.
        if (attributes == null) throw new IllegalStateException("No default attributes for entity type " + type.id);
        health = method_6063();
    }

    public static class_5132.class_5133 method_26827() {
        return new class_5132.class_5133().method_26868(class_5134.field_23716, 20.0).method_26868(class_5134.field_23719, 0.7);
    }

    public double method_45325(class_6880<class_1320> attribute) {
        return attributes.baseValue(attribute);
    }

    /** The entity's size scale (a baby's 0.5 is not modelled). */
    public float method_55693() { return 1.0f; }
    /**
     * Reads the base value only, so attribute modifiers never change the maximum, unlike the game,
     * which uses the modified value.
     */
    public float method_6063() { return (float) method_45325(class_5134.field_23716); }
    public void method_6033(float h) { health = Math.max(0, Math.min(h, method_6063())); }
    @Override public boolean method_5805() { return super.method_5805() && health > 0; }

    @Override public boolean method_5810() { return method_5805(); }
    public boolean method_6128() { return false; }
    public boolean method_6101() { return false; }

    public class_1799 method_5998(class_1268 hand) { return class_1799.field_8037; }
    /** getEquippedStack: only players keep armor here. */
    public class_1799 method_6118(class_1304 slot) { return class_1799.field_8037; }
    public class_1799 method_6047() { return method_5998(class_1268.field_5808); }
    public class_1799 method_6079() { return method_5998(class_1268.field_5810); }
    public class_1306 method_6068() { return class_1306.field_6183; }
    public boolean method_6115() { return usingItem; }
    // The host's right-click is instant: no item is held in use, so no use ticks count.
    public class_1799 method_6030() { return usingItem ? method_5998(method_6058()) : class_1799.field_8037; }
    public class_1268 method_6058() { return class_1268.field_5808; }
    public int method_6048() { return 0; }

    /** Starts a swing; field_6252 stays set for the 6 ticks it lasts. */
    public void method_6104(class_1268 hand) {
        // Always restarts the swing for a fixed 6 ticks, while the game keeps a swing until it is
        // half done and its length changes with mining speed effects.
        field_6252 = true;
        swingTicks = 0;
    }

    /** Pushes another entity away a little (no collision boxes here: straight apart on x/z). */
    protected void method_6087(class_1297 other) {
        // Moves the other entity's position directly and leaves this one in place, while the game
        // adds velocity to both, pushing them apart.
        double dx = other.x - x, dz = other.z - z, d = Math.max(Math.sqrt(dx * dx + dz * dz), 0.01);
        other.method_5814(other.x + dx / d * 0.05, other.y, other.z + dz / d * 0.05);
    }

    @Override
    public void method_5773() {
        super.method_5773();
        if (field_6252 && ++swingTicks >= 6) field_6252 = false;
    }
}
