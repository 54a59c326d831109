// Stand-in for Minecraft's PlayerInventory (intermediary class_1661): 36 main slots (0-8 the
// hotbar), the off hand, the armor and the selected hotbar slot.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class class_1661 {
    public final List<class_1799> field_7547 = new ArrayList<>(Collections.nCopies(36, class_1799.field_8037));
    public final List<class_1799> field_7544 = new ArrayList<>(List.of(class_1799.field_8037));
    /** Armor, feet first. */
    public final List<class_1799> field_7548 = new ArrayList<>(Collections.nCopies(4, class_1799.field_8037));
    public int field_7545;
    public final class_1657 field_7546;

    public class_1661(class_1657 player) {
        this.field_7546 = player;
    }

    /**
     * Slots past 35 fail here; the game maps them to armor and off hand.
     */
    public void method_5447(int slot, class_1799 stack) { field_7547.set(slot, stack); }
    public class_1799 method_7391() { return field_7547.get(field_7545); }

    /** Merges into matching stacks, then fills empty slots; true when any of it went in. */
    public boolean method_7394(class_1799 stack) {
        // Unlike the game, there is no first try at the selected slot or off hand.
        int before = stack.method_7947();
        for (class_1799 s : field_7547) {
            if (stack.method_7960()) break;
            if (!s.method_7960() && class_1799.method_31577(s, stack)) {
                int move = Math.min(stack.method_7947(), s.method_7914() - s.method_7947());
                s.method_7933(move);
                stack.method_7934(move);
            }
        }
        for (int i = 0; i < field_7547.size() && !stack.method_7960(); i++) {
            if (field_7547.get(i).method_7960()) {
                field_7547.set(i, stack.method_7972());
                stack.method_7939(0);
            }
        }
        return stack.method_7947() < before;
    }
}
