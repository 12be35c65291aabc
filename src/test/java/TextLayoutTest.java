/*
 * Tests TextLayout directly with the game's font. It covers line breaks at newlines and at the
 * width, paging in steps of two lines, reading the format string, and the exceptions thrown for
 * bad input. The layout keeps state across setText calls: a null format keeps the previous codes,
 * while new text resets the position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** Wrapping, paging and the format and content errors of the dialogue and shop text. */
public class TextLayoutTest {

    private static Font font;

    @BeforeClass
    public static void phone() {
        font = new Phone().game.font;
    }

    @Test
    public void wrapsAtNewlinesAndAtTheWidth() {
        TextLayout layout = new TextLayout(20, font);
        // Each newline ends a line, so the blank line between the two words and the trailing
        // newline give four lines in all.
        layout.setText(null, "ab\n\ncd\n");
        assertEquals(4, layout.getLineCount());
        assertEquals("ab", layout.getLine(0));
        assertEquals("", layout.getLine(1));
        assertEquals("cd", layout.getLine(2));

        // At width 60, every line except its last character must fit within 50. The lines joined
        // together must give back the text exactly, so wrapping neither drops characters nor
        // inserts break characters.
        layout.setWidth(60);
        String text = "可恶的西周，每天都来叫阵！发春也不是这样啊，扰人清梦！";
        layout.setText(null, text);
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < layout.getLineCount(); i++) {
            String line = layout.getLine(i);
            assertTrue(font.stringWidth(line.substring(0, line.length() - 1)) <= 50);
            joined.append(line);
        }
        assertEquals(text, joined.toString());
        assertTrue(layout.getLineCount() > 2);
    }

    @Test
    public void pagesByItsStep() {
        TextLayout layout = new TextLayout(20, font);
        // Five one-character lines: each step moves two lines, from 0 to 2 to 4, and a third step
        // fails because 4 is the last starting line.
        layout.setText(null, "1\n2\n3\n4\n5");
        assertFalse(layout.canStepBack());
        assertTrue(layout.stepForward());
        assertTrue(layout.stepForward());
        assertEquals(4, layout.getPosition());
        assertFalse(layout.stepForward());
        layout.rewindAll();
        assertEquals(0, layout.getPosition());
        layout.advanceAll();
        assertEquals(4, layout.getPosition());
        // New text sends the position back to 0 even after advanceAll.
        layout.setText(null, "again");
        assertEquals("new text starts on its first page", 0, layout.getPosition());
    }

    @Test
    public void readsTheFormatAndKeepsItWithoutANewOne() {
        TextLayout layout = new TextLayout(20, font);
        // A five-character format is accepted; the codes fit each letter's offset from a, so d
        // gives 3 and b gives 1.
        layout.setText("d@ab@", "x");
        assertEquals(3, layout.getFormatCode(0));
        assertEquals(1, layout.getFormatCode(3));
        // A null format keeps the codes read from the previous format.
        layout.setText(null, "y");
        assertEquals(3, layout.getFormatCode(0));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesAFormatOfAnotherLength() {
        // A four-character format is refused, while the five-character one above was accepted.
        new TextLayout(20, font).setText("abcd", "x");
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesMissingText() {
        new TextLayout(20, font).setText(null, null);
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void refusesAFormatIndexPastTheEnd() {
        // Index 5 throws even on a fresh layout before any format or text has been set.
        new TextLayout(20, font).getFormatCode(5);
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void refusesALinePastTheEnd() {
        new TextLayout(20, font).getLine(20);
    }
}
