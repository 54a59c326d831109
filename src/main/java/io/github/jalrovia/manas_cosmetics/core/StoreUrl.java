package io.github.jalrovia.manas_cosmetics.core;

/** The rule every webstore link must pass: an https:// link with no whitespace. */
public final class StoreUrl {
    private StoreUrl() {}

    public static boolean isValid(String url) {
        return url != null && url.startsWith("https://") && url.chars().noneMatch(Character::isWhitespace);
    }
}
