// Stand-in for Minecraft's Screen (intermediary class_437): its size, font and widgets; init runs on
// each setScreen (and rebuilds), render draws the background then the widgets, a click goes to the
// widget under the mouse. Draws no pixels.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    protected final class_2561 field_22785;
    public int field_22789;
    public int field_22790;
    protected class_310 field_22787;
    protected class_327 field_22793;
    private final List<class_339> children = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public class_2561 method_25440() { return field_22785; }

    public List<class_339> method_25396() { return children; }

    public final void method_25423(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.field_1772;
        field_22789 = width;
        field_22790 = height;
        method_41843();
    }

    protected void method_41843() {
        children.clear();
        method_25426();
    }

    protected void method_25426() {}

    protected <T extends class_339> T method_37063(T widget) {
        children.add(widget);
        return widget;
    }

    public void method_25419() { field_22787.method_1507(null); }

    public void method_25432() {}

    public boolean method_25421() { return true; }

    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
        g.method_25294(0, 0, field_22789, field_22790, 0xA0101010);
    }

    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        method_25420(g, mouseX, mouseY, delta);
        for (class_339 w : children) w.method_25394(g, mouseX, mouseY, delta);
    }

    public boolean method_25402(double mouseX, double mouseY, int button) {
        // A copy: a click may rebuild the widgets.
        for (class_339 w : List.copyOf(children)) if (w.method_25402(mouseX, mouseY, button)) return true;
        return false;
    }

    /**
     * Always false here; in the game drags, releases and scrolls reach the screen's widgets.
     */
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) { return false; }

    public boolean method_25406(double mouseX, double mouseY, int button) { return false; }

    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }
}
