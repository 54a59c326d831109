// Stand-in for Minecraft's PacketCodecs (intermediary class_9135): the string codec.
package net.minecraft;

public final class class_9135 {
    public static final class_9139<class_2540, String> field_48554 =
            class_9139.method_56437(class_2540::method_10814, class_2540::method_19772);

    private class_9135() {}
}
