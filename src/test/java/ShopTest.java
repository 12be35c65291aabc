/*
 * Plays the first story level to its result screen, then walks through the shop. The coins come to
 * ten per unit of depth. Buying item 2 for 300 saves the record at once, before the animation
 * ends. Item 3 at 2000 is refused, moving left wraps round the list, and right soft goes on to the
 * second level's title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: after a level the shop sells its items for the coins the depth earned. */
public class ShopTest {

    @Test
    public void buysWhatTheCoinsPayForAndGoesOn() throws Exception {
        Phone phone = new Phone().toMenu(Phone.SOFT_LEFT);
        DrillerCanvas game = phone.game;
        ShopMenu shop = game.shop;
        phone.startStory();
        phone.press('1');
        // Presses 1 to start digging, then keeps digging for up to 90 seconds until state 3, the
        // result screen.
        phone.digUntil("the result screen", 90000, () -> game.getState() == 3);
        // The depth is read while still on the result screen, before leaving it.
        int coins = game.getDepth() * 10;
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitScreen(6, 4);
        assertEquals(coins, shop.getCoins());
        assertEquals(0, shop.getSelected());

        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        assertEquals(2, shop.getSelected());
        int count = shop.getCount(2);
        phone.press(Phone.SOFT_LEFT);
        assertEquals(coins - 300, shop.getCoins());
        // Read before the animation ends, the stored record already holds the raised count at
        // index 5 and the reduced coins at index 6.
        int[] record = Phone.storedRecord();
        assertEquals("saved at once", count + 1, record[5]);
        assertEquals(coins - 300, record[6]);
        phone.await("the purchase animation", () -> !shop.isConfirmed());
        assertEquals(count + 1, shop.getCount(2));

        phone.press(Phone.RIGHT);
        assertEquals(3, shop.getSelected());
        phone.press(Phone.SOFT_LEFT);
        // This relies on the coins left after the 300 spent being below 2000, which the message
        // states for this level.
        assertFalse("2000 coins are more than the player has", shop.isConfirmed());
        assertEquals(coins - 300, shop.getCoins());

        // Four presses left from item 3 go round the four items and land back on 3.
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        assertEquals("left wraps", 3, shop.getSelected());

        phone.press(Phone.SOFT_RIGHT);
        phone.awaitScreen(6, 0);
        LevelTitles titles = Phone.field(game, "messagePanel");
        assertTrue(titles.getCurrentTitle().startsWith("2"));
    }
}
