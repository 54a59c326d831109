// Stand-in for Brigadier's SuggestionsBuilder: collects completions for the text from start to
// the end of the input.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
    }

    public int getStart() { return start; }
    public String getRemaining() { return input.substring(start); }

    public SuggestionsBuilder suggest(String text) {
        // Offering exactly what is typed already would change nothing.
        if (!text.equals(getRemaining())) result.add(new Suggestion(new StringRange(start, input.length()), text));
        return this;
    }

    public SuggestionsBuilder createOffset(int start) {
        return new SuggestionsBuilder(input, start);
    }

    public Suggestions build() {
        // Completions stay in the order suggested, duplicates kept; Brigadier's build sorts them
        // ignoring case and drops duplicates.
        return new Suggestions(result);
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(build());
    }
}
