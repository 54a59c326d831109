package io.github.jalrovia.manas_cosmetics.core.bbmodel;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1690;
import net.minecraft.class_4050;

/**
 * A lightweight snapshot of the entity state that MoLang {@code query.*}
 * predicates read, plus an animation clock.
 */
public record PlayerAnimContext(
		String state,       // idle | walk | run | swim | fly | fall_fly | boat | ride | crawl | climb
		float groundSpeed,  // 0..1, horizontal travel normalized
		boolean isJumping,
		boolean isSneaking,
		boolean isOnGround,
		boolean isInWater,
		boolean isSwimming,
		boolean isClimbing,
		boolean isRiding,
		boolean isInBoat,
		boolean isFlying,
		boolean isFallFlying,
		boolean isCrawling,
		float time          // clock supplied by the caller
) {

	/**
	 * This is standing on the ground with every other flag false.
	 */
	public static PlayerAnimContext idle(float t) {
		return new PlayerAnimContext("idle", 0f, false, false, true,
				false, false, false, false, false, false, false, false, t);
	}

	public static PlayerAnimContext fromPlayer(class_1657 p, float t) {
		boolean fallFlying = p.method_6128();
		boolean swimming = p.method_5681();
		boolean inWater = p.method_5799();
		boolean climbing = p.method_6101();
		boolean riding = p.method_5765();
		// A boat only counts while riding.
		boolean inBoat = riding && p.method_5854() instanceof class_1690;
		boolean onGround = p.method_24828();
		boolean sneaking = p.method_18276() || p.method_18376() == class_4050.field_18081;
		// Upward motion counts as a jump only when no other movement mode applies.
		boolean jumping = !onGround && !fallFlying && !swimming && !climbing
				&& !riding && p.method_18798().field_1351 > 0;
		// A swimming player in this pose is never marked as crawling.
		boolean crawling = p.method_18376() == class_4050.field_18079 && !swimming;

		double dx = p.method_23317() - p.field_6014;
		double dz = p.method_23321() - p.field_5969;
		// This is horizontal distance only, so vertical motion never affects walk or run.
		float speed = (float) Math.sqrt(dx * dx + dz * dz);

		String state;
		// The branch order sets priority: gliding beats boat, boat beats ride, and so on down to
		// the speed bands.
		if (fallFlying) {
			state = "fall_fly";
		} else if (inBoat) {
			state = "boat";
		} else if (riding) {
			state = "ride";
		} else if (swimming) {
			state = "swim";
		} else if (crawling) {
			state = "crawl";
		} else if (climbing) {
			state = "climb";
		} else if (speed > 0.18f) {
			state = "run";
		} else if (speed > 0.02f) {
			state = "walk";
		} else {
			state = "idle";
		}

		// Example: speed 0.1 gives about 0.465, and 0.215 or more gives 1.
		float normSpeed = Math.min(1f, speed / 0.215f);
		return new PlayerAnimContext(state, normSpeed, jumping, sneaking, onGround,
				inWater, swimming, climbing, riding, inBoat, fallFlying, fallFlying,
				crawling, t);
	}

	/**
	 * Build a context for an arbitrary entity, reusing the same state
	 * vocabulary and query.* predicates as the player.
	 */
	public static PlayerAnimContext fromEntity(class_1297 e, float t) {
		boolean onGround = e.method_24828();
		boolean inWater = e.method_5799();
		double dx = e.method_23317() - e.field_6014;
		double dz = e.method_23321() - e.field_5969;
		float speed = (float) Math.sqrt(dx * dx + dz * dz);
		// The threshold is 0.08 here, not the player's 0, so a small upward drift is not a jump.
		boolean jumping = !onGround && !inWater && e.method_18798().field_1351 > 0.08;

		String state;
		// Water beats being airborne, and entities never get the ride, boat, climb or crawl
		// states.
		if (inWater) state = "swim";
		else if (!onGround) state = "fly";          // airborne
		else if (speed > 0.18f) state = "run";
		else if (speed > 0.02f) state = "walk";
		else state = "idle";

		float normSpeed = Math.min(1f, speed / 0.215f);
		// Swimming requires moving faster than the walk threshold while in water.
		return new PlayerAnimContext(state, normSpeed, jumping, /*isSneaking*/ false, onGround,
				inWater, /*isSwimming*/ inWater && speed > 0.02f, /*isClimbing*/ false,
				/*isRiding*/ false, /*isInBoat*/ false, /*isFlying*/ false, /*isFallFlying*/ false,
				/*isCrawling*/ false, t);
	}

	/** A copy of this context with a different controller state. */
	public PlayerAnimContext withState(String s) {
		// Jumping is cleared in the copy, and every other flag and the clock carry over.
		return new PlayerAnimContext(s, groundSpeed, false, isSneaking, isOnGround,
				isInWater, isSwimming, isClimbing, isRiding, isInBoat, isFlying,
				isFallFlying, isCrawling, time);
	}

	/** A copy with both a different controller state and clock. */
	public PlayerAnimContext withState(String s, float t) {
		// This is the same as withState(String) but with a new clock.
		return new PlayerAnimContext(s, groundSpeed, false, isSneaking, isOnGround,
				isInWater, isSwimming, isClimbing, isRiding, isInBoat, isFlying,
				isFallFlying, isCrawling, t);
	}

	/** Resolve a {@code query.<name>} predicate to a numeric value (booleans as 0/1). */
	public float query(String name) {
		// Unknown names give 0, the same as a false predicate, and is_alive is always 1.
		return switch (name) {
			case "is_jumping" -> isJumping ? 1f : 0f;
			case "is_sneaking" -> isSneaking ? 1f : 0f;
			case "is_on_ground" -> isOnGround ? 1f : 0f;
			case "is_in_water", "is_in_water_or_rain" -> isInWater ? 1f : 0f;
			case "is_swimming" -> isSwimming ? 1f : 0f;
			case "is_climbing" -> isClimbing ? 1f : 0f;
			case "is_riding" -> isRiding ? 1f : 0f;
			case "is_fall_flying", "is_gliding" -> isFallFlying ? 1f : 0f;
			case "is_crawling" -> isCrawling ? 1f : 0f;
			case "is_alive" -> 1f;
			case "ground_speed", "modified_move_speed" -> groundSpeed;
			case "life_time", "anim_time", "time" -> time;
			default -> 0f; // unknown predicates
		};
	}
}
