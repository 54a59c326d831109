// Stand-in for Minecraft's VertexFormat (intermediary class_293) and its draw modes (class_5596).
package net.minecraft;

public final class class_293 {
    final String name;

    class_293(String name) { this.name = name; }

    public enum class_5596 {
        field_27382 // quads
    }
}
