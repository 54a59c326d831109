// Stand-in for Architectury's NetworkManager: payload types and receivers per side. Sending encodes
// the payload with its type's codec into a class_9129 (within the game's size limits), decodes it
// on the other side and runs that side's receiver with a PacketContext whose queue runs on that
// side's thread. Only the host's in-process client is simulated: S2C payloads to other players are
// encoded and then dropped.
package dev.architectury.networking;

import dev.architectury.utils.Env;
import io.netty.buffer.Unpooled;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class NetworkManager {
    private static final Map<class_2960, Channel<?>> S2C = new ConcurrentHashMap<>(), C2S = new ConcurrentHashMap<>();
    private static class_3222 connection;
    private static class_1657 clientPlayer;
    private static Executor clientThread = Runnable::run;

    private NetworkManager() {}

    public enum Side { S2C, C2S }

    @FunctionalInterface
    public interface NetworkReceiver<T> {
        void receive(T value, PacketContext context);
    }

    public interface PacketContext {
        class_1657 getPlayer();

        void queue(Runnable task);
    }

    private record Channel<T>(class_9139<? super class_9129, T> codec, NetworkReceiver<T> receiver) {
    }

    private record Context(class_1657 getPlayer, Executor thread, Env getEnvironment) implements PacketContext {
        @Override
        public void queue(Runnable task) { thread.execute(task); }
    }

    /** The host connects its in-process client as this server player (null to disconnect it). */
    public static void connectClient(class_3222 serverSide, class_1657 clientSide, Executor clientExecutor) {
        connection = serverSide;
        clientPlayer = clientSide;
        clientThread = clientExecutor;
    }

    public static <T extends class_8710> void registerReceiver(Side side, class_8710.class_9154<T> type,
            class_9139<? super class_9129, T> codec, NetworkReceiver<T> receiver) {
        (side == Side.S2C ? S2C : C2S).put(type.comp_2242(), new Channel<>(codec, receiver));
    }

    /** The server side only needs to know how to encode; a client receiver registered too is kept. */
    public static <T extends class_8710> void registerS2CPayloadType(class_8710.class_9154<T> type, class_9139<? super class_9129, T> codec) {
        S2C.putIfAbsent(type.comp_2242(), new Channel<>(codec, null));
    }

    public static void sendToPlayer(class_3222 player, class_8710 payload) {
        deliver(S2C, payload, 1 << 20, player == connection && !player.method_31481() ? new Context(clientPlayer, clientThread, Env.CLIENT) : null);
    }

    public static void sendToPlayers(Iterable<class_3222> players, class_8710 payload) {
        for (class_3222 p : players) sendToPlayer(p, payload);
    }

    public static void sendToServer(class_8710 payload) {
        if (connection == null || connection.method_31481()) throw new IllegalStateException("The client is not connected");
        deliver(C2S, payload, 32767, new Context(connection, connection.method_5682()::execute, Env.SERVER));
    }

    @SuppressWarnings("unchecked")
    private static <T> void deliver(Map<class_2960, Channel<?>> channels, class_8710 payload, int limit, Context to) {
        class_2960 id = payload.method_56479().comp_2242();
        Channel<T> channel = (Channel<T>) channels.get(id);
        if (channel == null) throw new IllegalArgumentException("Unregistered payload type " + id);
        class_9129 buf = new class_9129(Unpooled.buffer());
        T value;
        try {
            channel.codec().encode(buf, (T) payload);
            if (buf.readableBytes() > limit) throw new IllegalArgumentException("Payload " + id + " is " + buf.readableBytes() + " bytes, over " + limit);
            value = channel.codec().decode(buf);
            if (buf.readableBytes() > 0) throw new IllegalStateException("Payload " + id + " left " + buf.readableBytes() + " bytes unread");
        } finally {
            buf.unwrap().release();
        }
        if (to == null) return;
        // The receiver runs inside the send call, on the sender's thread, before send returns;
        // over a real connection it runs later, on the receiving side.
        if (channel.receiver() == null) System.out.println("[" + to.getEnvironment().name().toLowerCase() + "] payload " + id + " reached no receiver");
        else channel.receiver().receive(value, to);
    }
}
