// Stand-in for Minecraft's EntityModelLoader (intermediary class_5599): only handed to item renderers.
package net.minecraft;

public final class class_5599 {}
