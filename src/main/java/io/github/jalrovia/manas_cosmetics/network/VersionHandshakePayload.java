/*
 * Record the client sends carrying its mod version string, registered under its own payload type
 * id. The codec writes that single string and reads it back into a new record.
 */
package io.github.jalrovia.manas_cosmetics.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** C2S handshake carrying the client's mod version. */
public record VersionHandshakePayload(String version) implements class_8710 {

    public static final class_8710.class_9154<VersionHandshakePayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("manas_cosmetics", "version_handshake_c2s"));

    /**
     * With only one field, encoding is a single string written and decoding a single string read.
     */
    public static final class_9139<class_9129, VersionHandshakePayload> STREAM_CODEC =
            class_9139.method_56437((buf, p) -> buf.method_10814(p.version),
                    buf -> new VersionHandshakePayload(buf.method_19772()));

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
