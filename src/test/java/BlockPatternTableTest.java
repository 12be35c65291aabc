/*
 * Checks that shuffling row (0, 7) of a BlockPatternTable 200 times keeps the count of each block
 * kind, while its potions come out sometimes as kind 7 and sometimes as kind 8.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Shuffling a row keeps its blocks and rerolls its potions between 7 and 8. */
public class BlockPatternTableTest {

    private static int[] counts(byte[] row) {
        int[] counts = new int[9];
        for (byte kind : row) {
            // Kinds 7 and 8 are tallied together in slot 7, so a shuffle that turns one potion
            // kind into the other leaves the counts equal; slot 8 stays zero.
            counts[kind == 8 ? 7 : kind]++;
        }
        return counts;
    }

    @Test
    public void keepsTheBlocksAndRerollsThePotions() {
        BlockPatternTable table = new BlockPatternTable();
        // The counts are taken once, before any shuffle, and every later row must match them.
        int[] before = counts(table.getPattern(0, 7).clone());
        boolean seven = false;
        boolean eight = false;
        for (int i = 0; i < 200; i++) {
            table.shufflePattern(0, 7);
            byte[] row = table.getPattern(0, 7);
            assertArrayEquals(before, counts(row));
            for (byte kind : row) {
                seven |= kind == 7;
                eight |= kind == 8;
            }
        }
        // Each potion kind must show up at least once across the 200 shuffles.
        assertTrue(seven && eight);
    }
}
