/*
 * Parses Blockbench model JSON in one pass. Cubes are read first and keyed by uuid. The outliner
 * tree then groups them into bones, and each cube can be claimed by one group only; unclaimed
 * cubes go to an unnamed bone. Textures are decoded from base64 sources, and bone animators become
 * time-sorted keyframe channels. Last, the bone tree is walked to build two bounding boxes, whose
 * vertical middles decide the Y-up flags. The small readers substitute defaults for missing or
 * wrongly typed keys, but a malformed value they do read still throws.
 */
package io.github.jalrovia.manas_cosmetics.core.bbmodel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.github.jalrovia.manas_cosmetics.core.bbmodel.BBModelData.Animation;
import io.github.jalrovia.manas_cosmetics.core.bbmodel.BBModelData.Bone;
import io.github.jalrovia.manas_cosmetics.core.bbmodel.BBModelData.BoneAnimation;
import io.github.jalrovia.manas_cosmetics.core.bbmodel.BBModelData.Cube;
import io.github.jalrovia.manas_cosmetics.core.bbmodel.BBModelData.Face;
import io.github.jalrovia.manas_cosmetics.core.bbmodel.BBModelData.Keyframe;
import io.github.jalrovia.manas_cosmetics.core.bbmodel.BBModelData.Texture;

/** Reads Blockbench {@code .bbmodel} JSON into {@link BBModelData}; shared by server and client. */
public final class BBModelParser {
	private static final String[] AXES = {"x", "y", "z"};

	private BBModelParser() {}

	/** Throws a RuntimeException when the text is not a model. */
	public static BBModelData parse(String json) {
		JsonObject root = JsonParser.parseString(json).getAsJsonObject();
		JsonObject res = obj(root, "resolution");
		// The model-wide texture size defaults to 16x16 and is also each texture's fallback
		// further down.
		int texW = res != null ? intOr(res, "width", 16) : 16;
		int texH = res != null ? intOr(res, "height", 16) : 16;
		JsonObject meta = obj(root, "meta");
		String format = meta != null ? str(meta, "model_format", "") : "";

		// Insertion order follows the elements array, so loose cubes and the fallback keys keep
		// file order.
		Map<String, Cube> cubes = new LinkedHashMap<>();
		for (JsonElement e : arr(root, "elements")) {
			JsonObject c = e.getAsJsonObject();
			// Meshes and locators have no box to draw.
			if (!c.has("from") || !c.has("to")) continue;
			Map<String, Face> faces = new LinkedHashMap<>();
			JsonObject fo = obj(c, "faces");
			if (fo != null) {
				for (var f : fo.entrySet()) {
					JsonObject fj = f.getValue().getAsJsonObject();
					JsonElement t = fj.get("texture");
					// A face without a texture is not drawn; -1 marks it.
					faces.put(f.getKey(), new Face(floats(fj, "uv", 4, 0f),
							t == null || t.isJsonNull() ? -1 : t.getAsInt(), intOr(fj, "rotation", 0)));
				}
			}
			// Without a uuid the key is "cube" plus the count so far, so the third cube read gets
			// "cube2". A repeated uuid replaces the earlier cube but keeps its first position.
			cubes.put(str(c, "uuid", "cube" + cubes.size()), new Cube(str(c, "name", "cube"),
					floats(c, "from", 3, 0f), floats(c, "to", 3, 0f), floats(c, "origin", 3, 0f),
					floats(c, "rotation", 3, 0f), faces, c.has("inflate") ? c.get("inflate").getAsFloat() : 0f));
		}

		List<Bone> bones = new ArrayList<>();
		// Records every cube uuid a group has claimed, so a cube listed under two groups belongs
		// only to the first one visited.
		Set<String> placed = new HashSet<>();
		for (JsonElement e : arr(root, "outliner")) {
			// Top-level strings in the outliner are ungrouped cube uuids; they are skipped here
			// and end up in the loose bone.
			if (e.isJsonObject()) bones.add(bone(e.getAsJsonObject(), cubes, placed));
		}
		// Cubes outside every group hang off an unnamed bone, which no animator names.
		List<Cube> loose = new ArrayList<>();
		cubes.forEach((uuid, c) -> { if (!placed.contains(uuid)) loose.add(c); });
		// The loose bone has a zero pivot and zero rotation, so its cubes keep their own
		// positions.
		if (!loose.isEmpty()) bones.add(new Bone("", new float[3], new float[3], loose, List.of()));

		List<Texture> textures = new ArrayList<>();
		for (JsonElement e : arr(root, "textures")) {
			JsonObject t = e.getAsJsonObject();
			String src = str(t, "source", "");
			int at = src.indexOf("base64,");
			// Everything after "base64," is decoded, and 7 is the length of that marker. A source
			// without the marker gives an empty image. Invalid base64 throws
			// IllegalArgumentException, which is the RuntimeException that parse documents.
			byte[] png = at < 0 ? new byte[0] : Base64.getDecoder().decode(src.substring(at + 7));
			// The PNG header holds the real pixel size; the JSON copy serves when there is no image.
			boolean header = png.length >= 24;
			textures.add(new Texture(str(t, "name", "texture"), png,
					intOr(t, "uv_width", texW), intOr(t, "uv_height", texH),
					header ? ByteBuffer.wrap(png, 16, 4).getInt() : intOr(t, "width", texW),
					header ? ByteBuffer.wrap(png, 20, 4).getInt() : intOr(t, "height", texH),
					intOr(t, "frame_time", 1), t.has("frame_interpolate") && t.get("frame_interpolate").getAsBoolean(),
					t.has("translucent") && t.get("translucent").getAsBoolean(), str(t, "render_mode", null)));
		}

		Map<String, Animation> animations = new LinkedHashMap<>();
		for (JsonElement e : arr(root, "animations")) {
			JsonObject a = e.getAsJsonObject();
			Map<String, BoneAnimation> byBone = new LinkedHashMap<>();
			JsonObject animators = obj(a, "animators");
			if (animators != null) {
				for (var en : animators.entrySet()) {
					JsonObject an = en.getValue().getAsJsonObject();
					// Effect timelines (sounds, particles) are not bones.
					if (!"bone".equals(str(an, "type", "bone"))) continue;
					// The map itself is immutable but its lists are not. A keyframe whose channel
					// is none of these three gets null from get and is dropped.
					Map<String, List<Keyframe>> ch = Map.of("rotation", new ArrayList<>(),
							"position", new ArrayList<>(), "scale", new ArrayList<>());
					for (JsonElement k : arr(an, "keyframes")) {
						JsonObject kf = k.getAsJsonObject();
						List<Keyframe> list = ch.get(str(kf, "channel", ""));
						JsonArray pts = kf.has("data_points") ? kf.getAsJsonArray("data_points") : new JsonArray();
						// Only the first data point of a keyframe is used, and a keyframe with
						// data points but no time throws.
						if (list != null && !pts.isEmpty())
							list.add(keyframe(kf.get("time").getAsFloat(), pts.get(0).getAsJsonObject()));
					}
					// Channels are sorted by time because the file may list keys in any order;
					// List.sort is stable, so keys at equal times keep file order.
					ch.values().forEach(l -> l.sort(Comparator.comparingDouble(Keyframe::time)));
					// Keyed by the animator's name, falling back to its map key; if two animators
					// share a name, the later one replaces the earlier.
					byBone.put(str(an, "name", en.getKey()),
							new BoneAnimation(ch.get("rotation"), ch.get("position"), ch.get("scale")));
				}
			}
			String name = str(a, "name", "animation");
			// Only the loop mode "loop" counts as looping, and a missing length reads as 0. A
			// repeated animation name replaces the earlier animation.
			animations.put(name, new Animation(name, "loop".equals(str(a, "loop", "")),
					a.has("length") ? a.get("length").getAsDouble() : 0.0, byBone));
		}

		// Both boxes start inverted at plus and minus MAX_VALUE, so the first grow sets every
		// bound.
		float[] cubeBounds = emptyBox(), rest = emptyBox();
		for (Bone b : bones) bounds(b, new ArrayDeque<>(), cubeBounds, rest);
		cubeBounds = settle(cubeBounds);
		rest = settle(rest);
		// A model standing above its origin was authored Y-up, the reverse of the body parts' Y-down.
		boolean hasCubes = !cubes.isEmpty();
		// The sum of box[1] and box[4] is twice the middle height. A box from y=0 to y=16 gives 16
		// > 0, so it counts as standing above its origin, while one from -8 to 8 gives 0 and does
		// not. The first texture's bytes serve as the main image.
		return new BBModelData(str(root, "name", "model"), texW, texH, bones,
				textures.isEmpty() ? new byte[0] : textures.get(0).bytes(), animations,
				hasCubes && cubeBounds[1] + cubeBounds[4] > 0, hasCubes && rest[1] + rest[4] > 0,
				format.startsWith("bedrock"), format.equals("java_block"), cubeBounds, textures, rest);
	}

	/**
	 * Children are either nested group objects, which are recursed depth first, or cube uuids. A
	 * uuid claims its cube only if the cube exists and no earlier group already added it to
	 * placed.
	 */
	private static Bone bone(JsonObject g, Map<String, Cube> cubes, Set<String> placed) {
		List<Cube> own = new ArrayList<>();
		List<Bone> children = new ArrayList<>();
		for (JsonElement c : arr(g, "children")) {
			if (c.isJsonObject()) children.add(bone(c.getAsJsonObject(), cubes, placed));
			else if (cubes.containsKey(c.getAsString()) && placed.add(c.getAsString())) own.add(cubes.get(c.getAsString()));
		}
		return new Bone(str(g, "name", "bone"), floats(g, "origin", 3, 0f), floats(g, "rotation", 3, 0f), own, children);
	}

	/** Numbers stay numbers; anything else in a channel makes the key a MoLang one. */
	private static Keyframe keyframe(float time, JsonObject point) {
		float[] v = new float[3];
		String[] ex = new String[3];
		boolean molang = false;
		for (int i = 0; i < 3; i++) {
			JsonElement e = point.get(AXES[i]);
			// A null, missing or blank axis becomes "0". For example, x "10", y
			// "math.sin(q.anim_time)", z "" gives v = 10, 0, 0.
			ex[i] = e == null || e.isJsonNull() || e.getAsString().isBlank() ? "0" : e.getAsString().trim();
			try {
				v[i] = Float.parseFloat(ex[i]);
			} catch (NumberFormatException nfe) {
				molang = true;
			}
		}
		// Expressions are kept only when some axis failed to parse. In that case all three strings
		// are kept, numeric ones included, and the float of the failed axis stays 0.
		return new Keyframe(time, v, molang ? ex : null);
	}

	/** Raw cube extents into {@code raw}; corners with cube and bone rotations applied into {@code rest}. */
	private static void bounds(Bone b, Deque<Bone> chain, float[] raw, float[] rest) {
		chain.push(b);
		for (Cube c : b.cubes()) {
			// The raw box uses from and to as written, with no inflate and no rotation.
			grow(raw, c.from());
			grow(raw, c.to());
			float in = c.inflate();
			// The three low bits of k pick min or max per axis. For example, k=5 (binary 101)
			// takes x and z from to and y from from; inflate pushes each side outward.
			for (int k = 0; k < 8; k++) {
				float[] p = new float[3];
				for (int i = 0; i < 3; i++) p[i] = (k >> i & 1) == 0 ? c.from()[i] - in : c.to()[i] + in;
				rotate(p, c.pivot(), c.rotation());
				// ArrayDeque iterates from the head, where push adds, so the corner is turned by
				// its own bone first and then outward through each ancestor.
				for (Bone a : chain) rotate(p, a.pivot(), a.rotation());
				grow(rest, p);
			}
		}
		for (Bone child : b.children()) bounds(child, chain, raw, rest);
		// Popping after the children keeps a bone's rotation out of its siblings' chains.
		chain.pop();
	}

	/** Euler degrees about {@code pivot}, X then Y then Z. */
	private static void rotate(float[] p, float[] pivot, float[] r) {
		// Each step rotates about one axis. With r = (0, 0, 90) and a zero pivot, the point (1, 0,
		// 0) gives x3 = 0 and y3 = 1, so it ends at (0, 1, 0).
		double x = p[0] - pivot[0], y = p[1] - pivot[1], z = p[2] - pivot[2];
		double a = Math.toRadians(r[0]), b = Math.toRadians(r[1]), c = Math.toRadians(r[2]);
		double y1 = y * Math.cos(a) - z * Math.sin(a), z1 = y * Math.sin(a) + z * Math.cos(a);
		double x2 = x * Math.cos(b) + z1 * Math.sin(b), z2 = -x * Math.sin(b) + z1 * Math.cos(b);
		// The Z step uses y1 because the Y rotation leaves y unchanged.
		double x3 = x2 * Math.cos(c) - y1 * Math.sin(c), y3 = x2 * Math.sin(c) + y1 * Math.cos(c);
		p[0] = (float) x3 + pivot[0];
		p[1] = (float) y3 + pivot[1];
		p[2] = (float) z2 + pivot[2];
	}

	private static float[] emptyBox() {
		float m = Float.MAX_VALUE;
		return new float[]{m, m, m, -m, -m, -m};
	}

	private static void grow(float[] box, float[] p) {
		for (int i = 0; i < 3; i++) {
			box[i] = Math.min(box[i], p[i]);
			box[i + 3] = Math.max(box[i + 3], p[i]);
		}
	}

	/** An untouched box (no cubes) becomes all zeros. */
	private static float[] settle(float[] box) {
		// min > max can only hold when grow never ran.
		return box[0] > box[3] ? new float[6] : box;
	}

	private static JsonObject obj(JsonObject o, String key) {
		return o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null;
	}

	private static JsonArray arr(JsonObject o, String key) {
		// An empty array stands in for a missing or non-array value, so the loops above need no
		// null checks.
		return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
	}

	private static String str(JsonObject o, String key, String def) {
		// getAsString returns a number's text, so a numeric name still reads as a string.
		return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : def;
	}

	private static int intOr(JsonObject o, String key, int def) {
		// A string primitive that is not an integer throws NumberFormatException.
		return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsInt() : def;
	}

	private static float[] floats(JsonObject o, String key, int n, float def) {
		float[] v = new float[n];
		java.util.Arrays.fill(v, def);
		JsonArray a = arr(o, key);
		// A short array leaves def in the remaining slots; extra entries are ignored.
		for (int i = 0; i < n && i < a.size(); i++) v[i] = a.get(i).getAsFloat();
		return v;
	}
}
