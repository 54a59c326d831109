// Stand-in for Minecraft's RenderPhase (intermediary class_4668): named render state shards; the
// texture shard (class_4683) keeps its texture id.
package net.minecraft;

public class class_4668 {
    protected final String name;

    /**
     * A name only; the game's phase also carries GL setup and clear actions.
     */
    protected class_4668(String name) { this.name = name; }

    protected static final class_5942 field_29407 = new class_5942("rendertype_entity_translucent");
    protected static final class_4685 field_21370 = new class_4685("translucent_transparency");
    protected static final class_4671 field_21345 = new class_4671("disable_culling");
    protected static final class_4676 field_21383 = new class_4676("enable_lightmap");
    protected static final class_4679 field_21385 = new class_4679("enable_overlay_color");
    protected static final class_4686 field_21350 = new class_4686("color_mask");

    public static class class_5942 extends class_4668 { class_5942(String n) { super(n); } }
    public static class class_4685 extends class_4668 { class_4685(String n) { super(n); } }
    public static class class_4671 extends class_4668 { class_4671(String n) { super(n); } }
    public static class class_4676 extends class_4668 { class_4676(String n) { super(n); } }
    public static class class_4679 extends class_4668 { class_4679(String n) { super(n); } }
    public static class class_4686 extends class_4668 { class_4686(String n) { super(n); } }

    public static class class_5939 extends class_4668 { class_5939(String n) { super(n); } }

    public static class class_4683 extends class_5939 {
        final class_2960 id;

        /**
         * blur and mipmap are dropped here; the game applies them as the texture's filtering.
         */
        public class_4683(class_2960 id, boolean blur, boolean mipmap) {
            super("texture");
            this.id = id;
        }
    }
}
