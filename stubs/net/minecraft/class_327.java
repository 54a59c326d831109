// Stand-in for Minecraft's TextRenderer (intermediary class_327): every character is 6 px wide.
package net.minecraft;

public class class_327 {
    public int method_1727(String s) {
        return s.codePointCount(0, s.length()) * 6;
    }

    /** The longest start of s that fits in maxWidth. */
    public String method_27523(String s, int maxWidth) {
        int n = Math.max(0, Math.min(s.codePointCount(0, s.length()), maxWidth / 6));
        return s.substring(0, s.offsetByCodePoints(0, n));
    }
}
