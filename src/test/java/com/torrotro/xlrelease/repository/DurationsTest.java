/*
 * Checks the conversion between seconds and milliseconds for duration views, including truncation,
 * null passing through and overflow.
 */
package com.torrotro.xlrelease.repository;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DurationsTest {

    @Test
    void convertsSecondsToMillisecondsAndBackTruncating() {
        // 3,000,000 s times 1000 is 3,000,000,000 ms, past the int range, so the result is a long.
        assertEquals(3_000_000_000L, Durations.toDurationView(3_000_000));
        // 1999 ms becomes 1 s: the remainder is dropped, not rounded.
        assertEquals(1, Durations.fromDurationView(1999L));
        assertNull(Durations.toDurationView(null));
        assertNull(Durations.fromDurationView(null));
        // Milliseconds whose seconds don't fit are refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Durations.fromDurationView(Long.MAX_VALUE));
    }
}
