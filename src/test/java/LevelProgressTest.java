/*
 * Checks LevelProgress against a bare GameLogic whose rowsDescended field is written by
 * reflection. At level 2, a depth of 299 metres falls short of the threshold and 300 reaches it.
 * nextLevel climbs from 0 to 5 and then refuses, and reset brings the level back to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each level's depth threshold is 100 metres more than the last, up to the sixth level. */
public class LevelProgressTest {

    private final GameLogic logic = new GameLogic();
    private final LevelProgress progress = new LevelProgress(logic);

    private void depth(int metres) {
        // The helper writes metres + 1 into rowsDescended, for example 301 for 300 metres.
        Phone.setField(logic, "rowsDescended", metres + 1);
    }

    @Test
    public void eachLevelNeedsItsOwnDepth() {
        progress.setLevel(2);
        depth(299);
        assertFalse(progress.reachedThreshold());
        depth(300);
        assertTrue(progress.reachedThreshold());
    }

    @Test
    public void stopsAtTheLastLevel() {
        for (int level = 1; level < 6; level++) {
            assertTrue(progress.nextLevel());
            assertEquals(level, progress.getLevel());
        }
        assertFalse(progress.hasNextLevel());
        assertFalse(progress.nextLevel());
        assertEquals(5, progress.getLevel());
        progress.reset();
        assertEquals(0, progress.getLevel());
    }
}
