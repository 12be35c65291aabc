/*
 * Follows a fresh launch. It samples screenState every 5 ms until the sound question, -4, and
 * expects screens -3, -2 and -1 in that order, with the logo sound starting along the way. It then
 * answers yes with left soft and watches the loading screen, 0, fill its bar. At the menu it
 * checks that the images, dialogue, progress, rank store and record were all loaded. One 30-second
 * deadline covers both waits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Job 1: logo, picture, splash with the logo sound, the sound question, loading, main menu. */
public class StartTest {

    @Test
    public void startsThroughTheLogoScreensAndLoadingToTheMenu() {
        Phone phone = new Phone();
        DrillerCanvas game = phone.game;
        List<Integer> screens = new ArrayList<>();
        boolean logoSound = false;
        long end = System.currentTimeMillis() + 30000;
        while (game.screenState != -4 && System.currentTimeMillis() < end) {
            // Adds a state only when it differs from the last one recorded, so the list holds each
            // screen once, in order of arrival.
            if (screens.isEmpty() || screens.get(screens.size() - 1) != game.screenState) {
                screens.add(game.screenState);
            }
            // The result is ORed across samples because the sound may start at any point during
            // these screens.
            logoSound |= phone.started(game.gameThread.music.logoPlayer);
            Phone.sleep(5);
        }
        assertEquals(Arrays.asList(-3, -2, -1), screens);
        assertTrue("the splash plays the logo sound", logoSound);

        phone.awaitScreen(-4);
        phone.press(Phone.SOFT_LEFT);
        assertTrue("是 turns the music on", MusicPlayer.isMusicEnabled());
        int fullestBar = 0;
        // The tick is sampled only while on screen 0, so the highest value seen there measures how
        // far the loading bar got.
        while (game.screenState != 3 && System.currentTimeMillis() < end) {
            if (game.screenState == 0) {
                fullestBar = Math.max(fullestBar, game.tick);
            }
            Phone.sleep(2);
        }
        assertTrue("the loading bar fills", fullestBar >= 48);
        phone.awaitScreen(3);

        ImageBank images = Phone.field(game, "imageBank");
        // These frame numbers are samples spread across the bank; a missing one fails with its
        // number in the message.
        for (int frame : new int[] {1, 36, 101, 145, 201, 298, 406, 408, 425}) {
            assertNotNull("frame " + frame, images.getFrame(frame));
        }
        assertNotNull(images.getOverlayImage());
        assertNotNull(Phone.field(game, "dialog"));
        assertNotNull(Phone.field(game, "levelProgress"));
        assertEquals("the rank store was read", "----", game.rankNames[6]);
        // The item 3 count reads 3 even from a fresh record, because loading raises it to that
        // floor.
        assertEquals("the record was read, its rows raised to 3", 3, game.shop.getCount(3));
        assertEquals(0, game.menuIndex);
    }
}
