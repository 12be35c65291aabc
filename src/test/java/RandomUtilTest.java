/*
 * Tests RandomUtil's two helpers. splitUnits breaks milliseconds into hours, minutes, seconds and
 * milliseconds and rejects an array shorter than four. randomInRange draws between both ends
 * inclusive.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RandomUtilTest {

    @Test
    public void splitsMillisecondsIntoHoursMinutesSecondsAndMilliseconds() {
        int[] units = new int[4];
        // 3723004 ms is 1 h (3600000) + 2 min (120000) + 3 s (3000) + 4 ms.
        RandomUtil.splitUnits(units, 3723004L);
        assertArrayEquals(new int[] {1, 2, 3, 4}, units);
        RandomUtil.splitUnits(units, 59999L);
        assertArrayEquals(new int[] {0, 0, 59, 999}, units);
    }

    @Test(expected = IllegalArgumentException.class)
    public void needsFourSlots() {
        RandomUtil.splitUnits(new int[3], 1000L);
    }

    @Test
    public void drawsWithinBothEnds() {
        boolean low = false;
        boolean high = false;
        // Five hundred draws must hit both 0 and 7 at least once, which shows that both ends are
        // inclusive.
        for (int i = 0; i < 500; i++) {
            int value = RandomUtil.randomInRange(0, 7);
            assertTrue(value >= 0 && value <= 7);
            low |= value == 0;
            high |= value == 7;
        }
        assertTrue(low && high);
        // With the low end above the high end, 6 and 2, the result is 2.
        assertEquals(2, RandomUtil.randomInRange(6, 2));
    }
}
