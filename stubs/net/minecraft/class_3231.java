// Stand-in for Minecraft's EntityTrackerEntry (intermediary class_3231): the entry that starts a
// player tracking an entity; here only a mixin target (the host does not weave mixins).
package net.minecraft;

public class class_3231 {
    private final class_1297 field_14049;

    public class_3231(class_1297 entity) {
        this.field_14049 = entity;
    }

    /** In the game this sends the entity's spawn packets to the new tracker. */
    public void method_18760(class_3222 player) {
    }
}
