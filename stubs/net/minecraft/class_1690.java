// Stand-in for Minecraft's BoatEntity (intermediary class_1690): only its type matters here.
package net.minecraft;

public class class_1690 extends class_1297 {
}
