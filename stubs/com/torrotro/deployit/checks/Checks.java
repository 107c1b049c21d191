/*
 * Stand-in for the platform's argument checks, which cannot be had.
 */
package com.torrotro.deployit.checks;

public final class Checks {

    private Checks() {
    }

    public static void checkArgument(boolean condition, String messageFormat, Object... args) {
        if (!condition) {
            throw new IllegalArgumentException(String.format(messageFormat, args));
        }
    }

    public static <T> T checkNotNull(T value, String messageFormat, Object... args) {
        if (value == null) {
            throw new NullPointerException(String.format(messageFormat, args));
        }
        return value;
    }
}
