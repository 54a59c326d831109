// Stand-in for Minecraft's ModelTransformationMode (intermediary class_811).
package net.minecraft;

public enum class_811 {
    field_4315, // none
    field_4323, // third person left hand
    field_4320, // third person right hand
    field_4321, // first person left hand
    field_4322, // first person right hand
    field_4316, // head
    field_4317, // gui
    field_4318, // ground
    field_4319  // fixed
}
