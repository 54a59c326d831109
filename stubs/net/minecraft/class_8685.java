// Stand-in for Minecraft's SkinTextures (intermediary class_8685): only its model kind (class_7920),
// which picks the wide or slim player renderer.
package net.minecraft;

public final class class_8685 {
    private class_8685() {}

    public enum class_7920 {
        field_41122,
        field_41123
    }
}
