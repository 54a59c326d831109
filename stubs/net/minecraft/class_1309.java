// Stand-in for Minecraft's LivingEntity (intermediary class_1309).
package net.minecraft;

public abstract class class_1309 extends class_1297 {
    public boolean method_6128() { return false; }
    public boolean method_6101() { return false; }
}
