// Stand-in for Minecraft's EntityRendererFactory (intermediary class_5617) and its context
// (class_5618), which the host builds renderers with.
package net.minecraft;

@FunctionalInterface
public interface class_5617<T extends class_1297> {
    class_897<T> method_32166(class_5618 ctx);

    final class class_5618 {
        public class_5618() {}
    }
}
