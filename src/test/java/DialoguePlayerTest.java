import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Next and previous across the pages of a line, across lines, and at both ends of a scene. */
public class DialoguePlayerTest {

    /**
     * The layout is built once per class because it needs a running Phone for its font; each
     * DialoguePlayer shares it and moves its position.
     */
    private static TextLayout layout;
    private DialoguePlayer dialogue;

    @BeforeClass
    public static void phone() {
        layout = new TextLayout(20, new Phone().game.font);
    }

    @Before
    public void firstScene() {
        dialogue = new DialoguePlayer(layout);
        dialogue.jumpTo(0, 0);
    }

    @Test
    public void nextPagesThroughALineThenMovesToTheNext() {
        assertTrue(layout.getLine(0).startsWith("可恶的西周"));
        // The first page counts as one, so pages ends as the number of pages in the line.
        int pages = 1;
        while (layout.canStepForward()) {
            assertTrue(dialogue.nextLine());
            pages++;
        }
        assertTrue(pages > 1);
        assertTrue(dialogue.nextLine());
        assertEquals(0, layout.getPosition());
        assertTrue(layout.getLine(0).startsWith("父亲"));
    }

    @Test
    public void previousReturnsToTheLastPageOfTheLineBefore() {
        assertFalse("nothing before the first line", dialogue.previousLine());
        dialogue.jumpTo(0, 1);
        assertTrue(dialogue.previousLine());
        assertTrue(layout.getLine(0).length() > 0);
        int last = layout.getPosition();
        assertTrue(last > 0);
        assertFalse(layout.canStepForward());
        assertTrue(dialogue.previousLine());
        // Stepping back from the last page moves the position back by exactly one step.
        assertEquals(last - layout.getStep(), layout.getPosition());
    }

    @Test
    public void theSceneEndsAtItsLastLine() {
        dialogue.jumpTo(2, 3);
        while (layout.canStepForward()) {
            dialogue.nextLine();
        }
        assertFalse(dialogue.hasNextLine());
        assertFalse(dialogue.nextLine());
        assertTrue(layout.getLine(0).startsWith("可恶"));
    }
}
