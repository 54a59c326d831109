// Stand-in for Minecraft's EntitySelector (intermediary class_2300), for one player: a name, a UUID
// or @p/@r/@s, looked up among the online players when the command runs.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.List;
import java.util.UUID;

public class class_2300 {
    private static final SimpleCommandExceptionType PLAYER_NOT_FOUND =
            new SimpleCommandExceptionType(class_2561.method_43470("No player was found"));

    private final String name;
    private final UUID uuid;
    private final char selector;

    public class_2300(String name, UUID uuid, char selector) {
        this.name = name;
        this.uuid = uuid;
        this.selector = selector;
    }

    public class_3222 method_9811(class_2168 source) throws CommandSyntaxException {
        List<class_3222> online = source.method_9211().method_3760().method_14571();
        // No permission check is made for @ selectors, while the game refuses them to a source
        // below permission level 2.
        class_3222 found = switch (selector) {
            case 's' -> source.method_44023();
            // Without positions the nearest player is the caller, or from the console the first one.
            case 'p' -> source.method_44023() != null ? source.method_44023() : online.isEmpty() ? null : online.get(0);
            case 'r' -> online.isEmpty() ? null : online.get((int) (Math.random() * online.size()));
            default -> uuid != null ? source.method_9211().method_3760().method_14602(uuid)
                    : source.method_9211().method_3760().method_14566(name);
        };
        if (found == null) throw PLAYER_NOT_FOUND.create();
        return found;
    }
}
