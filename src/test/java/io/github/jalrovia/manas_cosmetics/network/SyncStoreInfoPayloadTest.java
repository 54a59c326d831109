/*
 * Builds a SyncStoreInfoPayload after CosmeticManagerTest.start and one saved kit, encodes it into
 * a fresh buffer and decodes it back. The result must equal what was sent and carry halo's store
 * link and kit source.
 */
package io.github.jalrovia.manas_cosmetics.network;

import static org.junit.jupiter.api.Assertions.*;

import io.github.jalrovia.manas_cosmetics.core.CosmeticManagerTest;
import io.github.jalrovia.manas_cosmetics.core.KitManager;
import io.netty.buffer.Unpooled;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_9129;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SyncStoreInfoPayloadTest {

    @Test
    void storeInfoSurvivesTheWire(@TempDir Path run) throws Exception {
        CosmeticManagerTest.start(run);
        // The kit lists halo, so halo's sources gain an entry naming the kit.
        KitManager.get().saveKit("vip", "VIP", List.of("manas_cosmetics:halo"), List.of(), 0);
        SyncStoreInfoPayload sent = SyncStoreInfoPayload.build();
        class_9129 buf = new class_9129(Unpooled.buffer());
        SyncStoreInfoPayload.STREAM_CODEC.encode(buf, sent);
        SyncStoreInfoPayload got = SyncStoreInfoPayload.STREAM_CODEC.decode(buf);
        assertEquals("https://shop.example/halo", got.cosmeticStoreUrls().get("manas_cosmetics:halo"));
        assertEquals(List.of("Kit: VIP"), got.sources().get("manas_cosmetics:halo"));
        assertEquals(sent, got);
        // No bytes left shows decode reads exactly what encode wrote.
        assertEquals(0, buf.readableBytes());
    }
}
