// Stand-in for Minecraft's ClickableWidget (intermediary class_339): bounds, message and the active
// flag; a left click inside an active widget runs its onClick.
package net.minecraft;

public abstract class class_339 {
    private final int x, y, width, height;
    private class_2561 message;
    public boolean field_22763 = true;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int method_46426() { return x; }
    public int method_46427() { return y; }
    public int method_25368() { return width; }
    public int method_25364() { return height; }
    public class_2561 method_25369() { return message; }
    public void method_25355(class_2561 m) { message = m; }

    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {}

    public boolean method_25405(double mx, double my) {
        // Ignores the active flag; in the game an inactive widget never counts as under the mouse.
        return mx >= x && my >= y && mx < x + width && my < y + height;
    }

    public boolean method_25402(double mx, double my, int button) {
        if (!field_22763 || button != 0 || !method_25405(mx, my)) return false;
        method_25348(mx, my);
        return true;
    }

    public void method_25348(double mx, double my) {}
}
