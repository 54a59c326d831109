// Stand-in for Brigadier's StringRange: where in the input a node or suggestion sits.
package com.mojang.brigadier.context;

public class StringRange {
    private final int start;
    private final int end;

    public StringRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public String get(String input) {
        return input.substring(start, end);
    }
}
