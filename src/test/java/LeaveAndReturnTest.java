import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: the left soft key leaves play for the menu, whose right soft key returns to it. */
public class LeaveAndReturnTest {

    @Test
    public void theMenuReturnsToTheGameItLeft() {
        Phone phone = new Phone().toMenu(Phone.SOFT_LEFT);
        DrillerCanvas game = phone.game;
        phone.startStory();
        phone.hold(Phone.FIRE, 1000);
        GameLogic player = Phone.field(game, "player");
        int depth = game.getDepth();

        phone.press(Phone.SOFT_LEFT);
        phone.awaitScreen(3);
        assertTrue("the menu offers the way back", game.gameInProgress);
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitScreen(6, 2);
        assertSame(player, Phone.field(game, "player"));
        assertTrue(game.getDepth() >= depth);
        assertTrue(depth > 0);
    }
}
