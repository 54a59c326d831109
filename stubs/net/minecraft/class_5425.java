// Stand-in for Minecraft's ServerWorldAccess (intermediary class_5425).
package net.minecraft;

public interface class_5425 {
}
