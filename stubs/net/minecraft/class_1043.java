// Stand-in for Minecraft's NativeImageBackedTexture (intermediary class_1043): a texture holding
// its image.
package net.minecraft;

public final class class_1043 extends class_1044 {
    private final class_1011 image;

    /**
     * Only keeps the image, while the game's texture also uploads it to the GPU.
     */
    public class_1043(class_1011 image) { this.image = image; }
}
