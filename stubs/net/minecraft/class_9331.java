// Stand-in for Minecraft's ComponentType (intermediary class_9331): a data component kind with its
// save codec and its network codec.
package net.minecraft;

import com.mojang.serialization.Codec;

public final class class_9331<T> {
    private final Codec<T> codec;
    private final class_9139<? super class_9129, T> packetCodec;

    private class_9331(Codec<T> codec, class_9139<? super class_9129, T> packetCodec) {
        this.codec = codec;
        this.packetCodec = packetCodec;
    }

    public static <T> class_9332<T> method_57873() {
        return new class_9332<>();
    }

    public static final class class_9332<T> {
        private Codec<T> codec;
        private class_9139<? super class_9129, T> packetCodec;

        public class_9332<T> method_57881(Codec<T> c) {
            codec = c;
            return this;
        }

        public class_9332<T> method_57882(class_9139<? super class_9129, T> c) {
            packetCodec = c;
            return this;
        }

        /**
         * The game derives a missing network codec from the save codec, throwing if both are
         * missing; here nothing is checked.
         */
        public class_9331<T> method_57880() {
            return new class_9331<>(codec, packetCodec);
        }
    }
}
