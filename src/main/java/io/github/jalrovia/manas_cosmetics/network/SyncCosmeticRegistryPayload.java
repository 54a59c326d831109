/*
 * Carries one chunk of the cosmetic registry from server to client, as an index, the total chunk
 * count and a list of entries. The codec writes the three counts, then each entry's id, its
 * definition JSON, a model flag and, when the flag is set, the model text; decoding reads the same
 * fields in the same order. buildChunks fills chunks greedily with an estimated size per entry, so
 * each chunk stays under the budget.
 */
package io.github.jalrovia.manas_cosmetics.network;

import com.google.gson.JsonParser;

import io.github.jalrovia.manas_cosmetics.api.CosmeticDefinition;
import io.github.jalrovia.manas_cosmetics.core.CosmeticManager;
import io.github.jalrovia.manas_cosmetics.core.bbmodel.BBModelData;
import io.github.jalrovia.manas_cosmetics.core.bbmodel.BBModelParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import org.slf4j.LoggerFactory;

/**
 * S2C: one chunk of the cosmetic registry. Each entry carries a definition as its sidecar JSON
 * and, when it has one, the raw .bbmodel text. Chunks stay under the 1 MiB payload cap.
 */
public record SyncCosmeticRegistryPayload(int chunkIndex, int chunkCount, List<Entry> entries) implements class_8710 {
    /**
     * The identifier both sides use to match this payload to its codec.
     */
    public static final class_8710.class_9154<SyncCosmeticRegistryPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("manas_cosmetics", "sync_cosmetic_registry"));

    /** Room left under the cap for the chunk header and string length prefixes. */
    private static final int CHUNK_BUDGET = 1024 * 1024 - 16 * 1024;

    /**
     * Write and read sides must stay in the same field order; any field added to one must be added
     * to the other.
     */
    public static final class_9139<class_9129, SyncCosmeticRegistryPayload> STREAM_CODEC =
            class_9139.method_56437((buf, p) -> {
                buf.method_10804(p.chunkIndex());
                buf.method_10804(p.chunkCount());
                buf.method_10804(p.entries().size());
                for (Entry e : p.entries()) {
                    buf.method_10814(e.definition().id());
                    buf.method_10814(e.definition().toJson().toString());
                    // The flag is written before the model so the reader knows whether a model
                    // string follows.
                    buf.method_52964(e.hasModel());
                    if (e.hasModel()) buf.method_10814(e.bbModelJson());
                }
            }, buf -> {
                int index = buf.method_10816();
                int count = buf.method_10816();
                int n = buf.method_10816();
                // Each entry takes at least one byte, so a count above the remaining bytes cannot
                // be real; it is rejected before a list of that size is made.
                if (n < 0 || n > buf.readableBytes()) throw new IllegalArgumentException("Bad entry count " + n);
                List<Entry> entries = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    // The id is read first, then the JSON text; getAsJsonObject throws if that
                    // text is not a JSON object.
                    CosmeticDefinition def = CosmeticDefinition.fromJson(buf.method_19772(),
                            JsonParser.parseString(buf.method_19772()).getAsJsonObject());
                    boolean hasModel = buf.readBoolean();
                    // A missing model decodes as an empty string, the same value buildChunks uses.
                    entries.add(new Entry(def, hasModel, hasModel ? buf.method_19772() : ""));
                }
                return new SyncCosmeticRegistryPayload(index, count, entries);
            });

    public record Entry(CosmeticDefinition definition, boolean hasModel, String bbModelJson) {
        int size() {
            // A char encodes to at most three UTF-8 bytes, so tripling the JSON length bounds its
            // size; the model is measured exactly, and a fixed 64 covers the rest. A 1,000-char
            // JSON with a 50,000-byte model gives 3,000 + 50,000 + 64 = 53,064.
            return definition.toJson().toString().length() * 3 + bbModelJson.getBytes(StandardCharsets.UTF_8).length + 64;
        }
    }

    /**
     * Returns the same list as entries().
     */
    public List<Entry> getEntries() {
        return entries;
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }

    /** Throws a RuntimeException when the text is not a readable model. */
    public static BBModelData deserialiseBBModel(String json) {
        // Passes straight to BBModelParser.
        return BBModelParser.parse(json);
    }

    /** The whole registry, split into chunks that each fit one payload. Always at least one chunk. */
    public static List<SyncCosmeticRegistryPayload> buildChunks() {
        CosmeticManager cm = CosmeticManager.get();
        List<List<Entry>> groups = new ArrayList<>();
        List<Entry> current = new ArrayList<>();
        int size = 0;
        for (CosmeticDefinition def : cm.getAllDefinitions()) {
            String model = cm.getModelJson(def.id()).orElse(null);
            Entry e = new Entry(def, model != null, model != null ? model : "");
            // The budget is 1,048,576 − 16,384 = 1,032,192 bytes.
            if (e.size() > CHUNK_BUDGET) {
                // A model this large can never be sent; the cosmetic still syncs without it.
                LoggerFactory.getLogger("manas_cosmetics").warn(
                        "[manas_cosmetics] Model of '{}' is too large to sync; sending its definition only.", def.id());
                // Only the model is dropped; the definition still goes out.
                e = new Entry(def, false, "");
            }
            // Starts a new chunk when the entry would overflow the current one. With 900,000 used
            // and a 200,000-byte entry, the entry opens a new chunk; the isEmpty check keeps the
            // first chunk from ever being empty.
            if (size + e.size() > CHUNK_BUDGET && !current.isEmpty()) {
                groups.add(current);
                current = new ArrayList<>();
                size = 0;
            }
            current.add(e);
            size += e.size();
        }
        // The last group is always added, even if empty, so an empty registry still yields one
        // chunk with zero entries.
        groups.add(current);
        List<SyncCosmeticRegistryPayload> out = new ArrayList<>();
        // Each chunk carries its index and the total, both fixed only after every group is built.
        for (int i = 0; i < groups.size(); i++) out.add(new SyncCosmeticRegistryPayload(i, groups.size(), groups.get(i)));
        return out;
    }
}
