import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 16: the logo, key and background clips play while sound is on; with it off only the
 * settings' key sound does. A clip's end is played out by stopping its player.
 */
public class MusicTest {

    @Test
    public void playsOnlyWhileSoundIsOn() throws Exception {
        Phone phone = new Phone();
        DrillerCanvas game = phone.game;
        MusicPlayer music = game.gameThread.music;
        phone.await("the logo sound", () -> phone.started(music.logoPlayer));
        phone.toMenu(Phone.SOFT_RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.UP);
        phone.startStory();
        Phone.sleep(500);
        assertFalse(phone.started(music.keyPressPlayer));
        assertFalse(phone.started(music.gameBackPlayer));

        phone.press(Phone.SOFT_LEFT);
        phone.awaitScreen(3);
        phone.press(Phone.DOWN);
        phone.press(Phone.SOFT_LEFT);
        phone.awaitScreen(10);
        phone.press(Phone.LEFT);
        assertTrue("the settings' key sound", phone.started(music.keyPressPlayer));
        phone.press(Phone.SOFT_LEFT);
        phone.awaitScreen(3);
        phone.press(Phone.DOWN);
        assertTrue(phone.started(music.keyPressPlayer));

        phone.press(Phone.SOFT_RIGHT);
        phone.awaitScreen(6, 2);
        music.keyPressPlayer.stop();
        phone.await("the background", () -> phone.started(music.gameBackPlayer));
        music.gameBackPlayer.stop();
        phone.await("the background again", () -> phone.started(music.gameBackPlayer));
    }
}
