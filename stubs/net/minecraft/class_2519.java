// Stand-in for Minecraft's NbtString (intermediary class_2519).
package net.minecraft;

public record class_2519(String method_10714) implements class_2520 {
    public static class_2519 method_23256(String s) {
        return new class_2519(s);
    }
}
