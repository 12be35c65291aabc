/*
 * Tests StageReport's formatting directly. The time in milliseconds becomes hours, minutes and
 * seconds rounded to the nearest second. The rank title comes from the deaths set against the last
 * argument, and a last argument of zero throws.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The result screen's time format, its rounding, the rank titles and the zero-attempt case. */
public class StageReportTest {

    private final StageReport report = new StageReport();

    private String rank(int deaths, int lives) {
        report.formatStats(0, 0, deaths, lives);
        return report.getValue(3);
    }

    @Test
    public void formatsTheTimeAndRoundsHalfSecondsUp() {
        // 3723499 ms is 1 h 2 min 3.499 s, so the seconds stay at 03; one more millisecond makes
        // 3.5 s, which rounds up to 04.
        report.formatStats(3723499L, 140, 2, 3);
        assertEquals("01 : 02 : 03", report.getValue(0));
        assertEquals("140", report.getValue(1));
        assertEquals("2", report.getValue(2));
        report.formatStats(3723500L, 0, 0, 3);
        assertEquals("01 : 02 : 04", report.getValue(0));
        // Hours are not cut to two digits, so 100 hours shows as 100.
        report.formatStats(100L * 3600000 + 59000, 0, 0, 3);
        assertEquals("100 : 00 : 59", report.getValue(0));
    }

    @Test
    public void fewerDeathsEarnHigherTitles() {
        // The asserts fit deaths divided by the last argument: 0 and 0.2 give the top title, 0.3
        // the next, then 0.67 and 0.83, and 1.0 the lowest.
        assertEquals("阎王", rank(0, 3));
        assertEquals("阎王", rank(1, 5));
        assertEquals("太岁", rank(3, 10));
        assertEquals("帮主", rank(2, 3));
        assertEquals("头目", rank(5, 6));
        assertEquals("小弟", rank(3, 3));
    }

    /**
     * Expecting ArithmeticException shows that the last argument is used as an integer divisor.
     */
    @Test(expected = ArithmeticException.class)
    public void zeroAttemptsCannotBeRated() {
        report.formatStats(0, 0, 0, 0);
    }
}
