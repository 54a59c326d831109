package io.github.jalrovia.manas_cosmetics.entity;

import io.github.jalrovia.manas_cosmetics.core.ManasGameRules;
import io.github.jalrovia.manas_cosmetics.entity.goal.FollowOwnerGoal;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.class_1266;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1315;
import net.minecraft.class_1331;
import net.minecraft.class_1335;
import net.minecraft.class_1347;
import net.minecraft.class_1361;
import net.minecraft.class_1394;
import net.minecraft.class_1407;
import net.minecraft.class_1409;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2398;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3730;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_5425;

import org.jetbrains.annotations.Nullable;

/**
 * The summoned pet cosmetic — an invulnerable mob that follows its owner.
 */
public class PetCosmeticEntity extends class_1314 {

    /**
     * Saved pets are read back by these keys, so renaming them loses owner and cosmetic on load.
     */
    private static final String NBT_OWNER = "OwnerUUID";
    private static final String NBT_COSMETIC = "CosmeticId";

    /**
     * The fixed identity of a player's pet instance, derived deterministically
     * from the owner's uuid.
     */
    public static UUID petUuidFor(UUID ownerUuid) {
        // A name-based uuid, so the same owner always maps to the same pet id across restarts and
        // servers. The prefix keeps it apart from other name uuids built from the bare owner id.
        return UUID.nameUUIDFromBytes(
            ("manas_cosmetics:pet:" + ownerUuid).getBytes(StandardCharsets.UTF_8));
    }

    @Nullable
    private UUID ownerUUID;

    /** Which cosmetic this entity represents; persisted in the entity NBT. */
    private String cosmeticId = "";

    /** Resolved pose: configured float state or adaptive flight (see {@link #isFloating}). */
    private boolean floating;

    /**
     * The <em>configured</em> float state, kept separate from the resolved
     * {@link #floating} so adaptive flight (below) can temporarily override the pose.
     */
    private boolean cosmeticFloating;

    /**
     * Ticks remaining for an adaptive "teleport flight": set to
     * {@link #ADAPTIVE_FLIGHT_DURATION} when the owner teleports
     * {@link #ADAPTIVE_TELEPORT_COUNT} times within {@link #ADAPTIVE_TELEPORT_WINDOW}
     * ticks while the cosmetic wasn't configured to fly. While positive it
     * temporarily flies; on expiry it lands as soon as it can ({@link #canLandHere}).
     */
    private int adaptiveFlightTicks;
    /** Recent owner-teleport timestamps (game-time) for the adaptive trigger. */
    private final long[] recentTeleports = new long[ADAPTIVE_TELEPORT_COUNT];
    /**
     * The next slot of recentTeleports to overwrite; wraps modulo the array length.
     */
    private int teleportIndex;

    /** Set when the pet's lifecycle is being ended so {@link #method_5650} honours a discard. */
    private boolean despawning;
    /**
     * Five teleports within 400 ticks (20s) trigger an adaptive flight of 600 ticks (30s).
     */
    private static final int ADAPTIVE_TELEPORT_COUNT = 5;
    /** Game-ticks (20 = 1s) the {@link #ADAPTIVE_TELEPORT_COUNT} teleports must fall within. */
    private static final int ADAPTIVE_TELEPORT_WINDOW = 20 * 20;
    /** How long (game-ticks) an adaptive flight lasts once triggered. */
    private static final int ADAPTIVE_FLIGHT_DURATION = 30 * 20;
    /** Landing tolerance: how many blocks below the pet solid ground may be to land. */
    private static final int ADAPTIVE_LANDING_DROP = 3;

    /**
     * AUTO FLIGHT: the pet is airborne whenever its owner is. The flight state is
     * held through the {@code adaptiveFlightTicks} countdown; {@link #tickAutoFlight}
     * re-arms it with {@link #AUTO_FLIGHT_HOLD} each tick while the owner is airborne.
     * When the owner lands the hold isn't re-armed and the adaptive lander
     * ({@link #tickAdaptiveFlight}/{@link #canLandHere}) settles the pet;
     * {@code autoHeld} clears once the flight has lapsed.
     */
    private boolean autoFlight;
    private boolean autoHeld;
    /** {@code autoFlight && canFly}, cached for the wander step. */
    private boolean autoCanFly;

    /** Re-armed each tick while the owner is airborne. */
    private static final int AUTO_FLIGHT_HOLD = 100;
    /** Height above the ground (blocks) at which the owner counts as airborne. */
    private static final double AUTO_FLIGHT_HEIGHT = 3.0;

    public PetCosmeticEntity(class_1299<? extends PetCosmeticEntity> type, class_1937 level) {
        super(type, level);
        // No item pickup.
        method_5977(false);
    }

    public static class_5132.class_5133 createAttributes() {
        return class_1314.method_26828()
            .method_26868(class_5134.field_23716, 20.0)
            .method_26868(class_5134.field_23719, 0.30)
            .method_26868(class_5134.field_23720, 0.6)
            .method_26868(class_5134.field_23717, 64.0);
    }

    protected void method_5959() {
        this.field_6201.method_6277(0, new class_1347(this));
        this.field_6201.method_6277(1, new FollowOwnerGoal(this, 1.0));
        this.field_6201.method_6277(2, new class_1394(this, 0.8));
        this.field_6201.method_6277(3, new class_1361(this, class_1657.class, 8.0f));
    }

    // -------- invulnerability --------

    public boolean method_5643(class_1282 source, float amount) {
        // Pets take no damage.
        return false;
    }

    public boolean method_5679(class_1282 source) {
        return true;
    }

    public boolean method_5655() {
        return true;
    }

    @Override
    public void method_6033(float health) {
        super.method_6033(method_6063());
    }

    public void method_6078(class_1282 source) {
        // Ignore death.
    }

    public boolean method_6049(class_1293 effect) {
        return false;
    }

    /**
     * Only unloads and dimension changes always remove the pet; a discard is
     * honoured only once {@link #markDespawning} has been called. Any other
     * removal is ignored and the entity stays.
     */
    @Override
    public void method_5650(class_1297.class_5529 reason) {
        if (reason == class_1297.class_5529.field_27000
            || reason == class_1297.class_5529.field_27001
            || reason == class_1297.class_5529.field_27002
            || (reason == class_1297.class_5529.field_26999 && this.despawning)) {
            super.method_5650(reason);
        }
    }

    /** Mark this pet's lifecycle as ending so the next discard is honoured (see {@link #method_5650}). */
    public void markDespawning() {
        // Never reset, so once marked, every later discard is honoured.
        this.despawning = true;
    }

    public boolean method_33190() {
        return false;
    }

    // -------- no aggro / collision --------

    public void method_5980(@Nullable class_1309 target) {
        // Never aggro.
    }

    public boolean method_30948() {
        return false;
    }

    public boolean method_5810() {
        return false;
    }

    @Override
    protected void method_6087(class_1297 other) {
        // Players are only pushed when the game rule allows pet collisions.
        if (other instanceof class_1657 player && !ManasGameRules.petsCollideWith(player)) {
            return;
        }
        super.method_6087(other);
    }

    public class_1269 method_5992(class_1657 player, class_1268 hand) {
        // Just a little poof.
        if (this.method_37908() instanceof class_3218 server) {
            for (int i = 0; i < 5; i++) {
                double dx = this.field_5974.method_43059() * 0.02;
                double dy = this.field_5974.method_43059() * 0.02;
                double dz = this.field_5974.method_43059() * 0.02;
                server.method_14199(class_2398.field_11201,
                    this.method_23322(1.0), this.method_23319() + 0.5, this.method_23325(1.0),
                    1, dx, dy, dz, 0.0);
            }
            return class_1269.field_21466;
        }
        return class_1269.field_5812;
    }

    // -------- owner reference --------

    public void setOwner(class_1657 owner) {
        this.ownerUUID = owner.method_5667();
    }

    @Nullable
    public class_1309 getOwnerEntity() {
        // Null when there is no owner id, the level is not a class_3218, or the lookup misses.
        if (ownerUUID == null || !(this.method_37908() instanceof class_3218 sl)) {
            return null;
        }
        return sl.method_18470(ownerUUID);
    }

    @Nullable
    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    /** Whether the pet currently flies (configured or adaptive). */
    public boolean isFloating() {
        return this.floating;
    }

    /** The configured float state (ignores adaptive flight). */
    public boolean isCosmeticFloating() {
        return cosmeticFloating;
    }

    /** Apply the configured float state. Enabling it ends any in-progress adaptive flight. */
    public void setFloating(boolean value) {
        this.cosmeticFloating = value;
        // Only enabling float cancels adaptive flight. Disabling leaves any countdown running, and
        // the pet flying until it ends by applying the grounded state again.
        if (value) {
            this.adaptiveFlightTicks = 0;
        }
        applyFloating(value || this.adaptiveFlightTicks > 0);
    }

    private void applyFloating(boolean value) {
        this.floating = value;
        // Every call replaces both movement objects with new instances, discarding the previous
        // ones.
        this.method_5875(value);
        // Swap movement so a flying pet actually follows in 3D.
        if (value) {
            this.field_6207 = new class_1331(this, 10, true);
            this.field_6189 = new class_1407(this, this.method_37908());
        } else {
            this.field_6207 = new class_1335(this);
            this.field_6189 = new class_1409(this, this.method_37908());
        }
    }

    /** Whether the pet is currently in an adaptive flight. */
    public boolean isAdaptiveFlying() {
        return adaptiveFlightTicks > 0;
    }

    /**
     * Call this every time the owner teleports. Repeated teleports within a short
     * window briefly put the pet into flight when the cosmetic isn't set to fly by
     * default. No-op if the cosmetic already flies by default.
     */
    public void noteTeleport() {
        // Configured fliers don't even record teleports, so the buffer stays as it was.
        if (this.cosmeticFloating) {
            return;
        }
        long now = this.method_37908().method_8510();
        // Ring buffer of the last five times. With teleports at 1000, 1100, 1200, 1300 and 1400,
        // the oldest is exactly 400 ticks back and triggers. Had the first been at 999 (401 back),
        // it would not.
        recentTeleports[teleportIndex] = now;
        teleportIndex = (teleportIndex + 1) % recentTeleports.length;
        // Already in an adaptive flight: each fresh teleport re-arms the duration.
        if (adaptiveFlightTicks > 0) {
            adaptiveFlightTicks = ADAPTIVE_FLIGHT_DURATION;
            return;
        }
        // Trigger only when the buffer is full and every entry falls inside the
        // window (i.e. the oldest timestamp is recent enough).
        for (long t : recentTeleports) {
            // 0 marks an empty slot, so a teleport at game time 0 never counts.
            if (t == 0L || now - t > ADAPTIVE_TELEPORT_WINDOW) {
                return;
            }
        }
        adaptiveFlightTicks = ADAPTIVE_FLIGHT_DURATION;
        // Clearing the buffer means the next trigger needs five new teleports.
        Arrays.fill(recentTeleports, 0L);
        applyFloating(true);
        // Stop vertical motion when switching to flight.
        this.method_18800(this.method_18798().field_1352, 0.0, this.method_18798().field_1350);
        this.field_6017 = 0.0f;
        if (this.method_37908() instanceof class_3218 server) {
            server.method_14199(class_2398.field_11204,
                this.method_23317(), this.method_23318() + this.method_17682() * 0.5, this.method_23321(),
                12, 0.3, 0.3, 0.3, 0.02);
        }
    }

    // AUTO wander flight: a cooldown-driven random trip into the air that lands as soon as it can.
    private int wanderCooldown = -1;
    private int wanderFlightTicks;
    /**
     * A flight lasts 160 plus 0–239 ticks (8s to just under 20s). The cooldown is 300 plus 0–599
     * ticks (15s to just under 45s).
     */
    private static final int WANDER_FLIGHT_MIN = 8 * 20;
    private static final int WANDER_FLIGHT_RANGE = 12 * 20;
    private static final int WANDER_COOLDOWN_MIN = 15 * 20;
    private static final int WANDER_COOLDOWN_RANGE = 30 * 20;

    /**
     * AUTO opt-in: {@code autoFlight} = AUTO flight requested; {@code canFly}
     * = the cosmetic may take wander flights.
     */
    public void setAutoFlight(boolean value, boolean canFly) {
        this.autoFlight = value;
        this.autoCanFly = value && canFly;
        // Turning AUTO off ends a wander flight. Any remaining countdown then runs out and lands
        // the pet through tickAdaptiveFlight.
        if (!value) this.wanderFlightTicks = 0;
    }

    /**
     * Airborne-mirror AUTO flight: while the owner is airborne the pet takes off and
     * keeps flying; once the owner is down the hold lapses and the pet lands.
     * No-op unless AUTO flight is on and the cosmetic doesn't already fly by default.
     */
    private void tickAutoFlight() {
        if (!this.autoFlight || this.cosmeticFloating) {
            return;
        }
        class_1309 owner = getOwnerEntity();
        if (owner == null) {
            return;
        }
        // Airborne: gliding, flying, lifted well above the ground, or well above the pet.
        boolean airborne = owner.method_6128()
            || owner instanceof class_1657 p && p.method_31549().field_7479
            || (!owner.method_24828() && !owner.method_5799() && !owner.method_6101()
                && ownerHeightAboveGround(owner) >= AUTO_FLIGHT_HEIGHT)
            || owner.method_23318() - this.method_23318() > AUTO_FLIGHT_HEIGHT;
        if (airborne) {
            wanderFlightTicks = 0; // airborne: cancel any random wander
            autoHeld = true;
            // This must run before the hold is set: beginAutoFlight only takes off while
            // adaptiveFlightTicks is 0.
            beginAutoFlight();
            // Re-arm every tick so the hold can't expire while the owner is up.
            adaptiveFlightTicks = Math.max(adaptiveFlightTicks, AUTO_FLIGHT_HOLD);
            return;
        }
        if (this.autoCanFly) {
            tickWanderFlight();
        }

        // Owner is down: cap the hold so the pet lands; the AUTO link ends once flight has lapsed.
        if (this.autoHeld && this.wanderFlightTicks <= 0) {
            this.adaptiveFlightTicks = Math.min(this.adaptiveFlightTicks, AUTO_FLIGHT_HOLD);
        }
        // autoHeld stays set until the countdown has fully run out.
        if (this.adaptiveFlightTicks <= 0) {
            this.autoHeld = false;
        }
    }

    /** Take off: switch to flight and show a burst, only at the transition. */
    private void beginAutoFlight() {
        // This check is why callers must set the hold after calling.
        if (this.adaptiveFlightTicks > 0) {
            return; // already flying, no burst.
        }
        applyFloating(true);
        this.method_18800(this.method_18798().field_1352, 0.0, this.method_18798().field_1350);
        this.field_6017 = 0.0f;
        if (this.method_37908() instanceof class_3218 server) {
            server.method_14199(class_2398.field_11204,
                this.method_23317(), this.method_23318() + this.method_17682() * 0.5, this.method_23321(),
                12, 0.3, 0.3, 0.3, 0.02);
        }
    }

    /**
     * AUTO wander: take to the air for a random 8–20s stretch on a 15–45s cadence,
     * starting only while grounded. Landing is handled by
     * {@link #tickAdaptiveFlight}/{@link #canLandHere}.
     */
    private void tickWanderFlight() {
        // While a wander runs, this counts it down, and tickAdaptiveFlight keeps the countdown at
        // 100 or more.
        if (this.wanderFlightTicks > 0) {
            wanderFlightTicks--;
            autoHeld = true;
            beginAutoFlight();
            adaptiveFlightTicks = Math.max(adaptiveFlightTicks, AUTO_FLIGHT_HOLD);
            return;
        }
        if (this.wanderCooldown < 0) {
            this.wanderCooldown = WANDER_COOLDOWN_MIN + this.field_5974.method_43048(WANDER_COOLDOWN_RANGE);
        }
        // The cooldown is decremented before the check, so a roll of N ticks expires on the Nth
        // call.
        if (--this.wanderCooldown > 0) {
            return;
        }
        // Re-rolled before the take-off conditions are checked, so a refused take-off waits a full
        // new cooldown.
        this.wanderCooldown = WANDER_COOLDOWN_MIN + this.field_5974.method_43048(WANDER_COOLDOWN_RANGE);
        if (this.adaptiveFlightTicks > 0 || !this.method_24828() || this.method_5799() || this.method_5765()) {
            return;
        }
        this.wanderFlightTicks = WANDER_FLIGHT_MIN + this.field_5974.method_43048(WANDER_FLIGHT_RANGE);
    }

    /** The owner's height above the first solid block below it, capped at the scan range. */
    private static double ownerHeightAboveGround(class_1309 owner) {
        class_2338.class_2339 pos =
            owner.method_24515().method_25503();
        int minY = owner.method_37908().method_31607();
        final int maxScan = 4;
        // Checks at most five blocks, from the owner's own block down, and stops at the world's
        // minimum height.
        for (int i = 0; i <= maxScan && pos.method_10264() > minY; i++) {
            if (!owner.method_37908().method_8320(pos).method_26220(owner.method_37908(), pos).method_1110()) {
                // pos is the first solid block below the owner; their feet are above it.
                return owner.method_23318() - (pos.method_10264() + 1);
            }
            pos.method_10100(0, -1, 0);
        }
        // 4 is at least AUTO_FLIGHT_HEIGHT, so an unresolved scan, including one cut short at the
        // world bottom, counts as airborne.
        return maxScan; // nothing solid within the scan range → owner is high above
    }

    /**
     * Runs the adaptive-flight countdown and lands the pet once it can. While no
     * landing spot is found it keeps flying and retries shortly.
     */
    private void tickAdaptiveFlight() {
        if (this.adaptiveFlightTicks <= 0) {
            return;
        }
        if (this.wanderFlightTicks > 0) {
            this.adaptiveFlightTicks = Math.max(this.adaptiveFlightTicks, AUTO_FLIGHT_HOLD);
            return;
        }
        // Decrements first, so landing is attempted on the tick the count reaches 0.
        if (--this.adaptiveFlightTicks > 0) {
            return;
        }
        if (!canLandHere()) {
            // No landing spot yet — keep flying briefly.
            this.adaptiveFlightTicks = 20;
            return;
        }
        applyFloating(false);
    }

    /**
     * True when the pet can settle here: already on the ground, or with a sturdy
     * top face within {@link #ADAPTIVE_LANDING_DROP} blocks below.
     */
    private boolean canLandHere() {
        if (this.method_24828()) {
            return true;
        }
        class_2338 pos = this.method_24515();
        // Checks the three blocks below the pet's own block, nearest first.
        for (int i = 1; i <= ADAPTIVE_LANDING_DROP; i++) {
            class_2338 below = pos.method_10087(i);
            if (this.method_37908().method_8320(below)
                .method_26206(this.method_37908(), below, class_2350.field_11036)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void method_5958() {
        // AUTO runs first, so a hold it sets this tick is already seen by the countdown below.
        super.method_5958();
        // AUTO: mirror the owner's airborne state (no-op for non-AUTO pets).
        tickAutoFlight();
        // Adaptive flight countdown.
        tickAdaptiveFlight();
    }

    // -------- cosmetic id --------

    public void setCosmeticId(String id) {
        // Null is stored as "", so the NBT write always has a string.
        this.cosmeticId = id == null ? "" : id;
    }

    public String getCosmeticId() {
        return this.cosmeticId;
    }

    // -------- NBT --------

    @Override
    public void method_5652(class_2487 tag) {
        super.method_5652(tag);
        // The owner key is written only when set. On load, a missing key leaves ownerUUID as it
        // was.
        if (this.ownerUUID != null) {
            tag.method_25927(NBT_OWNER, this.ownerUUID);
        }
        tag.method_10582(NBT_COSMETIC, getCosmeticId());
    }

    @Override
    public void method_5749(class_2487 tag) {
        super.method_5749(tag);
        if (tag.method_25928(NBT_OWNER)) {
            this.ownerUUID = tag.method_25926(NBT_OWNER);
        }
        if (tag.method_10545(NBT_COSMETIC)) {
            setCosmeticId(tag.method_10558(NBT_COSMETIC));
        }
    }

    protected boolean method_27071() {
        return false;
    }

    public boolean method_5974(double distToPlayer) {
        return false;
    }

    @Override
    @Nullable
    public class_1315 method_5943(class_5425 level, class_1266 difficulty,
                                  class_3730 spawnType, @Nullable class_1315 spawnData) {
        return super.method_5943(level, difficulty, spawnType, spawnData);
    }
}
