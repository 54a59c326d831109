package io.github.jalrovia.manas_cosmetics.client;

import dev.architectury.networking.NetworkManager;

import io.github.jalrovia.manas_cosmetics.client.gui.CrateBuilderScreen;
import io.github.jalrovia.manas_cosmetics.client.gui.KitBuilderScreen;
import io.github.jalrovia.manas_cosmetics.network.CrateBuilderPayloads;
import io.github.jalrovia.manas_cosmetics.network.EditTransformPayloads;
import io.github.jalrovia.manas_cosmetics.network.KitBuilderPayloads;

import java.util.function.Function;

import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Client setup shared by both loaders: the receivers of the server's payloads. */
public final class ManasCosmticsClient {
    private ManasCosmticsClient() {}

    public static void init() {
        opens(CrateBuilderPayloads.OpenCrateBuilderS2CPayload.TYPE, CrateBuilderPayloads.OpenCrateBuilderS2CPayload.STREAM_CODEC, CrateBuilderScreen::new);
        opens(KitBuilderPayloads.OpenKitBuilderS2CPayload.TYPE, KitBuilderPayloads.OpenKitBuilderS2CPayload.STREAM_CODEC, KitBuilderScreen::new);
        NetworkManager.registerReceiver(NetworkManager.Side.S2C, EditTransformPayloads.SyncPersonalTransformsPayload.TYPE,
                EditTransformPayloads.SyncPersonalTransformsPayload.STREAM_CODEC,
                (p, ctx) -> ctx.queue(() -> PersonalTransforms.sync(p.targetPlayer(), p.overrides())));
    }

    /** A payload that opens a screen; the screen is built and shown on the client thread. */
    private static <T extends class_8710> void opens(class_8710.class_9154<T> type, class_9139<? super class_9129, T> codec,
                                                    Function<T, class_437> screen) {
        NetworkManager.registerReceiver(NetworkManager.Side.S2C, type, codec,
                (p, ctx) -> ctx.queue(() -> class_310.method_1551().method_1507(screen.apply(p))));
    }
}
