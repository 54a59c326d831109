// Stand-in for Minecraft's BowItem (intermediary class_1753): drawn like a bow.
package net.minecraft;

public class class_1753 extends class_1811 {
    public class_1753(class_1793 settings) {
        super(settings);
    }

    @Override
    public class_1839 method_7853(class_1799 stack) { return class_1839.field_8953; }
}
