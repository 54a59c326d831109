package io.github.jalrovia.manas_cosmetics.client.renderer;

import io.github.jalrovia.manas_cosmetics.api.AuraSpec;
import io.github.jalrovia.manas_cosmetics.api.CosmeticDefinition;
import io.github.jalrovia.manas_cosmetics.client.AuraClientConfig;
import io.github.jalrovia.manas_cosmetics.client.PreviewRenderContext;
import io.github.jalrovia.manas_cosmetics.client.renderer.aura.AuraMotionTracker;
import io.github.jalrovia.manas_cosmetics.client.renderer.aura.AuraParticleType;
import io.github.jalrovia.manas_cosmetics.client.renderer.aura.ResolvedAura;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.jetbrains.annotations.Nullable;

/**
 * Public entry point for the procedural aura. Composes the resolve → LOD/budget → motion-sample →
 * draw pipeline around the resolved aura's style.
 */
public final class AuraRenderer {

    private AuraRenderer() {}

    // --- resolved aura cache -------------------------------------------------

    private static final Map<String, ResolvedAura> RESOLVED = new ConcurrentHashMap<>();
    /**
     * volatile so a default built on one thread is fully visible to others. Concurrent first calls
     * may each build one, and the last write is kept.
     */
    private static volatile ResolvedAura DEFAULT_AURA;

    // --- reusable scratch ----------------------------------------------------

    private static final float[] VELOCITY = new float[3];

    // --- frame budget state --------------------------------------------------

    /** Last frame stamp; when the resolved stamp changes, {@link #budgetUsed} resets. */
    private static long lastFrameStamp = Long.MIN_VALUE;
    /** Total particles emitted in the current frame across all auras (after LOD scaling). */
    private static int budgetUsed = 0;
    /** Players charged under {@link #lastFrameStamp}. */
    private static final Set<UUID> chargedThisFrame = new HashSet<>();

    /** Distance threshold for LOD scaling. Within this, full count; beyond, linear falloff to LOD_MIN. */
    private static final float LOD_NEAR = 16.0f;
    private static final float LOD_FAR = 64.0f;
    /**
     * Example: at 40 blocks t = (40 - 16) / 48 = 0.5, so the scale is 1 - 0.75 × 0.5 = 0.625. At
     * 64 blocks and beyond it stays 0.25.
     */
    private static final float LOD_MIN = 0.25f;

    /** Local-player aura minimum so first-person sees something even when the frame budget is exhausted. */
    private static final int LOCAL_MIN_PARTICLES = 32;

    /**
     * Convenience overload: draws the default aura with no cosmetic and no player. Cosmetic-driven callers
     * should use {@link #render(class_4587, class_4597, int, float, CosmeticDefinition, class_1657, float)}.
     *
     * @param packedLight the packed light (sky4 << 20 | block4 << 4); 15728880 = full bright
     * @param animTime    animation time passed on to the aura style
     */
    public static void render(class_4587 poseStack,
                              class_4597 bufferSource,
                              int packedLight,
                              float animTime) {
        // With a null player, LOD, the frame budget and motion sampling are all skipped, and the
        // aura's full count is drawn.
        render(poseStack, bufferSource, packedLight, animTime, null, null, 0f);
    }

    /** Cosmetic-aware entry point: resolves the aura from {@code def} + applies LOD/budget for {@code player}. */
    public static void render(class_4587 poseStack,
                              class_4597 bufferSource,
                              int packedLight,
                              float animTime,
                              @Nullable CosmeticDefinition def,
                              @Nullable class_1657 player,
                              float partialTick) {
        render(poseStack, bufferSource, packedLight, animTime, def, player, partialTick, null);
    }

    /**
     * Full entry point with optional explicit velocity override. When {@code velocityOverride} is
     * non-null (3 floats × {x, y, z} in world space) it is sent to the style instead of consulting
     * {@link AuraMotionTracker}.
     */
    public static void render(class_4587 poseStack,
                              class_4597 bufferSource,
                              int packedLight,
                              float animTime,
                              @Nullable CosmeticDefinition def,
                              @Nullable class_1657 player,
                              float partialTick,
                              @Nullable float[] velocityOverride) {
        // Skip the local player's own aura in first person when the toggle is on, except in the preview.
        if (player != null && player.method_7340()
                && AuraClientConfig.hideOwnAuraFirstPerson
                && !PreviewRenderContext.isActive()
                && class_310.method_1551().field_1690.method_31044().method_31034()) {
            // Returns before the budget is touched, so a hidden own aura leaves the whole budget
            // for other players.
            return;
        }

        // Resolved first because both the count and the motion flag come from the resolved aura.
        ResolvedAura aura = resolve(def);

        // LOD scaling (skipped when no player is given).
        int count = aura.count;
        if (player != null) {
            // Even the local player can get 0 here when aura.count is 0.
            count = applyLodAndBudget(aura, player, partialTick);
            if (count <= 0) return; // budget exhausted
        }

        float vx, vy, vz;
        // The override wins even with a null player or a zero motionResponse, and it must hold at
        // least three elements.
        if (velocityOverride != null) {
            vx = velocityOverride[0];
            vy = velocityOverride[1];
            vz = velocityOverride[2];
        } else if (player != null && aura.motionResponse > 0f) {
            // VELOCITY is one shared scratch array rewritten on every call, so it is copied to
            // locals immediately.
            AuraMotionTracker.sample(player, VELOCITY);
            vx = VELOCITY[0];
            vy = VELOCITY[1];
            vz = VELOCITY[2];
        } else {
            vx = vy = vz = 0f;
        }

        // Emissive override: full bright light independent of the given light, so the aura always glows.
        int light = aura.emissive ? 15728880 : packedLight;
        // ensureTexture returns the location at once, while the upload itself is scheduled through
        // mc.execute.
        class_4588 buf = bufferSource.getBuffer(AuraRenderTypes.auraTranslucent(ensureTexture(aura.particle)));
        aura.style.render(buf, poseStack.method_23760(), light, animTime, aura, count, vx, vy, vz);
    }

    /** Resolves an aura for {@code def}, caching by id. Null definition → cached default aura. */
    private static ResolvedAura resolve(@Nullable CosmeticDefinition def) {
        // The default is never stored in RESOLVED, so clearCaches and invalidate leave it in
        // place.
        if (def == null) {
            ResolvedAura fallback = DEFAULT_AURA;
            if (fallback == null) {
                fallback = new ResolvedAura(AuraSpec.DEFAULT);
                DEFAULT_AURA = fallback;
            }
            return fallback;
        }
        // Keyed by id only, so a changed aura spec for the same id keeps the old ResolvedAura
        // until invalidate or clearCaches.
        return RESOLVED.computeIfAbsent(def.id(), k -> new ResolvedAura(def.effectiveAuraSpec()));
    }

    /**
     * Applies distance LOD and the per-frame budget for this aura emit. Returns 0 when the budget is
     * spent (skip the emit). The frame stamp combines game time and partial tick, so the budget resets
     * whenever either changes, or when a player already charged under the stamp comes again.
     */
    private static int applyLodAndBudget(ResolvedAura aura, class_1657 player, float partialTick) {
        boolean local = player.method_7340();
        float distanceScale = 1.0f;
        // The local player always keeps distanceScale 1.
        if (!local) {
            class_4184 cam = class_310.method_1551().field_1773.method_19418();
            // With no camera the aura draws at full scale.
            if (cam != null) {
                double dx = player.method_23317() - cam.method_19326().field_1352;
                double dy = player.method_23318() - cam.method_19326().field_1351;
                double dz = player.method_23321() - cam.method_19326().field_1350;
                float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (dist > LOD_NEAR) {
                    float t = Math.min(1f, (dist - LOD_NEAR) / (LOD_FAR - LOD_NEAR));
                    distanceScale = 1f - (1f - LOD_MIN) * t;
                }
            }
        }

        // Reset the frame budget at the start of each new frame. Stamp = game time in ticks +
        // partialTick × 1024 fixed-point fraction so two calls inside the same frame compare equal.
        long stamp = player.method_37908().method_8510() * 1024L + (long) (partialTick * 1024f);
        // Budget state is static and shared by every aura. The first call to see a new stamp
        // resets it for all. A paused or frozen game keeps its stamp, so a player charged again
        // under the same stamp marks a new frame too.
        if (stamp != lastFrameStamp || !chargedThisFrame.add(player.method_5667())) {
            lastFrameStamp = stamp;
            budgetUsed = 0;
            chargedThisFrame.clear();
            chargedThisFrame.add(player.method_5667());
        }

        // Example: count 200, distanceScale 0.625 and quality 1 give round(125) = 125.
        int desired = Math.round(aura.count * distanceScale * AuraClientConfig.quality);
        // The floor at 0 matters because the local minimum below can push budgetUsed past
        // frameBudget.
        int remaining = Math.max(0, AuraClientConfig.frameBudget - budgetUsed);
        int count = Math.min(desired, remaining);
        // Local player keeps a minimum emission so first-person sees something even when other players
        // claim the entire remaining budget this frame.
        if (local) count = Math.max(count, Math.min(LOCAL_MIN_PARTICLES, aura.count));
        // The local minimum is charged even when it exceeds the budget, so later auras this frame
        // get nothing.
        budgetUsed += count;
        return count;
    }

    // --- cache lifecycle -----------------------------------------------------

    /** Drops the resolved-aura + motion caches. */
    public static void clearCaches() {
        // DEFAULT_AURA and PARTICLE_TEXTURES are kept.
        RESOLVED.clear();
        AuraMotionTracker.clear();
    }

    /** Forget a single cosmetic's cached aura. */
    public static void invalidate(String cosmeticId) {
        // Motion tracker state for this cosmetic is kept.
        RESOLVED.remove(cosmeticId);
    }

    // --- dynamic particle textures (lazy-registered, runtime-generated) -----

    private static final Map<AuraParticleType, class_2960> PARTICLE_TEXTURES
            = new EnumMap<>(AuraParticleType.class);

    /**
     * Generates (and uploads) the 32×32 per-shape particle texture on first use and caches its
     * location.
     */
    private static class_2960 ensureTexture(AuraParticleType type) {
        // An EnumMap without locking. The location is cached before the upload runs, so each shape
        // is generated at most once.
        return PARTICLE_TEXTURES.computeIfAbsent(type, t -> {
            class_2960 loc = class_2960.method_60655("manas_cosmetics", "dynamic/aura_particle_" + t.id());
            // Build and register the texture on the client thread.
            class_310 mc = class_310.method_1551();
            mc.execute(() -> {
                final int N = 32;
                class_1011 img = new class_1011(N, N, false);
                // For N = 32, c = 15.5, so x = 0 maps to u = -1 and x = 31 maps to u = +1.
                float c = (N - 1) * 0.5f;
                for (int y = 0; y < N; y++) {
                    for (int x = 0; x < N; x++) {
                        float u = (x - c) / c;
                        float v = (y - c) / c;
                        // The shape's alpha is clamped to [0, 1] before the byte conversion. For
                        // example, 0.5 becomes 128.
                        float a = Math.max(0f, Math.min(1f, t.alpha(u, v)));
                        int ai = Math.round(a * 255f);
                        // The texel is always white in RGB, so the shape lives only in the top
                        // alpha byte and tint comes from the vertex colour.
                        int rgba = (ai << 24) | 0xFFFFFF;
                        img.method_4305(x, y, rgba);
                    }
                }
                class_1043 dyn = new class_1043(img);
                mc.method_1531().method_4616(loc, dyn);
            });
            return loc;
        });
    }
}
