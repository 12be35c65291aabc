/*
 * Plays a whole challenge game on the emulated phone. With the first story record value saved as
 * 1, the menu opens on index 1. Fire there starts challenge mode on screen 7 with three of each of
 * the first four items. Digging runs until the name form appears, and a blank name then puts the
 * default 玩家 and the reached depth at the top of the ranking on screen 11.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: challenge mode plays until game over, then a new best depth enters the ranking. */
public class ChallengeTest {

    @Test
    public void aNewBestDepthIsNamedIntoTheRanking() {
        Phone phone = new Phone().savedRecord(1).toMenu(Phone.SOFT_LEFT);
        DrillerCanvas game = phone.game;
        assertEquals(1, game.menuIndex);
        phone.press(Phone.SOFT_LEFT);
        phone.awaitScreen(7);
        GameLogic player = Phone.field(game, "player");
        for (int i = 0; i < 4; i++) {
            assertEquals(3, player.getItemCount(i));
        }

        // Fire is held for 1.5 s to dig down, and the wait then allows up to two minutes for the
        // game to end.
        phone.hold(Phone.FIRE, 1500);
        phone.await("the name form", 120000,
                () -> phone.display().getCurrent() instanceof NameEntryForm);
        int depth = game.getDepth();
        assertTrue(depth > 0);
        NameEntryForm form = (NameEntryForm) phone.display().getCurrent();
        assertEquals("名流千古", form.getTitle());
        form.nameField.setString("  ");
        phone.display().commandAction(form.okCommand, form);

        phone.awaitScreen(11);
        assertFalse("the ranking shows without the pause cover", game.gameHidden);
        assertEquals("玩家", game.rankNames[0]);
        assertEquals(depth, game.rankScores[0]);
    }
}
