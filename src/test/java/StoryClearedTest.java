/*
 * Starts from saved level index 5, the last level, and digs to the completion panel. It then
 * checks the depth of at least 600, the success music, a record marked cleared with the level set
 * back to 0, and the menu cursor moved to the second entry, whose left soft opens screen 7.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: clearing the last level shows the completion panel and opens challenge mode. */
public class StoryClearedTest {

    @Test
    public void theLastLevelClearsTheStory() throws Exception {
        // Only the first two record values are given: 0 for not yet cleared, and 5 for the level
        // index.
        Phone phone = new Phone().savedRecord(0, 5).toMenu(Phone.SOFT_LEFT);
        DrillerCanvas game = phone.game;
        assertEquals(0, game.menuIndex);

        phone.startStory();
        LevelTitles titles = Phone.field(game, "messagePanel");
        assertEquals("6、洞房花烛夜", titles.getCurrentTitle());
        phone.press('1');
        // Allows up to four minutes of digging, far more than the 90 seconds used for the first
        // level, since this level runs to a depth of at least 600.
        phone.digUntil("the completion panel", 240000, () -> game.isStoryCleared());
        assertTrue(game.getDepth() >= 600);
        assertTrue("success music", phone.started(game.gameThread.music.successPlayer));
        int[] record = Phone.storedRecord();
        assertEquals("story cleared", 1, record[0]);
        assertEquals("level back to 0", 0, record[1]);

        phone.awaitScreen(3);
        assertEquals("the cursor starts on 挑战模式", 1, game.menuIndex);
        phone.press(Phone.SOFT_LEFT);
        phone.awaitScreen(7);
    }
}
