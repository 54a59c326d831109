// Stand-in for Minecraft's EquipmentSlot (intermediary class_1304): the four armor slots, in the
// order of the inventory's armor list.
package net.minecraft;

public enum class_1304 {
    /**
     * Only the armor slots appear here, while the game's enum lists both hands first, so its
     * ordinals differ.
     */
    field_6166, // feet
    field_6172, // legs
    field_6174, // chest
    field_6169  // head
}
