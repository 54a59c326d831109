/*
 * A one-field server-to-player payload whose codec writes a single flag and reads it back. TYPE
 * names the sync_pet_collision channel.
 */
package io.github.jalrovia.manas_cosmetics.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * S2C: the pet-collision preference. {@code true} = pets collide with players,
 * {@code false} = they don't.
 */
public record SyncPetCollisionPayload(boolean playerCollision) implements class_8710 {
    public static final class_8710.class_9154<SyncPetCollisionPayload> TYPE = new class_8710.class_9154<>(
            class_2960.method_60655("manas_cosmetics", "sync_pet_collision"));
    /**
     * The whole wire form is that one boolean, so this packet sends nothing else about pets.
     */
    public static final class_9139<class_9129, SyncPetCollisionPayload> STREAM_CODEC =
            class_9139.method_56437((buf, p) -> buf.method_52964(p.playerCollision()),
                    buf -> new SyncPetCollisionPayload(buf.readBoolean()));

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
