// Stand-in for Minecraft's PlayerEntity (intermediary class_1657): inventory, abilities and hands.
package net.minecraft;

public abstract class class_1657 extends class_1309 {
    private final class_1661 inventory = new class_1661(this);
    private final class_1656 abilities = new class_1656();

    public class_1661 method_31548() { return inventory; }
    public class_1656 method_31549() { return abilities; }
    /** The client's own player; a server player never is. */
    public boolean method_7340() { return false; }

    @Override
    public class_1799 method_5998(class_1268 hand) {
        return hand == class_1268.field_5808 ? inventory.method_7391() : inventory.field_7544.get(0);
    }

    @Override
    public class_1799 method_6118(class_1304 slot) { return inventory.field_7548.get(slot.ordinal()); }

    public void method_6122(class_1268 hand, class_1799 stack) {
        if (hand == class_1268.field_5808) inventory.method_5447(inventory.field_7545, stack);
        else inventory.field_7544.set(0, stack);
    }

    /** Drops a stack in front of the player as an item entity. */
    public class_1542 method_7328(class_1799 stack, boolean retainOwnership) {
        // retainOwnership is ignored and no throw velocity or pickup delay is set, while the game
        // tosses the item forward from this same spot.
        if (stack.method_7960() || !(world instanceof class_3218 w)) return null;
        class_1542 item = new class_1542(w, x, y + method_5751() - 0.3, z, stack);
        w.method_8649(item);
        return item;
    }
}
