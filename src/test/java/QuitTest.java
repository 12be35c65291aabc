/*
 * Quits from the main menu: UP from index 0 wraps to 6, and fire there ends the game thread,
 * replaces the current MIDlet and leaves the key sound stopped. The GeneralDrillerSave store then
 * holds one record of seven ranking entries, each an int score of 0 followed by the name "----".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 14: 退出游戏 saves the ranking, stops the music and ends the MIDlet. */
public class QuitTest {

    @Test
    public void quitSavesTheRankingAndEnds() throws Exception {
        Phone phone = new Phone().toMenu(Phone.SOFT_LEFT);
        DrillerCanvas game = phone.game;
        phone.press(Phone.UP);
        assertEquals(6, game.menuIndex);
        phone.press(Phone.FIRE);
        phone.await("the end of the loop", () -> !game.gameThread.isAlive());
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
        assertFalse(phone.started(game.gameThread.music.keyPressPlayer));

        RecordStore store = RecordStore.openRecordStore("GeneralDrillerSave", false);
        assertEquals(1, store.getNumRecords());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                store.getRecord(store.enumerateRecords(null, null, false).nextRecordId())));
        for (int i = 0; i < 7; i++) {
            assertEquals(0, in.readInt());
            assertEquals("----", in.readUTF());
        }
    }
}
