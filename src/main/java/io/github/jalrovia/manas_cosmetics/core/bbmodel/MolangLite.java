package io.github.jalrovia.manas_cosmetics.core.bbmodel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A tiny MoLang interpreter for the subset used in {@code .bbmodel} keyframe
 * strings: number literals, {@code + - * /} with parentheses, unary sign,
 * {@code query.<name>} (read from a {@link PlayerAnimContext}), {@code true},
 * {@code false}, {@code pi}, and the one-argument functions {@code math.sin},
 * {@code math.cos}, {@code math.abs} and {@code math.clamp}. Anything else
 * evaluates to {@code 0}.
 *
 * <p>Each expression string is parsed once and cached.
 */
public final class MolangLite {

	/**
	 * Entries are keyed by the untrimmed string, so " 1" and "1" are separate. Failed parses are
	 * stored as ZERO and never retried.
	 */
	private static final Map<String, Node> CACHE = new ConcurrentHashMap<>();

	private static final Node ZERO = ctx -> 0f;

	private MolangLite() {}

	/** Evaluates {@code expr} against {@code ctx}; null or empty evaluates to 0. */
	public static float eval(String expr, PlayerAnimContext ctx) {
		if (expr == null || expr.isEmpty()) return 0f;
		return compile(expr).eval(ctx);
	}

	/** True when the expression reads a {@code query.*} value. */
	public static boolean isDynamic(String expr) {
		// This is a case-sensitive substring test that works whether or not the expression parses.
		return expr != null && expr.contains("query.");
	}

	private static Node compile(String src) {
		return CACHE.computeIfAbsent(src, s -> {
			try {
				Parser p = new Parser(s);
				Node n = p.parseExpr();
				p.expectEnd();
				return n;
			} catch (Exception e) {
				// Any parser exception collapses to a constant 0 instead of reaching the caller.
				return ZERO;
			}
		});
	}

	@FunctionalInterface
	private interface Node {
		float eval(PlayerAnimContext ctx);
	}

	/** Recursive-descent parser producing a {@link Node} tree. */
	private static final class Parser {
		private final String s;
		private int i = 0;

		Parser(String s) {
			this.s = s.trim();
		}

		Node parseExpr() {
			return parseAddSub();
		}

		Node parseAddSub() {
			Node left = parseMulDiv();
			while (true) {
				skip();
				// The loop makes + and - left-associative: "1-2-3" is -4.
				if (i >= s.length() || (s.charAt(i) != '+' && s.charAt(i) != '-')) return left;
				char op = s.charAt(i++);
				Node right = parseMulDiv();
				// Fresh locals are needed because lambdas capture only effectively final
				// variables, and left is reassigned.
				Node l = left;
				Node r = right;
				left = op == '+' ? ctx -> l.eval(ctx) + r.eval(ctx) : ctx -> l.eval(ctx) - r.eval(ctx);
			}
		}

		Node parseMulDiv() {
			Node left = parseUnary();
			while (true) {
				skip();
				if (i >= s.length() || (s.charAt(i) != '*' && s.charAt(i) != '/')) return left;
				char op = s.charAt(i++);
				Node right = parseUnary();
				Node l = left;
				Node r = right;
				left = op == '*' ? ctx -> l.eval(ctx) * r.eval(ctx) : ctx -> {
					float d = r.eval(ctx);
					// division by zero yields 0
					return d == 0f ? 0f : l.eval(ctx) / d;
				};
			}
		}

		Node parseUnary() {
			skip();
			// Unary sign binds tighter than * and / and can nest, so "--2" is 2.
			if (i < s.length() && s.charAt(i) == '-') {
				i++;
				Node n = parseUnary();
				return ctx -> -n.eval(ctx);
			}
			if (i < s.length() && s.charAt(i) == '+') {
				i++;
				return parseUnary();
			}
			return parseAtom();
		}

		Node parseAtom() {
			skip();
			if (i >= s.length()) return ZERO;
			char c = s.charAt(i);
			if (c == '(') {
				i++;
				Node n = parseExpr();
				skip();
				// A missing closing parenthesis is tolerated: "(1+2" gives 3.
				if (i < s.length() && s.charAt(i) == ')') i++;
				return n;
			}
			if (Character.isDigit(c) || c == '.') return parseNumber();
			if (Character.isLetter(c) || c == '_') return parseIdent();
			// skip an unknown character
			i++;
			// Consuming the unknown character guarantees progress; the atom evaluates to 0.
			return ZERO;
		}

		Node parseNumber() {
			int start = i;
			while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
			float v;
			try {
				// Digits and dots are taken greedily, so "1.2.3" fails here and becomes 0.
				v = Float.parseFloat(s.substring(start, i));
			} catch (NumberFormatException e) {
				v = 0f;
			}
			float cst = v;
			return ctx -> cst;
		}

		Node parseIdent() {
			int start = i;
			while (i < s.length()) {
				char c = s.charAt(i);
				// Dots belong to identifiers, so "query.is_jumping" and "math.sin" are each read
				// as one token.
				if (!Character.isLetterOrDigit(c) && c != '_' && c != '.') break;
				i++;
			}
			// Lowercasing makes function, query and constant names case-insensitive.
			String ident = s.substring(start, i).toLowerCase();
			skip();
			if (i < s.length() && s.charAt(i) == '(') {
				// one-argument function call
				i++;
				Node arg = parseExpr();
				skip();
				if (i < s.length() && s.charAt(i) == ')') i++;
				return switch (ident) {
					// Arguments are in degrees: math.sin(90) is 1.
					case "math.sin" -> ctx -> (float) Math.sin(Math.toRadians(arg.eval(ctx)));
					case "math.cos" -> ctx -> (float) Math.cos(Math.toRadians(arg.eval(ctx)));
					case "math.abs" -> ctx -> Math.abs(arg.eval(ctx));
					// Only a one-argument form exists, and it clamps to [0, 1].
					case "math.clamp" -> ctx -> Math.max(0f, Math.min(1f, arg.eval(ctx)));
					// An unknown function still consumes its argument but evaluates to 0.
					default -> ZERO;
				};
			}
			if (ident.startsWith("query.")) {
				String name = ident.substring("query.".length());
				// The name is resolved on every evaluation, so a cached tree follows whatever
				// context is passed.
				return ctx -> ctx.query(name);
			}
			return switch (ident) {
				case "true" -> ctx -> 1f;
				case "false" -> ctx -> 0f;
				case "pi" -> ctx -> 3.1415927f;
				default -> ZERO;
			};
		}

		void expectEnd() {
			skip();
		}

		void skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
		}
	}

	private static Map<String, Float> debug(Map<String, PlayerAnimContext> cases, String expr) {
		Map<String, Float> out = new HashMap<>();
		cases.forEach((k, v) -> out.put(k, eval(expr, v)));
		return out;
	}
}
