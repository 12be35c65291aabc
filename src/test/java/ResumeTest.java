/*
 * Launches with a saved record and starts story mode, then checks that the level title, the coins,
 * the opening dialogue and the item counts all come from that record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: a launch reads the saved record and the story resumes at its level and items. */
public class ResumeTest {

    @Test
    public void theStoryResumesAtTheSavedLevel() {
        // By position, as the asserts show: index 1, value 2, picks the third level's title; index
        // 2 gives item 3, the lives; indexes 3 to 5 give items 0 to 2; index 6 gives the coins.
        Phone phone = new Phone().savedRecord(0, 2, 4, 5, 6, 7, 1234).toMenu(Phone.SOFT_LEFT);
        DrillerCanvas game = phone.game;

        phone.press(Phone.FIRE);
        phone.awaitScreen(6, 0);
        LevelTitles titles = Phone.field(game, "messagePanel");
        assertEquals("3、行刺武王", titles.getCurrentTitle());
        assertEquals(1234, game.shop.getCoins());
        phone.awaitScreen(6, 1);
        TextLayout text = Phone.field(game, "textLayout");
        assertTrue(text.getLine(0).startsWith("土将军"));
        // Right soft skips the rest of the dialogue and reaches sub-state 2, where the player
        // object holds the loaded items.
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitScreen(6, 2);
        GameLogic player = Phone.field(game, "player");
        assertEquals(5, player.getItemCount(0));
        assertEquals(6, player.getItemCount(1));
        assertEquals(7, player.getItemCount(2));
        assertEquals("lives", 4, player.getItemCount(3));
    }
}
