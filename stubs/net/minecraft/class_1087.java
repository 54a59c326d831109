// Stand-in for Minecraft's BakedModel (intermediary class_1087): only its display transforms.
package net.minecraft;

public interface class_1087 {
    class_809 method_4709();
}
