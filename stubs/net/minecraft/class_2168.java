// Stand-in for Minecraft's ServerCommandSource (intermediary class_2168): the player who runs a
// command; answers go to that player's chat.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final MinecraftServer server;
    private final class_3222 player;

    public class_2168(class_3222 player) {
        this.server = player.method_5682();
        this.player = player;
    }

    public MinecraftServer method_9211() { return server; }
    public class_3222 method_44023() { return player; }

    public class_3222 method_9207() throws CommandSyntaxException {
        return player;
    }

    public boolean method_9259(int level) {
        return player.method_5687(level);
    }

    public void method_9213(class_2561 error) {
        // The error goes to chat as given, without the red colour the game adds.
        send(error);
    }

    /** The flag that would echo the line to other operators is ignored here. */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        send(feedback.get());
    }

    private void send(class_2561 text) {
        player.method_43496(text);
    }
}
