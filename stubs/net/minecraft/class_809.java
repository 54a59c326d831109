// Stand-in for Minecraft's ModelTransformation (intermediary class_809): an item model's display
// transform per mode.
package net.minecraft;

import java.util.Map;

public final class class_809 {
    private final Map<class_811, class_804> transforms;

    public class_809(Map<class_811, class_804> transforms) { this.transforms = transforms; }

    public class_804 method_3503(class_811 mode) { return transforms.getOrDefault(mode, new class_804(new org.joml.Vector3f(1))); }
}
