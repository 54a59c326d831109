// Stand-in for Minecraft's Text (intermediary class_2561): plain text with its parts appended;
// formatting is kept but not drawn.
package net.minecraft;

public interface class_2561 extends com.mojang.brigadier.Message {
    String getString();

    static class_5250 method_43470(String s) {
        return new class_5250(s);
    }
}
