package com.torrotro.xlrelease.repository;

import com.google.common.primitives.Ints;

public class Durations {

    /**
     * Converts durationInSeconds to the ms of duration view
     *
     * @param duration in seconds
     * @return duration in ms
     */
    public static Long toDurationView(Integer duration) {
        // Casts to long before multiplying so large values do not overflow int. For example,
        // 3,000,000 s becomes 3,000,000,000 ms. Null stays null.
        return duration != null ? (long) duration * 1000 : null;
    }

    /**
     * Converts duration in ms to seconds
     *
     * @param duration in ms
     * @return duration in seconds
     */
    public static Integer fromDurationView(Long duration) {
        // Truncates toward zero, so 1999 ms becomes 1 s. checkedCast throws if the result does not
        // fit in an int. Null stays null.
        return duration != null ? Ints.checkedCast(duration / 1000) : null;
    }
}
