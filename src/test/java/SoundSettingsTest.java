/*
 * Opens the sound setting from the menu's second entry three times. The first time it flips the
 * choice off and applies it with left soft; the second time it flips it back on but leaves with
 * right soft; the third time it flips it on and applies it with fire. soundChoice 0 means on and 1
 * means off, and the applied state is read from MusicPlayer's static flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11: left/right flip the choice, left soft or fire applies it, right soft leaves it. */
public class SoundSettingsTest {

    @Test
    public void flipsAppliesAndLeavesTheMusicSetting() throws Exception {
        Phone phone = new Phone().toMenu(Phone.SOFT_LEFT);
        DrillerCanvas game = phone.game;
        MusicPlayer music = game.gameThread.music;
        // Each round presses down from index 0, because the menu cursor is back at the first entry
        // whenever this screen returns to the menu.
        phone.press(Phone.DOWN);
        phone.press(Phone.SOFT_LEFT);
        phone.awaitScreen(10);
        assertEquals("on", 0, game.soundChoice);
        phone.press(Phone.RIGHT);
        assertEquals(1, game.soundChoice);
        phone.press(Phone.SOFT_LEFT);
        phone.awaitScreen(3);
        assertFalse(MusicPlayer.isMusicEnabled());

        phone.press(Phone.DOWN);
        phone.press(Phone.SOFT_LEFT);
        phone.awaitScreen(10);
        assertEquals("off", 1, game.soundChoice);
        music.keyPressPlayer.stop(); // the last key sound's clip ends
        phone.press(Phone.LEFT);
        assertEquals(0, game.soundChoice);
        // Because the clip was stopped just before, started can only report a start caused by the
        // left press.
        assertTrue("the key sound plays on the way on", phone.started(music.keyPressPlayer));
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitScreen(3);
        // The choice was changed to on, but leaving with right soft keeps the earlier off setting.
        assertFalse("right soft leaves the setting", MusicPlayer.isMusicEnabled());

        phone.press(Phone.DOWN);
        phone.press(Phone.SOFT_LEFT);
        phone.awaitScreen(10);
        phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        phone.awaitScreen(3);
        assertTrue(MusicPlayer.isMusicEnabled());
    }
}
