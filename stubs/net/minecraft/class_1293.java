// Stand-in for Minecraft's StatusEffectInstance (intermediary class_1293): only the type is used.
package net.minecraft;

public class class_1293 {
}
