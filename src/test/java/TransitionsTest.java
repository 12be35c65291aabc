/*
 * Moves between the menu and the sound setting six times in each direction. For each change it
 * waits for transitionState 3, notes the wipe type, tracks the furthest wipeProgress until the
 * wipe ends, and requires that value to pass the step limit for that wipe. Across the twelve
 * changes, at least two different wipe types must appear.
 */
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Job 15: each screen change draws one of eight wipes, chosen at random, to its own end. */
public class TransitionsTest {

    private final Set<Integer> wipes = new HashSet<>();

    private void change(Phone phone, int key, int screen) {
        phone.press(key);
        DrillerCanvas game = phone.game;
        long end = System.currentTimeMillis() + 5000;
        // Waits up to five seconds for transitionState 3, when the wipe is being drawn.
        while (game.transitionState != 3 && System.currentTimeMillis() < end) {
            Phone.sleep(1);
        }
        // The wipe type is read once state 3 begins, before any progress is sampled.
        int wipe = game.wipeType;
        int furthest = 0;
        // Sampling continues into state 2 for as long as progress stays above 0.
        while (game.transitionState == 3 || (game.transitionState == 2 && game.wipeProgress > 0)) {
            furthest = Math.max(furthest, game.wipeProgress);
            Phone.sleep(1);
        }
        int limit = game.gameThread.stepLimits[wipe];
        assertTrue("wipe " + wipe + " reached " + furthest, furthest > limit);
        wipes.add(wipe);
        phone.awaitScreen(screen);
    }

    @Test
    public void screenChangesUseDifferentWipes() {
        Phone phone = new Phone().toMenu(Phone.SOFT_LEFT);
        phone.press(Phone.DOWN);
        for (int i = 0; i < 6; i++) {
            change(phone, Phone.SOFT_LEFT, 10);
            change(phone, Phone.SOFT_RIGHT, 3);
            // Returning to the menu puts the cursor back on the first entry, so down is pressed
            // again before the next round.
            phone.press(Phone.DOWN);
        }
        assertTrue("wipes seen: " + wipes, wipes.size() > 1);
    }
}
