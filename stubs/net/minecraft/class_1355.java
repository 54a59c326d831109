// Stand-in for Minecraft's GoalSelector (intermediary class_1355): each tick, running goals that
// should not continue stop; then each idle goal, in priority order, starts when it can and no
// running goal of the same or better priority holds one of its controls (worse ones are
// stopped); then running goals tick.
package net.minecraft;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class class_1355 {
    private final List<Entry> goals = new ArrayList<>();

    private static final class Entry {
        final int priority;
        final class_1352 goal;
        boolean running;

        Entry(int priority, class_1352 goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }

    public void method_6277(int priority, class_1352 goal) {
        goals.add(new Entry(priority, goal));
        goals.sort(Comparator.comparingInt(e -> e.priority));
    }

    /**
     * The whole selection runs every tick, while the game re-checks which goals start only on
     * alternate ticks.
     */
    public void method_6275() {
        for (Entry e : goals) if (e.running && !e.goal.method_6266()) stop(e);
        for (Entry e : goals) {
            if (e.running) continue;
            List<Entry> rivals = new ArrayList<>();
            boolean blocked = false;
            for (Entry r : goals) {
                if (r == e || !r.running || r.goal.method_6271().stream().noneMatch(e.goal.method_6271()::contains)) continue;
                if (r.priority <= e.priority) blocked = true;
                else rivals.add(r);
            }
            if (blocked || !e.goal.method_6264()) continue;
            rivals.forEach(this::stop);
            e.running = true;
            e.goal.method_6269();
        }
        for (Entry e : goals) if (e.running) e.goal.method_6268();
    }

    private void stop(Entry e) {
        e.running = false;
        e.goal.method_6270();
    }
}
