/*
 * Saves seven unsorted ranks to the record store, zeroes the scores in memory, then opens the
 * ranking from the menu and checks that it shows them sorted highest first. Because the scores are
 * zeroed after the save, the values seen on the ranking screen can only have come back from the
 * stored record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 12: the ranking shows seven names and scores from the record store, highest first. */
public class RankingTest {

    @Test
    public void showsTheStoredRanksHighestFirst() {
        Phone phone = new Phone();
        DrillerCanvas game = phone.game;
        // Waits at screen -4, which the start-up sequence reaches before loading, so the ranks
        // saved here are already stored when the game goes on to the menu.
        phone.awaitScreen(-4);
        int[] scores = {5, 70, 0, 300, 20, 1, 9};
        for (int i = 0; i < 7; i++) {
            game.rankScores[i] = scores[i];
            game.rankNames[i] = "p" + scores[i];
        }
        game.saveRankData();
        for (int i = 0; i < 7; i++) {
            game.rankScores[i] = 0;
        }
        phone.toMenu(Phone.SOFT_LEFT);

        // The menu cursor starts at index 0, so two presses down reach the third entry, which
        // opens the ranking, screen 11.
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.awaitScreen(11);
        assertArrayEquals(new int[] {300, 70, 20, 9, 5, 1, 0}, game.rankScores);
        assertEquals("p300", game.rankNames[0]);
        assertEquals("p0", game.rankNames[6]);
        // Right soft leaves the ranking and returns to the menu, screen 3.
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitScreen(3);
    }
}
