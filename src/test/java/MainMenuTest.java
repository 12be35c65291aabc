/*
 * Walks the main menu by key and checks the index and the bouncing arrow's direction after each
 * move. With no story cleared, index 1 is passed over both ways, UP from 0 wraps to 6, and RIGHT
 * and LEFT act like DOWN and UP. It then opens screen 10 with the left soft key and, after
 * returning, screen 11 with fire.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: the menu moves and wraps, skips 挑战模式 until a story is cleared, and opens items. */
public class MainMenuTest {

    private Phone phone;

    private void move(int key, int index, int arrow) {
        phone.display().keyPressed(key);
        long end = System.currentTimeMillis() + 1000;
        // The key stays down until the arrow direction changes or a second passes, so the arrow is
        // read while the key is still held.
        while (phone.game.arrowDirection != arrow && System.currentTimeMillis() < end) {
            Phone.sleep(2);
        }
        phone.display().keyReleased(key);
        assertEquals("the bouncing arrow", arrow, phone.game.arrowDirection);
        assertEquals(index, phone.game.menuIndex);
        // The pause after release keeps one move's key press from running into the next.
        Phone.sleep(150);
    }

    @Test
    public void movesWrapsSkipsTheLockedItemAndOpensItems() {
        phone = new Phone().toMenu(Phone.SOFT_LEFT);
        move(Phone.DOWN, 2, 2);
        move(Phone.UP, 0, 1);
        move(Phone.UP, 6, 1);
        move(Phone.DOWN, 0, 2);
        move(Phone.RIGHT, 2, 2);
        move(Phone.LEFT, 0, 1);

        phone.press(Phone.DOWN);
        phone.press(Phone.SOFT_LEFT);
        phone.awaitScreen(10);
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitScreen(3);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.awaitScreen(11);
    }
}
