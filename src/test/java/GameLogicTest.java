/*
 * Tests GameLogic's digging rules without the phone by reaching into its private grid, cells,
 * itemCounts and triggers arrays. Each test starts from level 3's board with rows 7 to 49
 * rewritten as a checkerboard, waits for the player to land on row 6, turns the energy drain off
 * and sets energy to 100. Tests place blocks with put, move the player with standAt and advance
 * time with tick. They read results from a cell's state byte, expecting 3 once a block is broken,
 * 1 while it stands and 4 while it still shakes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The digging rules. Each board is the one a level starts with, its body rows laid out again as
 * a checkerboard of kinds 3 and 4, so that no two neighbours match unless a test says so.
 */
public class GameLogicTest {

    private final GameLogic logic = new GameLogic();
    private short[][] grid;
    private byte[][] cells;
    private int[] itemCounts;
    private int[] triggers;

    @Before
    public void landOnACheckerboard() {
        logic.startLevel(3, 0, 0, 1);
        grid = Phone.field(logic, "grid");
        cells = Phone.field(logic, "cells");
        itemCounts = Phone.field(logic, "itemCounts");
        triggers = Phone.field(logic, "triggers");
        // The kind is 3 + (row + column) % 2, for example 3 at (7,1) and 4 at (7,2), so any two
        // cells sharing a side differ in kind.
        for (int row = 7; row < 50; row++) {
            for (int column = 0; column < 6; column++) {
                put(row, column, 3 + (row + column) % 2);
            }
        }
        // Thirty ticks let the player land; standing (state 1) on row 6 is where every test
        // starts.
        ticks(30);
        assertEquals(1, logic.getPlayerState());
        assertEquals(6, logic.getRow());
        triggers[4] = 0; // no energy drain unless a test wants it
        // Energy is item slot 4, and it starts full so that each cost shows as a drop from 100.
        itemCounts[4] = 100;
    }

    private void put(int row, int column, int kind) {
        // Each put gives the cell a fresh id from cellIndex and a new nine-byte record: byte 0 is
        // the kind, byte 3 the state (1, standing), and byte 8 is 1, which the support-fill test
        // changes to 2 for a block that has just landed.
        int id = logic.cellIndex(row, column);
        grid[row][column] = (short) id;
        cells[id] = new byte[] {(byte) kind, 0, 0, 1, 0, 0, 0, 0, 1};
    }

    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            logic.tick();
        }
    }

    private int state(int row, int column) {
        // getGrid gives the cell id at a position, and getCell reads byte 3 of that cell's record.
        return logic.getCell(logic.getGrid(row, column), 3);
    }

    private void digDown() {
        // Direction 2 faces down, and three ticks let the attack land on the block under the
        // player.
        logic.setDirection(2);
        logic.setPlayerAttack();
        ticks(3);
    }

    /** Moves the player into the body, onto the block under (row, column). */
    private void standAt(int row, int column) {
        // The player's old slot is emptied (-1) and its id written at the new one; row and column
        // are then written by reflection so that the logic's own position agrees with the grid.
        grid[logic.getRow()][logic.getColumn()] = -1;
        grid[row][column] = (short) logic.getPlayerIndex();
        Phone.setField(logic, "row", row);
        Phone.setField(logic, "column", column);
    }

    @Test
    public void aDigClearsTheWholeSameColourGroupAndThePlayerFallsIn() {
        // (7,2), (7,3) and (8,3) are kind 1 and join the block under the player. (9,2) is also
        // kind 1, but its neighbours (8,2), (10,2), (9,1) and (9,3) are all checkerboard kind 3,
        // so it stays outside the group.
        put(7, 2, 1);
        put(7, 3, 1);
        put(8, 3, 1);
        put(9, 2, 1);
        digDown();
        assertEquals(3, state(7, 2));
        assertEquals(3, state(7, 3));
        assertEquals(3, state(8, 3));
        assertEquals("not joined to the group", 1, state(9, 2));
        assertEquals(1, state(7, 1));
        ticks(20);
        assertEquals(-1, logic.getGrid(7, 3));
        // Once the group clears, the player falls one row into it, which counts as depth 1.
        assertEquals(7, logic.getRow());
        assertEquals(1, logic.getDepth());
    }

    @Test
    public void aHardBlockTakesFiveHitsAndTwentyEnergy() {
        put(7, 2, 5);
        // Kind 5 is hard: four hits leave it standing and cost nothing, and the fifth breaks it
        // and takes 20 energy, 100 to 80.
        for (int hit = 1; hit < 5; hit++) {
            digDown();
            assertEquals(1, state(7, 2));
            assertEquals(100, logic.getItemCount(4));
        }
        digDown();
        assertEquals(3, state(7, 2));
        assertEquals(80, logic.getItemCount(4));
    }

    @Test
    public void theCrusherBreaksAHardBlockAtOnceForNoEnergy() {
        put(7, 2, 5);
        // The crusher, item 2, is active from the start. Using it sets trigger 2 to 1 and brings
        // its count to 0, which leaves no active item (-1).
        assertEquals(2, logic.getActiveItem());
        logic.useItem();
        ticks(10);
        assertEquals(1, logic.getTrigger(2));
        assertEquals(0, logic.getItemCount(2));
        assertEquals("nothing left to use", -1, logic.getActiveItem());
        // With trigger 2 set, a single hit breaks the kind 5 block and energy stays at 100.
        digDown();
        assertEquals(3, state(7, 2));
        assertEquals(100, logic.getItemCount(4));
    }

    @Test
    public void potionsRefillEnergy() {
        // From energy 50, the player falls down column 2 through the potions. Kind 7 at (7,2) adds
        // 20, giving 70, and kind 8 at (8,2) fills it to 100. The player then rests on row 8,
        // above the kind 3 block at (9,2).
        itemCounts[4] = 50;
        put(7, 2, 7);
        put(8, 2, 8);
        put(9, 2, 3);
        ticks(6);
        assertEquals("7 adds 20", 70, logic.getItemCount(4));
        ticks(3);
        assertEquals("8 fills up", 100, logic.getItemCount(4));
        assertEquals(8, logic.getRow());
        // At 90, a kind 7 potion reached by moving left (direction 3) into (8,1) would give 110,
        // but the result is capped at 100.
        itemCounts[4] = 90;
        put(9, 1, 3);
        put(8, 1, 7);
        logic.setPlayerMove(3);
        ticks(3);
        assertEquals("capped at 100", 100, logic.getItemCount(4));
        assertEquals(1, logic.getColumn());
    }

    @Test
    public void aBlockLandingOnThePlayerCostsALifeAndThePlayerComesBack() {
        // Twenty ticks leave the player in state 3. Within 40 more it stands again with one life
        // fewer (lives are item slot 3, 3 to 2), energy back at 100, the drain trigger on again
        // and (19,1) emptied.
        blockOverThePlayer();
        ticks(20);
        assertEquals(3, logic.getPlayerState());
        for (int i = 0; i < 40 && logic.getPlayerState() != 1; i++) {
            logic.tick();
        }
        assertEquals(1, logic.getPlayerState());
        assertEquals(2, logic.getItemCount(3));
        assertEquals(100, logic.getItemCount(4));
        assertEquals("the drain restarts", 1, logic.getTrigger(4));
        assertEquals("the strip above is cleared", -1, logic.getGrid(19, 1));
        assertFalse(logic.isGameOver());
    }

    private void blockOverThePlayer() {
        // The player stands at (20,2) and column 2 is cleared from row 7 to 18, leaving the block
        // at (19,2) with nothing over it and only the player under it.
        standAt(20, 2);
        for (int row = 7; row < 19; row++) {
            grid[row][2] = -1;
        }
    }

    @Test
    public void theShieldBreaksTheBlockThatWouldLandOnThePlayer() {
        blockOverThePlayer();
        // Trigger 0 at 1 is the shield: the block at (19,2) is removed, the trigger drops back to
        // 0 and the lives stay at 3.
        triggers[0] = 1;
        ticks(25);
        assertEquals(1, logic.getPlayerState());
        assertEquals("the block is gone", -1, logic.getGrid(19, 2));
        assertEquals("used up", 0, logic.getTrigger(0));
        assertEquals(3, logic.getItemCount(3));
    }

    @Test
    public void slowFallKeepsBlocksShakingLonger() {
        blockOverThePlayer();
        // Trigger 1 at 1 is slow fall: after 40 ticks the block still shakes (state 4) and the
        // player still stands, though without it 20 ticks were enough for the block to land.
        triggers[1] = 1;
        ticks(40);
        assertEquals(4, state(19, 2));
        assertEquals(1, logic.getPlayerState());
    }

    @Test
    public void runningOutOfEnergyWithNoLifeLeftEndsTheGame() {
        // With no lives, energy 1 and the drain on, the player reaches state 3 within 5 ticks, and
        // 20 more end the game with lives still 0.
        itemCounts[3] = 0;
        itemCounts[4] = 1;
        triggers[4] = 1;
        ticks(5);
        assertEquals(3, logic.getPlayerState());
        ticks(20);
        assertTrue(logic.isGameOver());
        assertEquals(0, logic.getItemCount(3));
    }

    @Test
    public void holdingASideClimbsABlockWithRoomAboveIt() {
        // Rows 7 to 19 are emptied so that the only blocks near the player at (20,2) are the
        // row-20 block at (20,1) beside it and whatever put adds.
        for (int row = 7; row < 20; row++) {
            for (int column = 0; column < 6; column++) {
                grid[row][column] = -1;
            }
        }
        standAt(20, 2);
        // The block to climb is (20,1); putting (19,1) on top of it leaves no room, so four idle
        // counts facing left are not enough.
        put(19, 1, 3);
        logic.setDirection(3);
        for (int i = 0; i < 4; i++) {
            logic.incrementIdle();
        }
        assertFalse("a block over the one to climb", logic.canAdvance());
        grid[19][1] = -1;
        // Once the block over it is gone the idle count restarts: one count is too few, and four,
        // the same number that failed before only for lack of room, are enough.
        logic.resetIdle();
        logic.incrementIdle();
        assertFalse("held too briefly", logic.canAdvance());
        for (int i = 0; i < 3; i++) {
            logic.incrementIdle();
        }
        assertTrue(logic.canAdvance());
        // Raising moves the player up and across onto (19,1), above the block it climbed.
        logic.setPlayerRaise();
        ticks(2);
        assertEquals(19, logic.getRow());
        assertEquals(1, logic.getColumn());
    }

    @Test
    public void digUpFromRowZeroHitsRow99() {
        // From row 0 facing up (direction 1), the dig wraps around to row 99 and breaks the kind 3
        // block there.
        standAt(0, 2);
        put(1, 2, 4);
        put(99, 2, 3);
        logic.setDirection(1);
        logic.setPlayerAttack();
        ticks(3);
        assertEquals(3, state(99, 2));
    }

    @Test
    public void supportAndMatchFillsGoOnPastRowZeroAtRow99() {
        // Column 1 holds kind 1 from row 0 to 8 and again at row 99. After one tick (0,1) still
        // stands, so the support fill reaches it without clearing anything.
        for (int row = 0; row < 9; row++) {
            put(row, 1, 1);
        }
        put(99, 1, 1);
        logic.tick();
        assertEquals("the support fill", 1, state(0, 1));
        // Adding a kind 1 block at (8,0) whose byte 8 marks it as just landed joins the column,
        // and the next tick clears the group through row 0 and on at row 99.
        put(8, 0, 1);
        cells[logic.getGrid(8, 0)][8] = 2; // it has just landed
        logic.tick();
        assertEquals("the count and the kill", 3, state(0, 1));
    }

    @Test
    public void aBrokenHeaderBlockPassesTheBreakOnBesideAnEmptySlot() {
        // Row 50 lies past the checkerboard, so these are the level's own blocks; emptying (50,1)
        // and marking (50,2) broken makes (50,3) and (51,2) break within two ticks.
        grid[50][1] = -1;
        cells[logic.getGrid(50, 2)][3] = 3;
        ticks(2);
        assertEquals(3, state(50, 3));
        assertEquals(3, state(51, 2));
    }
}
