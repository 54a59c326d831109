// Stand-in for Minecraft's TextFieldWidget (intermediary class_342): its text (cut to the max
// length, 32 by default), hint and responder, which hears every change of the text.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private String value = "";
    private int maxLength = 32;
    private class_2561 hint;
    private Consumer<String> responder;

    public class_342(class_327 font, int x, int y, int w, int h, class_2561 message) {
        super(x, y, w, h, message);
    }

    public void method_1880(int max) {
        maxLength = max;
        if (value.length() > max) method_1852(value);
    }

    public void method_47404(class_2561 h) { hint = h; }

    public class_2561 hint() { return hint; }

    public void method_1863(Consumer<String> r) { responder = r; }

    public String method_1882() { return value; }

    public void method_1852(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }
}
