/*
 * Pauses story play in two ways and checks that play stands still. The right soft key sets
 * gameHidden and stops the background music. The host's pauseApp hides the game in the same way,
 * and the canvas stays current after startApp. In both cases the player's elapsed time holds over
 * 300 ms, and only the right soft key starts it again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Job 9: the right soft key, or the host hiding the game, pauses play until the right soft key. */
public class PauseTest {

    @Test
    public void pausesAndResumes() throws Exception {
        Phone phone = new Phone().toMenu(Phone.SOFT_LEFT);
        DrillerCanvas game = phone.game;
        phone.startStory();
        GameLogic player = Phone.field(game, "player");
        MusicPlayer music = game.gameThread.music;
        music.keyPressPlayer.stop(); // the key sound's clip ends
        phone.await("the background music", () -> phone.started(music.gameBackPlayer));

        phone.press(Phone.SOFT_RIGHT);
        assertTrue(game.gameHidden);
        assertFalse(phone.started(music.gameBackPlayer));
        // Elapsed time that does not move over 300 ms shows that the player is not ticking.
        long time = player.getElapsedMs();
        Phone.sleep(300);
        assertEquals("play stands still", time, player.getElapsedMs());
        phone.press(Phone.SOFT_RIGHT);
        assertFalse(game.gameHidden);
        phone.await("the clock", () -> player.getElapsedMs() > time);

        MIDletAccess host = MIDletBridge.getMIDletAccess(phone.midlet);
        host.pauseApp();
        assertTrue(game.gameHidden);
        assertFalse(phone.started(music.keyPressPlayer));
        // Restarting the host does not resume play; the elapsed time stays put until the right
        // soft key.
        host.startApp();
        assertSame(game, phone.display().getCurrent());
        long hidden = player.getElapsedMs();
        Phone.sleep(300);
        assertEquals(hidden, player.getElapsedMs());
        phone.press(Phone.SOFT_RIGHT);
        assertFalse(game.gameHidden);
        phone.await("the clock", () -> player.getElapsedMs() > hidden);
    }
}
