// Stand-in for Minecraft's Text (intermediary class_2561): plain text with its parts appended;
// formatting is kept but not drawn; a translatable text reads its key from the language.
package net.minecraft;

public interface class_2561 extends com.mojang.brigadier.Message {
    String getString();

    static class_5250 method_43470(String s) {
        return new class_5250(s);
    }

    /** Resolved through the language when read, as the game does. */
    static class_5250 method_43471(String key) {
        return new class_5250("").translatable(key);
    }

    static class_5250 method_43473() {
        return new class_5250("");
    }
}
