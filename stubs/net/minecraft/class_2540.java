// Stand-in for Minecraft's PacketByteBuf (intermediary class_2540) over a netty ByteBuf: the
// VarInt, string, UUID and collection encodings the payloads use.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class class_2540 {
    protected final ByteBuf buf;

    public class_2540(ByteBuf buf) {
        this.buf = buf;
    }

    public ByteBuf unwrap() {
        return buf;
    }

    public class_2540 method_10804(int v) {
        while ((v & ~0x7F) != 0) {
            buf.writeByte((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        buf.writeByte(v);
        return this;
    }

    public int method_10816() {
        int result = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = buf.readByte();
            result |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return result;
        }
        throw new IllegalArgumentException("VarInt too big");
    }

    /**
     * Has no length limit here; the game's writer refuses strings longer than 32767 characters.
     */
    public class_2540 method_10814(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        method_10804(bytes.length);
        buf.writeBytes(bytes);
        return this;
    }

    /**
     * Checks the length only against the readable bytes; the game's reader also rejects strings
     * over 32767 characters.
     */
    public String method_19772() {
        int n = method_10816();
        if (n < 0 || n > buf.readableBytes()) throw new IllegalArgumentException("Bad string length " + n);
        byte[] bytes = new byte[n];
        buf.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public class_2540 method_52941(float f) {
        buf.writeFloat(f);
        return this;
    }

    public class_2540 method_52964(boolean b) {
        buf.writeBoolean(b);
        return this;
    }

    public float readFloat() {
        return buf.readFloat();
    }

    public boolean readBoolean() {
        return buf.readBoolean();
    }

    public int readableBytes() {
        return buf.readableBytes();
    }

    public class_2540 method_10797(UUID id) {
        buf.writeLong(id.getMostSignificantBits());
        buf.writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID method_10790() {
        return new UUID(buf.readLong(), buf.readLong());
    }

    public <T> void method_34062(Collection<T> items, BiConsumer<? super class_2540, T> writer) {
        method_10804(items.size());
        for (T t : items) writer.accept(this, t);
    }

    public <T> List<T> method_34066(Function<? super class_2540, T> reader) {
        int n = method_10816();
        List<T> out = new ArrayList<>();
        for (int i = 0; i < n; i++) out.add(reader.apply(this));
        return out;
    }

    public <K, V> void method_34063(Map<K, V> map, BiConsumer<? super class_2540, K> keys,
                                    BiConsumer<? super class_2540, V> values) {
        method_10804(map.size());
        map.forEach((k, v) -> {
            keys.accept(this, k);
            values.accept(this, v);
        });
    }

    public <K, V> Map<K, V> method_34067(Function<? super class_2540, K> keys, Function<? super class_2540, V> values) {
        int n = method_10816();
        Map<K, V> out = new HashMap<>();
        for (int i = 0; i < n; i++) out.put(keys.apply(this), values.apply(this));
        return out;
    }
}
