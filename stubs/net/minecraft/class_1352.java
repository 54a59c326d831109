// Stand-in for Minecraft's Goal (intermediary class_1352) and its controls (class_4134).
package net.minecraft;

import java.util.EnumSet;

public abstract class class_1352 {
    private final EnumSet<class_4134> controls = EnumSet.noneOf(class_4134.class);

    public abstract boolean method_6264();
    public boolean method_6266() { return method_6264(); }
    public void method_6269() {}
    public void method_6270() {}
    public void method_6268() {}
    public void method_6265(EnumSet<class_4134> c) { controls.clear(); controls.addAll(c); }
    public EnumSet<class_4134> method_6271() { return controls; }

    /**
     * Minecraft's Goal.Control also has a target control; this stub has none.
     */
    public enum class_4134 {
        field_18405, // move
        field_18406, // look
        field_18407  // jump
    }
}
