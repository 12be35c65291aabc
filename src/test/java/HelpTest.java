/*
 * Opens help with three DOWNs and fire, reaching screen 8. It checks that each wrapped line fits
 * the screen and that DOWN and UP scroll eight lines at a time, with arrows only where more text
 * lies. Scrolling must stop at the last page, and the arrow must blink. It then goes back to the
 * menu and, with four DOWNs and fire, opens screen 9, whose text starts again at the top.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 13: help and 寻宝行动 wrap their text to the screen and page it eight lines at a time. */
public class HelpTest {

    @Test
    public void pagesTheWrappedText() {
        Phone phone = new Phone().toMenu(Phone.SOFT_LEFT);
        DrillerCanvas game = phone.game;
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone.awaitScreen(8);
        assertTrue(game.textLines[0].trim().startsWith("遁地太岁"));
        assertTrue(game.textLineCount > 16);
        for (int i = 0; i < game.textLineCount; i++) {
            String line = game.textLines[i];
            if (line.length() > 1) {
                // Only the text before each line's last character is held within 126 pixels.
                assertTrue(line, game.font.stringWidth(line.substring(0, line.length() - 1)) <= 126);
            }
        }
        assertEquals(0, game.textScroll);
        assertFalse(game.canScrollUp());
        assertTrue("the lower arrow shows", game.canScrollDown());
        phone.press(Phone.DOWN);
        // One DOWN moves textScroll by a page of eight lines.
        assertEquals(8, game.textScroll);
        assertTrue("the upper arrow shows", game.canScrollUp());
        phone.press(Phone.UP);
        assertEquals(0, game.textScroll);
        while (game.canScrollDown()) {
            phone.press(Phone.DOWN);
        }
        // At the last page, a further DOWN leaves textScroll unchanged.
        int last = game.textScroll;
        phone.press(Phone.DOWN);
        assertEquals(last, game.textScroll);
        // The arrow shows on even passes and hides on odd ones: once both are seen it has blinked.
        boolean[] seen = new boolean[2];
        phone.await("the arrow blinking", () -> {
            seen[game.animCount % 2] = true;
            return seen[0] && seen[1];
        });

        phone.press(Phone.SOFT_RIGHT);
        phone.awaitScreen(3);
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone.awaitScreen(9);
        assertTrue(game.textLines[0].startsWith("毫不迟疑"));
        assertEquals(0, game.textScroll);
    }
}
