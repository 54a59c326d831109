/*
 * Renders a pet cosmetic entity by finding its owner, reading the owner's equipped PET id and that
 * id's definition from ClientCosmeticModelCache. It then draws either a vanilla mob through
 * MobPetRenderer or the cosmetic model through BBModelRenderer. For models it keeps a per-pet
 * clock, so clip time restarts at zero whenever the pet's motion state changes, and it passes a
 * per-pet transition key so clip changes blend. Nothing is drawn when no owner, equipped id or
 * definition is found.
 */
package io.github.jalrovia.manas_cosmetics.client.renderer;

import io.github.jalrovia.manas_cosmetics.api.CosmeticDefinition;
import io.github.jalrovia.manas_cosmetics.api.CosmeticSlot;
import io.github.jalrovia.manas_cosmetics.client.ClientCosmeticState;
import io.github.jalrovia.manas_cosmetics.core.bbmodel.BBModelData;
import io.github.jalrovia.manas_cosmetics.core.bbmodel.PlayerAnimContext;
import io.github.jalrovia.manas_cosmetics.entity.PetCosmeticEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5617;
import net.minecraft.class_7833;
import net.minecraft.class_897;

import org.joml.Quaternionf;

/**
 * Draws a pet cosmetic entity: its cosmetic's model, or the vanilla mob its definition names. The
 * server does not send the pet's cosmetic id; a pet's UUID follows from its owner's
 * ({@link PetCosmeticEntity#petUuidFor}), so the id is the owner's equipped PET.
 */
public class PetCosmeticRenderer extends class_897<PetCosmeticEntity> {

    /** Per pet: the motion state last drawn and when it began, so a clip starts from its first frame. */
    private static final Map<UUID, Clock> CLOCKS = new HashMap<>();

    /**
     * state is the motion state being played; start is the pet time, in seconds, at which it
     * began.
     */
    private record Clock(String state, float start) {}

    public PetCosmeticRenderer(class_5617.class_5618 ctx) {
        super(ctx);
    }

    @Override
    public void method_3936(PetCosmeticEntity pet, float yaw, float tickDelta, class_4587 ps, class_4597 buffers, int light) {
        UUID owner = ownerOf(pet.method_5667());
        // A null owner means no known player maps to this pet's UUID.
        String id = owner == null ? null : ClientCosmeticState.get().getEquippedForPlayer(owner, CosmeticSlot.PET).orElse(null);
        ClientCosmeticModelCache cache = ClientCosmeticModelCache.get();
        CosmeticDefinition def = id == null ? null : cache.getDefinition(id).orElse(null);
        if (def == null) return;
        float bodyYaw = class_3532.method_17821(tickDelta, pet.field_6220, pet.field_6283);
        ps.method_22903();
        // An empty mob type counts as none, and the model path is used.
        if (def.mobType() != null && !def.mobType().isEmpty()) {
            class_1657 ownerEntity = pet.method_37908().method_18470(owner);
            // The mob path needs the owner entity to be present in the pet's world; without it
            // nothing is drawn this frame.
            if (ownerEntity != null) {
                // The mob path uses only the definition's vertical offset; the scale goes to
                // MobPetRenderer and the rotation is not applied.
                ps.method_46416(0, def.offset()[1] / 16.0f, 0);
                MobPetRenderer.render(ownerEntity, def.mobType(), def.scale(), bodyYaw, tickDelta, ps, buffers, light);
            }
        } else {
            BBModelData model = cache.getModel(id).orElse(null);
            if (model != null) {
                class_2960[] textures = CosmeticLayer.getOrUploadTextures(id, model);
                // The model is turned by 180 minus the body yaw before the definition's own
                // transform is applied.
                ps.method_22907(class_7833.field_40716.rotationDegrees(180.0f - bodyYaw));
                applyDefTransform(ps, def);
                // The pet's age plus the partial tick, divided by 20.
                float now = (pet.field_6012 + tickDelta) / 20.0f;
                PlayerAnimContext ctx = PlayerAnimContext.fromEntity(pet, now);
                Clock clock = CLOCKS.get(pet.method_5667());
                // The clock restarts on a state change, or when its start lies after now, which
                // happens if the pet's age goes back. Example: the state switches at now = 12.3,
                // so clip time is 0 then and 0.5 at now = 12.8.
                if (clock == null || !clock.state().equals(ctx.state()) || clock.start() > now) {
                    clock = new Clock(ctx.state(), now);
                    CLOCKS.put(pet.method_5667(), clock);
                }
                // The key is unique per pet, so each pet blends its own clip changes.
                BBModelRenderer.render(ps, buffers, light, model, textures, now - clock.start(), ctx, null, 0f,
                        "pet:" + pet.method_5667());
            }
        }
        ps.method_22909();
    }

    private static UUID ownerOf(UUID pet) {
        // A linear scan over every known player, deriving each one's pet UUID through petUuidFor;
        // the first match wins.
        for (UUID player : ClientCosmeticState.get().getPlayers())
            if (PetCosmeticEntity.petUuidFor(player).equals(pet)) return player;
        return null;
    }

    /** The definition's offset (model units), scale, then X, Y, Z rotation (degrees). */
    public static void applyDefTransform(class_4587 ps, CosmeticDefinition def) {
        float[] o = def.offset(), s = def.scale(), r = def.rotation();
        // The offset is applied before the scale, so it is not scaled; model units become blocks
        // by dividing by 16.
        ps.method_22904(o[0] / 16.0, o[1] / 16.0, o[2] / 16.0);
        ps.method_22905(s[0], s[1], s[2]);
        // Zero angles are skipped.
        if (r[0] != 0f) ps.method_22907(new Quaternionf().rotateX((float) Math.toRadians(r[0])));
        if (r[1] != 0f) ps.method_22907(new Quaternionf().rotateY((float) Math.toRadians(r[1])));
        if (r[2] != 0f) ps.method_22907(new Quaternionf().rotateZ((float) Math.toRadians(r[2])));
    }

    /** Forgets every pet's clip clock (a new registry may bring other clips). */
    public static void clearAnimState() {
        // CLOCKS is emptied only here; otherwise entries for pets that are gone stay.
        CLOCKS.clear();
    }
}
