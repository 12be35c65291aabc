/*
 * Presses the debug keys first at the main menu, where DrillerCanvas's static flags must keep
 * their defaults, and then during story play. There, 0 toggles the read-out, 3 the ore edges, #
 * the blocks and * the player's ticking, and 1 sets the fourth item count to 99.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 17: during play 0, 1, 3, * and # switch the debug aids; outside play they do nothing. */
public class DebugKeysTest {

    @Test
    public void switchesTheDebugAidsDuringPlayOnly() {
        Phone phone = new Phone().toMenu(Phone.SOFT_LEFT);
        DrillerCanvas game = phone.game;
        // At the menu, 0 and # leave showDebugInfo off and showBlocks on.
        phone.press('0');
        phone.press('#');
        assertFalse(DrillerCanvas.showDebugInfo);
        assertTrue(DrillerCanvas.showBlocks);

        phone.startStory();
        GameLogic player = Phone.field(game, "player");
        phone.press('0');
        assertTrue("the read-out", DrillerCanvas.showDebugInfo);
        // frameTime is read by reflection; a positive value shows the frame clock started once the
        // read-out was switched on.
        assertTrue("the FPS clock runs", (Long) Phone.field(game, "frameTime") > 0);
        phone.press('0');
        assertFalse(DrillerCanvas.showDebugInfo);
        phone.press('3');
        assertFalse("ore edges", DrillerCanvas.showOres);
        phone.press('3');
        assertTrue(DrillerCanvas.showOres);
        phone.press('#');
        assertFalse("blocks", DrillerCanvas.showBlocks);
        phone.press('#');
        assertTrue(DrillerCanvas.showBlocks);

        phone.press('*');
        assertFalse(DrillerCanvas.playerTicking);
        long time = player.getElapsedMs();
        Phone.sleep(300);
        // With ticking off, the player's elapsed time must stay the same across 300 ms.
        assertEquals("the player stops ticking", time, player.getElapsedMs());
        phone.press('*');
        phone.await("ticking again", () -> player.getElapsedMs() > time);

        phone.press('1');
        assertEquals(99, player.getItemCount(3));
    }
}
