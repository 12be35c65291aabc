import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator's headless host and presses keys through the host's display,
 * as a player does.
 */
public class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7;

    public final GameMIDlet midlet;
    public final DrillerCanvas game;

    public Phone() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        game = midlet.game;
    }

    public DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Waits until the condition holds on two looks 50 ms apart, failing after the time limit. */
    public void await(String what, long limitMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + limitMillis;
        while (true) {
            if (condition.getAsBoolean()) {
                sleep(50);
                if (condition.getAsBoolean()) {
                    return;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    public void await(String what, BooleanSupplier condition) {
        await(what, 30000, condition);
    }

    /** Waits for a screen, and in story mode (screen 6) for its mode too, once no wipe runs. */
    public void awaitScreen(int screen, int... mode) {
        await("screen " + screen, () -> game.screenState == screen && game.transitionState == 0
                && (mode.length == 0 || game.getState() == mode[0]));
    }

    /**
     * Holds the key for the given time once no wipe is running. The press comes just after a pass
     * of the game loop starts and while it sleeps, so that pass reads the key before clearing it.
     */
    public void hold(int key, long millis) {
        await("the end of the wipe", () -> game.transitionState == 0);
        int pass = game.animCount;
        long end = System.currentTimeMillis() + 200;
        while (game.animCount == pass && !game.gameHidden && System.currentTimeMillis() < end) {
            sleep(1);
        }
        DisplayAccess display = display();
        display.keyPressed(key);
        sleep(millis);
        display.keyReleased(key);
    }

    public void press(int key) {
        hold(key, 60);
        sleep(60);
    }

    /**
     * Saves these first values of the story record with the game's own save while the sound
     * question shows, before the loading screen reads the store.
     */
    public Phone savedRecord(int... values) {
        awaitScreen(-4);
        System.arraycopy(values, 0, DrillerCanvas.recordValues, 0, values.length);
        game.saveRecordData();
        return this;
    }

    /** Answers the sound question with the given soft key and waits for the main menu. */
    public Phone toMenu(int soundKey) {
        awaitScreen(-4);
        press(soundKey);
        awaitScreen(3);
        return this;
    }

    /** Opens the story from the menu and skips the first scene's dialogue. */
    public void startStory() {
        press(FIRE);
        awaitScreen(6, 1);
        press(SOFT_RIGHT);
        awaitScreen(6, 2);
    }

    /** Holds fire (digging down) until the condition holds. */
    public void digUntil(String what, long limitMillis, BooleanSupplier condition) {
        display().keyPressed(FIRE);
        try {
            await(what, limitMillis, condition);
        } finally {
            display().keyReleased(FIRE);
        }
    }

    public boolean started(Player player) {
        return player.getState() == Player.STARTED;
    }

    /** Reads the seven ints of the story record as the store holds them. */
    public static int[] storedRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("GeneralDrillerRecord", true);
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        int[] values = new int[7];
        if (records.numRecords() > 0) {
            DataInputStream in = new DataInputStream(
                    new ByteArrayInputStream(store.getRecord(records.nextRecordId())));
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readInt();
            }
        }
        store.closeRecordStore();
        return values;
    }

    private static Field declared(Object target, String name) throws NoSuchFieldException {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Reads a private field, such as the canvas's GameLogic "player". */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, String name) {
        try {
            return (T) declared(target, name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Writes a private field, such as GameLogic's "row". */
    public static void setField(Object target, String name, Object value) {
        try {
            declared(target, name).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
