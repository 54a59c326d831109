/*
 * Compile-time constants mark this build as the client distribution, not a server, with its
 * version string.
 */
package io.github.jalrovia.manas_cosmetics;

/**
 * Build-time constants describing this distribution.
 */
public final class Build {
    public static final boolean IS_SERVER = false;
    public static final String DISTRIBUTION = "client";
    public static final String VERSION = "1.0.7";

    private Build() {
    }
}
