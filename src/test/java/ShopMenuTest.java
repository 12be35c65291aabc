/*
 * Tests ShopMenu on its own, with a new ShopMenu for each test and one TextLayout built from the
 * game's font shared by all. Buying checks the coins and the 99 limit, takes the price at once,
 * and raises the item count only when the purchase animation ends. refreshSlots adds a level's
 * coins, and resetAll clears both the coins and their copy in the record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Prices, the 99 limit, the purchase animation and the coins of the shop. */
public class ShopMenuTest {

    private static TextLayout layout;
    private ShopMenu shop;

    @BeforeClass
    public static void phone() {
        layout = new TextLayout(20, new Phone().game.font);
    }

    @Before
    public void shop() {
        shop = new ShopMenu(layout);
    }

    /**
     * The do-while advances at least once, so asking for the item that is already selected cycles
     * all the way round back to it.
     */
    private void select(int item) {
        do {
            shop.nextItem();
        } while (shop.getSelected() != item);
    }

    @Test
    public void sellsEachItemAtItsPrice() {
        int[] prices = {500, 500, 300, 2000};
        for (int item = 0; item < 4; item++) {
            select(item);
            // One coin short must be refused and the exact price accepted, which leaves 0 coins;
            // the layout's first line then ends with that price.
            shop.setCoins(prices[item] - 1);
            assertFalse("coins short", shop.tryBuy());
            shop.setCoins(prices[item]);
            assertTrue(shop.tryBuy());
            assertEquals(0, shop.getCoins());
            assertTrue(layout.getLine(0).endsWith("" + prices[item]));
        }
    }

    @Test
    public void theCountRisesWhenTheAnimationEnds() {
        shop.setCoins(1000);
        select(2);
        assertTrue(shop.tryBuy());
        // Ticks 1 to 12 keep the purchase confirmed with the count still at 0. The thirteenth tick
        // ends the animation and adds the item.
        for (int tick = 1; tick < 13; tick++) {
            shop.tick();
            assertTrue(shop.isConfirmed());
            assertEquals(0, shop.getCount(2));
        }
        shop.tick();
        assertFalse(shop.isConfirmed());
        assertEquals(1, shop.getCount(2));
    }

    @Test
    public void refusesAtNinetyNine() {
        shop.setSlots(3, 99, 0, 0);
        shop.setCoins(5000);
        // With 99 set in the slots, the purchase is refused even though 5000 coins would cover any
        // price, and no coins are taken.
        assertFalse(shop.tryBuy());
        assertEquals(5000, shop.getCoins());
    }

    @Test
    public void aFinishedLevelAddsCoinsAndAGameOverClearsThem() {
        shop.setCoins(100);
        // The 70 coins are added to the 100 already held, giving 170. Lives, item 3, come out at
        // 3, the same floor that StartTest sees after loading.
        shop.refreshSlots(70, 1, 2, 4);
        assertEquals(170, shop.getCoins());
        assertEquals(4, shop.getCount(2));
        assertEquals(3, shop.getCount(3));
        // The coins are mirrored in recordValues[6], so resetAll must zero that copy too. The
        // lives survive the reset.
        DrillerCanvas.recordValues[6] = 170;
        shop.resetAll();
        assertEquals(0, shop.getCoins());
        assertEquals(0, shop.getCount(0));
        assertEquals(0, DrillerCanvas.recordValues[6]);
        assertEquals("lives stay", 3, shop.getCount(3));
    }
}
