// Stand-in for Minecraft's ToolItem (intermediary class_1831): only its type is tested.
package net.minecraft;

public class class_1831 extends class_1792 {
    public class_1831(class_1793 settings) {
        super(settings);
    }
}
