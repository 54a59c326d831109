// Stand-in for Minecraft's DrawContext (intermediary class_332): keeps the text it is asked to draw
// (with where) and the entities drawn into it; fills and scissors draw no pixels.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    public record Text(String text, int x, int y, int width) {}

    public final List<Text> texts = new ArrayList<>();
    public final List<class_1309> entities = new ArrayList<>();

    public void method_25294(int x0, int y0, int x1, int y1, int argb) {}

    public int method_51433(class_327 font, String s, int x, int y, int color, boolean shadow) {
        int w = font.method_1727(s);
        texts.add(new Text(s, x, y, w));
        return x + w + (shadow ? 1 : 0);
    }

    public void method_25300(class_327 font, String s, int centerX, int y, int color) {
        method_51433(font, s, centerX - font.method_1727(s) / 2, y, color, true);
    }

    public void method_44379(int x0, int y0, int x1, int y1) {}

    public void method_44380() {}
}
