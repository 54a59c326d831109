/*
 * Defines the payload records sent between the editing client and the server for cosmetics: save
 * requests go to the server, and open-editor commands and a personal-transform sync go to players.
 * Each record pairs a TYPE id under the "manas_cosmetics" namespace with a STREAM_CODEC. The
 * codec's encoder writes the fields in a fixed order and its decoder reads them back in exactly
 * that order, so both halves must be changed together. Only SyncPersonalTransformsPayload.of reads
 * shared state, pulling the player's whole override map from PlayerCosmeticData. The JSON specs,
 * motion, mode and URL strings pass through these codecs unparsed.
 */
package io.github.jalrovia.manas_cosmetics.network;

import io.github.jalrovia.manas_cosmetics.data.PlayerCosmeticData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Networking for the Manas Cosmetics cosmetic editors — the transform
 * editor, particle editor, aura editor, orbit motion, pet float,
 * and store-link editing.
 */
public final class EditTransformPayloads {
    /**
     * The private constructor keeps this class from being created; it only groups the nested
     * payload records.
     */
    private EditTransformPayloads() {
    }

    /** Player → server: save the id-keyed transform offsets/rot/scale. */
    public record SaveTransformC2SPayload(String cosmeticId,
                                          float offsetX, float offsetY, float offsetZ,
                                          float rotX, float rotY, float rotZ,
                                          float scaleX, float scaleY, float scaleZ,
                                          /* nullable: [fpOx,fpOy,fpOz,fpRx,fpRy,fpRz,fpSx,fpSy,fpSz] */
                                          float[] firstPerson) implements class_8710 {
        /**
         * Builds the channel id manas_cosmetics:save_transform_c2s, which must differ from every
         * other payload id here and match on client and server.
         */
        public static final class_8710.class_9154<SaveTransformC2SPayload> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("manas_cosmetics", "save_transform_c2s"));
        /**
         * Wire layout: the id string, nine floats in offset, rot, scale order, a presence flag,
         * then the first-person floats only when the flag is true. For example, a null firstPerson
         * adds just the one flag after the nine floats.
         */
        public static final class_9139<class_9129, SaveTransformC2SPayload> STREAM_CODEC =
                class_9139.method_56437((buf, p) -> {
                    buf.method_10814(p.cosmeticId());
                    buf.method_52941(p.offsetX());
                    buf.method_52941(p.offsetY());
                    buf.method_52941(p.offsetZ());
                    buf.method_52941(p.rotX());
                    buf.method_52941(p.rotY());
                    buf.method_52941(p.rotZ());
                    buf.method_52941(p.scaleX());
                    buf.method_52941(p.scaleY());
                    buf.method_52941(p.scaleZ());
                    float[] fp = p.firstPerson();
                    // The flag lets a null array travel; without it the decoder could not tell
                    // whether first-person values follow.
                    buf.method_52964(fp != null);
                    if (fp != null) {
                        // Writes every element of the array, while the decoder reads back exactly
                        // nine, so the sender needs a nine-element array for the rest of the
                        // stream to line up.
                        for (float v : fp) buf.method_52941(v);
                    }
                }, buf -> {
                    String id = buf.method_19772();
                    // Reads must mirror the encoder's order. Comma-separated declarators run left
                    // to right, so ox gets the first float written, after the id.
                    float ox = buf.readFloat(), oy = buf.readFloat(), oz = buf.readFloat();
                    float rx = buf.readFloat(), ry = buf.readFloat(), rz = buf.readFloat();
                    float sx = buf.readFloat(), sy = buf.readFloat(), sz = buf.readFloat();
                    float[] fp = null;
                    if (buf.readBoolean()) {
                        // A false flag leaves fp null, which matches a null firstPerson on the
                        // sending side.
                        fp = new float[9];
                        for (int i = 0; i < 9; i++) fp[i] = buf.readFloat();
                    }
                    return new SaveTransformC2SPayload(id, ox, oy, oz, rx, ry, rz, sx, sy, sz, fp);
                });

        /**
         * Returns the shared TYPE constant so the networking layer can route this payload by its
         * id; the other records in this class do the same.
         */
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Player → server: persist an aura slot's editable settings.
     * {@code specJson} is the settings spec as a JSON string.
     */
    public record SaveAuraC2SPayload(String cosmeticId, String slotId, String specJson) implements class_8710 {
        /**
         * Builds the channel id for aura saves, distinct from the other ids in this class.
         */
        public static final class_8710.class_9154<SaveAuraC2SPayload> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("manas_cosmetics", "save_aura_c2s"));
        /**
         * Sends three strings in fixed order: cosmetic id, slot id, then the JSON spec. The
         * decoder's argument order depends on Java evaluating constructor arguments left to right.
         */
        public static final class_9139<class_9129, SaveAuraC2SPayload> STREAM_CODEC =
                class_9139.method_56437((buf, p) -> {
                    buf.method_10814(p.cosmeticId());
                    buf.method_10814(p.slotId());
                    // The JSON travels as plain text and is not parsed or checked at this layer,
                    // so the receiving handler has to parse it.
                    buf.method_10814(p.specJson());
                }, buf -> new SaveAuraC2SPayload(buf.method_19772(), buf.method_19772(), buf.method_19772()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Player → server: save the particles settings JSON. */
    public record SaveParticlesC2SPayload(String cosmeticId, String specJson) implements class_8710 {
        public static final class_8710.class_9154<SaveParticlesC2SPayload> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("manas_cosmetics", "save_particles_c2s"));
        /**
         * Uses a two-string layout shared with the orbit, pet-float and store-URL payloads: the
         * cosmetic id first, then the free-form value.
         */
        public static final class_9139<class_9129, SaveParticlesC2SPayload> STREAM_CODEC =
                class_9139.method_56437((buf, p) -> {
                    buf.method_10814(p.cosmeticId());
                    buf.method_10814(p.specJson());
                }, buf -> new SaveParticlesC2SPayload(buf.method_19772(), buf.method_19772()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Player → server: save the orbit motion of a cosmetic. */
    public record SaveOrbitMotionC2SPayload(String cosmeticId,
                                            String motion) implements class_8710 {
        public static final class_8710.class_9154<SaveOrbitMotionC2SPayload> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("manas_cosmetics", "save_orbit_motion_c2s"));
        /**
         * At this layer the motion value is an opaque string; its allowed values are set by
         * whatever handles the payload.
         */
        public static final class_9139<class_9129, SaveOrbitMotionC2SPayload> STREAM_CODEC =
                class_9139.method_56437((buf, p) -> {
                    buf.method_10814(p.cosmeticId());
                    buf.method_10814(p.motion());
                }, buf -> new SaveOrbitMotionC2SPayload(buf.method_19772(), buf.method_19772()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Player → server: pet hover-mode edits, encoded as a string in {@code mode}. */
    public record SavePetFloatsC2SPayload(String cosmeticId, String mode) implements class_8710 {
        public static final class_8710.class_9154<SavePetFloatsC2SPayload> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("manas_cosmetics", "save_pet_floats_c2s"));
        /**
         * mode travels as a single string, so any structure in the hover-mode edit has to be
         * packed into that string by the sender.
         */
        public static final class_9139<class_9129, SavePetFloatsC2SPayload> STREAM_CODEC =
                class_9139.method_56437((buf, p) -> {
                    buf.method_10814(p.cosmeticId());
                    buf.method_10814(p.mode());
                }, buf -> new SavePetFloatsC2SPayload(buf.method_19772(), buf.method_19772()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Player → server: store-link URL edit. */
    public record SaveStoreUrlC2SPayload(String cosmeticId, String url) implements class_8710 {
        public static final class_8710.class_9154<SaveStoreUrlC2SPayload> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("manas_cosmetics", "save_store_url_c2s"));
        /**
         * The URL is not validated here; it is written and read back as an ordinary string.
         */
        public static final class_9139<class_9129, SaveStoreUrlC2SPayload> STREAM_CODEC =
                class_9139.method_56437((buf, p) -> {
                    buf.method_10814(p.cosmeticId());
                    buf.method_10814(p.url());
                }, buf -> new SaveStoreUrlC2SPayload(buf.method_19772(), buf.method_19772()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Server → player: open the client editor for a cosmetic (id only). */
    public record OpenEditorS2CPayload(String cosmeticId) implements class_8710 {
        /**
         * Carries just the cosmetic id; this packet includes no transform values.
         */
        public static final class_8710.class_9154<OpenEditorS2CPayload> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("manas_cosmetics", "open_editor_s2c"));
        public static final class_9139<class_9129, OpenEditorS2CPayload> STREAM_CODEC =
                class_9139.method_56437((buf, p) -> buf.method_10814(p.cosmeticId()),
                        buf -> new OpenEditorS2CPayload(buf.method_19772()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Player → server: save a PERSONAL transform offset/rot/scale override
     * for {@code cosmeticId}.
     */
    public record SavePersonalTransformC2SPayload(String cosmeticId,
                                                  float offsetX, float offsetY, float offsetZ,
                                                  float rotX, float rotY, float rotZ,
                                                  float scaleX, float scaleY, float scaleZ)
            implements class_8710 {
        public static final class_8710.class_9154<SavePersonalTransformC2SPayload> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("manas_cosmetics", "save_personal_transform_c2s"));
        /**
         * Uses the same nine-float order as SaveTransformC2SPayload but has no first-person flag
         * or block, so the two layouts are not interchangeable.
         */
        public static final class_9139<class_9129, SavePersonalTransformC2SPayload> STREAM_CODEC =
                class_9139.method_56437((buf, p) -> {
                    buf.method_10814(p.cosmeticId());
                    buf.method_52941(p.offsetX());
                    buf.method_52941(p.offsetY());
                    buf.method_52941(p.offsetZ());
                    buf.method_52941(p.rotX());
                    buf.method_52941(p.rotY());
                    buf.method_52941(p.rotZ());
                    buf.method_52941(p.scaleX());
                    buf.method_52941(p.scaleY());
                    buf.method_52941(p.scaleZ());
                }, buf -> new SavePersonalTransformC2SPayload(buf.method_19772(),
                        buf.readFloat(), buf.readFloat(), buf.readFloat(),
                        buf.readFloat(), buf.readFloat(), buf.readFloat(),
                        buf.readFloat(), buf.readFloat(), buf.readFloat()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Player → server: drop a PERSONAL transform override. */
    public record ResetPersonalTransformC2SPayload(String cosmeticId) implements class_8710 {
        /**
         * Carries only the id, because dropping an override needs no values.
         */
        public static final class_8710.class_9154<ResetPersonalTransformC2SPayload> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("manas_cosmetics", "reset_personal_transform_c2s"));
        public static final class_9139<class_9129, ResetPersonalTransformC2SPayload> STREAM_CODEC =
                class_9139.method_56437((buf, p) -> buf.method_10814(p.cosmeticId()),
                        buf -> new ResetPersonalTransformC2SPayload(buf.method_19772()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Server → clients: {@code targetPlayer}'s FULL personal transform-override map
     * (cosmeticId → [ox,oy,oz,rx,ry,rz,sx,sy,sz]).
     */
    public record SyncPersonalTransformsPayload(UUID targetPlayer,
                                                Map<String, float[]> overrides) implements class_8710 {
        /**
         * Builds the channel id for the full-map sync that goes from server to clients.
         */
        public static final class_8710.class_9154<SyncPersonalTransformsPayload> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("manas_cosmetics", "sync_personal_transforms_s2c"));
        /**
         * Layout: the target UUID, an entry count, then for each entry its id string followed by
         * nine floats. For example, two overrides encode as the UUID, the count 2, then id1 with 9
         * floats and id2 with 9 floats.
         */
        public static final class_9139<class_9129, SyncPersonalTransformsPayload> STREAM_CODEC =
                class_9139.method_56437((buf, p) -> {
                    buf.method_10797(p.targetPlayer());
                    // overrides must be non-null, since size() is called on it. The count written
                    // here tells the decoder how many entries to read.
                    buf.method_10804(p.overrides().size());
                    p.overrides().forEach((id, v) -> {
                        buf.method_10814(id);
                        // Only the first nine values of each array are written, and an array with
                        // fewer than nine entries throws here during encoding.
                        for (int i = 0; i < 9; i++) {
                            buf.method_52941(v[i]);
                        }
                    });
                }, buf -> {
                    UUID uuid = buf.method_10790();
                    int n = buf.method_10816();
                    // Capping the initial capacity at the readable byte count keeps a large
                    // declared count from forcing a large allocation before any entry is read. For
                    // example, a count of 1,000,000 with 60 bytes left starts the map at capacity
                    // 60, and the map still grows as entries are added.
                    Map<String, float[]> map = new HashMap<>(Math.min(n, buf.readableBytes()));
                    for (int i = 0; i < n; i++) {
                        String id = buf.method_19772();
                        float[] v = new float[9];
                        for (int j = 0; j < 9; j++) {
                            v[j] = buf.readFloat();
                        }
                        // If an id repeats in the stream, the later entry replaces the earlier
                        // one, so the last nine floats read for it are kept.
                        map.put(id, v);
                    }
                    return new SyncPersonalTransformsPayload(uuid, map);
                });

        /** The full personal-override sync packet for {@code player}'s current state. */
        public static SyncPersonalTransformsPayload of(class_3222 player) {
            // Builds the packet from the player's UUID and the map that PlayerCosmeticData returns
            // from getAllTransformOverrides; the encoder then writes every entry of that map.
            return new SyncPersonalTransformsPayload(player.method_5667(),
                    PlayerCosmeticData.of(player)
                            .getAllTransformOverrides());
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Server → player: open the personal transform editor. */
    public record OpenPersonalEditorS2CPayload(String cosmeticId) implements class_8710 {
        /**
         * Uses an id distinct from open_editor_s2c, so the two open commands arrive on different
         * channels even though both carry just a cosmetic id.
         */
        public static final class_8710.class_9154<OpenPersonalEditorS2CPayload> TYPE = new class_8710.class_9154<>(
                class_2960.method_60655("manas_cosmetics", "open_personal_editor_s2c"));
        public static final class_9139<class_9129, OpenPersonalEditorS2CPayload> STREAM_CODEC =
                class_9139.method_56437((buf, p) -> buf.method_10814(p.cosmeticId()),
                        buf -> new OpenPersonalEditorS2CPayload(buf.method_19772()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

}
