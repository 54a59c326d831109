/*
 * Carries the set of cosmetic ids a player may use, serialised as a count followed by that many
 * strings. On the server, of() builds the set from the player's stored unlocks, the unlock-all
 * game rule and the free list. On the receiving side, the decoder rebuilds it as a fresh HashSet.
 */
package io.github.jalrovia.manas_cosmetics.network;

import io.github.jalrovia.manas_cosmetics.api.CosmeticDefinition;
import io.github.jalrovia.manas_cosmetics.core.CosmeticManager;
import io.github.jalrovia.manas_cosmetics.core.ManasGameRules;
import io.github.jalrovia.manas_cosmetics.data.PlayerCosmeticData;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * S2C packet: the server tells a client which cosmetics it is entitled to.
 */
public final class SyncUnlockedPayload implements class_8710 {

    public static final class_8710.class_9154<SyncUnlockedPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("manas_cosmetics", "sync_unlocked"));

    public static final class_9139<class_9129, SyncUnlockedPayload> STREAM_CODEC =
            class_9139.method_56437((buf, p) -> {
                buf.method_10804(p.unlocked.size());
                for (String id : p.unlocked) buf.method_10814(id);
            }, buf -> {
                // The count written first tells the decoder how many strings follow, and it also
                // presizes the set.
                int n = buf.method_10816();
                Set<String> set = new HashSet<>(n);
                for (int i = 0; i < n; i++) set.add(buf.method_19772());
                return new SyncUnlockedPayload(set);
            });

    private final Set<String> unlocked;

    public SyncUnlockedPayload(Set<String> unlocked) {
        this.unlocked = unlocked;
    }

    public Set<String> getUnlocked() {
        return unlocked;
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }

    /**
     * Builds a payload for the player, including the unlock-all master
     * switch and free cosmetics.
     */
    public static SyncUnlockedPayload of(class_3222 player) {
        // Copying the stored unlocks into a new set means the additions below do not change the
        // player's saved data.
        Set<String> effective = new HashSet<>(
                PlayerCosmeticData.of(player).getUnlocked());
        // When the unlock-all rule is on, every defined cosmetic id is added.
        if (ManasGameRules.isUnlockAll(player.method_5682())) {
            for (CosmeticDefinition def :
                    CosmeticManager.get().getAllDefinitions()) {
                effective.add(def.id());
            }
        }
        // Free ids are always added, whatever the rule says; the set ignores any that are already
        // present.
        effective.addAll(CosmeticManager.get().getFreeIds());
        return new SyncUnlockedPayload(effective);
    }
}
