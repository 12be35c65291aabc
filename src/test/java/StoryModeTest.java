/*
 * Plays the first story level from start to finish. Sub-state 0 shows the title. Sub-state 1 is
 * the dialogue, where down pages by two lines and fire moves on to the next speech. Sub-state 2 is
 * play, which runs until the result screen, and that screen's four values are checked. Left soft
 * then goes to the second level, with the coins checked both in the shop and in the store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Job 3: title, dialogue, play to the level's depth, result screen, on to the next level. */
public class StoryModeTest {

    @Test
    public void playsALevelThroughToTheNextOne() throws Exception {
        Phone phone = new Phone().toMenu(Phone.SOFT_LEFT);
        DrillerCanvas game = phone.game;
        LevelTitles titles = Phone.field(game, "messagePanel");
        phone.press(Phone.FIRE);
        phone.awaitScreen(6, 0);
        assertEquals("1、初显身手", titles.getCurrentTitle());

        phone.awaitScreen(6, 1);
        TextLayout text = Phone.field(game, "textLayout");
        DialoguePlayer dialogue = Phone.field(game, "dialog");
        assertTrue(text.getLine(0).startsWith("可恶的西周"));
        phone.press(Phone.DOWN);
        // Down moves the text by two lines, the same step that TextLayoutTest shows for paging.
        assertEquals(2, text.getPosition());
        // Fire is pressed until the dialogue leaves its first line, however many pages that line
        // takes.
        while ((Integer) Phone.field(dialogue, "lineIndex") == 0) {
            phone.press(Phone.FIRE);
        }
        assertTrue(text.getLine(0).startsWith("父亲"));
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitScreen(6, 2);

        phone.press('1');
        phone.digUntil("the result screen", 90000, () -> game.getState() == 3);
        int depth = game.getDepth();
        assertTrue(depth >= 100);
        StageReport result = Phone.field(game, "resultPanel");
        // The result values are: time in two-digit fields, the depth reached, the death count, and
        // one of the five rank titles.
        assertTrue(result.getValue(0).matches("\\d\\d : \\d\\d : \\d\\d"));
        assertEquals("" + depth, result.getValue(1));
        assertTrue(result.getValue(2).matches("\\d+"));
        assertTrue(Arrays.asList("小弟", "头目", "帮主", "太岁", "阎王").contains(result.getValue(3)));
        // By the time the result screen shows, the next level index, 1, is already written at
        // record index 1.
        assertEquals("the next level is saved", 1, Phone.storedRecord()[1]);

        phone.press(Phone.SOFT_LEFT);
        phone.awaitScreen(6, 0);
        assertEquals("2、再擒子牙", titles.getCurrentTitle());
        // The coins equal ten per unit of depth, held in the shop and stored at record index 6.
        assertEquals(depth * 10, game.shop.getCoins());
        assertEquals(depth * 10, Phone.storedRecord()[6]);
    }
}
