/**
 * Simulates a six-column board that the player digs down through. The board is a 100-row ring of
 * grid slots, each holding -1 or an index into a byte record in cells, and the player uses record
 * 600, just past the 600 block records. startLevel fills the first two 50-row halves, places the
 * player in row 0 and picks the first usable item. Each tick first checks for landed groups of
 * four or more, then advances shaking, falling, vanishing and dead blocks in the current half. It
 * then runs one step of the player's state machine and the item and energy timers, re-decides
 * which blocks are supported, and rebuilds the draw masks. Each half has 7 header rows and 43 body
 * rows; when a falling player reaches row 6 or 56, the half it came from is regenerated and half
 * switches to the other one.
 */
public class GameLogic {

    // :: static fields ---------------------------------------------------------------------------------------------------------
    public static final byte DIR_UP = 1;
    public static final byte DIR_DOWN = 2;
    public static final byte DIR_LEFT = 3;
    public static final byte DIR_RIGHT = 4;
    public static final byte FLAG_ON = 1;
    public static final byte FLAG_OFF = 0;
    public static final byte START_X = 28; // オフセットX
    public static final byte START_Y = -12; // オフセットY
    public static final byte LAST_COLUMN = 5;
    public static final byte TRIGGER_LIMIT = 127;
    public static final byte NO_ICON = 127;
    public static final byte LEVEL_END_DELAY = 12;
    /**
     * HEADER_ROWS plus BODY_ROWS give the 50 rows of one half, and two halves make ROW_COUNT. Only
     * fillRow uses these names; other methods write 50, 7, 43 and 99 directly, so changing the
     * values here alone does not resize the board.
     */
    public static final byte HEADER_ROWS = 7;
    public static final byte BODY_ROWS = 43;
    public static final byte COLUMN_COUNT = 6;
    public static final int ROW_COUNT = 100;
    /**
     * Same value as the literal 12 that startLevel, updateShockState and updateTimers write into
     * dropDelay.
     */
    public static final int DEFAULT_DELAY = 12; // デフォルトの遅延
    /**
     * Slots of itemCounts: 0 to 2 are usable items that rotate in selectActiveItem, ITEM_LIVES
     * holds lives and ITEM_ENERGY holds energy, which setItemCount keeps within 0 to 100.
     */
    public static final byte NUM_ITEMS = 5;
    public static final byte ITEM_FIRST = 0;
    public static final byte ITEM_SECOND = 1;
    public static final byte ITEM_THIRD = 2;
    public static final byte ITEM_LIVES = 3;
    public static final byte ITEM_ENERGY = 4;
    public static final byte SHOCK_LIMIT = 20;
    public static final byte MAX_PERCENT = 100;
    public static final byte TIMER_SHOCK = 4;
    public static final byte TIMER_FALL = 20;
    public static final byte TIMER_LAND = 20;
    public static final byte LAST_STATE = 9;
    public static final byte DIRECTION_NONE = 0;
    public static final byte CELL_KIND_ZERO = 0;
    public static final byte CELL_KIND_ONE = 1;
    public static final byte CELL_KIND_TWO = 2;
    public static final byte CELL_KIND_THREE = 3;
    public static final byte CELL_KIND_FOUR = 4;
    public static final byte CELL_KIND_FIVE = 5;
    public static final byte CELL_KIND_SIX = 6;
    public static final byte CELL_KIND_SEVEN = 7;
    public static final byte CELL_KIND_EIGHT = 8;
    public static final byte SIDE_ONE = 1;
    public static final byte SIDE_TWO = 2;
    public static final byte SIDE_THREE = 3;
    /**
     * The player and the blocks share these codes in field [3]. Several methods compare that field
     * with raw numbers, such as 2 for falling, 3 for dead and 5 for the temporary unsupported
     * mark, so renumbering a state means changing those literals too.
     */
    public static final byte STATE_NORMAL = 1;
    public static final byte STATE_FALLING = 2;
    public static final byte STATE_DEAD = 3;
    public static final byte STATE_SHOCK = 4;
    public static final byte STATE_ASSISTANT = 5;
    public static final byte STATE_ATTACK = 6;
    public static final byte STATE_MOVE = 7;
    public static final byte STATE_LAND = 8;
    public static final byte STATE_RAISE = 9;
    public static final byte STATE_VANISH = 10;
    /**
     * These name positions in a cells record, but most code reads and writes the same positions
     * with raw indexes such as cells[i][4].
     */
    public static final byte CELL_COUNTER = 4;
    public static final byte CELL_LOCK = 5;
    public static final byte CELL_HITS = 6;
    public static final byte CELL_FLAG = 7;
    public static final byte CELL_PREV_STATE = 8;
    public static final byte CELL_FIELD_COUNT = 9;

    /**
     * Running total for countLinked. checkShockRow sets it to 1 for the landed block before each
     * count.
     */
    private int matchCount = 0;
    /**
     * Scratch (row, column) pairs for processDeadCell's left, lower and right neighbours. A column
     * of -1 marks a neighbour that is off the board.
     */
    private int[] neighborCoords = new int[6];
    /**
     * Either 0 or 1: the half (rows half*50 to half*50+49) whose rows tick processes.
     * updateFallState and updateShockState switch it when the player reaches the last header row
     * of the other half.
     */
    private int half = 0;
    /**
     * canAdvance allows a climb only when this count is above 3, and setPlayerRaise sets it back
     * to 0.
     */
    private int idleCount = 0;
    private boolean gameOver = false;

    private boolean animating = false; // アニメーションの状態

    private int[] spritePos = new int[2]; // スプライトの座標

    private int riseSpeed = 2;
    private int animStep = 0; // アニメーションのステップ数
    private byte boardX = 8;
    /**
     * Vertical pixel offset that rests at -12. updateFallState and updateShockState lower it by 10
     * or 4 per tick, and a total of 20 below -12 means one row has passed. updateRaiseState raises
     * it by 10 per tick.
     */
    private byte fallOffset = -12;

    /**
     * Starts at 1, goes up by one for each row fallen and down by one for each raise, and is never
     * wrapped. computeNeighbors and useItem use rowsDescended % 100 as their first row, and
     * fillRow uses rowsDescended / 100 as the generation level.
     */
    private int rowsDescended = 0;

    /**
     * fillRow gives each block slot its own record, cellIndex(row, column) = row * 6 + column,
     * from 0 to 599. A block keeps that index when it falls into other rows, so a record's index
     * does not have to match the slot it is in.
     */
    private short[][] grid = new short[ROW_COUNT][COLUMN_COUNT]; // ステージの値
    // セルの状態: [0]種類 [1]X補正 [2]Y補正 [3]状態 [4]カウンタ [5]ロック [6]ヒット数 [7]フラグ [8]前の状態
    private byte[][] cells = new byte[601][CELL_FIELD_COUNT];

    private BlockPatternTable pieceGenerator = new BlockPatternTable();

    /**
     * Has one entry per row and column of the 12-row window that computeNeighbors covers, each
     * holding an encodeNeighbors value.
     */
    private byte[][] neighborMasks = new byte[12][6]; // 隣接セルのフラグ

    /**
     * Number of shake ticks before a shaking block falls; toggleCellSide compares the block's
     * counter with it. It is 12 normally and 60 while trigger 1 is on, and canAdvance also reads
     * it.
     */
    private int dropDelay = 12;

    private int[] levelRates = { 3, 3, 3, 4, 4, 4 };
    private int[] levelDelays = { 2, 2, 2, 1, 1, 1 };
    private int[] levelSpeeds = { 4, 5, 6, 7, 9, 11 };

    private byte[][] shuffleDeck = {
            { 0, 1, 2, 3, 4, 5, 6, 7 },
            { 0, 1, 2, 3, 4, 5, 6, 7 },
    };

    private short[] tileIds = new short[] {
            0xD7, 0xDD, 0xE3, 0xE9, 0xEF, 0xF5, 0xFB, 0x101
    };

    private short[] spriteIds = new short[] {
            0xCB, 0x107, 0x108, 0x109, 0x10A
    };

    private short[] iconIds = { 294, 289, 274, 279, 294, 284, 274, 279 };

    // 最後のセルをプレイヤーに使う
    private short playerIndex = (short) (cells.length - 1);

    /**
     * The player's grid position; row wraps from 99 to 0. grid[row][column] holds the player's
     * index, except after a crushing block has taken that slot and before updateShockState puts
     * the player back.
     */
    private int row = 0;
    private int column = 0;
    private int startLives = 0;

    /**
     * Counts per item slot, also used for lives and energy; see the ITEM_ constants.
     */
    private int[] itemCounts = new int[NUM_ITEMS];
    /**
     * On/off flags. Consuming item k turns on trigger k for k from 0 to 2. Trigger 0 stays on
     * until a falling block reaches the player, triggers 1 and 2 end after 127 ticks in
     * updateTimers, and trigger 4 drives the energy drain.
     */
    private int[] triggers = new int[5]; // トリガー
    /**
     * Tick count per trigger. Both setTrigger and setItemCount reset the count for their index.
     */
    private int[] counters = new int[5]; // カウンター

    /**
     * Index of the selected item from 0 to 2, or -1 when none has uses left.
     */
    private int activeItem = 0;
    private int direction = DIR_DOWN;

    private byte[] directionCodes = { 0x12, 2, 0, 1 };

    /**
     * Total wall-clock milliseconds added by recordTick since the last resetElapsed.
     */
    private long elapsedMs = 0L;
    private long lastTickMs = 0L;
    private long prevTickMs = 0L;

    private int[] timeUnits = new int[RandomUtil.TIME_FIELD_COUNT];
    /**
     * Counts every tick, including the ticks frozen by the item animation.
     */
    private int frameCount = 0;

    private byte[][] patterns = {
            { 4, 1, 1, 3, 3, 3 },
            { 4, 2, 2, 3, 3, 3 },
            { 4, 2, 3, 3, 3, 3 },
            { 3, 3, 3, 3, 3, 3 },
            { 3, 3, 3, 3, 3, 3 }
    };

    /**
     * half 0's header rows are emptied so the player, at row 0 column 2, has room to drop, and
     * half 1 is generated in full. activeItem is set to -1 first so the item search starts at 0.
     */
    public void startLevel(int startLives, int item0, int item1, int item2) {
        this.gameOver = false;
        // Set before the fillRow calls, which derive the generation level from rowsDescended /
        // 100, so the first two halves use level 0.
        this.rowsDescended = 1;
        this.half = 0;
        fillRow(0, true);
        fillRow(1, false);
        // Builds the kind-to-tile order that getTileId and getIconId read for kinds 1 to 4.
        shuffleTiles(0);

        this.startLives = startLives;

        // Must come after fillRow(0, true), which writes -1 over row 0 and would otherwise erase
        // the player's slot at column 2.
        resetBoard(0, 2, startLives, 100, item0, item1, item2);

        this.activeItem = -1;
        selectActiveItem();

        this.animating = false;

        // Builds the masks here, so getNeighborMask has data before the first tick.
        computeNeighbors();

        resetElapsed();
        boardX = 28;
        fallOffset = -12;
        // clearTriggers in resetBoard turns trigger 1 off without restoring dropDelay, so the
        // delay is reset to 12 here.
        dropDelay = 12;
    }

    public void resetIdle() {
        this.idleCount = 0;
    }

    public void incrementIdle() {
        this.idleCount++;
    }

    // 下半分以外の行を空にし、最後の6行のセルを消滅状態にする
    private void updateRows() {
        // Example: with half 1, rows 50 to 93 are set to -1, and non-player blocks in rows 94 to
        // 99 start vanishing.
        int startRow = half * 50;
        int endRow = startRow + 50;
        int vanishStart = endRow - 6;
        for (int i = startRow; i < vanishStart; i++) {
            for (int j = 0; j < 6; j++) {
                grid[i][j] = -1;
            }
        }
        for (int i = vanishStart; i < endRow; i++) {
            for (int j = 0; j < 6; j++) {
                if (grid[i][j] >= 0 && grid[i][j] != playerIndex) {
                    // The vanishing block stays in its slot. processRow's vanish pass then moves
                    // its offsets every tick through updateShockCell.
                    markVanish(grid[i][j]);
                }
            }
        }
    }

    private void doNothing() {
    }

    /**
     * Resets every field except [5], the lock, which clearRowLocks manages. The previous state in
     * [8] starts as STATE_NORMAL.
     */
    private void initCell(int index, int kind) {
        cells[index][0] = (byte) kind;
        cells[index][1] = 0;
        cells[index][2] = 0;
        cells[index][3] = STATE_NORMAL;
        cells[index][4] = 0;
        cells[index][6] = 0;
        cells[index][7] = 0;
        cells[index][8] = cells[index][3];
    }

    /**
     * Stores the old state in [8] and restarts the counter at 0. processDeadCell then counts it up
     * and empties the slot at 5. For the player, the offsets are kept so it stays where it was
     * drawn.
     */
    private void markDead(int index) {
        cells[index][8] = cells[index][3];
        cells[index][3] = STATE_DEAD;
        cells[index][4] = 0;
        if (index != playerIndex) {
            cells[index][1] = 0;
            cells[index][2] = 0;
        }
    }

    /**
     * State 5 is only resolveMatches' temporary unsupported mark, so it is not stored as the
     * previous state, and [8] keeps the state from before that mark for checkShockRow. The counter
     * starts at -1 because toggleCellSide increments before it compares, so with dropDelay 12 the
     * block falls on its 13th shake tick.
     */
    private void markShock(int index) {
        if (cells[index][3] != 5) {
            cells[index][8] = cells[index][3];
        }
        cells[index][3] = STATE_SHOCK;
        cells[index][4] = -1;
        if (index != playerIndex) {
            cells[index][1] = 0;
            cells[index][2] = 0;
        }
    }

    /**
     * Uses the same rule for [8] as markShock, so a block marked 5 keeps the state it had before
     * that mark.
     */
    private void markFalling(int index) {
        if (cells[index][3] != 5) {
            cells[index][8] = cells[index][3];
        }
        cells[index][3] = STATE_FALLING;
        cells[index][4] = -1;
        if (index != playerIndex) {
            cells[index][1] = 0;
            cells[index][2] = 0;
        }
    }

    /**
     * Unlike markShock and markFalling, this keeps the x and y offsets, which updateShockCell then
     * keeps changing.
     */
    private void markVanish(int index) {
        cells[index][8] = cells[index][3];
        cells[index][3] = STATE_VANISH;
        cells[index][4] = 0;
    }

    /**
     * Leaves [8] alone. The mark and set methods that follow skip storing state 5, so the state
     * from before this mark survives.
     */
    private void markAssistant(int index) {
        cells[index][3] = STATE_ASSISTANT;
    }

    private void setCellLock(int index, byte lock) {
        cells[index][5] = lock;
    }

    /**
     * Called once per tick for each dead block in processRow's window. From markDead's 0, the
     * counter goes 1 to 5. At 2, a dead kind-6 block turns each normal kind-6 neighbour to the
     * left, below and right into state 5. At 5 the slot is emptied. processRow's last pass kills
     * state-5 blocks in the next half's header rows, so a break can spread through connected
     * header blocks there.
     */
    private void processDeadCell(int i, int j) {
        short index = grid[i][j];
        cells[index][4]++;

        if (cells[index][4] == 2) {
            if (cells[index][0] != 6) {
                return;
            }

            // The neighbours are (i, j-1), (i+1 wrapped, j) and (i, j+1). A column of -1 marks an
            // off-board neighbour; j-1 becomes -1 by itself at column 0, and j+1 = 6 is set to -1
            // below.
            neighborCoords[0] = i;
            neighborCoords[1] = j - 1;
            neighborCoords[2] = (i + 1) % 100;
            neighborCoords[3] = j;
            neighborCoords[4] = i;
            neighborCoords[5] = j + 1;
            if (neighborCoords[5] >= 6) {
                neighborCoords[5] = -1;
            }

            for (int k = 0; k < 3; k++) {
                if (neighborCoords[2 * k + 1] >= 0) {
                    short nIndex = grid[neighborCoords[2 * k]][neighborCoords[2 * k + 1]];
                    if (nIndex != -1 && cells[nIndex][0] == 6 && cells[nIndex][3] == 1) {
                        markAssistant(nIndex);
                    }
                }
            }
        } else if (cells[index][4] == 5) {
            // Only the grid slot is cleared. The record keeps its values until fillRow
            // reinitialises it.
            grid[i][j] = -1;
        }
    }

    /**
     * Flips the x offset between -1 and 1 each tick, which makes the block shake. When the counter
     * reaches dropDelay, the block turns normal with flag [7] set to 1. If it is still
     * unsupported, that flag makes resolveMatches start a fall instead of another shake. A block
     * resting on another unsupported block copies that block's flag instead.
     */
    private void toggleCellSide(int i, int j) {
        short index = grid[i][j];
        cells[index][4]++;
        if (cells[index][1] == -1) {
            cells[index][1] = 1;
        } else {
            cells[index][1] = -1;
        }

        if (cells[index][4] >= dropDelay) {
            setCellNormal(index);
            cells[index][7] = 1;
            cells[index][1] = 0;
        }
    }

    /**
     * Follows the same rule for [8] as markShock. The counter becomes 0, and for blocks the
     * offsets are cleared.
     */
    public void setCellNormal(int index) {
        if (cells[index][3] != 5) {
            cells[index][8] = cells[index][3];
        }
        cells[index][3] = STATE_NORMAL;
        cells[index][4] = 0;
        if (index != playerIndex) {
            cells[index][1] = 0;
            cells[index][2] = 0;
        }
    }

    /**
     * Moves a falling block 10 px per tick, one row every second tick: the y offset goes 10, then
     * 20, then resets. On arrival the block is normal with flag [7] set to 1, so resolveMatches
     * keeps it falling if it is unsupported. Next to a same-kind block that is shaking or falling,
     * it joins that shake or fall with the same counter and y offset.
     */
    private void updateFallingCell(int i, int j) {
        short index = grid[i][j];
        int nextRow = (i + 1) % grid.length;
        // Trigger 0 is spent on the first block about to reach the player. Every block in this
        // column, from the first body row of the current half down to the falling block, dies
        // instead.
        if (grid[nextRow][j] == playerIndex && triggers[0] == 1) {
            setTrigger(0, 0);

            for (int k = half * 50 + 7; k <= i; k++) {
                if (grid[k][j] != -1) {
                    markDead(grid[k][j]);
                }
            }
            return;
        }

        cells[index][2] += 10;

        if (cells[index][2] >= 20) {
            cells[index][2] = 0;
            int kind = cells[index][0];
            // Blocks of kinds 1 to 5 push the player down a row when the player has room, and
            // crush it otherwise. Kinds 7 and 8 are picked up. Any other kind stays in its row
            // with its y offset back at 0.
            if (grid[nextRow][j] == playerIndex) {
                if (kind >= 1 && kind <= 5) {
                    // When the player is pushed, it moves one row down in the falling state, and
                    // the block takes the player's old slot and starts shaking with flag 0.
                    if (isPathClear()) {
                        fallOffset = -12;
                        rowsDescended++;
                        grid[row][column] = -1;
                        row++;
                        row %= grid.length;
                        grid[row][column] = playerIndex;
                        markFalling(playerIndex);
                        cells[playerIndex][1] = 0;
                        grid[i][j] = -1;
                        grid[nextRow][j] = index;
                        markShock(index);
                        cells[index][1] = (byte) (((i + j) % 2 == 0) ? -1 : 1);
                        cells[index][7] = 0;
                    } else {
                        // The block overwrites the player's slot in grid. If lives remain,
                        // updateShockState writes the player back at count 13.
                        setPlayerDead();
                        grid[i][j] = -1;
                        grid[nextRow][j] = index;
                        setCellNormal(index);
                        cells[index][7] = 1;
                    }
                } else if (kind >= 7 && kind <= 8) {
                    // No bonus is given while the player is dead, but the item leaves the grid
                    // either way.
                    if (cells[playerIndex][3] != 3) {
                        applyBonus(cells[index][0]);
                    }
                    grid[i][j] = -1;
                }
            } else {
                grid[i][j] = -1;
                grid[nextRow][j] = index;
                setCellNormal(index);
                cells[index][7] = 1;

                // Checks the left neighbour in the landing row. If it is the player and the player
                // is shifted right toward this column (offset > 0), that shift is cleared.
                if (j - 1 >= 0) {
                    if (grid[nextRow][j - 1] == playerIndex) {
                        if (cells[playerIndex][1] > 0) {
                            cells[playerIndex][1] = 0;
                        }
                    } else {
                        short leftIndex = grid[nextRow][j - 1];
                        if (leftIndex != -1 && cells[leftIndex][0] == cells[index][0]
                                && cells[index][0] != 7
                                && cells[index][0] != 8) {
                            if (cells[leftIndex][3] == 4) {
                                markShock(index);
                                cells[index][4] = cells[leftIndex][4];
                                // (i + j) uses the old row, and parity flips for the new row i +
                                // 1. The sign therefore matches resolveMatches' rule for the new
                                // slot, where an even (row + column) gives -1.
                                cells[index][1] = (byte) (((i + j) % 2 == 0) ? 1 : -1);
                                cells[index][2] = cells[leftIndex][2];
                            } else if (cells[leftIndex][3] == 2) {
                                // Copying the counter and y offset lets both blocks move down in
                                // step.
                                markFalling(index);
                                cells[index][4] = cells[leftIndex][4];
                                cells[index][2] = cells[leftIndex][2];
                            }
                        }
                    }
                }

                // Mirrors the left case. A player to the right that is shifted left (offset < 0)
                // is straightened.
                if (j + 1 < 6) {
                    if (grid[nextRow][j + 1] == playerIndex) {
                        if (cells[playerIndex][1] < 0) {
                            cells[playerIndex][1] = 0;
                        }
                    } else {
                        short rightIndex = grid[nextRow][j + 1];
                        if (rightIndex != -1 && cells[rightIndex][0] == cells[index][0]
                                && cells[index][0] != 7
                                && cells[index][0] != 8) {
                            if (cells[rightIndex][3] == 4) {
                                markShock(index);
                                cells[index][4] = cells[rightIndex][4];
                                cells[index][1] = (byte) (((i + j) % 2 == 0) ? 1 : -1);
                                cells[index][2] = cells[rightIndex][2];
                            } else if (cells[rightIndex][3] == 2) {
                                markFalling(index);
                                cells[index][4] = cells[rightIndex][4];
                                cells[index][2] = cells[rightIndex][2];
                            }
                        }
                    }
                }
            }
        }
    }

    // 消滅中のセルを画面外へ移動させる
    private void updateShockCell(int i, int j) {
        short index = grid[i][j];
        // The x offset changes by j - 4 for columns 0 to 4 and by +2 for column 5, so column 0
        // moves 4 px left per tick and column 4 does not move. The y offset changes by i % 50 -
        // 50, so row 44 of a half rises 6 px per tick and row 49 rises 1 px.
        if (j <= 4) {
            cells[index][1] += j - 4;
        } else {
            cells[index][1] += j - 3;
        }
        cells[index][2] += i % 50 - 50;
        // The y offset only decreases, so this clamp acts only when byte arithmetic wraps past
        // -128 into positive values, and it then pins the offset at 0.
        if (cells[index][2] > 0) {
            cells[index][2] = 0;
        }
    }

    public int getPlayerIndex() {
        return playerIndex;
    }

    public int getRow() {
        return this.row;
    }

    public int getColumn() {
        return this.column;
    }

    public int getPlayerState() {
        return cells[playerIndex][3];
    }

    public int getDirection() {
        return direction;
    }

    /**
     * directionCodes is indexed by direction - 1, so direction must be 1 to 4 here.
     */
    public byte getDirectionCode() {
        return directionCodes[direction - 1];
    }

    public boolean isActiveItem(int index) {
        return index == activeItem;
    }

    public int getItemCount(int index) {
        return itemCounts[index];
    }

    public int getTrigger(int index) {
        return triggers[index];
    }

    public int getCounter(int index) {
        return counters[index];
    }

    /**
     * rowsDescended starts at 1, so the first row is depth 0.
     */
    public int getDepth() {
        return rowsDescended - 1;
    }

    /**
     * Counts lives used so far. After game over itemCounts[3] is held at 0, so this equals
     * startLives.
     */
    public int getDeaths() {
        return startLives - itemCounts[ITEM_LIVES];
    }

    public long getElapsedMs() {
        return elapsedMs;
    }

    public int getStartLives() {
        return startLives;
    }

    /**
     * lives fills itemCounts[3], energy fills itemCounts[4] (clamped to 0..100), and item0..item2 fill
     * items 0..2. startLevel passes startLives and 100 for the first two.
     */
    private void resetBoard(int row, int column, int lives, int energy, int item0, int item1, int item2) {
        setItemCount(ITEM_LIVES, lives);
        setItemCount(ITEM_ENERGY, energy);
        setItemCount(0, item0);
        setItemCount(1, item1);
        setItemCount(2, item2);

        clearTriggers();
        // Each new board starts with the player facing down.
        direction = DIR_DOWN;

        this.row = row;
        this.column = column;

        // The player record gets kind 0 and STATE_LAND. updateLandingState lowers the player until
        // something is beneath it, and kind 0 keeps the player out of computeNeighbors' masks.
        short index = playerIndex;
        grid[this.row][this.column] = index;
        cells[index][0] = 0;
        cells[index][1] = 0;
        cells[index][2] = 0;
        cells[index][3] = STATE_LAND;
        cells[index][4] = 0;
    }

    public void setDirection(int value) {
        direction = value;
    }

    /**
     * The counter starts at -1, as in the other player setters. Resetting idleCount makes
     * canAdvance refuse again until the count is above 3.
     */
    public void setPlayerRaise() {
        cells[playerIndex][3] = STATE_RAISE;
        cells[playerIndex][4] = -1;
        resetIdle();
    }

    /**
     * Decides whether the player may climb one row up and one column sideways; updateRaiseState
     * performs the climb. It needs idleCount above 3, a left or right direction that is not at the
     * edge, an empty or dead cell above the player, and a non-falling block beside the player to
     * step on. The cell above that step must be empty or an item.
     */
    public boolean canAdvance() {
        if (idleCount <= 3) {
            return false;
        }

        if (direction == DIR_LEFT && column == 0) {
            return false;
        }
        if (direction == DIR_RIGHT && column == 5) {
            return false;
        }

        // Rows wrap, so the row above row 0 is row 99.
        int upRow = row - 1;
        if (upRow < 0) {
            upRow = 99;
        }

        short upIndex = grid[upRow][column];
        if (upIndex >= 0 && cells[upIndex][3] != 3) {
            return false;
        }

        if (direction == DIR_LEFT) {
            short leftIndex = grid[row][column - 1];
            int leftUpRow = row - 1;
            if (leftUpRow < 0) {
                leftUpRow = 99;
            }
            short leftUpIndex = grid[leftUpRow][column - 1];
            int leftUpperRow = leftUpRow - 1;
            if (leftUpperRow < 0) {
                leftUpperRow = 99;
            }
            short leftUpperIndex = grid[leftUpperRow][column - 1];
            // The step beside the player must exist and must not be falling.
            if (leftIndex < 0 || cells[leftIndex][3] == 2) {
                return false;
            }
            // A block two rows up in the target column stops the climb if it is falling or within
            // 4 ticks of falling. With dropDelay 12, a shake counter of 8 or more stops it, since
            // 8 + 4 >= 12.
            if (leftUpperIndex >= 0 && cells[leftUpperIndex][0] >= 1 && cells[leftUpperIndex][0] <= 5) {
                if (cells[leftUpperIndex][3] == 2) {
                    return false;
                }
                if (cells[leftUpperIndex][3] == 4 && cells[leftUpperIndex][4] + 4 >= dropDelay) {
                    return false;
                }
            }
            if (leftUpIndex < 0 || cells[leftUpIndex][0] == 7 || cells[leftUpIndex][0] == 8) {
                return true;
            }
        }

        // Mirrors the left case for column + 1.
        if (direction == DIR_RIGHT) {
            short rightIndex = grid[row][column + 1];
            int rightUpRow = row - 1;
            if (rightUpRow < 0) {
                rightUpRow = 99;
            }
            short rightUpIndex = grid[rightUpRow][column + 1];
            int rightUpperRow = rightUpRow - 1;
            if (rightUpperRow < 0) {
                rightUpperRow = 99;
            }
            short rightUpperIndex = grid[rightUpperRow][column + 1];
            if (rightIndex < 0 || cells[rightIndex][3] == 2) {
                return false;
            }
            if (rightUpperIndex > 0 && cells[rightUpperIndex][0] >= 1 && cells[rightUpperIndex][0] <= 5) {
                if (cells[rightUpperIndex][3] == 2) {
                    return false;
                }
                if (cells[rightUpperIndex][3] == 4 && cells[rightUpperIndex][4] + 4 >= dropDelay) {
                    return false;
                }
            }
            if (rightUpIndex < 0 || cells[rightUpIndex][0] == 7 || cells[rightUpIndex][0] == 8) {
                return true;
            }
        }
        return false;
    }

    public void setPlayerAttack() {
        cells[playerIndex][3] = STATE_ATTACK;
        cells[playerIndex][4] = -1;
    }

    /**
     * Unlike markDead, this keeps the player's offsets and sets the counter to -1.
     * updatePlayerState then sends state 3 to updateShockState.
     */
    private void setPlayerDead() {
        cells[playerIndex][3] = STATE_DEAD;
        cells[playerIndex][4] = -1;
    }

    /**
     * The counter starts at 0 here rather than -1; updateMoveState increments it but never
     * compares it.
     */
    public void setPlayerMove(int direction) {
        this.direction = direction;
        cells[playerIndex][3] = STATE_MOVE;
        cells[playerIndex][4] = 0;
    }

    /**
     * A positive x offset means the player has already crossed into the left column and is sliding
     * the last 8 px, so the move may finish.
     */
    public boolean canMoveLeft() {
        if (cells[playerIndex][1] > 0) {
            return true;
        }

        if (column == 0) {
            return false;
        }

        int upRow = row - 1;
        if (upRow < 0) {
            upRow = 99;
        }

        // A block falling into the target column from the row above blocks the move.
        short upperIndex = grid[upRow][column - 1];
        if (upperIndex >= 0 && cells[upperIndex][0] >= 1 && cells[upperIndex][0] <= 5
                && cells[upperIndex][3] == 2) {
            return false;
        }

        // The target cell must be empty, an item or dead. An item there is collected when the
        // player arrives.
        short leftIndex = grid[row][column - 1];
        if (leftIndex != -1 && cells[leftIndex][0] != 7
                && cells[leftIndex][0] != 8 && cells[leftIndex][3] != 3) {
            return false;
        }
        return true;
    }

    /**
     * Mirrors canMoveLeft; here a negative offset means a rightward slide is ending.
     */
    public boolean canMoveRight() {
        if (cells[playerIndex][1] < 0) {
            return true;
        }

        if (column == 5) {
            return false;
        }

        int upRow = row - 1;
        if (upRow < 0) {
            upRow = 99;
        }

        short upperIndex = grid[upRow][column + 1];
        if (upperIndex > 0 && cells[upperIndex][0] >= 1 && cells[upperIndex][0] <= 5
                && cells[upperIndex][3] == 2) {
            return false;
        }

        short rightIndex = grid[row][column + 1];
        if (rightIndex != -1 && cells[rightIndex][0] != 7
                && cells[rightIndex][0] != 8 && cells[rightIndex][3] != 3) {
            return false;
        }
        return true;
    }

    public void selectNextItem() {
        selectActiveItem();
    }

    /**
     * Using item k turns on trigger k and restarts its counter. updateFallingCell and updateTimers
     * act on those triggers.
     */
    private void consumeItem() {
        if (activeItem == -1) {
            return;
        }

        setTrigger(activeItem, 1);
        // The count is decremented in place and then stored again through setItemCount, which also
        // zeroes counters[activeItem].
        setItemCount(activeItem, --itemCounts[activeItem]);
        if (itemCounts[activeItem] == 0) {
            selectActiveItem();
        }
    }

    // 残数のある次のアイテム(0〜2)を選ぶ
    private boolean selectActiveItem() {
        // Only items 0-2 rotate. The search starts after the current item and wraps; with current
        // item 2 it checks 0, 1, 2. If none have uses left, activeItem becomes -1, which stops
        // useItem and consumeItem.
        int startIndex = (activeItem + 1) % 3;
        int endIndex = startIndex + 3;
        for (int i = startIndex; i < endIndex; i++) {
            int index = i % 3;
            if (itemCounts[index] > 0) {
                activeItem = index;
                return true;
            }
        }

        activeItem = -1;
        return false;
    }

    /**
     * Only itemCounts[4] (energy) is clamped, to 0..100. Setting any count also restarts its counter.
     */
    private void setItemCount(int index, int value) {
        if (index == 4) {
            value = value > 100 ? 100 : value;
        }

        if (index == 4) {
            value = value < 0 ? 0 : value;
        }

        itemCounts[index] = value;
        counters[index] = 0;
    }

    /**
     * Kind 7 adds 20 energy, so 95 becomes 100 after setItemCount's clamp. Kind 8 refills energy
     * to 100, and other kinds change nothing.
     */
    private void applyBonus(byte kind) {
        if (kind == 7) {
            setItemCount(ITEM_ENERGY, itemCounts[ITEM_ENERGY] + 20);
        } else if (kind == 8) {
            setItemCount(ITEM_ENERGY, 100);
        }
    }

    /**
     * Restarting the counter makes updateTimers measure each duration from this call.
     */
    private void setTrigger(int index, int value) {
        triggers[index] = value;
        counters[index] = 0;
    }

    /**
     * Only clears the flags; counters and dropDelay are left as they are.
     */
    private void clearTriggers() {
        for (int i = 0; i < 5; i++) {
            triggers[i] = 0;
        }
    }

    public int getActiveItem() {
        return activeItem;
    }

    /**
     * Runs one tick of the player's state machine on cells[player][3]. State 3 is handled by
     * updateShockState. A player in state 4, 5 or 10 is not updated here.
     */
    public void updatePlayerState() {
        byte state = cells[playerIndex][3];
        if (state == STATE_NORMAL) {
            updateNormalState();
        } else if (state == STATE_ATTACK) {
            updateAttackState();
        } else if (state == STATE_MOVE) {
            updateMoveState();
        } else if (state == STATE_RAISE) {
            updateRaiseState();
        } else if (state == STATE_FALLING) {
            updateFallState();
        } else if (state == STATE_DEAD) {
            updateShockState();
        } else if (state == STATE_LAND) {
            updateLandingState();
        }
    }

    /**
     * The counter counts normal ticks. The player starts falling as soon as isPathClear finds
     * nothing solid below.
     */
    private void updateNormalState() {
        cells[playerIndex][4]++;
        if (isPathClear()) {
            markFalling(playerIndex);
        }
    }

    /**
     * The path counts as clear when the slot below (row + 1, wrapping 99 to 0) is empty, holds an
     * item, or holds a falling or dead block.
     */
    private boolean isPathClear() {
        boolean clear = false;
        int nextRow = (row + 1) % grid.length;
        short nextIndex = grid[nextRow][column];
        if (nextIndex == -1 || cells[nextIndex][0] == 7 || cells[nextIndex][0] == 8
                || cells[nextIndex][3] == 2 || cells[nextIndex][3] == 3) {
            clear = true;
        }
        return clear;
    }

    /**
     * Runs while the player state is 9. fallOffset climbs 10 per tick from -12. After 2 ticks (20
     * px) the player moves one row up and one column toward direction, collecting any item there,
     * and rowsDescended drops by one. The x offset of ±8 puts the drawn x 12 px from the old column
     * instead of a full 20.
     */
    private void updateRaiseState() {
        cells[playerIndex][4]++;
        fallOffset += 10;
        // fallOffset goes -12, -2, 8, and at 8 the total rise is 20.
        if (fallOffset - -12 >= 20) {
            rowsDescended--;
            fallOffset = -12;
            setCellNormal(playerIndex);
            int upRow = row - 1 < 0 ? 99 : row - 1;
            if (direction == DIR_LEFT) {
                // (upRow, column - 1) is the slot the player enters, so its item is applied before
                // the player's index overwrites it.
                byte kind = getCellType(upRow, column - 1);
                if (kind == 7 || kind == 8) {
                    applyBonus(kind);
                }

                grid[row][column] = -1;
                column--;
                row--;
                if (row < 0) {
                    row = 99;
                }

                grid[row][column] = playerIndex;
                cells[playerIndex][1] = 8;
            } else if (direction == DIR_RIGHT) {
                byte kind = getCellType(upRow, column + 1);
                if (kind == 7 || kind == 8) {
                    applyBonus(kind);
                }

                grid[row][column] = -1;
                column++;
                row--;
                if (row < 0) {
                    row = 99;
                }

                grid[row][column] = playerIndex;
                cells[playerIndex][1] = -8;
            }
        }
    }

    /**
     * Runs while the player state is 6. setPlayerAttack starts the counter at -1, so the hit
     * happens on the second tick (count 1). On that tick any lean toward the target side is first
     * reduced by 4 px. On the third tick the player falls or rests and reads the next direction
     * from DrillerCanvas.lastDirection.
     */
    private void updateAttackState() {
        cells[playerIndex][4]++;
        // An attack with nothing below the player turns into a fall at once.
        if (isPathClear()) {
            markFalling(playerIndex);
            return;
        }

        if (cells[playerIndex][4] == 1) {
            int nextRow = row;
            int nextColumn = column;
            if (cells[playerIndex][1] > 0) {
                if (direction == DIR_LEFT) {
                    cells[playerIndex][1] -= 4;
                }
            } else if (cells[playerIndex][1] < 0 && direction == DIR_RIGHT) {
                cells[playerIndex][1] += 4;
            }

            // Up and down wrap around the 100-row ring. Left or right past an edge ends the strike
            // without a hit.
            if (direction == DIR_UP) {
                nextRow--;
                nextRow = (nextRow + grid.length) % grid.length;
            } else if (direction == DIR_DOWN) {
                nextRow++;
                nextRow %= grid.length;
            } else if (direction == DIR_LEFT) {
                nextColumn--;
                if (nextColumn < 0) {
                    return;
                }
            } else if (direction == DIR_RIGHT) {
                nextColumn++;
                if (nextColumn >= 6) {
                    return;
                }
            }

            short nextIndex = grid[nextRow][nextColumn];
            if (nextIndex == -1) {
                return;
            }

            byte kind = cells[nextIndex][0];
            // Only normal or shaking blocks react to a hit.
            if (cells[nextIndex][3] == 1 || cells[nextIndex][3] == 4) {
                // A block of kind 1 to 4 dies together with every same-kind block connected to it.
                // propagateMatch starts in the three directions other than back toward the player;
                // for example, a downward strike spreads down, right and left.
                if (kind >= 1 && kind <= 4) {
                    markDead(nextIndex);
                    setCellLock(nextIndex, FLAG_ON);
                    if (direction != DIR_UP) {
                        propagateMatch(nextRow, nextColumn, DIR_DOWN);
                    }

                    if (direction != DIR_DOWN) {
                        propagateMatch(nextRow, nextColumn, DIR_UP);
                    }

                    if (direction != DIR_LEFT) {
                        propagateMatch(nextRow, nextColumn, DIR_RIGHT);
                    }

                    if (direction != DIR_RIGHT) {
                        propagateMatch(nextRow, nextColumn, DIR_LEFT);
                    }
                } else if (kind == 5) {
                    if (getTrigger(2) == 1) {
                        markDead(nextIndex);
                    } else {
                        cells[nextIndex][6]++;
                        if (cells[nextIndex][6] >= 5) {
                            markDead(nextIndex);
                            setItemCount(ITEM_ENERGY, itemCounts[ITEM_ENERGY] - 20);
                        }
                    }
                } else if (kind == 6) {
                    // updateRows empties the upper part of the current half and starts its last
                    // six rows vanishing, and then the struck block dies.
                    updateRows();
                    markDead(nextIndex);
                }
            }
            clearRowLocks(0);
        } else if (cells[playerIndex][4] == 2) {
            if (isPathClear()) {
                markFalling(playerIndex);
            } else {
                setCellNormal(playerIndex);
            }

            direction = DrillerCanvas.lastDirection;
        }
    }

    /**
     * Slides the player 4 px per tick. Moving left from offset 0 gives -4, -8, -12; at -12 the
     * column changes and the offset becomes 8 (-12 + 20, the same drawn spot), then 4, then 0. One
     * column therefore takes 5 ticks, and at 0 the move stops unless canMoveLeft still allows
     * another.
     */
    private void updateMoveState() {
        cells[playerIndex][4]++;
        if (isPathClear()) {
            markFalling(playerIndex);
            return;
        }

        if (direction == DIR_LEFT && !canMoveLeft()) {
            setCellNormal(playerIndex);
            return;
        }
        if (direction == DIR_RIGHT && !canMoveRight()) {
            setCellNormal(playerIndex);
            return;
        }

        if (direction == DIR_LEFT) {
            if (cells[playerIndex][1] <= 0) {
                cells[playerIndex][1] -= 4;
                if (cells[playerIndex][1] <= -12) {
                    cells[playerIndex][1] = 8;
                    // The target slot's item is applied before the player's index overwrites it.
                    byte kind = getCellType(row, column - 1);
                    if (kind == 7 || kind == 8) {
                        applyBonus(kind);
                    }

                    grid[row][column] = -1;
                    column--;
                    grid[row][column] = playerIndex;
                }
            } else {
                cells[playerIndex][1] -= 4;
                if (cells[playerIndex][1] <= 0) {
                    cells[playerIndex][1] = 0;
                    if (!canMoveLeft()) {
                        setCellNormal(playerIndex);
                    }
                }
            }
        } else if (direction == DIR_RIGHT) {
            if (cells[playerIndex][1] >= 0) {
                cells[playerIndex][1] += 4;
                if (cells[playerIndex][1] >= 12) {
                    cells[playerIndex][1] = -8;
                    byte kind = getCellType(row, column + 1);
                    if (kind == 7 || kind == 8) {
                        applyBonus(kind);
                    }

                    grid[row][column] = -1;
                    column++;
                    grid[row][column] = playerIndex;
                }
            } else {
                cells[playerIndex][1] += 4;
                if (cells[playerIndex][1] >= 0) {
                    cells[playerIndex][1] = 0;
                    if (!canMoveRight()) {
                        setCellNormal(playerIndex);
                    }
                }
            }
        }
    }

    /**
     * val is the fall speed in px per tick: 10 in body rows and 4 while row % 50 is 0 to 6, the
     * header rows. A body row takes 2 ticks (-22, -32), and a header row takes 5 ticks (-16 to
     * -32).
     */
    private void updateFallState() {
        cells[playerIndex][4]++;

        int nextRow = (row + 1) % grid.length;
        short nextIndex = grid[nextRow][column];
        if (nextIndex == -1 || cells[nextIndex][0] == 7 || cells[nextIndex][0] == 8
                || cells[nextIndex][3] == 3 || cells[nextIndex][3] == 2) {
            int val = 10;
            int cur = row % 50;
            if (cur >= 0 && cur <= 6) {
                val = 4;
            }

            fallOffset -= val;
            // This holds only on the first tick of a fall, when the sideways offset is cleared.
            if (-12 - fallOffset == val) {
                cells[playerIndex][1] = 0;
            } else if (-12 - fallOffset >= 20) {
                fallOffset = -12;
                rowsDescended++;

                // The item below is applied before the player's index overwrites its slot.
                byte kind = getCellType((row + 1) % grid.length, column);
                if (kind == 7 || kind == 8) {
                    applyBonus(kind);
                }

                grid[row][column] = -1;
                row++;
                row %= grid.length;
                grid[row][column] = playerIndex;

                // Entering row 1 or 51 reshuffles the tile order for kinds 1 to 4.
                if (row % 50 == 1) {
                    shuffleTiles(0);
                }

                // Row 6 or 56 is the last header row of the new half. Example: coming from half 0,
                // the player reaches row 56, fillRow(0, false) refills rows 0 to 49, and half
                // becomes 1.
                if (row % 50 == 6) {
                    fillRow(half, false);
                    half++;
                    half %= 2;
                }
            }
        } else {
            // Solid support below ends the fall.
            setCellNormal(playerIndex);
        }
    }

    /**
     * Follows the same timeline as the supported branch of updateShockState, but the counter
     * advances on every call, whether or not anything is below the player.
     */
    private void updateDeadState() {
        cells[playerIndex][4]++;
        if (cells[playerIndex][4] == 8) {
            // 周囲のセルを消す
            if (itemCounts[ITEM_LIVES] > 0) {
                int startRow = half * 50;
                int endRow = row;
                int startColumn = column - 1 < 0 ? 0 : column - 1;
                int endColumn = column + 1 >= 6 ? 5 : column + 1;

                for (int i = startRow; i <= endRow; i++) {
                    for (int j = startColumn; j <= endColumn; j++) {
                        short index = grid[i][j];
                        if (index < 0 || index == playerIndex) {
                            continue;
                        }

                        if (cells[index][0] == 7 || cells[index][0] == 8) {
                            continue;
                        }

                        markDead(index);
                    }
                }
            }
        } else if (cells[playerIndex][4] == 13) {
            // プレイヤーのrespawn
            if (itemCounts[ITEM_LIVES] > 0) {
                grid[row][column] = playerIndex;
            }
        } else if (cells[playerIndex][4] == 15) {
            // The life is spent only at this count. A result of -1 means none was left, so the
            // game ends.
            itemCounts[ITEM_LIVES]--;
            if (itemCounts[ITEM_LIVES] >= 0) {
                direction = DIR_DOWN;
                dropDelay = 12;
                setCellNormal(playerIndex);
                clearTriggers();
                setItemCount(ITEM_ENERGY, 100);
                setTrigger(4, 1);
            } else {
                gameOver = true;
                itemCounts[ITEM_LIVES] = 0;
            }
        }
    }

    /**
     * Runs while the player state is 3. setPlayerDead leaves the counter at -1, and it only
     * advances while something supports the player. At 8 (the 9th supported tick), if itemCounts[3] >
     * 0, the 3-column strip from the top of the current half down to the player's row is killed,
     * items excepted. At 13 the player is put back in its slot. At 15 one life (itemCounts[3]) is
     * spent. Below zero the game is over and itemCounts[3] is held at 0. With nothing underneath, the
     * player keeps falling and the count waits.
     */
    private void updateShockState() {
        int nextRow = (row + 1) % grid.length;
        short nextIndex = grid[nextRow][column];

        // This is the negation of isPathClear's test on the slot below.
        if (nextIndex != -1 && cells[nextIndex][0] != 7 && cells[nextIndex][0] != 8
                && cells[nextIndex][3] != 3 && cells[nextIndex][3] != 2) {
            cells[playerIndex][4]++;
            if (cells[playerIndex][4] == 8) {
                // 周囲のセルを消す
                if (itemCounts[ITEM_LIVES] > 0) {
                    // The strip covers rows from the top of the current half down to the player's
                    // row, and columns next to and including the player's, clamped to 0 to 5. For
                    // example, column 0 gives columns 0 and 1.
                    int startRow = half * 50;
                    int endRow = row;
                    int startColumn = column - 1 < 0 ? 0 : column - 1;
                    int endColumn = column + 1 >= 6 ? 5 : column + 1;

                    for (int i = startRow; i <= endRow; i++) {
                        for (int j = startColumn; j <= endColumn; j++) {
                            short index = grid[i][j];
                            if (index < 0 || index == playerIndex) {
                                continue;
                            }

                            if (cells[index][0] == 7 || cells[index][0] == 8) {
                                continue;
                            }
                            markDead(index);
                        }
                    }
                }
            } else if (cells[playerIndex][4] == 13) {
                if (itemCounts[ITEM_LIVES] > 0) {
                    // Puts back the slot that a crushing block in updateFallingCell may have
                    // taken.
                    grid[row][column] = playerIndex;
                }
            } else if (cells[playerIndex][4] == 15) {
                itemCounts[ITEM_LIVES]--;
                // With a new life the player faces down, dropDelay returns to 12, the triggers are
                // cleared, energy is full and trigger 4 restarts the drain.
                if (itemCounts[ITEM_LIVES] >= 0) {
                    direction = DIR_DOWN;
                    dropDelay = 12;
                    setCellNormal(playerIndex);
                    clearTriggers();
                    setItemCount(ITEM_ENERGY, 100);
                    setTrigger(4, 1);
                } else {
                    gameOver = true;
                    itemCounts[ITEM_LIVES] = 0;
                }
            }
        } else {
            // Without support, the dead player falls as in updateFallState, at 10 or 4 px per
            // tick, but collects no items.
            int offset = 10;
            int pos = row % 50;

            if (pos >= 0 && pos <= 6) {
                offset = 4;
            }

            fallOffset -= offset;
            if (-12 - fallOffset == offset) {
                cells[playerIndex][1] = 0;
            }

            if (-12 - fallOffset >= 20) {
                fallOffset = -12;
                rowsDescended++;

                grid[row][column] = -1;
                row++;
                row %= grid.length;
                grid[row][column] = playerIndex;

                if (row % 50 == 1) {
                    shuffleTiles(0);
                }

                if (row % 50 == 6) {
                    fillRow(half, false);
                    half++;
                    half %= 2;
                }
            }
        }
    }

    /**
     * Lowers the player 5 px per tick, 4 ticks per row, while the slot below is empty or an item.
     * An item slot is overwritten without a bonus. Unlike isPathClear, a falling or dead block
     * below counts as support, which makes the player normal and starts the energy drain.
     */
    private void updateLandingState() {
        cells[playerIndex][4]++;

        int nextRow = (row + 1) % grid.length;
        short nextIndex = grid[nextRow][column];

        if (nextIndex == -1 || cells[nextIndex][0] == 7 || cells[nextIndex][0] == 8) {
            cells[playerIndex][2] += 5;
            if (cells[playerIndex][2] >= 20) {
                cells[playerIndex][2] = 0;
                grid[row][column] = -1;
                row++;
                row %= grid.length;
                grid[row][column] = playerIndex;
            }
        } else {
            setCellNormal(playerIndex);
            setTrigger(4, 1);
        }
    }

    public void updateTimers() {
        // Trigger 1 holds dropDelay at 60 for 127 ticks, so shaking blocks wait five times as long
        // before they fall; after that dropDelay returns to 12.
        if (getTrigger(1) == 1) {
            this.dropDelay = 60;
            counters[1]++;
            if (counters[1] >= 127) {
                setTrigger(1, 0);
                this.dropDelay = 12;
            }
        }

        // Trigger 2 simply lasts 127 ticks; updateAttackState reads it for kind-5 blocks.
        if (getTrigger(2) == 1) {
            counters[2]++;
            if (counters[2] >= 127) {
                setTrigger(2, 0);
            }
        }

        // Energy drops by 1 every 5 ticks, so full energy (100) lasts 500 ticks. At 0, including
        // after a kind-5 break has brought it to 0, the player dies and the drain stops.
        if (getTrigger(4) == 1) {
            counters[4]++;
            if (counters[4] >= 5) {
                counters[4] = 0;
                if (itemCounts[ITEM_ENERGY] > 0) {
                    itemCounts[ITEM_ENERGY]--;
                }
            }
            if (itemCounts[ITEM_ENERGY] == 0) {
                setPlayerDead();
                setTrigger(4, 0);
                fallOffset = -12;
            }
        }
    }

    public void resetElapsed() {
        this.elapsedMs = 0L;
    }

    public void startTickTimer() {
        // Sets the start point, so the next recordTick measures from now.
        lastTickMs = System.currentTimeMillis();
    }

    /**
     * Adds the wall-clock gap since the last tick, so a pause between ticks counts too. timeUnits
     * is rebuilt from the total on every tick.
     */
    public void recordTick() {
        prevTickMs = lastTickMs;
        lastTickMs = System.currentTimeMillis();
        long delta = lastTickMs - prevTickMs;
        elapsedMs += delta;
        RandomUtil.splitUnits(timeUnits, elapsedMs);
    }

    public int getTimeUnit(int index) {
        return timeUnits[index];
    }

    /**
     * Starts the pickup animation at the player's screen position. The view's top row is rowsDescended
     * % 100, cells are 20 px apart, and the board starts at 28, -12. Example: column 2, 5 rows
     * below the top row, no offsets gives x = 28 + 40 + 4 = 72 and y = -12 + 100 + 9 = 97.
     */
    public void useItem() {
        if (activeItem == -1) {
            return;
        }

        animating = true;
        animStep = 0; // アニメーションのステップ数を初期化
        int index = rowsDescended % 100;
        int row = this.row;
        // The player's row may have wrapped past 99. For example, top row 98 and player row 2 give
        // 102 - 98 = 4 rows down.
        if (row < index) {
            row = row + 100;
        }
        spritePos[0] = 28 + column * 20 + cells[playerIndex][1];
        spritePos[1] = -12 + (row - index) * 20 + cells[playerIndex][2];
        spritePos[0] += 4;
        spritePos[1] += 9;
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * Raises the sprite by riseSpeed (2 px) for 10 frames, 20 px in all, then spends the item.
     * startTickTimer restarts the clock so the animation time is not added to elapsedMs.
     */
    private void stepAnimation() {
        animStep++;
        spritePos[1] -= riseSpeed;
        if (animStep >= 10) {
            animating = false;
            consumeItem();
            startTickTimer();
        }
    }

    public int getSpritePos(int index) {
        return spritePos[index];
    }

    /**
     * Builds draw masks for the 12 rows starting at rowsDescended % 100, wrapping; mask row 0 is that
     * top row. Dead, shaking and vanishing cells, items and kind 0 keep mask 0.
     */
    public void computeNeighbors() {
        int startIndex = rowsDescended % 100;
        int endIndex = startIndex + neighborMasks.length;

        // One array is reused for every cell and cleared before each checkNeighbors call.
        boolean[] hasNeighborFlag = new boolean[6];

        for (int k = 0; k < neighborMasks.length; k++) {
            for (int l = 0; l < neighborMasks[k].length; l++) {
                neighborMasks[k][l] = 0;
            }
        }

        for (int k = startIndex; k < endIndex; k++) {
            int index = k % 100;

            for (int l = 0; l < 6; l++) {
                short value = grid[index][l];
                if (value != -1 && cells[value][0] != 0 && cells[value][0] != 7
                        && cells[value][0] != 8 && cells[value][3] != 3
                        && cells[value][3] != 10 && cells[value][3] != 4) {
                    for (int m = 0; m < hasNeighborFlag.length; m++) {
                        hasNeighborFlag[m] = false;
                    }

                    checkNeighbors(index, l, hasNeighborFlag);
                    neighborMasks[k - startIndex][l] = encodeNeighbors(hasNeighborFlag);
                }
            }
        }
    }

    // フラグ: 0=左 2=右 3=左下 4=下 5=右下 (1は未使用)
    private void checkNeighbors(int i, int j, boolean[] neighborFlags) {
        // A neighbour matches only if it has the same kind and the same state in [3], so a falling
        // block does not link with a resting one of its kind. Rows below wrap with % 100, and the
        // column edges are skipped.
        short currentIndex = grid[i][j];
        short neighborIndex = 0;

        for (int k = 0; k < neighborFlags.length; k++) {
            if (k == 0) {
                if (j == 0) {
                    continue;
                }

                neighborIndex = grid[i][j - 1];
            } else if (k == 1) {
                continue;
            } else if (k == 2) {
                if (j == 5) {
                    continue;
                }

                neighborIndex = grid[i][j + 1];
            } else if (k == 3) {
                if (j == 0) {
                    continue;
                }

                neighborIndex = grid[(i + 1) % grid.length][j - 1];
            } else if (k == 4) {
                neighborIndex = grid[(i + 1) % grid.length][j];
            } else if (k == 5) {
                if (j == 5) {
                    continue;
                }

                neighborIndex = grid[(i + 1) % grid.length][j + 1];
            }

            if (neighborIndex != -1 && cells[currentIndex][0] == cells[neighborIndex][0]
                    && cells[currentIndex][3] == cells[neighborIndex][3]) {
                neighborFlags[k] = true;
            }
        }
    }

    // 上位4ビットに横の接続、下位4ビットに縦の接続の種類を入れる
    private byte encodeNeighbors(boolean[] neighborFlags) {
        // The low nibble is chosen in this order. No match below gives 0. A match below with both
        // sides and both lower corners gives 3. Left with lower left gives 5, right with lower
        // right gives 2, and anything else gives 4. Example: matches right, below and lower right
        // give (1 << 4) + 2 = 18.
        int horizontal = 0;
        int vertical = 0;
        if (neighborFlags[2]) {
            horizontal = 1;
        }

        if (neighborFlags[4]) {
            if (neighborFlags[0] && neighborFlags[3] && neighborFlags[2] && neighborFlags[5]) {
                vertical = 3;
            } else if (neighborFlags[0] && neighborFlags[3]) {
                vertical = 5;
            } else if (neighborFlags[2] && neighborFlags[5]) {
                vertical = 2;
            } else {
                vertical = 4;
            }

            return (byte) ((horizontal << 4) + vertical);
        } else {
            return (byte) ((horizontal << 4) + vertical);
        }
    }

    public byte getNeighborMask(int i, int j) {
        return neighborMasks[i][j];
    }

    /**
     * Resets only the drawing offsets and the depth counter; the grid and itemCounts are unchanged.
     */
    public void resetPlayer() {
        boardX = 28;
        fallOffset = -12;
        rowsDescended = 1;
    }

    public int getBoardX() {
        return boardX;
    }

    public int getFallOffset() {
        return fallOffset;
    }

    public int getRowsDescended() {
        return rowsDescended;
    }

    /**
     * Restores the order 0 to 7. For each position j from 0 to 3, it swaps j with j + 4 when
     * randomInRange(0, 1) returns 0, and then swaps each of those positions with one drawn by
     * randomInRange(0, 3). Example: swaps at 1 and 3 give 0, 5, 2, 7 before the second pass.
     * getTileId and getIconId read only entries 0 to 3.
     */
    private void shuffleTiles(int index) {
        int swap = 0;
        int k = 0;
        int other = 0;

        int length = shuffleDeck[index].length;
        for (k = 0; k < length; k++) {
            shuffleDeck[index][k] = (byte) k;
        }

        int i = shuffleDeck[index].length / 2;

        for (int j = 0; j < i; j++) {
            if (RandomUtil.randomInRange(0, 1) == 0) {
                swap = shuffleDeck[index][j];
                shuffleDeck[index][j] = shuffleDeck[index][j + i];
                shuffleDeck[index][j + i] = (byte) swap;
            }
        }

        i = shuffleDeck[index].length / 2;

        for (int j = 0; j < i; j++) {
            other = RandomUtil.randomInRange(0, i - 1);
            swap = shuffleDeck[index][j];
            shuffleDeck[index][j] = shuffleDeck[index][other];
            shuffleDeck[index][other] = (byte) swap;
        }
    }

    /**
     * Header rows become kind-6 cells, or empty when clear is true. The 43 body rows come from
     * pieceGenerator at level rowsDescended / 100, capped at 3. With clear, row 7 column 2, under the
     * start slot, is replaced after the body loop so the loop cannot overwrite it.
     */
    public void fillRow(int rowOffset, boolean clear) {
        int startRow = rowOffset * 50;
        int bodyStart = startRow + HEADER_ROWS;
        int endRow = bodyStart + BODY_ROWS;
        int levelIndex = 0;

        if (rowsDescended / 500 >= levelRates.length) {
            levelIndex = levelRates.length - 1;
        }

        for (int index = startRow; index < bodyStart; index++) {
            for (int j = 0; j < 6; j++) {
                if (clear) {
                    grid[index][j] = -1;
                } else {
                    // Each header slot gets its own record, cellIndex(row, column), which is
                    // reinitialised whatever it held before.
                    int cellId = cellIndex(index, j);
                    grid[index][j] = (short) cellId;
                    initCell(grid[index][j], 6);
                }
            }
        }

        int level = rowsDescended / 100;
        if (level > 3) {
            level = 3;
        }

        for (int j = bodyStart; j < endRow; j++) {
            // Each body row draws one pattern index with randomInRange(0, 8). The generator
            // shuffles that pattern before its six kinds are copied across the row.
            int randomIndex = RandomUtil.randomInRange(0, 8);
            pieceGenerator.shufflePattern(level, randomIndex);
            byte[] pattern = pieceGenerator.getPattern(level, randomIndex);
            for (int k = 0; k < 6; k++) {
                int cellId = cellIndex(j, k);
                grid[j][k] = (short) cellId;
                byte kind = pattern[k];
                initCell(grid[j][k], kind);
            }
        }

        if (clear) {
            // The landing block's kind comes from randomInRange(1, 4), not from the body pattern.
            int kind = RandomUtil.randomInRange(1, 4);
            grid[7][2] = (short) cellIndex(7, 2);
            initCell(grid[7][2], kind);
        }
    }

    /**
     * Empties all 50 rows of a half without touching the cell records.
     */
    private void clearRow(int rowOffset) {
        int startRow = rowOffset * 50;
        int endRow = startRow + 50;
        for (int i = startRow; i < endRow; i++) {
            for (int j = 0; j < 6; j++) {
                grid[i][j] = -1;
            }
        }
    }

    /**
     * tick runs these two steps separately: checkShockRow before processRow, and resolveMatches
     * after the player and timers.
     */
    public void settleRow(int rowOffset) {
        resolveMatches(rowOffset);
        checkShockRow(rowOffset);
    }

    /**
     * Decides support for the body rows of a half, half*50+7 to half*50+49, in three bottom-up
     * passes. First every normal block is marked 5, unsupported. Next, a block marked 5 or shaking
     * becomes normal if it sits on the half's last row or on a normal block, and that support
     * spreads through touching blocks of its kind; otherwise it copies from the block below. Last,
     * blocks still marked 5 fall if their flag [7] is 1 and shake if not.
     */
    private void resolveMatches(int rowOffset) {
        int startRow = rowOffset * 50 + 7;
        int endRow = startRow + 43;
        int currentRow = 0;
        int aboveRow = 0;
        int aboveColumn = 0;

        for (currentRow = endRow - 1; currentRow >= startRow; currentRow--) {
            for (aboveColumn = 0; aboveColumn < 6; aboveColumn++) {
                short currentIndex = grid[currentRow][aboveColumn];
                if (currentIndex != -1 && currentIndex != playerIndex
                        && cells[currentIndex][3] == 1) {
                    markAssistant(currentIndex);
                }
            }
        }

        for (currentRow = endRow - 1; currentRow >= startRow; currentRow--) {
            for (aboveColumn = 0; aboveColumn < 6; aboveColumn++) {
                short currentIndex = grid[currentRow][aboveColumn];
                if (currentIndex != -1 && currentIndex != playerIndex
                        && (cells[currentIndex][3] == 5
                        || cells[currentIndex][3] == 4)) {
                    // aboveRow is currentRow + 1, the slot beneath. At endRow it lies past the
                    // half's last body row, which counts as floor.
                    aboveRow = currentRow + 1;
                    if (aboveRow >= endRow) {
                        setCellNormal(currentIndex);
                        setCellLock(currentIndex, FLAG_ON);
                        if (cells[currentIndex][0] != 7 && cells[currentIndex][0] != 8) {
                            // Items (kinds 7 and 8) are supported but do not pass support on. The
                            // spread starts up, left and right, and its recursion can still turn
                            // downward.
                            propagateDeadMatch(currentRow, aboveColumn, DIR_UP);
                            propagateDeadMatch(currentRow, aboveColumn, DIR_LEFT);
                            propagateDeadMatch(currentRow, aboveColumn, DIR_RIGHT);
                        }
                    } else {
                        short aboveIndex = grid[aboveRow][aboveColumn];
                        if (aboveIndex != -1 && aboveIndex != playerIndex) {
                            if (cells[aboveIndex][3] == 1) {
                                setCellNormal(currentIndex);
                                setCellLock(currentIndex, FLAG_ON);
                                if (cells[currentIndex][0] != 7
                                        && cells[currentIndex][0] != 8) {
                                    propagateDeadMatch(currentRow, aboveColumn, DIR_UP);
                                    propagateDeadMatch(currentRow, aboveColumn, DIR_LEFT);
                                    propagateDeadMatch(currentRow, aboveColumn, DIR_RIGHT);
                                }
                            } else if (cells[aboveIndex][3] == 5) {
                                // A block resting on an unsupported block takes that block's flag
                                // and counter, so a stack falls or shakes together.
                                cells[currentIndex][7] = cells[aboveIndex][7];
                                cells[currentIndex][4] = cells[aboveIndex][4];
                            } else if (cells[aboveIndex][3] == 4) {
                                // A block resting on a shaking block gets flag 0 and the same
                                // counter, so both reach dropDelay on the same tick.
                                cells[currentIndex][7] = 0;
                                cells[currentIndex][4] = cells[aboveIndex][4];
                            }
                        }
                    }
                }
            }
        }

        for (currentRow = endRow - 1; currentRow >= startRow; currentRow--) {
            for (aboveColumn = 0; aboveColumn < 6; aboveColumn++) {
                short currentIndex = grid[currentRow][aboveColumn];
                if (currentIndex != -1 && currentIndex != playerIndex) {
                    if (cells[currentIndex][3] == 5) {
                        if (cells[currentIndex][7] == 1) {
                            markFalling(currentIndex);
                        } else {
                            markShock(currentIndex);
                            // The shake starts in opposite x directions on neighbouring slots: an
                            // even (row + column) starts at -1.
                            cells[currentIndex][1] = (byte) (((currentRow + aboveColumn) % 2 == 0) ? -1 : 1);
                        }
                    }

                    // Flag [7] is set in processRow and read here in the same tick. Clearing it
                    // for every block scanned keeps it from carrying into the next tick.
                    cells[currentIndex][7] = 0;
                }
            }
        }

        clearRowLocks(rowOffset);
    }

    /**
     * Advances blocks in the window from row half*50+7 through half*50+56, wrapping past 99, in
     * separate bottom-up passes for shaking, falling, vanishing and dead blocks. Because the scan
     * goes bottom-up, a block that drops a row lands in a row already scanned and moves at most
     * once per pass. Finally, state-5 blocks in the window's last 7 rows die.
     */
    public void processRow(int rowOffset) {
        int startOffset = rowOffset * 50 + 7;
        int endOffset = startOffset + 50;
        int aboveRow = 0;
        int aboveColumn = 0;

        for (aboveRow = endOffset - 1; aboveRow >= startOffset; aboveRow--) {
            // aboveColumn holds the wrapped grid row. With half 1 the window runs from 106 down to
            // 57, which is rows 6 to 0 and then 99 to 57.
            aboveColumn = aboveRow % 100;

            for (int j = 0; j < 6; j++) {
                short currentIndex = grid[aboveColumn][j];
                if (currentIndex != -1 && currentIndex != playerIndex
                        && cells[currentIndex][3] == 4) {
                    toggleCellSide(aboveColumn, j);
                }
            }
        }

        for (aboveRow = endOffset - 1; aboveRow >= startOffset; aboveRow--) {
            aboveColumn = aboveRow % 100;

            for (int j = 0; j < 6; j++) {
                short currentIndex = grid[aboveColumn][j];
                if (currentIndex != -1 && currentIndex != playerIndex
                        && cells[currentIndex][3] == 2) {
                    updateFallingCell(aboveColumn, j);
                }
            }
        }

        for (aboveRow = endOffset - 1; aboveRow >= startOffset; aboveRow--) {
            aboveColumn = aboveRow % 100;

            for (int j = 0; j < 6; j++) {
                short currentIndex = grid[aboveColumn][j];
                if (currentIndex != -1 && currentIndex != playerIndex
                        && cells[currentIndex][3] == 10) {
                    updateShockCell(aboveColumn, j);
                }
            }
        }

        for (aboveRow = endOffset - 1; aboveRow >= startOffset; aboveRow--) {
            aboveColumn = aboveRow % 100;

            for (int j = 0; j < 6; j++) {
                short currentIndex = grid[aboveColumn][j];
                if (currentIndex != -1 && currentIndex != playerIndex
                        && cells[currentIndex][3] == 3) {
                    processDeadCell(aboveColumn, j);
                }
            }
        }

        // These 7 rows are the next half's header, for example rows 50 to 56 for half 0. Header
        // blocks marked 5 by processDeadCell die here.
        int aboveRowLimit = endOffset - 7;
        for (aboveRow = endOffset - 1; aboveRow >= aboveRowLimit; aboveRow--) {
            aboveColumn = aboveRow % 100;

            for (int j = 0; j < 6; j++) {
                short currentIndex = grid[aboveColumn][j];
                if (currentIndex != -1 && currentIndex != playerIndex
                        && cells[currentIndex][3] == 5) {
                    markDead(currentIndex);
                }
            }
        }
    }

    /**
     * Zeroes the lock [5] of every block in rows rowOffset*50 to rowOffset*50+49. propagateMatch,
     * propagateDeadMatch and countLinked set these locks so that no cell is visited twice.
     */
    private void clearRowLocks(int rowOffset) {
        int startRow = rowOffset * 50;
        int endRow = startRow + 50;
        int aboveRow = 0;
        int aboveColumn = 0;

        for (aboveRow = startRow; aboveRow < endRow; aboveRow++) {
            for (aboveColumn = 0; aboveColumn < 6; aboveColumn++) {
                short currentIndex = grid[aboveRow][aboveColumn];
                if (currentIndex != -1) {
                    setCellLock(currentIndex, FLAG_OFF);
                }
            }
        }
    }

    /**
     * Depth-first flood from a block that has just died. It steps one slot in dir, wrapping rows
     * and stopping at the column edges. If that block is unlocked and of the same kind, it dies,
     * is locked, and the flood continues in every direction except straight back. State is not
     * checked, so falling and shaking blocks of that kind die too.
     */
    private void propagateMatch(int row, int column, int dir) {
        short currentIndex = grid[row][column];
        if (dir == DIR_LEFT) {
            column--;
            if (column < 0) {
                return;
            }
        } else if (dir == DIR_RIGHT) {
            column++;
            if (column >= 6) {
                return;
            }
        } else if (dir == DIR_UP) {
            row--;
            row = (row + grid.length) % grid.length;
        } else if (dir == DIR_DOWN) {
            row++;
            row %= grid.length;
        }

        short nextIndex = grid[row][column];
        if (nextIndex == -1) {
            return;
        }

        if (cells[nextIndex][5] == 1) {
            return;
        }

        if (cells[nextIndex][0] == cells[currentIndex][0]) {
            markDead(nextIndex);
            setCellLock(nextIndex, FLAG_ON);
            if (dir != DIR_UP) {
                propagateMatch(row, column, DIR_DOWN);
            }

            if (dir != DIR_DOWN) {
                propagateMatch(row, column, DIR_UP);
            }

            if (dir != DIR_LEFT) {
                propagateMatch(row, column, DIR_RIGHT);
            }

            if (dir != DIR_RIGHT) {
                propagateMatch(row, column, DIR_LEFT);
            }
        }
    }

    /**
     * Works like propagateMatch but spreads support: matching blocks become normal instead of
     * dying, and a dead block stops the spread.
     */
    private void propagateDeadMatch(int row, int column, int dir) {
        short currentIndex = grid[row][column];
        if (dir == DIR_LEFT) {
            column--;
            if (column < 0) {
                return;
            }
        } else if (dir == DIR_RIGHT) {
            column++;
            if (column >= 6) {
                return;
            }
        } else if (dir == DIR_UP) {
            row--;
            row = (row + grid.length) % grid.length;
        } else if (dir == DIR_DOWN) {
            row++;
            row %= grid.length;
        }

        short nextIndex = grid[row][column];
        if (nextIndex == -1) {
            return;
        }

        if (cells[nextIndex][5] == 1) {
            return;
        }

        if (cells[nextIndex][3] == 3) {
            return;
        }

        if (cells[nextIndex][0] == cells[currentIndex][0]) {
            setCellNormal(nextIndex);
            setCellLock(nextIndex, FLAG_ON);
            if (dir != DIR_UP) {
                propagateDeadMatch(row, column, DIR_DOWN);
            }

            if (dir != DIR_DOWN) {
                propagateDeadMatch(row, column, DIR_UP);
            }

            if (dir != DIR_LEFT) {
                propagateDeadMatch(row, column, DIR_RIGHT);
            }

            if (dir != DIR_RIGHT) {
                propagateDeadMatch(row, column, DIR_LEFT);
            }
        }
    }

    // 着地したセルが同じ種類で4つ以上つながっていれば消す
    private void checkShockRow(int rowOffset) {
        int startRow = rowOffset * 50 + 7;
        int endRow = startRow + 43;

        for (int i = startRow; i < endRow; i++) {
            for (int j = 0; j < 6; j++) {
                short currentIndex = grid[i][j];
                if (currentIndex != -1 && currentIndex != playerIndex) {
                    // A block that is normal now but was falling (2) or shaking (4) before counts
                    // as landed.
                    if ((cells[currentIndex][8] == 2 && cells[currentIndex][3] == 1)
                            || (cells[currentIndex][8] == 4 && cells[currentIndex][3] == 1)) {
                        // matchCount starts at 1 for the landed block. countLinked then adds every
                        // unlocked same-kind block it reaches by searching down, left and right.
                        matchCount = 1;
                        countLinked(i, j, DIR_DOWN);
                        countLinked(i, j, DIR_LEFT);
                        countLinked(i, j, DIR_RIGHT);
                        if (matchCount >= 4) {
                            // countLinked left locks on the group. They are cleared so
                            // propagateMatch can pass through the same blocks.
                            clearRowLocks(rowOffset);
                            markDead(currentIndex);
                            setCellLock(currentIndex, FLAG_ON);
                            propagateMatch(i, j, DIR_DOWN);
                            propagateMatch(i, j, DIR_RIGHT);
                            propagateMatch(i, j, DIR_LEFT);
                        }
                    }
                }
            }
        }

        // Locks from counts that found fewer than 4 stay set until here, so a later landed block
        // of the same group does not count those blocks again.
        clearRowLocks(rowOffset);
    }

    /**
     * Walks the same way as propagateMatch but changes only matchCount and the locks. Only normal,
     * shaking and falling blocks extend the count, so dead, vanishing and state-5 blocks break the
     * chain.
     */
    private void countLinked(int row, int column, int dir) {
        short currentIndex = grid[row][column];

        if (dir == DIR_LEFT) {
            column--;
            if (column < 0) {
                return;
            }
        } else if (dir == DIR_RIGHT) {
            column++;
            if (column >= 6) {
                return;
            }
        } else if (dir == DIR_UP) {
            row--;
            row = (row + grid.length) % grid.length;
        } else if (dir == DIR_DOWN) {
            row++;
            row %= grid.length;
        }

        short nextCellIndex = grid[row][column];
        if (nextCellIndex == -1) {
            return;
        }

        if (cells[nextCellIndex][5] == 1) {
            return;
        }

        if (cells[nextCellIndex][0] == cells[currentIndex][0]
                && (cells[nextCellIndex][3] == 1
                || cells[nextCellIndex][3] == 4
                || cells[nextCellIndex][3] == 2)) {
            matchCount++;
            setCellLock(nextCellIndex, FLAG_ON);
            if (dir != DIR_UP) {
                countLinked(row, column, DIR_DOWN);
            }

            if (dir != DIR_DOWN) {
                countLinked(row, column, DIR_UP);
            }

            if (dir != DIR_LEFT) {
                countLinked(row, column, DIR_RIGHT);
            }

            if (dir != DIR_RIGHT) {
                countLinked(row, column, DIR_LEFT);
            }
        }
    }

    /**
     * The order matters. Landed groups are matched before processRow moves anything. Support is
     * resolved after the player and items have acted, so blocks freed by this tick's attack start
     * falling or shaking in the next tick's processRow. While the item animation runs, the board
     * is frozen and no time is recorded.
     */
    public void tick() {
        frameCount++;
        if (animating) {
            stepAnimation();
        } else {
            recordTick();
            checkShockRow(half);
            processRow(half);
            updatePlayerState();
            updateTimers();
            resolveMatches(half);
            computeNeighbors();
        }
    }

    /**
     * Row-major index: (7, 2) gives 44 and (99, 5) gives 599, the last block record before the
     * player's 600.
     */
    public int cellIndex(int i, int j) {
        return i * 6 + j;
    }

    /**
     * Returns -1 for an empty slot, otherwise the kind of the block there.
     */
    private byte getCellType(int i, int j) {
        short index = grid[i][j];
        return index == -1 ? (byte) -1 : cells[index][0];
    }

    /**
     * Prints field j of each non-empty slot in grid row index on one line. Empty slots are
     * skipped, so column positions are not kept.
     */
    public void printRow(int index, int j) {
        int i = 0;
        for (i = 0; i < 6; i++) {
            short index1 = grid[index][i];
            if (index1 != -1) {
                System.out.print(cells[index1][j] + " ");
            }
        }
        System.out.println();
    }

    /**
     * Covers state codes 1 to 9; code 10 and any other value get the fallback text.
     */
    public String getStatusName(int index) {
        String result;
        if (index == 1) {
            result = "Normal";
        } else if (index == 2) {
            result = "Falling";
        } else if (index == 3) {
            result = "Dead";
        } else if (index == 4) {
            result = "Shock";
        } else if (index == 5) {
            result = "Assistant";
        } else if (index == 6) {
            result = "Attack";
        } else if (index == 7) {
            result = "Move";
        } else if (index == 8) {
            result = "Land";
        } else if (index == 9) {
            result = "Raise";
        } else {
            result = "Invilid Status";
        }
        return result;
    }

    public boolean isGameOver() {
        return gameOver;
    }

    public int getGrid(int i, int j) {
        return grid[i][j];
    }

    public int getCell(int i, int j) {
        return cells[i][j];
    }

    public int getSprite(int index) {
        return spriteIds[index];
    }

    /**
     * Kinds 1 to 4 go through shuffleDeck[0], so their tiles change with each shuffleTiles. Kinds
     * 5 to 8 have fixed ids, and kind 0 or any other value gives 0.
     */
    public int getTileId(int index) {
        short result;
        if (index == 0) {
            result = 0;
        } else if (index <= 4) {
            result = tileIds[shuffleDeck[0][index - 1]];
        } else if (index == 7) {
            result = 201;
        } else if (index == 8) {
            result = 202;
        } else if (index == 6) {
            result = 209;
        } else if (index == 5) {
            result = 203;
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Speakers 1, 2, 3 and 5 have one code whatever the expression. Speakers 0 and 4 choose by
     * expression 0 to 2, and anything else gives NO_ICON.
     */
    public byte getPortraitCode(int speaker, int expression) {
        byte result;
        if (speaker == 1) {
            result = 2;
        } else if (speaker == 2) {
            result = 18;
        } else if (speaker == 3) {
            result = 19;
        } else if (speaker == 5) {
            result = 3;
        } else if (speaker == 0 && expression == 0) {
            result = 0;
        } else if (speaker == 0 && expression == 1) {
            result = 16;
        } else if (speaker == 0 && expression == 2) {
            result = 4;
        } else if (speaker == 4 && expression == 0) {
            result = 1;
        } else if (speaker == 4 && expression == 1) {
            result = 17;
        } else if (speaker == 4 && expression == 2) {
            result = 20;
        } else {
            result = NO_ICON;
        }
        return result;
    }

    /**
     * Kinds 1 to 4 read the same shuffleDeck[0] entry as getTileId, so a kind's icon is shuffled
     * together with its tile.
     */
    public int getIconId(int index) {
        short result = 0;
        if (index <= 4) {
            result = iconIds[shuffleDeck[0][index - 1]];
        } else if (index == 7) {
            result = 201;
        } else if (index == 8) {
            result = 202;
        } else if (index == 6) {
            result = 284;
        } else if (index == 5) {
            result = 267;
        }
        return result;
    }

}
