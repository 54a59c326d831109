// Stand-in for Minecraft's NbtIo (intermediary class_2507): writes and reads a compound as a real
// gzip file or stream. The encoding inside is Java serialisation of the stand-in's values, not Mojang's.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Unlike the game's NbtIo, reads never consult the size tracker they are given, and compounds,
 * lists and strings are turned into plain serialisable Java values on write and back on read.
 */
public final class class_2507 {
    private class_2507() {}

    public static void method_30614(class_2487 nbt, Path file) throws IOException {
        method_10634(nbt, Files.newOutputStream(file));
    }

    public static class_2487 method_30613(Path file) throws IOException {
        return method_10629(Files.newInputStream(file), class_2505.method_53898());
    }

    /** Writes the compound gzipped to the stream and closes it. */
    public static void method_10634(class_2487 nbt, OutputStream stream) throws IOException {
        try (var out = new ObjectOutputStream(new GZIPOutputStream(stream))) {
            out.writeObject(toPlain(nbt));
        }
    }

    public static class_2487 method_10629(InputStream stream, class_2505 tracker) throws IOException {
        try (var in = new ObjectInputStream(new GZIPInputStream(stream))) {
            return (class_2487) fromPlain(in.readObject());
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException("Not NBT data", e);
        }
    }

    private static Serializable toPlain(Object v) {
        if (v instanceof class_2487 c) {
            LinkedHashMap<String, Serializable> m = new LinkedHashMap<>();
            c.values.forEach((k, x) -> m.put(k, toPlain(x)));
            return m;
        }
        if (v instanceof class_2499 l) {
            ArrayList<Serializable> out = new ArrayList<>();
            l.forEach(x -> out.add(toPlain(x)));
            return out;
        }
        if (v instanceof class_2519 s) return new StringTag(s.method_10714());
        return (Serializable) v;
    }

    private static Object fromPlain(Object v) {
        if (v instanceof Map<?, ?> m) {
            class_2487 c = new class_2487();
            m.forEach((k, x) -> c.values.put((String) k, fromPlain(x)));
            return c;
        }
        if (v instanceof List<?> l) {
            class_2499 out = new class_2499();
            l.forEach(x -> out.add((class_2520) fromPlain(x)));
            return out;
        }
        if (v instanceof StringTag s) return class_2519.method_23256(s.value());
        return v;
    }

    private record StringTag(String value) implements Serializable {
    }
}
