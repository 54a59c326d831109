package io.github.jalrovia.manas_cosmetics.client.renderer;

import io.github.jalrovia.manas_cosmetics.core.bbmodel.BBModelData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Cross-fades between animation changes so switching clips does not snap the pose. Returns a
 * {@link Blend} describing the previous clip (blended out over a short window) and the new clip (blend
 * weight). Keyed by a caller-supplied string so each tracked user keeps its own transitions independently.
 */
public final class AnimationTransitionTracker {

    /** Length of the cross-fade, in the animation clock's seconds. */
    public static final float DURATION_SECONDS = 0.2f;

    /**
     * Per-key state. from is non-null only while a cross-fade is still running.
     */
    private static final class Entry {
        BBModelData.Animation from;
        BBModelData.Animation to;
        float startTime;
        long lastAccessMillis;
    }

    /** Where to sample each clip and how to mix them. */
    public record Blend(BBModelData.Animation from, BBModelData.Animation to, float alpha) {
        /** True while the previous clip still contributes to the pose. */
        public boolean blending() {
            return from != null && from != to && alpha < 1.0f;
        }
    }

    /**
     * Plain HashMap with no locking, so resolve, eviction and clear must all run on the same
     * thread.
     */
    private static final Map<String, Entry> DATA = new HashMap<>();
    private static final long STALE_MILLIS = 5_000L;
    private static final int EVICT_THRESHOLD = 256;

    private AnimationTransitionTracker() {
    }

    /**
     * Updates the transition state for {@code key} and returns the blend to apply this frame. When the
     * target animation switches, the previous animation fades out and the new one fades in over
     * {@link #DURATION_SECONDS}; once settled, {@link Blend#blending()} is false and callers should take
     * the single-clip fast path.
     */
    public static Blend resolve(String key, BBModelData.Animation target, float animTime) {
        // No state is read or written here, and the result is a settled single clip at alpha 1,
        // whose clips may both be null.
        if (key == null || target == null) {
            return new Blend(target, target, 1f);
        }
        Entry e = DATA.computeIfAbsent(key, k -> new Entry());
        e.lastAccessMillis = System.currentTimeMillis();
        if (e.to == null) {
            e.from = null;
            e.to = target;
            e.startTime = animTime;
        } else if (target != e.to) {
            // Reached on any change of instance (identity, not equality), so a different Animation
            // object with the same content still restarts the fade.
            e.from = e.to;
            e.to = target;
            e.startTime = animTime;
        }
        // Guard against a clock reset so we never blend against a future timestamp.
        if (animTime < e.startTime) {
            e.startTime = animTime;
        }
        // Example: a switch at animTime 3.0 sampled at 3.1 gives 0.1 / 0.2 = 0.5. From 3.2 onward
        // alpha clamps to 1.
        float alpha = Math.min(1f, (animTime - e.startTime) / DURATION_SECONDS);
        if (alpha >= 1f) {
            // Transition complete — drop the outgoing clip so we take the single-clip path next frame.
            e.from = null;
        }
        // Runs after this key's access time is refreshed, so the entry being returned is never the
        // one evicted.
        maybeEvict();
        return new Blend(e.from, e.to, alpha);
    }

    private static void maybeEvict() {
        // Nothing is scanned until the map holds more than 256 keys. Even then, only keys unseen
        // for over 5 s are dropped, so the map can stay above the threshold when all keys are
        // live.
        if (DATA.size() <= EVICT_THRESHOLD) {
            return;
        }
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, Entry>> it = DATA.entrySet().iterator();
        while (it.hasNext()) {
            if (now - it.next().getValue().lastAccessMillis > STALE_MILLIS) {
                it.remove();
            }
        }
    }

    /** Drops all transition state. */
    public static void clear() {
        DATA.clear();
    }
}
