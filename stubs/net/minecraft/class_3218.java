// Stand-in for Minecraft's ServerWorld (intermediary class_3218): the entities in it by UUID, its
// tick, and the particles it was asked to spawn (kept so a run can show them).
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 implements class_5425 {
    private final MinecraftServer server;
    private final Map<UUID, class_1297> entities = new LinkedHashMap<>();
    public final List<String> particles = new ArrayList<>();

    public class_3218(MinecraftServer server, class_5321<class_1937> key) {
        super(key);
        this.server = server;
    }

    public class_1297 method_14190(UUID id) { return entities.get(id); }
    public List<class_1297> entities() { return new ArrayList<>(entities.values()); }

    public class_1657 method_18470(UUID id) {
        return entities.get(id) instanceof class_1657 p ? p : null;
    }

    /** Adds the entity; refused, as in the game, when its UUID is already in the world. */
    public boolean method_8649(class_1297 e) {
        if (entities.containsKey(e.method_5667()) && !entities.get(e.method_5667()).method_31481()) return false;
        e.setWorld(this);
        entities.put(e.method_5667(), e);
        return true;
    }

    public void removeEntity(class_1297 e) {
        entities.remove(e.method_5667(), e);
    }

    public <T extends class_2394> int method_14199(T particle, double x, double y, double z, int count,
                                                  double dx, double dy, double dz, double speed) {
        particles.add(count + " " + class_7923.field_41180.method_10221(particle.method_10295())
                + String.format(java.util.Locale.ROOT, " at %.1f %.1f %.1f", x, y, z));
        // Returns the count asked for; the game returns how many players the particles were sent
        // to.
        return count;
    }

    /** One tick: time moves on, every entity ticks, removed ones leave. */
    public void tick() {
        time++;
        for (class_1297 e : entities()) if (!e.method_31481()) e.method_5773();
        entities.values().removeIf(class_1297::method_31481);
    }
}
