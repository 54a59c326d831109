// Stand-in for Brigadier's CommandSyntaxException: a refused command, with where it went wrong.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public int getCursor() { return cursor; }

    /** The message, and with the input known, the part typed before the error. */
    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return message.getString();
        // Brigadier clamps the cursor to the input first; here one past the end can still add
        // "...".
        int from = Math.max(0, cursor - 10);
        return message.getString() + " at position " + cursor + ": "
                + (from > 0 ? "..." : "") + input.substring(from, Math.min(cursor, input.length())) + "<--[HERE]";
    }
}
