// Stand-in for Minecraft's ClientPlayerEntity (intermediary class_746): the client's own player.
// The host copies the server player's position, turn, age and hands into it (what the game's
// entity updates would carry).
package net.minecraft;

import java.util.UUID;

public class class_746 extends class_742 {
    public class_746(class_1937 world, UUID id) {
        this.world = world;
        this.uuid = id;
    }

    @Override
    public boolean method_7340() { return true; }

    public boolean method_6113() { return false; }

    public void copyFrom(class_1657 p) {
        world = p.method_37908();
        method_5814(p.field_6014, p.field_6036, p.field_5969);
        method_5814(p.method_23317(), p.method_23318(), p.method_23321());
        yaw = p.method_36454();
        pitch = p.method_36455();
        field_6220 = p.field_6220;
        field_6283 = p.field_6283;
        field_6012 = p.field_6012;
        method_6122(class_1268.field_5808, p.method_6047());
        method_6122(class_1268.field_5810, p.method_6079());
    }
}
