/*
 * Keeps a pet cosmetic entity near its owner entity. method_6264 decides whether the goal starts,
 * method_6266 whether it keeps running, and method_6268 does the per-tick work. Floating pets stay
 * active whenever a live owner exists and steer each tick toward a point on a slow circle above
 * the owner. Grounded pets re-path to the owner every 10 ticks. Both kinds call teleportToOwner
 * once the owner is beyond TELEPORT_DIST. timeToRecalcPath is the only mutable state: method_6269
 * zeroes it, and method_6270 stops navigation when the goal ends.
 */
package io.github.jalrovia.manas_cosmetics.entity.goal;

import io.github.jalrovia.manas_cosmetics.entity.PetCosmeticEntity;

import java.util.EnumSet;

import net.minecraft.class_1309;
import net.minecraft.class_1352;
import net.minecraft.class_1937;
import net.minecraft.class_2338;

/**
 * Keeps the pet near its owner. Grounded pets use the navigation + teleport-if-far logic; {@link
 * PetCosmeticEntity#isFloating() floating} pets instead orbit the owner at a fixed hover height and
 * speed.
 */
public final class FollowOwnerGoal extends class_1352 {
    /**
     * A grounded pet starts following only beyond 3 units (squared 9) but keeps going until within
     * 2 (squared 4), so it does not flicker on and off at one boundary.
     */
    private static final float MIN_DIST = 3.0F;
    private static final float STOP_DIST = 2.0F;
    /**
     * Compared squared, as 2500, against the squared distance from method_5858; both movement
     * modes teleport past it.
     */
    private static final float TELEPORT_DIST = 50.0F;

    private final PetCosmeticEntity pet;
    private final double speed;
    /**
     * Countdown decremented once per grounded tick; the path is recomputed when it reaches zero or
     * below.
     */
    private int timeToRecalcPath;

    // Floating orbit tuning.
    private static final double HOVER_RADIUS = 1.6;
    private static final double HOVER_HEIGHT = 1.3;
    private static final double ORBIT_TICKS = 200.0; // one slow revolution every 10s

    public FollowOwnerGoal(PetCosmeticEntity pet, double speed) {
        this.pet = pet;
        this.speed = speed;
        // Declares the two class_4134 control flags this goal claims from its goal selector.
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        class_1309 owner = pet.getOwnerEntity();
        if (owner == null || !owner.method_5805()) return false;
        // Floating pets skip the distance threshold, so they hover and orbit even when already
        // close.
        if (pet.isFloating()) return true;
        return pet.method_5858(owner) > (MIN_DIST * MIN_DIST);
    }

    @Override
    public boolean method_6266() {
        class_1309 owner = pet.getOwnerEntity();
        if (owner == null || !owner.method_5805()) return false;
        if (pet.isFloating()) return true;
        double d = pet.method_5858(owner);
        // A grounded pet whose navigation reports method_6357 stops here, unless the owner is past
        // teleport range; for example, at squared distance 3600 the goal keeps running so the next
        // tick can teleport.
        if (pet.method_5942().method_6357() && d <= (TELEPORT_DIST * TELEPORT_DIST)) return false;
        return d > (STOP_DIST * STOP_DIST);
    }

    @Override
    public void method_6269() {
        // Zero makes the first tick's pre-decrement reach -1, so a path is requested immediately
        // instead of after 10 ticks.
        timeToRecalcPath = 0;
    }

    @Override
    public void method_6270() {
        // Stopping navigation keeps a grounded pet from finishing a path after another goal takes
        // over.
        pet.method_5942().method_6340();
    }

    @Override
    public void method_6268() {
        class_1309 owner = pet.getOwnerEntity();
        if (owner == null) return;

        // Look toward the owner.
        pet.method_5988().method_6226(owner, 10.0F, pet.method_5978());

        // Floating pets return before the re-path timer, so they steer every tick rather than
        // every 10.
        if (pet.isFloating()) {
            tickFloating(owner);
            return;
        }

        // Re-path only every 10 ticks.
        if (--timeToRecalcPath <= 0) {
            timeToRecalcPath = 10;
            double d = pet.method_5858(owner);
            // Example: at 60 units the squared distance 3600 exceeds 2500 and the pet teleports;
            // at 40 units (1600) it paths toward the owner at speed.
            if (d > TELEPORT_DIST * TELEPORT_DIST) {
                teleportToOwner(owner);
            } else {
                pet.method_5942().method_6335(owner, speed);
            }
        }
    }

    /**
     * Orbit the owner at a constant hover height by steering toward the next point on a slow circle.
     * Teleports only if wildly far.
     */
    private void tickFloating(class_1309 owner) {
        double d = pet.method_5858(owner);
        if (d > TELEPORT_DIST * TELEPORT_DIST) {
            teleportToOwner(owner);
            return;
        }
        // Example: with field_6012 at 250, 250 % 200 = 50, giving 50/200 of a turn, which is pi/2.
        // The cosine is then 0 and the sine 1, so the target lies 1.6 along +z from the owner.
        double angle = (pet.field_6012 % ORBIT_TICKS) / ORBIT_TICKS * (Math.PI * 2.0);
        double tx = owner.method_23317() + Math.cos(angle) * HOVER_RADIUS;
        double ty = owner.method_23318() + HOVER_HEIGHT;
        double tz = owner.method_23321() + Math.sin(angle) * HOVER_RADIUS;
        // The target goes to the move control from method_5962, not to the path navigation that
        // grounded pets use.
        pet.method_5962().method_6239(tx, ty, tz, speed);
    }

    private void teleportToOwner(class_1309 owner) {
        class_1937 level = pet.method_37908();
        pet.noteTeleport();
        // Floating pets reappear at hover height beside the owner instead of on the ground.
        if (pet.isFloating()) {
            // Each offset falls in [-1.5, 1.5), which places the pet within a 3-wide square around
            // the owner at hover height.
            double dx = (pet.method_59922().method_43058() - 0.5) * 3.0;
            double dz = (pet.method_59922().method_43058() - 0.5) * 3.0;
            pet.method_5808(owner.method_23317() + dx, owner.method_23318() + HOVER_HEIGHT, owner.method_23321() + dz,
                    pet.method_36454(), pet.method_36455());
            // Vertical velocity is zeroed while horizontal velocity is kept; field_6017 is cleared
            // and navigation is stopped so no old path pulls the pet away.
            pet.method_18800(pet.method_18798().field_1352, 0.0, pet.method_18798().field_1350);
            pet.field_6017 = 0.0F;
            pet.method_5942().method_6340();
            return;
        }
        // Tries up to 10 random spots with offsets in [-4, 4) at the owner's Y. It accepts the
        // first spot where the block and the one above pass method_22347 but the block below does
        // not.
        for (int attempt = 0; attempt < 10; attempt++) {
            double dx = (pet.method_59922().method_43058() - 0.5) * 8.0;
            double dz = (pet.method_59922().method_43058() - 0.5) * 8.0;
            double targetX = owner.method_23317() + dx;
            double targetY = owner.method_23318();
            double targetZ = owner.method_23321() + dz;
            // Only the validity check uses this block position. The teleport itself uses the
            // unrounded target coordinates.
            class_2338 spot = class_2338.method_49637(targetX, targetY, targetZ);
            if (level.method_22347(spot) && level.method_22347(spot.method_10084())
                    && !level.method_22347(spot.method_10074())) {
                pet.method_5808(targetX, targetY, targetZ, pet.method_36454(), pet.method_36455());
                pet.method_5942().method_6340();
                return;
            }
        }
        // Fallback: place the pet at the owner's position.
        pet.method_5808(owner.method_23317(), owner.method_23318(), owner.method_23321(), pet.method_36454(),
                pet.method_36455());
        // Reached only when all 10 attempts fail, so the pet lands exactly on the owner.
        pet.method_5942().method_6340();
    }
}
