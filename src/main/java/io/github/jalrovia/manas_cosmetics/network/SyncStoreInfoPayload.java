/*
 * Gathers store links and reward sources from the cosmetic, kit and crate managers into one
 * record, and defines how that record is written to and read from the network buffer. build()
 * reads the managers' state at the moment it is called, so each payload is a snapshot. The stream
 * codec then writes the three fields in a fixed order, and the decoding lambda reads them back in
 * that same order.
 */
package io.github.jalrovia.manas_cosmetics.network;

import io.github.jalrovia.manas_cosmetics.api.CosmeticDefinition;
import io.github.jalrovia.manas_cosmetics.core.CosmeticManager;
import io.github.jalrovia.manas_cosmetics.core.Crate;
import io.github.jalrovia.manas_cosmetics.core.CrateManager;
import io.github.jalrovia.manas_cosmetics.core.Kit;
import io.github.jalrovia.manas_cosmetics.core.KitManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Carries the global store URL, the store URL of each store-linked cosmetic,
 * and each cosmetic's reward sources (kits and crates that contain it).
 */
public record SyncStoreInfoPayload(String globalStoreUrl, Map<String, String> cosmeticStoreUrls,
                                   Map<String, List<String>> sources) implements class_8710 {
    public static final class_8710.class_9154<SyncStoreInfoPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("manas_cosmetics", "sync_store_info"));

    /**
     * Fields are written as the global URL, then the URL map, then the sources map, whose values
     * are string lists. The decoder must read them in exactly this order, or every later field
     * would be misparsed.
     */
    public static final class_9139<class_9129, SyncStoreInfoPayload> STREAM_CODEC =
            class_9139.method_56437((buf, p) -> {
                buf.method_10814(p.globalStoreUrl());
                buf.method_34063(p.cosmeticStoreUrls(), class_2540::method_10814, class_2540::method_10814);
                buf.method_34063(p.sources(), class_2540::method_10814,
                        (b, list) -> b.method_34062(list, class_2540::method_10814));
            }, buf -> new SyncStoreInfoPayload(
                    buf.method_19772(),
                    buf.method_34067(class_2540::method_19772, class_2540::method_19772),
                    buf.method_34067(class_2540::method_19772, b -> b.method_34066(class_2540::method_19772))));

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }

    public static SyncStoreInfoPayload build() {
        // The TreeMap keeps cosmetic ids sorted. Kits are scanned before crates, so each list puts
        // its kit entries first. For example, a cosmetic in kit Starter and crate Gold maps to
        // [Kit: Starter, Crate: Gold], and a cosmetic in neither gets no entry.
        Map<String, List<String>> sources = new TreeMap<>();
        for (Kit kit : KitManager.get().all()) {
            for (String cosmeticId : kit.cosmeticIds()) {
                sources.computeIfAbsent(cosmeticId, k -> new ArrayList<>()).add("Kit: " + kit.displayName());
            }
        }
        for (Crate crate : CrateManager.get().all()) {
            // A crate's cosmetics come from CrateManager.resolvePool, not from the crate object
            // directly.
            for (String cosmeticId : CrateManager.get().resolvePool(crate)) {
                sources.computeIfAbsent(cosmeticId, k -> new ArrayList<>()).add("Crate: " + crate.displayName());
            }
        }
        Map<String, String> storeUrls = new TreeMap<>();
        for (CosmeticDefinition def : CosmeticManager.get().getAllDefinitions()) {
            // Only cosmetics whose storeUrl Optional is present get an entry; all others are left
            // out of the map.
            CosmeticManager.get().storeUrl(def.id()).ifPresent(url -> storeUrls.put(def.id(), url));
        }
        // When no config is loaded, the global URL falls back to an empty string rather than null.
        String globalStoreUrl = CosmeticManager.get().config() != null
                ? CosmeticManager.get().config().storeUrl() : "";
        return new SyncStoreInfoPayload(globalStoreUrl, storeUrls, sources);
    }
}
