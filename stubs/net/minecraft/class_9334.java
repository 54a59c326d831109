// Stand-in for Minecraft's DataComponentTypes (intermediary class_9334): the one the mod reads.
package net.minecraft;

public final class class_9334 {
    /**
     * Built with neither codec here; the game's entry carries both a save codec and a network
     * codec.
     */
    public static final class_9331<class_9285> field_49636 = class_9331.<class_9285>method_57873().method_57880();

    private class_9334() {}
}
