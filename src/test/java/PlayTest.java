/*
 * Plays challenge mode through the keys. 4 turns and steps left (direction 3) and RIGHT turns and
 * steps right (direction 4). 8 faces down (direction 2), 7 picks item 1, and 9 uses it, setting
 * its trigger and bringing its count from 3 to 2. Holding 5 digs down and drains energy. Play then
 * goes on until game over shows, with no lives left and the game-over music playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7 (in challenge mode, which starts with items): keys turn, move and dig, items are used. */
public class PlayTest {

    @Test
    public void turnsMovesDigsUsesItemsAndEndsWithoutLives() {
        Phone phone = new Phone().savedRecord(1).toMenu(Phone.SOFT_LEFT);
        DrillerCanvas game = phone.game;
        phone.press(Phone.FIRE);
        phone.awaitScreen(7);
        GameLogic player = Phone.field(game, "player");
        phone.await("the landing", () -> player.getPlayerState() == 1);

        // The 300 ms hold both turns the player and takes a step, and the wait lets the step
        // finish before the column is read.
        phone.hold('4', 300);
        phone.await("the step", () -> player.getPlayerState() == 1);
        assertEquals(3, player.getDirection());
        int column = player.getColumn();
        assertTrue("4 moves left", column < 2);
        phone.hold(Phone.RIGHT, 300);
        phone.await("the step", () -> player.getPlayerState() == 1);
        assertEquals(4, player.getDirection());
        assertTrue("right moves right", player.getColumn() > column);
        phone.press('8');
        assertEquals(2, player.getDirection());

        phone.press('7');
        assertEquals("7 picks the next item", 1, player.getActiveItem());
        phone.press('9');
        phone.await("the item in use", () -> player.getTrigger(1) == 1);
        assertEquals(2, player.getItemCount(1));

        phone.hold('5', 1500);
        assertTrue("5 digs down", game.getDepth() > 0);
        assertTrue("energy drains", player.getItemCount(4) < 100);

        phone.await("game over", 120000, () -> game.isGameOverShown());
        assertEquals(0, player.getItemCount(3));
        assertTrue("game-over music", phone.started(game.gameThread.music.overPlayer));
    }
}
