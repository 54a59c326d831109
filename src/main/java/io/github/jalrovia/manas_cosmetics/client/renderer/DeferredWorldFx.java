package io.github.jalrovia.manas_cosmetics.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_4587;
import net.minecraft.class_4597;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * Queues world-space passes (auras, particle FX and the like) so they can be replayed later in the
 * frame with the model-view matrix and pose captured when they were enqueued.
 */
public final class DeferredWorldFx {

    private DeferredWorldFx() {
    }

    /** A world-space FX pass to re-emit at the deferred point. */
    @FunctionalInterface
    public interface Draw {
        void render(class_4587 poseStack, class_4597 bufferSource);
    }

    /**
     * Holds copies of the matrices, so later changes to the live pose or model-view don't move the
     * replay.
     */
    private static final class Task {
        final Matrix4f modelView; // RenderSystem world modelview at enqueue time
        final Matrix4f pose;      // pose matrix
        final Matrix3f normal;    // normal matrix
        final Draw draw;

        Task(Matrix4f modelView, Matrix4f pose, Matrix3f normal, Draw draw) {
            this.modelView = modelView;
            this.pose = pose;
            this.normal = normal;
            this.draw = draw;
        }
    }

    // Single-threaded: enqueue + drain both run on the render thread, so this needs no synchronization.
    private static final List<Task> QUEUE = new ArrayList<>();

    /** True between {@link #beginFrame} and {@link #drain}. */
    private static boolean worldRenderActive = false;

    /** True between {@link #beginFrame} and {@link #drain}. */
    public static boolean isWorldRenderActive() {
        return worldRenderActive;
    }

    /** Marks the world render as active and resets the queue. */
    public static void beginFrame() {
        worldRenderActive = true;
        // Anything queued before this call is dropped undrawn. enqueue itself doesn't check
        // worldRenderActive.
        QUEUE.clear();
    }

    /**
     * Snapshots the current world modelview + {@code poseStack}'s current pose, and defers {@code draw}
     * until {@link #drain}, so the replay reproduces the exact world placement.
     */
    public static void enqueue(class_4587 poseStack, Draw draw) {
        class_4587.class_4665 last = poseStack.method_23760();
        QUEUE.add(new Task(new Matrix4f(RenderSystem.getModelViewMatrix()), new Matrix4f(last.method_23761()),
                new Matrix3f(last.method_23762()), draw));
    }

    /**
     * Replays every queued pass with its captured matrices, flushing {@code buffers} after each one, then
     * clears the queue and marks the world render inactive.
     */
    public static void drain(class_4597.class_4598 buffers) {
        try {
            // With null buffers the queued passes are discarded without drawing, but the state is
            // still reset.
            if (!QUEUE.isEmpty() && buffers != null) {
                Matrix4fStack mvStack = RenderSystem.getModelViewStack();
                // One scratch stack serves every pass. The push/pop keeps each draw's own pushes
                // from leaking into the next.
                class_4587 scratch = new class_4587();
                // A draw that calls enqueue while iterating would throw
                // ConcurrentModificationException.
                for (Task t : QUEUE) {
                    mvStack.pushMatrix();
                    mvStack.set(t.modelView);
                    RenderSystem.applyModelViewMatrix();
                    try {
                        scratch.method_22903();
                        // Overwrites the pushed entry so the draw starts from exactly the
                        // enqueue-time pose.
                        scratch.method_23760().method_23761().set(t.pose);
                        scratch.method_23760().method_23762().set(t.normal);
                        t.draw.render(scratch, buffers);
                        scratch.method_22909();
                        // Flush the pass while its own model-view matrix is still applied.
                        buffers.method_22993();
                    } finally {
                        // Restores the live model-view even if a draw throws, then re-applies it.
                        mvStack.popMatrix();
                        RenderSystem.applyModelViewMatrix();
                    }
                }
            }
        } finally {
            // Runs even when a draw throws. The exception still propagates after the reset.
            QUEUE.clear();
            worldRenderActive = false;
        }
    }
}
