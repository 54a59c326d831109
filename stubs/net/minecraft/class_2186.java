// Stand-in for Minecraft's EntityArgumentType (intermediary class_2186), the single-player form:
// @p, @r, @s, a UUID, or a name of 1 to 16 characters (quoted or not).
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.UUID;

public class class_2186 implements ArgumentType<class_2300> {
    public static class_2186 method_9305() {
        return new class_2186();
    }

    @Override
    public class_2300 parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.setCursor(start + 1);
            char kind = reader.canRead() ? reader.peek() : ' ';
            if ("prs".indexOf(kind) < 0) {
                reader.setCursor(start);
                throw reader.error(kind == 'a' || kind == 'e'
                        ? "Only one player is allowed, but the provided selector allows more than one"
                        : "Unknown selector type '@" + kind + "'");
            }
            // Selector arguments in brackets, such as @p[...], are not read here, unlike the
            // game's parser; the reader stops right after the letter.
            reader.setCursor(start + 2);
            return new class_2300(null, null, kind);
        }
        String ref = reader.readString();
        try {
            return new class_2300(null, UUID.fromString(ref), ' ');
        } catch (IllegalArgumentException notUuid) {
            if (ref.isEmpty() || ref.length() > 16) {
                reader.setCursor(start);
                throw reader.error("Invalid name or UUID");
            }
            return new class_2300(ref, null, ' ');
        }
    }
}
