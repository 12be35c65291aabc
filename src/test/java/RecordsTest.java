/*
 * Tests the rank table and the story record against the record store through one game, which is
 * brought to the menu once before all tests. Each rank test first overwrites all seven slots, so
 * data from other tests cannot leak in. The store named GeneralDrillerSave is also opened
 * directly, to count its records and to plant a truncated one. The name form tests open the form
 * the way the game loop does, then call its commands directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rank table's sort, its save and load, the story record, and the name form's commands. */
public class RecordsTest {

    /**
     * These are static because the BeforeClass method sets them once, and every test in the class
     * shares the same game.
     */
    private static Phone phone;
    private static DrillerCanvas game;

    @BeforeClass
    public static void menu() {
        phone = new Phone().toMenu(Phone.SOFT_LEFT);
        game = phone.game;
    }

    /**
     * Needs at least seven scores. The names n0 to n6 record each score's starting slot, so the
     * sort tests can see where each entry moved.
     */
    private static void ranks(int... scores) {
        for (int i = 0; i < 7; i++) {
            game.rankScores[i] = scores[i];
            game.rankNames[i] = "n" + i;
        }
    }

    @Test
    public void sortsHighestFirstKeepingTiesInOrder() {
        // Holds two pairs of ties: the 9s at slots 1 and 5, and the 3s at slots 0 and 2. The
        // expected names show that each pair keeps its input order, so the sort is stable.
        ranks(3, 9, 3, 0, 12, 9, 1);
        game.sortRanks();
        assertArrayEquals(new int[] {12, 9, 9, 3, 3, 1, 0}, game.rankScores);
        assertArrayEquals(new String[] {"n4", "n1", "n5", "n0", "n2", "n6", "n3"}, game.rankNames);
    }

    @Test
    public void savesSortedAndLoadsBack() throws Exception {
        ranks(1, 2, 3, 4, 5, 6, 7);
        game.saveRankData();
        // Saving a second time checks that a save replaces the record rather than adding a new
        // one.
        game.saveRankData();
        // With memory zeroed, the asserted values can only come from the store. They come back
        // reversed because the saved table is sorted, so n6, which held the highest score of 7,
        // comes first.
        ranks(0, 0, 0, 0, 0, 0, 0);
        game.loadRankData();
        assertArrayEquals(new int[] {7, 6, 5, 4, 3, 2, 1}, game.rankScores);
        assertEquals("n6", game.rankNames[0]);
        RecordStore store = RecordStore.openRecordStore("GeneralDrillerSave", false);
        assertEquals("saving again overwrites", 1, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void aShortRankRecordKeepsWhatItReadAndDefaultsTheRest() throws Exception {
        // Builds a record holding only one int and one UTF name, so loading runs out of data after
        // the first entry.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(42);
        out.writeUTF("Ann");
        // Deleting and recreating the store makes this short record the only one in it.
        RecordStore.deleteRecordStore("GeneralDrillerSave");
        RecordStore store = RecordStore.openRecordStore("GeneralDrillerSave", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        game.loadRankData();
        assertEquals(42, game.rankScores[0]);
        assertEquals("Ann", game.rankNames[0]);
        // Slots past the data that was read get a score of 0 and the name ----, the same default
        // that StartTest sees in slot 6.
        assertEquals(0, game.rankScores[1]);
        assertEquals("----", game.rankNames[1]);
    }

    @Test
    public void theStoryRecordSavesAndLoadsItsSevenValues() throws Exception {
        // The value 9000 goes to index 6, the coins slot. It is zeroed before loading to show that
        // load restores it; storedRecord reads the same seven values straight from the store.
        int[] values = {1, 4, 5, 6, 7, 8, 9000};
        System.arraycopy(values, 0, DrillerCanvas.recordValues, 0, 7);
        game.saveRecordData();
        assertArrayEquals(values, Phone.storedRecord());
        DrillerCanvas.recordValues[6] = 0;
        game.loadRecordData();
        assertArrayEquals(values, DrillerCanvas.recordValues);
    }

    /** Shows the form as the loop does, which hides (pauses) the canvas. */
    private NameEntryForm form(int score) {
        // The flag is set before the form is shown. The wait requires both the form being current
        // and the canvas hidden, so no command is sent before the canvas has paused.
        game.nameEntryOpen = true;
        NameEntryForm form = new NameEntryForm(game.display, game, score);
        form.show();
        phone.await("the name form", () -> game.display.getCurrent() == form && game.gameHidden);
        return form;
    }

    @Test
    public void theNameFormEntersTheScoreOrSkips() {
        ranks(50, 40, 30, 20, 10, 5, 0);
        NameEntryForm form = form(33);
        // Cancel clears the flag, returns to the ranking screen, unhides the canvas and leaves all
        // seven scores as they were.
        form.commandAction(form.cancelCommand, form);
        assertFalse(game.nameEntryOpen);
        phone.awaitScreen(11);
        assertFalse(game.gameHidden);
        assertArrayEquals(new int[] {50, 40, 30, 20, 10, 5, 0}, game.rankScores);

        form = form(33);
        // 33 falls between 40 and 30, so OK inserts it at index 2, the lower scores shift down one
        // slot, and 0 drops off the table.
        form.nameField.setString("Bob");
        form.commandAction(form.okCommand, form);
        phone.awaitScreen(11);
        assertArrayEquals(new int[] {50, 40, 33, 30, 20, 10, 5}, game.rankScores);
        assertEquals("Bob", game.rankNames[2]);
    }
}
