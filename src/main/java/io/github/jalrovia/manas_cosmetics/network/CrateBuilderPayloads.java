/*
 * Defines two records that each carry a crate id, a name and a string pool: one sent
 * server-to-client to open the builder and one sent client-to-server to save. Each has its own
 * TYPE id and a STREAM_CODEC. Both codecs write crateId, then name, then the list through
 * writeStrings, and decode in the same order through readStrings. The shared helpers keep the two
 * directions in one byte layout.
 */
package io.github.jalrovia.manas_cosmetics.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Network payloads used by the crate builder editor.
 */
public final class CrateBuilderPayloads {

    /**
     * Only holds nested records and static helpers, so it is never instantiated.
     */
    private CrateBuilderPayloads() {}

    /** S2C: open the crate builder screen. */
    public record OpenCrateBuilderS2CPayload(String crateId, String name, List<String> pool) implements class_8710 {
        /**
         * The path differs from the save payload's, so each record registers under its own id.
         */
        public static final class_8710.class_9154<OpenCrateBuilderS2CPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("manas_cosmetics", "open_crate_builder_s2c"));
        public static final class_9139<class_9129, OpenCrateBuilderS2CPayload> STREAM_CODEC =
                class_9139.method_56437(
                        (buf, p) -> {
                            // The write order has to match the decoder. Constructor arguments are
                            // evaluated left to right, so the first method_19772 read fills
                            // crateId and the second fills name.
                            buf.method_10814(p.crateId());
                            buf.method_10814(p.name());
                            writeStrings(buf, p.pool());
                        },
                        (buf) -> new OpenCrateBuilderS2CPayload(
                                buf.method_19772(), buf.method_19772(), readStrings(buf))
                );

        /**
         * Returning TYPE is what links an instance to its id and codec.
         */
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** C2S: save the crate definition. */
    public record SaveCrateC2SPayload(String crateId, String name, List<String> pool) implements class_8710 {
        public static final class_8710.class_9154<SaveCrateC2SPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("manas_cosmetics", "save_crate_c2s"));
        public static final class_9139<class_9129, SaveCrateC2SPayload> STREAM_CODEC =
                class_9139.method_56437(
                        (buf, p) -> {
                            // Same layout as the open payload, so a pool received in one can be
                            // sent back unchanged in the other.
                            buf.method_10814(p.crateId());
                            buf.method_10814(p.name());
                            writeStrings(buf, p.pool());
                        },
                        (buf) -> new SaveCrateC2SPayload(
                                buf.method_19772(), buf.method_19772(), readStrings(buf))
                );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Writes the count with method_10804, then each entry. An empty list writes only the count.
     */
    private static void writeStrings(class_9129 buf, List<String> list) {
        buf.method_10804(list.size());
        for (String s : list) buf.method_10814(s);
    }

    private static List<String> readStrings(class_9129 buf) {
        // Negative counts are rejected. For example, n = 1000 with only 10 readable bytes throws
        // before the ArrayList is sized. n = 0 yields an empty list.
        int n = buf.method_10816();
        // Every entry takes at least one byte (its length prefix).
        if (n < 0 || n > buf.readableBytes()) {
            throw new IllegalArgumentException("Invalid string list size: " + n);
        }
        List<String> list = new ArrayList<>(n);
        // Entries are read back in the order writeStrings wrote them.
        for (int i = 0; i < n; i++) list.add(buf.method_19772());
        return list;
    }
}
