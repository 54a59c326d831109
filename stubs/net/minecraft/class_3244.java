// Stand-in for Minecraft's ServerPlayNetworkHandler (intermediary class_3244): the player's
// connection. Disconnecting removes the player from the server, as the closed connection does in
// the game, and keeps the reason so a run can print it.
package net.minecraft;

public class class_3244 {
    private final class_3222 player;
    public String disconnectReason;

    public class_3244(class_3222 player) {
        this.player = player;
    }

    public void method_52396(class_2561 reason) {
        if (disconnectReason != null) return;
        disconnectReason = reason.getString();
        player.method_5682().method_3760().method_14611(player);
    }
}
