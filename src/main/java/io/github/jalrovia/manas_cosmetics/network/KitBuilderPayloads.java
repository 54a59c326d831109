/*
 * Holds the payload records for editing a kit: the server opens the builder with the kit's current
 * state, and the player sends the edited kit back. Both codecs use private helpers that encode a
 * string list as a count followed by its strings. Each record's decoder reads the fields in the
 * same order its encoder writes them.
 */
package io.github.jalrovia.manas_cosmetics.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Kit builder networking. */
public final class KitBuilderPayloads {
    private KitBuilderPayloads() {
    }

    private static void writeStrings(class_9129 buf, List<String> list) {
        // Writes the count first so readStrings knows how many strings follow; an empty list is
        // just a count of zero.
        buf.method_10804(list.size());
        for (String s : list) {
            buf.method_10814(s);
        }
    }

    private static List<String> readStrings(class_9129 buf) {
        int n = buf.method_10816();
        // Limiting the capacity to the remaining readable bytes keeps a huge declared count from
        // preallocating a huge list, while the loop still reads all n strings.
        var list = new ArrayList<String>(Math.min(n, buf.readableBytes()));
        for (int i = 0; i < n; i++) {
            list.add(buf.method_19772());
        }
        return list;
    }

    /** Server → player: open the builder with the kit's current state. */
    public record OpenKitBuilderS2CPayload(String kitId, String name,
                                           List<String> cosmetics, List<String> groups,
                                           List<String> availableGroups,
                                           int cooldownSeconds) implements class_8710 {
        public static final class_8710.class_9154<OpenKitBuilderS2CPayload> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("manas_cosmetics", "open_kit_builder_s2c"));
        /**
         * Field order is id, name, cosmetics, groups, available groups, then cooldown. The three
         * readStrings calls run left to right, so reordering the lists on only one side would
         * assign them to the wrong fields.
         */
        public static final class_9139<class_9129, OpenKitBuilderS2CPayload> STREAM_CODEC =
                class_9139.method_56437((buf, p) -> {
                    buf.method_10814(p.kitId());
                    buf.method_10814(p.name());
                    writeStrings(buf, p.cosmetics());
                    writeStrings(buf, p.groups());
                    writeStrings(buf, p.availableGroups());
                    // The cooldown goes last, after all three lists, and the decoder reads it last
                    // as well.
                    buf.method_10804(p.cooldownSeconds());
                }, buf -> new OpenKitBuilderS2CPayload(buf.method_19772(), buf.method_19772(),
                        readStrings(buf), readStrings(buf), readStrings(buf),
                        buf.method_10816()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Player → server: save the kit. */
    public record SaveKitC2SPayload(String kitId, String name,
                                    List<String> cosmetics, List<String> groups,
                                    int cooldownSeconds) implements class_8710 {
        public static final class_8710.class_9154<SaveKitC2SPayload> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("manas_cosmetics", "save_kit_c2s"));
        /**
         * Matches the open payload's layout without availableGroups, so the cooldown follows
         * directly after the second list.
         */
        public static final class_9139<class_9129, SaveKitC2SPayload> STREAM_CODEC =
                class_9139.method_56437((buf, p) -> {
                    buf.method_10814(p.kitId());
                    buf.method_10814(p.name());
                    writeStrings(buf, p.cosmetics());
                    writeStrings(buf, p.groups());
                    buf.method_10804(p.cooldownSeconds());
                }, buf -> new SaveKitC2SPayload(buf.method_19772(), buf.method_19772(),
                        readStrings(buf), readStrings(buf),
                        buf.method_10816()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

}
