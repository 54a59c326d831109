package io.github.jalrovia.manas_cosmetics.client.renderer.aura;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1657;

/**
 * Smoothed per-player velocity estimator for the aura renderers' motion response.
 *
 * <p>The aura renderers are stateless (don't tick), but motion-accelerated particles need the
 * wearer's *smoothed* velocity. This container tracks it per-player (keyed by UUID) and updates
 * <em>at most once per game tick</em>, so many render passes of the same tick all read the same
 * smooth value instead of re-sampling a noisy per-frame position delta.
 *
 * <p>The smoothing lives here, in one place: each new tick does
 *
 * <pre>{@code
 * smoothed = smoothed * SMOOTHING + instantVelocity * (1 - SMOOTHING),  SMOOTHING = 0.75
 * }</pre>
 *
 * so the effective time constant is ~4 ticks. Layering a second EMA on top in a renderer would
 * double-filter the motion.
 */
public final class AuraMotionTracker {

    /** EMA factor applied once per tick. */
    private static final float SMOOTHING = 0.75F;

    /** Drop an entry if a player hasn't been observed for this many ticks. */
    private static final int STALE_TICKS = 100;

    /** Sweep stale entries when the map grows past this. */
    private static final int EVICT_THRESHOLD = 128;

    /** Per-player smoothed-velocity state. Mutable to avoid allocating in the render path. */
    private static final class Entry {
        float vx, vy, vz;
        /**
         * Long.MIN_VALUE makes the first sample of a new entry advance the filter.
         */
        long lastTick = Long.MIN_VALUE;
    }

    /**
     * Keyed by player UUID. Entries leave only through evictStale or clear, so the map keeps
     * growing until it passes EVICT_THRESHOLD.
     */
    private static final Map<UUID, Entry> DATA = new HashMap<>();

    private AuraMotionTracker() {}

    /**
     * Writes the player's smoothed world-space velocity into {@code out[0..2]}
     * (x, y, z blocks/tick), advancing the filter at most one step per game tick.
     *
     * <p>Cheap to call every frame: only the first call in a given tick advances the EMA, so all
     * readers within that tick see the identical value.
     */
    public static void sample(class_1657 player, float[] out) {
        Entry e = DATA.computeIfAbsent(player.method_5667(), k -> new Entry());
        long now = player.method_37908().method_8510();
        // Any different tick, including a counter that jumps backwards, advances exactly one step.
        // Starting from zero, a steady 0.2 blocks/tick reads 0.05, 0.0875 and about 0.116 over the
        // first three ticks.
        if (now != e.lastTick) {
            // Instantaneous velocity from this tick's position delta (blocks per game tick).
            float ivx = (float) (player.method_23317() - player.field_6014);
            float ivy = (float) (player.method_23318() - player.field_6036);
            float ivz = (float) (player.method_23321() - player.field_5969);
            // One EMA step per game tick.
            e.vx = e.vx * SMOOTHING + ivx * (1.0F - SMOOTHING);
            e.vy = e.vy * SMOOTHING + ivy * (1.0F - SMOOTHING);
            e.vz = e.vz * SMOOTHING + ivz * (1.0F - SMOOTHING);
            e.lastTick = now;
            // This runs after this entry's lastTick is set, so the caller's own entry is never
            // dropped. While every entry stays fresh, the sweep repeats on each new tick.
            if (DATA.size() > EVICT_THRESHOLD) evictStale(now);
        }
        // out must hold at least three floats.
        out[0] = e.vx;
        out[1] = e.vy;
        out[2] = e.vz;
    }

    private static void evictStale(long now) {
        Iterator<Map.Entry<UUID, Entry>> it = DATA.entrySet().iterator();
        while (it.hasNext()) {
            // An entry last seen at a later tick than now has a negative age and is kept.
            if (now - it.next().getValue().lastTick > STALE_TICKS) it.remove();
        }
    }

    /** Drop all tracked state. */
    public static void clear() {
        // The next sample for each player starts again from zero velocity.
        DATA.clear();
    }
}
