package io.github.jalrovia.manas_cosmetics.core.bbmodel;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Parsed representation of a Blockbench {@code .bbmodel} file. Not
 * Minecraft-dependent — the renderer translates it into live geometry.
 *
 * <p>BBModel models are hierarchies of <b>groups</b> (a name + pivot + rotation,
 * possibly nested children) holding <b>cubes</b>. Each cube is an axis-aligned
 * box with a rotation pivot and per-face UVs into an embedded texture.
 *
 * @param name            the model/project name
 * @param textureWidth    the UV atlas width the cube UVs are authored against
 * @param textureHeight   the UV atlas height
 * @param bones           the top-level bones of the model tree
 * @param textureBytes    PNG bytes of the embedded texture (empty if none)
 * @param animations      parsed bone animations keyed by animation name (empty when none)
 * @param needsYFlip      true if the model's texture Y needs flipping
 * @param bodyNeedsYFlip  true if the model body needs a Y flip
 * @param bedrockAuthored true when the source is a Blockbench Bedrock entity model
 * @param blockAuthored   true when the cubes are authored in Blockbench block space
 * @param cubeBounds      merged axis-aligned bounds {@code {minX,minY,minZ,maxX,maxY,maxZ}}
 *                        over every cube of every bone
 * @param textures        every embedded texture in order (empty list = none)
 * @param restAABB        the model's rest-pose bounds, same layout as {@code cubeBounds}
 */
public record BBModelData(String name, int textureWidth, int textureHeight, List<Bone> bones,
						  byte[] textureBytes, Map<String, Animation> animations,
						  boolean needsYFlip, boolean bodyNeedsYFlip, boolean bedrockAuthored,
						  boolean blockAuthored, float[] cubeBounds,
						  List<Texture> textures, float[] restAABB) {

	/** An empty placeholder model. */
	public static BBModelData empty() {
		// Both bound arrays have zero extent, so hasCubes() is false and both centroids are the
		// origin. The array components are compared by reference in the record's generated equals
		// and hashCode.
		return new BBModelData("empty", 16, 16, List.of(), new byte[0], Map.of(), false,
				false, false, false,
				new float[]{0f, 0f, 0f, 0f, 0f, 0f},
				List.of(), new float[]{0f, 0f, 0f, 0f, 0f, 0f});
	}

	/** A node in the model tree. */
	public record Bone(String name, float[] pivot, float[] rotation,
					   List<Cube> cubes, List<Bone> children) {}

	/**
	 * One axis-aligned cube.
	 * @param from corner in {x,y,z}
	 * @param to   far corner in {x,y,z}
	 * @param pivot rotation origin in {x,y,z}
	 * @param rotation {x,y,z} euler degrees
	 * @param faces per-face UV, keyed by direction name
	 */
	public record Cube(String name, float[] from, float[] to, float[] pivot,
					   float[] rotation, Map<String, Face> faces, float inflate) {}

	/**
	 * Per-face UV, the index of the texture it samples and the face-internal
	 * UV rotation.
	 */
	public record Face(float[] uv, int textureIndex, int rotation) {
		/** Unrotated face. */
		public Face(float[] uv, int textureIndex) { this(uv, textureIndex, 0); }
	}

	/**
	 * One embedded texture + its authoring metadata.
	 *
	 * @param name         the texture file name
	 * @param bytes        PNG bytes
	 * @param uvWidth      the UV frame width this texture covers
	 * @param uvHeight     the UV frame height
	 * @param pngWidth     PNG pixel width
	 * @param pngHeight    PNG pixel height (strip frames = this / uvHeight)
	 * @param frameTime    time per strip frame
	 * @param interpolate  whether frames are interpolated
	 * @param translucent  whether the texture is translucent
	 * @param renderMode   raw {@code render_mode} token (may be null)
	 */
	public record Texture(String name, byte[] bytes, int uvWidth, int uvHeight,
						  int pngWidth, int pngHeight, int frameTime, boolean interpolate,
						  boolean translucent, String renderMode) {

		/** Number of animation frames in the strip (at least 1). */
		public int frameCount() {
			// Non-positive sizes would give a zero divisor or a negative count, so they count as
			// one frame.
			if (uvHeight <= 0 || pngHeight <= 0) return 1;
			// Integer division drops a partial frame: a 64-pixel-tall strip with uvHeight 16 gives
			// 4 frames, and 40 gives 2.
			int n = pngHeight / uvHeight;
			// A strip shorter than one frame (8 over 16 gives 0) still reports one frame.
			return Math.max(1, n);
		}

		/**
		 * Only strips of two or more whole frames are animated.
		 */
		public boolean animated() { return frameCount() > 1; }

		/** True when {@code render_mode} is {@code "emissive"}. */
		public boolean emissive() {
			// The comparison is case-sensitive, and a null renderMode is not emissive.
			return "emissive".equals(renderMode);
		}

		/** True when emissive, or when the name stem ends in {@code _e}. */
		public boolean emissiveGlow() {
			if (emissive()) return true;
			if (name == null) return false;
			// Lowercasing with the root locale makes "Glow_E.PNG" match as well as "glow_e.png".
			String n = name.toLowerCase(Locale.ROOT);
			// Only a ".png" extension is stripped, so "glow_e.jpg" does not count.
			if (n.endsWith(".png")) n = n.substring(0, n.length() - 4);
			return n.endsWith("_e");
		}

		/** True when {@code render_mode} is {@code "additive"}. */
		public boolean additive() {
			return "additive".equals(renderMode);
		}
	}

	/**
	 * True when there are at least two textures, all with the first one's PNG
	 * size, and at least one is marked {@code "layered"} or {@code "emissive"}.
	 */
	public boolean layeredTextures() {
		// A null list or a single texture never counts as layered.
		if (textures == null || textures.size() < 2) return false;
		Texture base = textures.get(0);
		boolean layerSignal = false;
		for (Texture t : textures) {
			String m = t.renderMode();
			// The base texture itself can supply the layered or emissive signal.
			if ("layered".equals(m) || "emissive".equals(m)) layerSignal = true;
			// every layer must match the base texture's pixel size
			if (t.pngWidth() != base.pngWidth() || t.pngHeight() != base.pngHeight()) return false;
		}
		// A size mismatch anywhere has already returned false, even after the signal was seen.
		return layerSignal;
	}

	/** Centroid of {@link #restAABB} in file space. */
	public float[] restCentroid() {
		// Example: restAABB {-4,0,-4, 4,8,4} gives {0,4,0}. Six entries are assumed, and a shorter
		// array throws.
		return new float[]{
				(restAABB[0] + restAABB[3]) * 0.5f,
				(restAABB[1] + restAABB[4]) * 0.5f,
				(restAABB[2] + restAABB[5]) * 0.5f
		};
	}

	/** Centroid of the body's cube bounds in file space. */
	public float[] cubeCentroid() {
		return new float[]{
				(cubeBounds[0] + cubeBounds[3]) * 0.5f,
				(cubeBounds[1] + cubeBounds[4]) * 0.5f,
				(cubeBounds[2] + cubeBounds[5]) * 0.5f
		};
	}

	/** True when the body carries any cube geometry. */
	public boolean hasCubes() {
		// Positive extent on any one axis is enough, so a flat plane counts. Inverted or all-equal
		// bounds count as empty.
		return cubeBounds[3] > cubeBounds[0] || cubeBounds[4] > cubeBounds[1]
				|| cubeBounds[5] > cubeBounds[2];
	}

	/**
	 * One keyframe of a bone animation.
	 *
	 * @param time        seconds into the animation
	 * @param values      channel values {x,y,z}
	 * @param expressions per-channel MoLang strings evaluated through {@link MolangLite};
	 *                    {@code null} for a plain numeric key
	 */
	public record Keyframe(float time, float[] values, String[] expressions) {
		/** Numeric keyframe (no MoLang string in any channel). */
		public Keyframe(float time, float[] values) { this(time, values, null); }

		/** True when the keyframe carries MoLang expressions. */
		public boolean hasExpressions() { return expressions != null; }
	}

	/**
	 * The channel streams of one bone animation. An empty list means the bone
	 * does not animate that channel.
	 */
	public record BoneAnimation(List<Keyframe> rotationFrames, List<Keyframe> positionFrames,
			List<Keyframe> scaleFrames) {}

	/**
	 * One parsed animation.
	 *
	 * @param name            animation name
	 * @param loop            whether the source marks the animation as looping
	 * @param animationLength declared length in seconds
	 * @param boneAnimations  per-bone channel streams keyed by bone name
	 * @param seamless        whether every animated channel ends where it started
	 */
	public record Animation(String name, boolean loop, double animationLength,
			Map<String, BoneAnimation> boneAnimations, boolean seamless) {

		/** Derives {@link #seamless} from the keyframes. */
		public Animation(String name, boolean loop, double animationLength,
				Map<String, BoneAnimation> boneAnimations) {
			// Seamlessness is fixed at construction from the keyframes as they are at that moment.
			this(name, loop, animationLength, boneAnimations,
					computeSeamless(animationLength, boneAnimations));
		}

		/** True when the clip should loop: the authored flag OR self-seamless. */
		public boolean loops() { return loop || seamless; }

		/**
		 * True when the clip has a positive length, at least one animated channel,
		 * and every channel returns to its first value by its last keyframe.
		 */
		private static boolean computeSeamless(double length, Map<String, BoneAnimation> bones) {
			// A zero or negative length, or no bone streams, is never seamless.
			if (length <= 0 || bones == null || bones.isEmpty()) return false;
			boolean anyAnimated = false;
			for (BoneAnimation ba : bones.values()) {
				// Null bone entries are ignored rather than failing the whole clip.
				if (ba == null) continue;
				// One non-returning channel on any bone makes the whole clip non-seamless.
				if (!cyclic(ba.rotationFrames(), true)) return false;
				if (!cyclic(ba.positionFrames(), false)) return false;
				if (!cyclic(ba.scaleFrames(), false)) return false;
				// A bone whose three channels are all empty passes the checks but does not count
				// as animated.
				anyAnimated |= !ba.rotationFrames().isEmpty() || !ba.positionFrames().isEmpty()
						|| !ba.scaleFrames().isEmpty();
			}
			return anyAnimated;
		}

		/**
		 * Whether one channel's last frame matches its first, per component.
		 * Rotation compares mod 360; position/scale compare as-is. Channels with
		 * fewer than two keys count as cyclic; keys with MoLang expressions never do.
		 */
		private static boolean cyclic(List<Keyframe> frames, boolean rotation) {
			// Zero or one key cannot drift, so it counts as cyclic.
			if (frames == null || frames.size() < 2) return true;
			Keyframe first = frames.get(0);
			Keyframe last = frames.get(frames.size() - 1);
			// MoLang values are only known at evaluation time, so they cannot be compared here.
			if (first.hasExpressions() || last.hasExpressions()) return false;
			float[] a = first.values();
			float[] b = last.values();
			// At least three values per keyframe are assumed.
			for (int axis = 0; axis < 3; axis++) {
				float d = b[axis] - a[axis];
				if (rotation) {
					// Example: 0 to 360 gives d 360 and remainder 0, so the channel is cyclic; 0
					// to 350 gives -10, so it is not.
					d = (float) Math.IEEEremainder(d, 360.0); // circular delta in [-180,180]
					// The tolerance is 0.01 degrees for rotation but 1e-4 for position and scale.
					if (Math.abs(d) > 0.01f) return false;
				} else if (Math.abs(d) > 1.0e-4f) {
					return false;
				}
			}
			return true;
		}
	}
}
