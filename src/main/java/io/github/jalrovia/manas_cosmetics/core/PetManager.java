package io.github.jalrovia.manas_cosmetics.core;

import io.github.jalrovia.manas_cosmetics.api.CosmeticDefinition;
import io.github.jalrovia.manas_cosmetics.api.CosmeticSlot;
import io.github.jalrovia.manas_cosmetics.data.PlayerCosmeticData;
import io.github.jalrovia.manas_cosmetics.entity.EntityRegistry;
import io.github.jalrovia.manas_cosmetics.entity.PetCosmeticEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public final class PetManager {
    private static final PetManager INSTANCE = new PetManager();

    private static final int RECONCILE_INTERVAL = 20;
    private static final double LEASH_DIST = 64.0;
    /** Distance past which the recall timer starts counting. */
    private static final double RECALL_DIST = 30.0;
    /** Consecutive seconds the pet must stay beyond {@link #RECALL_DIST} before it auto-recalls. */
    private static final int RECALL_SECONDS = 15;

    private int sinceLastReconcile;

    /** How long each owner's pet has been continuously out of range (seconds). */
    private final Map<UUID, Integer> secondsOutOfRange = new HashMap<>();

    private PetManager() {}

    public static PetManager get() {
        return INSTANCE;
    }

    /**
     * Best-effort find of an owner's pet by its deterministic UUID. Checks the owner's current world
     * first, then falls back to a scan of the other loaded worlds.
     */
    public @Nullable PetCosmeticEntity findPet(class_3222 player) {
        MinecraftServer server = player.method_5682();
        if (server == null) return null;
        // The lookup uses the id derived from the owner's id, not a stored reference, so it works
        // in any world.
        UUID petUuid = PetCosmeticEntity.petUuidFor(player.method_5667());

        // The owner's own world is checked first so the common case skips the scan of every world.
        // The scan below re-checks this world, which simply misses again.
        if (player.method_51469().method_14190(petUuid) instanceof PetCosmeticEntity pet && !pet.method_31481())
            return pet; // fast path — same world

        for (class_3218 level : server.method_3738())
            if (level.method_14190(petUuid) instanceof PetCosmeticEntity p && !p.method_31481())
                return p; // found it in another world
        return null;
    }

    /**
     * Re-spawns (or removes) a player's pet so the world matches their equipped CURRENT state. Safe to
     * call any time the pet state changes. Server-side.
     */
    public void reconcile(class_3222 player) {
        Optional<String> equipped = PlayerCosmeticData.of(player).getEquipped(CosmeticSlot.PET);
        if (equipped.isEmpty() || !isSpawnAllowed(player.method_51469())) {
            despawn(player);
            return;
        }
        PetCosmeticEntity pet = findPet(player);
        if (pet == null || pet.method_37908() != player.method_37908() || !pet.getCosmeticId().equals(equipped.get()))
            spawn(player, equipped.get());
    }

    /** Every {@link #RECONCILE_INTERVAL} server ticks, reconcile each online player's pet. */
    public void tick(MinecraftServer server) {
        if (++sinceLastReconcile < RECONCILE_INTERVAL) return;
        sinceLastReconcile = 0;
        // Once per 20 ticks, which is what makes the recall timer's count one of seconds.
        for (class_3222 player : server.method_3760().method_14571()) {
            reconcile(player);
            trackRecallTimer(player);
        }
    }

    /**
     * Auto-recall watchdog for the spawned pet: each call counts one second while an equipped pet is
     * missing, in another dimension, or farther than {@link #RECALL_DIST} from its owner, and recalls it
     * after {@link #RECALL_SECONDS} consecutive seconds.
     */
    private void trackRecallTimer(class_3222 player) {
        UUID ownerId = player.method_5667();
        // findPet can return a pet from another world, which then fails the same-world test and
        // counts as out of range.
        PetCosmeticEntity pet = findPet(player);

        // Pet is within range of its owner (same dimension) — reset the countdown.
        boolean inRange = pet != null
                && pet.method_37908() == player.method_37908()
                && pet.method_5858(player) <= RECALL_DIST * RECALL_DIST;
        // The distance value is compared with the squared radius, 30 × 30 = 900. Any in-range call
        // removes the count, so the seconds must be consecutive: 14 out, then 1 in, starts over
        // from zero.
        if (inRange) { secondsOutOfRange.remove(ownerId); return; }

        // No pet equipped, or this dimension isn't a pet-enabled world → not in play, nothing to time.
        if (PlayerCosmeticData.of(player).getEquipped(CosmeticSlot.PET).isEmpty()
                || !isSpawnAllowed(player.method_51469())) { secondsOutOfRange.remove(ownerId); return; }

        // The pet should be in play but isn't in range: count down, then recall it.
        int seconds = secondsOutOfRange.merge(ownerId, 1, Integer::sum);
        // merge starts a new owner at 1 and adds 1 per call. The count equals seconds only if this
        // runs once per second, so recall fires on the 15th such call.
        if (seconds >= RECALL_SECONDS) {
            // Cleared before recalling so the next countdown starts from zero.
            secondsOutOfRange.remove(ownerId);
            recall(player);
        }
    }

    /** Called on respawn/login — force a fresh spawn regardless of any existing entity instance. */
    public void spawnIfEquipped(class_3222 player) {
        PlayerCosmeticData.of(player).getEquipped(CosmeticSlot.PET)
                .filter(id -> isSpawnAllowed(player.method_51469()))
                .ifPresent(id -> spawnEquippedPet(player, id));
    }

    /**
     * Spawns the pet for an immediate cosmetic change (pick/swap). Each pet has exactly one possible
     * instance per owner, so any existing one is discarded first.
     */
    public void spawn(class_3222 player, String cosmeticId) {
        PetCosmeticEntity old = findPet(player);
        if (old != null) discard(old);
        class_3218 level = player.method_51469();
        if (!isSpawnAllowed(level)) return;

        PetCosmeticEntity pet = EntityRegistry.PET_COSMETIC.get().method_5883(level);
        if (pet == null) return;
        pet.method_5826(PetCosmeticEntity.petUuidFor(player.method_5667()));
        pet.setOwner(player);
        pet.setCosmeticId(cosmeticId);
        String floats = CosmeticManager.get().getDefinition(cosmeticId).map(CosmeticDefinition::floats).orElse("false");
        pet.setFloating("true".equals(floats));
        pet.setAutoFlight("auto".equals(floats), canFly(cosmeticId));
        pet.method_5808(player.method_23317(), player.method_23318(), player.method_23321(), player.method_36454(), 0.0F);
        applyNameTag(pet, cosmeticId, PlayerCosmeticData.of(player).getPetName());
        level.method_8649(pet);
    }

    /** Re-applies the saved pet name to a spawned pet (no-op if it isn't currently spawned). */
    public void applyPetName(class_3222 player) {
        PetCosmeticEntity pet = findPet(player);
        if (pet != null) applyNameTag(pet, pet.getCosmeticId(), PlayerCosmeticData.of(player).getPetName());
    }

    /**
     * Applies the given display-name tag: a saved custom name if one was supplied (always shown),
     * otherwise the pet's cosmetic display name (not always shown).
     */
    private static void applyNameTag(PetCosmeticEntity pet, String cosmeticId, String petName) {
        // An empty name means no custom name; petName must be non-null.
        if (!petName.isEmpty()) {
            pet.method_5665(class_2561.method_43470(petName)); // custom name
            pet.method_5880(true);
            return;
        }
        // No custom name — fall back to the cosmetic's own display name.
        CosmeticManager.get().getDefinition(cosmeticId).map(CosmeticDefinition::displayName).ifPresent(n -> {
            // With no definition for cosmeticId, neither the name nor its visibility is changed.
            pet.method_5665(class_2561.method_43470(n));
            pet.method_5880(false);
        });
    }

    /** A pet model that declares a {@code fly} animation can take a slow flying follow. */
    private static boolean canFly(String cosmeticId) {
        // Matched case-insensitively, so "Fly" or "FLY" also counts. No model means no flying.
        return CosmeticManager.get().getModel(cosmeticId)
                .map(m -> m.animations().keySet().stream().anyMatch(n -> n.equalsIgnoreCase("fly")))
                .orElse(false);
    }

    /** Whether pets are allowed to <em>spawn</em> in this dimension (config blacklist; allowed when no config is loaded). */
    public static boolean isSpawnAllowed(class_3218 level) {
        ManasCosmeticsConfig config = CosmeticManager.get().config();
        // With no config loaded, every dimension is allowed.
        if (config == null) return true;
        List<String> disabled = config.pets().disabledSpawnDimensions();
        // Entries are compared with the full dimension id string, so they must include the
        // namespace, e.g. "minecraft:the_nether".
        return disabled.isEmpty() || !disabled.contains(level.method_27983().method_29177().toString());
    }

    /** Despawns a player's currently-spawned pet without touching their equipped selection. */
    public void despawn(class_3222 player) {
        PetCosmeticEntity pet = findPet(player);
        if (pet != null) discard(pet);
        secondsOutOfRange.remove(player.method_5667());
    }

    /**
     * Pulls the spawned pet back to its owner's side. Does NOT touch the equipped pet, so it's safe to
     * call when no pet is actually out.
     */
    public void recall(class_3222 player) {
        PetCosmeticEntity pet = findPet(player);
        // A missing pet, or one left in another world, is summoned afresh by its owner.
        if (pet == null || pet.method_37908() != player.method_37908()) {
            spawnIfEquipped(player);
            return;
        }
        pet.method_5808(player.method_23317(), player.method_23318(), player.method_23321(), pet.method_36454(), pet.method_36455());
        pet.method_5942().method_6340();
    }

    /** Marks an entity as intentionally despawning, then discards it. */
    private static void discard(PetCosmeticEntity pet) {
        // The flag is set before method_31472 runs, so it is already in place during the removal.
        pet.markDespawning();
        pet.method_31472();
    }

    public void onPlayerLogin(class_3222 player) {
        spawnIfEquipped(player);
    }

    public void onPlayerQuit(class_3222 player) {
        despawn(player);
    }

    public void onPlayerRespawn(class_3222 player) {
        spawnIfEquipped(player);
    }

    /** The pet left behind goes; a new one comes only where pets may spawn, and resummons on return. */
    public void onPlayerChangedDimension(class_3222 player) {
        despawn(player);
        spawnIfEquipped(player);
    }

    /** Spawns the given pet cosmetic for the player. */
    private void spawnEquippedPet(class_3222 player, String cosmeticId) {
        spawn(player, cosmeticId);
    }
}
