// Stand-in for Minecraft's NativeImage (intermediary class_1011): a width, a height and ABGR
// pixels held in memory (read from PNG bytes with the JDK's decoder).
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public final class class_1011 {
    private final int width, height;
    private final int[] pixels;

    /**
     * The useStb flag is ignored and pixels live in a Java array, while the game's image allocates
     * native memory.
     */
    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
    }

    public static class_1011 method_4309(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Not a PNG image");
        class_1011 out = new class_1011(img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < out.height; y++)
            for (int x = 0; x < out.width; x++) {
                int argb = img.getRGB(x, y);
                out.method_4305(x, y, argb & 0xFF00FF00 | (argb >> 16) & 0xFF | (argb & 0xFF) << 16);
            }
        return out;
    }

    public void method_4305(int x, int y, int abgr) {
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("(" + x + ", " + y + ") is outside the image");
        pixels[y * width + x] = abgr;
    }
}
