/*
 * Checks Game.timeToString on nanosecond times: 45500000000 prints as 45.50, and Long.MAX_VALUE
 * prints as --.
 */
package com.zallalia.fastlikeafox;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameTimeTest {
    @Test
    public void timesAreSecondsWithTwoTruncatedDecimals() {
        assertEquals("0.00", Game.timeToString(0));
        assertEquals("45.50", Game.timeToString(45500000000L));
        // No minutes, and the third decimal is cut, not rounded.
        assertEquals("75.20", Game.timeToString(75209999999L));
        assertEquals("--", Game.timeToString(Long.MAX_VALUE));
    }
}
