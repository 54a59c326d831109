// Stand-in for Minecraft's BlockEntityRenderDispatcher (intermediary class_824): only handed to item renderers.
package net.minecraft;

public final class class_824 {}
