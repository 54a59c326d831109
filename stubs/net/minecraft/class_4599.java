// Stand-in for Minecraft's BufferBuilderStorage (intermediary class_4599): the entity buffers.
package net.minecraft;

public final class class_4599 {
    private final class_4597.class_4598 entity = new class_4597.class_4598();

    public class_4597.class_4598 method_23000() { return entity; }
}
