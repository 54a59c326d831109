// Stand-in for Minecraft's ServerCommandSource (intermediary class_2168): who runs a command. A
// player's source answers in that player's chat; the console's (permission level 4) on stdout.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private static final SimpleCommandExceptionType REQUIRES_PLAYER =
            new SimpleCommandExceptionType(class_2561.method_43470("A player is required to run this command here"));

    private final MinecraftServer server;
    private final class_3222 player;

    public class_2168(class_3222 player) {
        this.server = player.method_5682();
        this.player = player;
    }

    public class_2168(MinecraftServer server) {
        this.server = server;
        this.player = null;
    }

    public MinecraftServer method_9211() { return server; }
    public class_3222 method_44023() { return player; }

    public class_3222 method_9207() throws CommandSyntaxException {
        if (player == null) throw REQUIRES_PLAYER.create();
        return player;
    }

    public boolean method_9259(int level) {
        return player == null ? level <= 4 : player.method_5687(level);
    }

    public void method_9213(class_2561 error) {
        send(error);
    }

    /** The flag that would echo the line to other operators is ignored here. */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        send(feedback.get());
    }

    private void send(class_2561 text) {
        if (player != null) player.method_43496(text);
        else System.out.println(text.getString());
    }
}
