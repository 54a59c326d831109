// Stand-in for Minecraft's RenderLayer (intermediary class_1921): a named render type with its
// texture; built through the multi-phase parameters (class_4688) like the game's, or by the entity
// factory the mod's model renderer uses. Shown as "name texture" in a frame's report.
package net.minecraft;

public class class_1921 extends class_4668 {
    private final class_2960 texture;

    protected class_1921(String name, class_293 format, class_293.class_5596 mode, int bufferSize,
                         boolean crumbling, boolean translucent, Runnable setup, Runnable clear) {
        // Every argument but the name is ignored and the texture stays null, while the game's
        // layer keeps the format, mode, buffer size and setup actions.
        this(name, null);
    }

    private class_1921(String name, class_2960 texture) {
        super(name);
        this.texture = texture;
    }

    protected static class_1921 method_24049(String name, class_293 format, class_293.class_5596 mode, int bufferSize,
                                             boolean crumbling, boolean translucent, class_4688 params) {
        return new class_1921(name, params.texture);
    }

    /** Entity cutout without culling, for a texture. */
    public static class_1921 method_23578(class_2960 texture) { return new class_1921("entity_cutout_no_cull", texture); }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_1921 t && t.name.equals(name) && java.util.Objects.equals(t.texture, texture);
    }

    @Override
    public int hashCode() { return name.hashCode() * 31 + java.util.Objects.hashCode(texture); }

    @Override
    public String toString() { return name + (texture != null ? " " + texture : ""); }

    public static final class class_4688 {
        private class_2960 texture;

        public static class_4689 method_23598() { return new class_4689(); }

        public static final class class_4689 {
            private final class_4688 params = new class_4688();

            /**
             * The game's builder keeps this and the other phases below; here only a texture
             * phase's id survives.
             */
            public class_4689 method_34578(class_4668.class_5942 program) { return this; }
            public class_4689 method_34577(class_4668.class_5939 tex) {
                if (tex instanceof class_4668.class_4683 t) params.texture = t.id;
                return this;
            }
            public class_4689 method_23615(class_4668.class_4685 transparency) { return this; }
            public class_4689 method_23603(class_4668.class_4671 cull) { return this; }
            public class_4689 method_23608(class_4668.class_4676 lightmap) { return this; }
            public class_4689 method_23611(class_4668.class_4679 overlay) { return this; }
            public class_4689 method_23616(class_4668.class_4686 writeMask) { return this; }
            public class_4688 method_23617(boolean outline) { return params; }
        }
    }
}
