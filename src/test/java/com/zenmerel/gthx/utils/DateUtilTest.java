/*
 * Checks elapsed-time labels: they round down to the largest whole unit, the suffix is optional,
 * and future times read as now.
 */
package com.zenmerel.gthx.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DateUtilTest {

    /**
     * The 24L makes DAY a long: 400 * DAY is 34,560,000,000, past the int range.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void roundsDownToTheLargestWholeUnitWithoutOverflow() {
        long now = System.currentTimeMillis();
        assertEquals("1y ago", DateUtil.getElapsedInterval(now - 400 * DAY, true));
        assertEquals("1mo", DateUtil.getElapsedInterval(now - 40 * DAY, false));
        assertEquals("3h ago", DateUtil.getElapsedInterval(now - 3 * 60 * 60 * 1000 - 5000, true));
        assertEquals("now", DateUtil.getElapsedInterval(now + DAY, true));
    }
}
