/*
 * Simulates a column-based falling-block board as a pool of 23 Level objects, each holding
 * per-column linked lists of vertical block runs plus a velocity, a packed state word and launch
 * energy. Static fields carry the stage tables, spawning, cursor input, swapping, special blocks,
 * scoring, records, the intro and end sequences and a byte-coded tutorial. runFrame drives play:
 * update ticks each active Level (updateState, updateVelocity, then move, which alternates
 * findCollision and collide), then runs queued links and ignitions, and render draws the result.
 * Touching Levels merge and broken ones split, always moving runs through addRun so Block.owner
 * matches the owning Level's index.
 */
import javax.microedition.lcdui.Image;

/**
 * One group of blocks connected (horizontally or vertically) together.
 * Falling, settling, rising… it has a state (idle/falling/rising/locked) and can split when blocks break.
 */
public final class Level {
    /**
     * Fixed pool of 23 Levels built by allocate; a Level's position in this array is its index,
     * which blocks store in owner, and slots are handed out and returned through the LRU pool
     * levelPoolId.
     */
    public static Level[] levels;
    public static int levelPoolId = -1;
    /**
     * Indices of Levels waiting for ignition processing, one byte per slot of levelSlotPoolId;
     * merge adds a target once, guarded by queued, and processIgnitions empties the pool each
     * frame.
     */
    public static byte[] levelSlots;
    public static int levelSlotPoolId = -1;
    /**
     * Entries of three bytes each: id of the first block, id of the last block, and an origin
     * block id or -1. The 75 bytes hold 25 entries, and processLinks consumes linkCount entries
     * and then sets it back to zero.
     */
    public static byte[] linkQueue;
    public static int linkCount;
    /**
     * Special blocks waiting to run; the first slot of specialQueuePoolId is the one nextSpecial
     * makes active and stepSpecial frees when its effect ends.
     */
    public static Block[] specialQueue;
    public static int specialQueuePoolId = -1;
    public static int colCount;
    public static short[][] physicsTables;
    public static byte[][] stageParamTables;
    public static short[] spareTable;
    public static byte[][] colorFrameTables;
    public static byte[] colorFrames;
    public static short[][] colorWeightTables;
    /**
     * Row of physicsTables for the current stage, read by index: 0 to 2 are settle timers per
     * speedMode, 3 gives landHoldFrames, 4 scales the fast-drop spawn timer, 5, 10 and 11 feed
     * updateThrust, and 12 to 19 are speeds used as caps or fixed drop speeds in updateVelocity.
     */
    public static short[] physics;
    /**
     * Row of stageParamTables: entry 0 is the column count, entry 2 the rising deceleration and
     * the base of burnScale, entry 3 the falling acceleration.
     */
    public static byte[] stageParams;
    public static int stageId;
    public static boolean demoMode = false;
    /**
     * Per-frame velocity increments recomputed by updateAccel from stageParams and the frame time;
     * riseDecel is added while a Level rises, fallAccel while it falls.
     */
    public static int riseDecel;
    public static int fallAccel;
    /**
     * Milliseconds a Level has been burning energy in updateVelocity; it drives the t^8 burn curve
     * and goes back to zero when the energy runs out.
     */
    public int burnTime;
    public static boolean fastDrop;
    public static int fastDropColumn;
    /**
     * Per column, the top run of this Level; further runs follow through Block.next in increasing
     * row order, row 0 being the top of the board and row 11 the floor row.
     */
    public Block[] cells;
    /**
     * Occupied column span; reset sets 64 and -1 so the first addRun sets both, and only addRun
     * widens it, so loops over the span can meet empty columns.
     */
    public int minColumn;
    public int maxColumn;
    public int index;
    public int yOffset;
    /**
     * Number of blocks owned; addRun adds each run's length and the cutting methods subtract, and
     * update frees a non-ground Level once this reaches zero.
     */
    public int mass;
    /**
     * Packed state word, compared against whole values and tested for flag bits: 0x200000 while
     * rising and decelerating, 0x100000 while falling under fallAccel, plus 0x400000, 0x800000 and
     * 0x1000000, which change collisions and speed caps.
     */
    public int state;
    /**
     * Milliseconds left in state 5242882, counted down by updateState.
     */
    public int timer;
    public static int landHoldFrames;
    /**
     * Frames left in state 12582916; set to landHoldFrames when a Level ignites.
     */
    public int hold;
    /**
     * Signed speed: positive moves toward row 11, negative toward row 0.
     */
    public int velocity;
    /**
     * Displacement for the current frame in position units, 2560 per row, that is ten pixels times
     * 256.
     */
    public int step;
    /**
     * Level holding blocks that rest on the floor; update never frees it even when empty, and
     * merges into it split off again any run that does not reach row 11.
     */
    public static Level groundLevel;
    public boolean active;
    /**
     * Per column, the ignited block found for this Level this frame, with its summed power and
     * count; ignite uses them and finishIgnition clears them.
     */
    public Block[] ignitedBlocks;
    public short[] ignitionPower;
    public byte[] ignitionCounts;
    /**
     * True while this Level's index sits in levelSlots, so merge queues it only once.
     */
    public boolean queued;
    public boolean needsSplit;
    /**
     * Launch energy still to be turned into upward speed by updateVelocity.
     */
    public long energy;
    public int comboLevel;
    /**
     * Thrust factor scaled by 65536, grown by updateThrust at most once per frame.
     */
    public long thrust;
    /**
     * Per-column height value set to 12 by allocate; draw flags danger from it, fillStartLayout
     * places rows by it and pickSpawnColumn weights columns by its square.
     */
    public static byte[] columnHeights;
    public static int boardLeft;
    public static int boardRight;
    public static int boardWidth;
    /**
     * Milliseconds during which ignite gives a burning Level a timer of 75000; processIgnitions
     * counts it down by the frame time.
     */
    public static int stickyTime;
    /**
     * Set when merge leaves a ground column whose head row is at or above dangerRow; checkResult
     * then reports a loss and shouldSpawn stops spawning.
     */
    public static boolean overflow;
    public static int blockCount;
    public static int countedBlocks;
    public static boolean fastDropTone;
    /**
     * Per-game counters: 0 play time in milliseconds, 1 points, 2 blocks cleared, 3 moves used;
     * addStat sets a dirty bit for indexes 0 to 4 so the display redraws the counter.
     */
    public static int[] stats;
    /**
     * Eight bytes per stage for 48 stages, laid out as resetRecords describes.
     */
    public static byte[] records;
    /**
     * Best score shared by stages 40 and above, the modeGroup 2 stages.
     */
    public static int sharedRecord;
    public static boolean quickRestart = false;
    public static int stageGroup;
    public static int stageInGroup;
    public static int bestStage;
    public static int rankStage;
    public static int stage;
    public static int gameType;
    public static byte[] startLayout;
    public static int layoutPos;
    public static boolean initialized = false;
    public static boolean restartPending;
    public static int bestGroup;
    public static int bestRankStage;
    public static int seenHints;
    public static int spareCounter;
    /**
     * Selects one of three per-mode values for stageValue keys 9 to 12 and 15 upward, and for
     * several physics entries.
     */
    public static int speedMode = 1;
    public static byte[] stageTable;
    public static short[] stageTableWide;
    public static int speedLevel;
    /**
     * Cleared-block thresholds per speed level; speedRanges holds, per range id, a pair of first
     * threshold index and number of levels.
     */
    public static short[] speedThresholds;
    public static byte[] speedRanges;
    public static Image boardBackground;
    /**
     * Forces drawBoard to repaint the full width once; drawBoard clears it after painting.
     */
    public static boolean fullRedraw = true;
    public static int dangerRow;
    public static int[] sideColors;
    public static boolean inDanger;
    public int lastThrustFrame;
    public static int pendingSound = -1;
    public static int targetColors;
    public static Block activeSpecial;
    public static int specialFrame;
    public static int specialType = -1;
    public static boolean specialRunning;
    public boolean dropping;
    /**
     * Divisor that turns the t^8 burn curve of updateVelocity into energy units; stageParams[2]
     * squared times 20000.
     */
    private static long burnScale;
    public static int colorCount;
    public int landFrame;
    /**
     * Gap left to the nearest contact found by findCollision; collide rechecks matches on a ground
     * bounce of an already resting Level only when it is positive.
     */
    public static int lastGap;
    public static Block foundRun;
    public static Block prevRun;
    /**
     * Sprite id per column for the effect launchOff shows near the top of the board, reused while
     * that sprite is still alive.
     */
    public static int[] columnEffects;
    /**
     * Cumulative weight table for weightedPick, one entry per colour, built and reshaped by
     * updateColorWeights.
     */
    public static short[] colorWeights;
    public static short[] spawnRates;
    public static boolean spawnStarted;
    public static int spawnCount;
    public static byte[] specialKinds;
    public static int specialKindCount;
    public static int waveCount;
    public static int wavePauses;
    public static int waveBursts;
    public static int spawnTimer;
    public static int spawnInterval;
    public static boolean showCursor = true;
    public static int cursorRow;
    public static int cursorCol;
    public static Block selectedBlock;
    public static boolean grabbing;
    public static int repeatCount;
    public static Block swapFirst;
    public static Block swapSecond;
    public static boolean swapReverting;
    public static int swapFlash;
    public static boolean outOfMoves;
    /**
     * Milliseconds between manual drops while the drop key is held: starts at 1000, falls by 200
     * after each drop down to 400, and returns to 1000 once the key is released.
     */
    public static int dropDelay = 1000;
    public static int dropTimer;
    public static int lastDropFrame = 0;
    public static int dropTaps = 0;
    /**
     * Game phase read by runFrame: 2 intro, 4 play, 8 end sequence, 32 deferred restart.
     */
    public static int phase;
    public static boolean newUnlock = false;
    public static boolean gameLost = false;
    /**
     * 0 while playing, 1 for a win, 2 for a loss, as set from checkResult.
     */
    public static int result;
    public static int settleWait;
    public static int targetCount;
    public static int timeLimit;
    public static int targetColor;
    public static int introFrame;
    public static int introPage;
    public static boolean showHints = true;
    public static boolean showPrompt = true;
    public static int endFrame;
    public static int score;
    public static boolean newRecord = false;
    public static int recordFlash;
    public static boolean recordShown;
    public static int clearedTotal;
    public static int chainCount;
    public static long lastClearTime = 0L;
    public static int bombColumn;
    public static int pendingSpecial = -1;
    public static boolean tutorialAvailable = false;
    public static Sprite[] tutorialSprites;
    /**
     * Tutorial highlight list: bytes of column << 4 | n naming the n-th occupied cell from the top
     * of a column, ended by -1.
     */
    public static byte[] highlights;
    public static int[] keyMasks;
    public static int[] keyGroups;
    public static byte[] tutorialData;
    public static byte[] tutorialScript;
    public static boolean tutorialRunning = false;
    public static int scriptPos;
    public static int pendingKeys;
    public static int waitFrames;
    public static boolean tutorialEnded = false;
    public static boolean scriptFinished = false;

    /**
     * Maps an owner value to its Level, with -1, the owner of a block created without one, giving
     * null; addRun uses it to find the Level a run is leaving.
     */
    private static Level byIndex(int i) {
        if (-1 == i) {
            return null;
        }
        return levels[i];
    }

    /**
     * Builds the pools and board arrays for one game; colCount must already be set by loadStage,
     * because every per-column array is sized from it. Each pool is reset right after creation so
     * it starts with every slot free.
     */
    private static void allocate() {
        MeteosCanvas.runGc();
        levels = new Level[23];
        for (int i = 0; i < 23; i++) {
            levels[i] = new Level();
            levels[i].index = i;
            levels[i].cells = new Block[colCount];
            levels[i].ignitedBlocks = new Block[colCount];
            levels[i].ignitionPower = new short[colCount];
            levels[i].ignitionCounts = new byte[colCount];
        }
        levelPoolId = MeteosCanvas.lruCreate(23);
        MeteosCanvas.lruReset(levelPoolId);
        levelSlots = new byte[25];
        levelSlotPoolId = MeteosCanvas.lruCreate(25);
        MeteosCanvas.lruReset(levelSlotPoolId);
        specialQueue = new Block[25];
        specialQueuePoolId = MeteosCanvas.lruCreate(25);
        MeteosCanvas.lruReset(specialQueuePoolId);
        // The ground Level is taken from the fresh pool before any other and spans every column,
        // since start layouts and landed runs can reach any column.
        groundLevel = obtain(0, 1);
        groundLevel.minColumn = 0;
        groundLevel.maxColumn = colCount - 1;
        columnHeights = new byte[colCount];
        for (int i = 0; i < colCount; i++) {
            // 12 stands for an empty column of twelve rows.
            columnHeights[i] = 12;
        }
        columnEffects = new int[colCount];
        linkQueue = new byte[75];
        linkCount = 0;
        selectedBlock = null;
    }

    /**
     * Drops the array references that allocate and startGame created.
     */
    private static void releaseArrays() {
        levels = null;
        levelSlots = null;
        specialQueue = null;
        columnHeights = null;
        columnEffects = null;
        stats = null;
        specialKinds = null;
        linkQueue = null;
    }

    /**
     * Drops the game pools through cleanup, then the image references, then asks for garbage
     * collection so the memory is returned before another screen loads.
     */
    public static void shutdown() {
        cleanup();
        Block.tiles = null;
        Block.runImage = null;
        boardBackground = null;
        MeteosCanvas.blockImages[0] = null;
        MeteosCanvas.blockImages[1] = null;
        MeteosCanvas.ignitedImages[0] = null;
        MeteosCanvas.ignitedImages[1] = null;
        MeteosCanvas.runGc();
    }

    /**
     * Loads the stage's tables and centres the board on the 128-pixel screen at ten pixels per
     * column: for 8 columns the board is 80 wide, its left edge at 24 and its right edge at 104.
     */
    private static void loadStage(int i) {
        loadPhysics(i);
        landHoldFrames = physics[3] + 3;
        colCount = stageParams[0];
        boardLeft = (128 - colCount * 10) / 2;
        boardWidth = colCount * 10;
        boardRight = boardLeft + boardWidth;
        colorFrames = colorFrameTables[i];
    }

    /**
     * Swaps only the motion tables, so startGame can replace them through param(7) without
     * changing the board size; burnScale is stageParams[2] squared times 20000, for example
     * 2,000,000 when that entry is 10.
     */
    private static void loadPhysics(int i) {
        stageParams = stageParamTables[i];
        physics = physicsTables[i];
        landHoldFrames = physics[3] + 3;
        burnScale = stageParams[2] * stageParams[2] * 20000;
    }

    private static void addStat(int i, int amount) {
        stats[i] += amount;
        if (i <= 4) {
            MeteosCanvas.dirtyMask |= MeteosCanvas.statDirtyBits[i];
        }
    }

    /** Each stage keeps 8 bytes: play count, best score (3 bytes) and a time (4 bytes). */
    public static void resetRecords() {
        // Allocated once and cleared to zero, so play counts and best scores start at zero.
        if (records == null) {
            records = new byte[384];
        }
        for (int i = 0; i < 384; i++) {
            records[i] = 0;
        }
        for (int i = 0; i < 48; i++) {
            // Stages whose game type, key 6, is 6 keep the longest time, so their time starts at
            // 0; every other stage starts at Integer.MAX_VALUE, and saveRecord never replaces it.
            int initial = stageValue(i, 6) == 6 ? 0 : Integer.MAX_VALUE;
            MeteosCanvas.writeBytes(records, (i << 3) + 4, initial, 4);
        }
    }

    /**
     * Records one finished game: bumps the play count, stores the score if it reaches the best,
     * and updates the time field. newRecord becomes true only when the score strictly beats the
     * best.
     */
    private static void saveRecord(int stageIndex) {
        newRecord = false;
        int offset = stageIndex << 3;
        records[offset]++;
        int best = (int) MeteosCanvas.readBytes(records, offset + 1, 3, true);
        // modeGroup 2 stages compare against the shared best rather than their own bytes.
        if (modeGroup() == 2) {
            best = sharedRecord;
        }
        // With no stored best, the par score from key 17 is the baseline: with par 3000 a score of
        // 3000 is written but newRecord stays false, while 3001 sets it.
        if (best <= 0) {
            best = 0xffff & param(17);
        }
        if (best <= score) {
            if (modeGroup() == 2) {
                // The shared best is written into all eight stages 40 to 47; + binds tighter than
                // <<, so the offset is ((40 + i) << 3) + 1.
                for (int i = 0; i < 8; i++) {
                    MeteosCanvas.writeBytes(records, (40 + i << 3) + 1, score, 3);
                }
                sharedRecord = score;
            } else {
                MeteosCanvas.writeBytes(records, offset + 1, score, 3);
            }
            if (best < score) {
                newRecord = true;
            }
        }
        int bestTime = (int) MeteosCanvas.readBytes(records, offset + 4, 4, true);
        // For type 6 stages a longer play time replaces the stored one; for all other types the
        // stored time is written back unchanged.
        int timed = param(6) == 6 ? 1 : 0;
        int time = stats[0];
        if (timed == 0 || time <= bestTime) {
            time = bestTime;
        }
        MeteosCanvas.writeBytes(records, offset + 4, time, 4);
        MeteosCanvas.saveSettings(true);
    }

    /**
     * Field 0 returns the play count, field 4 the best score, and any other field the stored time.
     */
    public static int getRecord(int stageIndex, int field) {
        int offset = stageIndex << 3;
        if (field == 0) {
            return records[offset];
        }
        if (field == 4) {
            return (int) MeteosCanvas.readBytes(records, offset + 1, 3, true);
        }
        return (int) MeteosCanvas.readBytes(records, offset + 4, 4, true);
    }

    /**
     * Clears a pooled Level for reuse; minColumn 64 and maxColumn -1 form an empty span that the
     * first addRun overwrites.
     */
    private void reset() {
        for (int i = 0; i < colCount; i++) {
            cells[i] = null;
            ignitedBlocks[i] = null;
            ignitionPower[i] = 0;
            ignitionCounts[i] = 0;
        }
        minColumn = 64;
        maxColumn = -1;
        mass = 0;
        yOffset = 0;
        state = 0;
        mass = 0;
        timer = 0;
        velocity = 0;
        hold = 0;
        queued = false;
        energy = 0L;
        comboLevel = 0;
        thrust = 0L;
        this.burnTime = 0;
        lastThrustFrame = 0;
    }

    /**
     * Makes an empty Level that keeps the source's offset, state and motion so a split piece moves
     * on as before. Pieces cut from the ground start in state 68157440 instead of the ground's
     * state, and energy is not copied, so callers divide it with shareEnergy or assign it.
     */
    private static Level copyOf(Level source) {
        Level copy = obtain(source.yOffset, source.state);
        if (source == groundLevel) {
            copy.state = 68157440;
        }
        copy.velocity = source.velocity;
        copy.timer = source.timer;
        copy.hold = source.hold;
        copy.comboLevel = source.comboLevel;
        copy.thrust = source.thrust;
        return copy;
    }

    /**
     * Takes a slot from the Level pool and resets it; the caller fills it through addRun, and free
     * returns it to the pool.
     */
    private static Level obtain(int yOffset, int state) {
        int slot = MeteosCanvas.lruAlloc(levelPoolId);
        Level level;
        (level = levels[slot]).reset();
        level.active = true;
        level.yOffset = yOffset;
        level.state = state;
        level.dropping = false;
        level.landFrame = 0;
        return level;
    }

    /**
     * Returns the slot; the Level object stays in levels and is reset on its next obtain.
     */
    private void free() {
        MeteosCanvas.lruFree(levelPoolId, index);
        active = false;
    }

    /**
     * Places the start layout straight into the ground, as quick restart needs. Each record is
     * [first column, end column, one kind per column]; a negative entry k becomes kind -k-1 plus
     * 33554432 and a positive entry k becomes k-1, so {2, 5, 1, -2, 3} puts kinds 0, 1 + 33554432
     * and 2 in columns 2, 3 and 4 at row columnHeights[col] - 1.
     */
    private static void fillStartLayout() {
        int count;
        for (int pos = 0; pos < startLayout.length; pos += count + 2) {
            byte first = startLayout[pos];
            count = startLayout[pos + 1] - first;
            for (int n = 0; n < count; n++) {
                int kind;
                if ((kind = startLayout[pos + n + 2]) < 0) {
                    kind = -kind - 1 + 33554432;
                } else {
                    kind--;
                }
                int col = n + first;
                Block block = Block.create(-1, kind, columnHeights[col] - 1, col);
                groundLevel.addRun(block, false);
            }
        }
    }

    /**
     * Builds one Level in the given state from a layout record of the same format as
     * fillStartLayout, placing every block on the given row; zero entries leave the column empty,
     * and kind 6 is replaced by 16777216.
     */
    private static Level spawnRow(int row, byte[] data, int pos, int state) {
        Level level = obtain(0, state);
        byte first = data[pos];
        int count = data[pos + 1] - first;
        for (int n = 0; n < count; n++) {
            int kind;
            if ((kind = data[pos + n + 2]) != 0) {
                if (kind < 0) {
                    kind = -kind - 1 + 33554432;
                } else {
                    kind--;
                }
                if (6 == kind) {
                    kind = 16777216;
                }
                level.addRun(Block.create(-1, kind, row, n + first), false);
            }
        }
        level.state = state;
        return level;
    }

    /**
     * Moves a run into a new Level that copies this one's motion; a piece leaving a Level in state
     * 5242882 gets state 72351744 instead.
     */
    private Level splitOff(Block run) {
        Level level = copyOf(this);
        if (this == groundLevel) {
            level.state = 68157440;
        }
        level.addRun(run, false);
        if (level.state == 5242882) {
            level.state = 72351744;
        }
        return level;
    }

    /**
     * Sets owner on every block of every run in the chain, walking each run's length through the
     * grid and stopping at the first empty cell.
     */
    private static void assignOwner(Block run, int owner) {
        int col = run.col;
        for (; run != null; run = run.next) {
            int row = run.row;
            int length = run.length;
            Block cell;
            for (int i = 0; i < length && (cell = Block.at(row + i, col)) != null; i++) {
                cell.owner = owner;
            }
        }
    }

    /**
     * Joins the following run into this one when the block just above it belongs to the same
     * Level, meaning the two runs touch: a run on rows 3 to 4 and a run of length 1 at row 5
     * become one run of length 3, and the second run leaves the chain.
     */
    private static void joinNext(Block run) {
        Block following = run.next;
        Block above;
        if (null != following && (above = Block.at(following.row - 1, following.col)) != null && above.owner == following.owner) {
            run.length += following.length;
            run.next = following.next;
            following.next = null;
        }
    }

    /**
     * Sum of lengths over the chain, which is the number of blocks it adds to mass.
     */
    private static int runLength(Block run) {
        int total = 0;
        for (; null != run; run = run.next) {
            total += run.length;
        }
        return total;
    }

    /**
     * Detaches the top part of this column's first run, from its head down to the given block, and
     * returns it; the block must lie in that first run. With a head run on rows 2 to 6, cutting at
     * row 4 returns rows 2 to 4 and leaves a run of length 2 starting at row 5 as the new head.
     */
    private Block cutBelow(Block block) {
        if (null == block) {
            return null;
        }
        int col = block.col;
        Block head;
        if ((head = cells[col]).row + head.length - 1 == block.row) {
            cells[col] = head.next;
            mass -= head.length;
            // A column left empty may disconnect the Level, so a non-ground Level is regrouped;
            // the ground stays one Level whatever its columns hold.
            if (cells[col] == null && this != groundLevel) {
                splitDisconnected();
            }
        } else {
            cells[col] = Block.at(block.row + 1, col);
            cells[col].next = head.next;
            int length = head.length;
            head.length = block.row - head.row + 1;
            mass -= head.length;
            cells[col].length = length - head.length;
        }
        head.next = null;
        return head;
    }

    /**
     * Keeps in the ground only the run resting on row 11: each run above it whose last block is
     * not on row 11 is cut into its own falling Level with the ground's offset and current
     * velocity.
     */
    private void splitColumn(int col) {
        Block head = cells[col];
        if (null != head) {
            Block current;
            for (Block end = head.runEnd(); end.row != 11; end = current.runEnd()) {
                Block part = cutBelow(end);
                Level level;
                (level = obtain(yOffset, 68157440)).velocity = velocity;
                level.addRun(part, false);
                current = cells[col];
                if (null == current) {
                    return;
                }
            }
        }
    }

    /**
     * Splices the run chain into list after the last run whose row is below run's row, keeping the
     * chain in row order, then joins both new boundaries where runs touch; list must start above
     * run.
     */
    private static void insertRun(Block list, Block run) {
        Block after;
        for (after = list.next; after != null && after.row < run.row; after = after.next) {
            list = after;
        }
        Block last;
        for (last = run; null != last.next; last = last.next) {}
        last.next = after;
        list.next = run;
        joinNext(last);
        joinNext(list);
    }

    /**
     * Takes over a run chain, changing owner first so joinNext compares the new owners, and keeps
     * the topmost run as the column head. With markSides, the Level the run came from rechecks
     * matches along that column's edges, so that Level must exist.
     */
    private void addRun(Block run, boolean markSides) {
        if (run != null) {
            int col = run.col;
            Block head = cells[col];
            Level previous = byIndex(run.owner);
            assignOwner(run, index);
            if (markSides) {
                previous.markEdges(col, false);
            }
            // Mass is counted before splicing, since after insertRun the chain continues into runs
            // this Level already owned.
            mass += runLength(run);
            if (null == head) {
                cells[col] = run;
            } else if (head.row > run.row) {
                cells[col] = run;
                insertRun(run, head);
            } else {
                insertRun(head, run);
            }
            if (minColumn > col) {
                minColumn = col;
            }
            if (maxColumn < col) {
                maxColumn = col;
            }
        }
    }

    /**
     * Returns the layout records the intro drops in: type 6 stages get three random full-width
     * rows, other stages copy bytes from the resource data.
     */
    private static byte[] buildLayout() {
        byte[] data;
        if (gameType == 6) {
            int rowSize = colCount + 2;
            data = new byte[3 * rowSize];
            for (int r = 0; r < 3; r++) {
                int base = r * rowSize;
                data[base] = 0;
                data[base + 1] = (byte) colCount;
                for (int col = 0; col < colCount; col++) {
                    int kind;
                    // Rerolls while the kind equals both bytes before it in this row or, on the
                    // third row, the entry in the same column of the second row. The step
                    // (kind+1)%5 + (kind+1)/5 cycles 1, 2, 3, 4, 1: kind 4 gives 0 + 1 = 1.
                    for (kind = MeteosCanvas.random(1, 4); kind == data[base + col + 1] && kind == data[base + col] || r == 2 && kind == data[rowSize + col + 2]; kind = (kind
                            + 1) % 5 + (kind + 1) / 5) {}
                    data[base + col + 2] = (byte) kind;
                }
            }
        } else {
            // Each stage's layout is found through a table of 16-bit big-endian offsets starting
            // at index 14 of the resource data, with the next entry as its end: start 0x0120 and
            // end 0x0130 copy 16 bytes from start minus resourceBase.
            int entry = (param(1) << 1) + 14;
            int end = (MeteosCanvas.resourceData[entry + 2] << 8) + (MeteosCanvas.resourceData[entry + 3] & 0xff);
            int start = (MeteosCanvas.resourceData[entry] << 8) + (MeteosCanvas.resourceData[entry + 1] & 0xff);
            int length;
            data = new byte[length = end - start];
            int offset = start - MeteosCanvas.resourceBase;
            System.arraycopy(MeteosCanvas.resourceData, offset, data, 0, length);
        }
        return data;
    }

    /**
     * Caches the stage's goal values and loads its board size and tables; must be called before
     * startGame, whose allocate sizes arrays from colCount. The target count is stored in units of
     * five: a key 12 value of 8 means 40 blocks.
     */
    public static void selectStage(int i) {
        stage = i;
        gameType = param(6);
        stageId = param(0);
        targetCount = param(12) * 5;
        timeLimit = param(15);
        targetColor = param(4);
        stageGroup = MeteosCanvas.stageGroupOf(i);
        stageInGroup = MeteosCanvas.stageInGroup(i);
        loadStage(stageId);
    }

    /**
     * Resets all per-game state and enters the intro phase. The order matters: the physics
     * override comes first, assets load before allocate, and Block and Sprite are initialised
     * after the pools exist.
     */
    public static void startGame() {
        initialized = true;
        swapReverting = false;
        MeteosCanvas.animFrame = 0;
        stickyTime = 0;
        int physicsId;
        if ((physicsId = param(7)) != -1) {
            loadPhysics(physicsId);
        }
        MeteosCanvas.loadGameAssets();
        allocate();
        Block.init();
        Sprite.init();
        dangerRow = 0;
        cursorRow = 9;
        cursorCol = colCount >> 1;
        grabbing = false;
        stats = new int[5];
        overflow = false;
        blockCount = 0;
        spawnInterval = param(16);
        setWave(0);
        spawnTimer = 0;
        colorWeights = null;
        updateColorWeights(0);
        speedLevel = 0;
        specialKindCount = 0;
        int specialMask = param(3);
        startLayout = buildLayout();
        layoutPos = 0;
        fullRedraw = true;
        MeteosCanvas.scrollY = 0;
        MeteosCanvas.scrollPhase = 0;
        outOfMoves = false;
        spawnStarted = false;
        introFrame = 0;
        endFrame = 0;
        swapFirst = null;
        swapSecond = null;
        pendingSound = -1;
        // Each set bit i of the stage mask adds special kind 3 - i, so mask 0b1001 gives kinds 3
        // and 0.
        specialKinds = new byte[4];
        for (int i = 0; i < 4; i++) {
            if ((specialMask & 1 << i) != 0) {
                specialKinds[specialKindCount] = (byte) (3 - i);
                specialKindCount++;
            }
        }
        colorCount = param(2);
        result = 0;
        phase = 2;
        pendingSpecial = -1;
        MeteosCanvas.resetFrameTimer();
        score = 0;
        clearedTotal = 0;
    }

    /**
     * Releases everything a game allocated; the tutorial is stopped first so its sprites are
     * removed before Sprite.release.
     */
    private static void cleanup() {
        stopTutorial();
        releaseArrays();
        Block.release();
        Sprite.release();
        MeteosCanvas.releaseGameAssets();
        activeSpecial = null;
        specialType = -1;
        MeteosCanvas.runGc();
    }

    /**
     * Tears the game down now and defers startGame to the next frame through phase 32; music keeps
     * playing while screen 3 is shown.
     */
    public static void restart() {
        if (MeteosCanvas.screenId != 3) {
            MeteosCanvas.stopMusic();
        }
        stopTutorial();
        cleanup();
        restartPending = true;
        setPhase(32);
    }

    /** Keys 9..12 and 15 and up have one entry per speed mode. */
    public static int stageValue(int stageIndex, int key) {
        // The narrow table has 21 entries per stage and the wide one 14; a per-mode key expands to
        // three entries chosen by speedMode. Key 10 with speedMode 1 reads narrow entry 9 + 3 + 1
        // = 13, and key 16 with speedMode 2 reads 15 + 3 + 2 = 20, which is wide entry 7.
        if (key < 13) {
            if (key >= 9) {
                key = 9 + (key - 9) * 3 + speedMode;
            }
            return stageTable[stageIndex * 21 + key];
        }
        if (key >= 15) {
            key = 15 + (key - 15) * 3 + speedMode;
        }
        return stageTableWide[stageIndex * 14 + (key - 13)];
    }

    /**
     * Reads a stage value for the current stage.
     */
    public static int param(int key) {
        return stageValue(stage, key);
    }

    /**
     * Key 18 packs the wave count above bit 8, the pauses in bits 4 to 7 and the bursts in bits 0
     * to 3: 0x0342 gives 3 waves, 4 pauses and 2 bursts. Passing -1 keeps the table's count; any
     * other value replaces it while pauses and bursts reload.
     */
    private static void setWave(int waves) {
        int wave;
        waveCount = (wave = param(18)) >> 8;
        wavePauses = (wave & 0xf0) >> 4;
        waveBursts = wave & 0xf;
        if (waves != -1) {
            waveCount = waves;
        }
    }

    /**
     * Range id from key 11 selects a pair in speedRanges; once cleared blocks exceed the threshold
     * for the current level, speed rises one level, waves reload and colour weights move one step.
     */
    private static void checkSpeedUp() {
        int range;
        if ((range = param(11)) != -1 && speedLevel < speedRanges[(range << 1) + 1]) {
            short threshold = speedThresholds[speedRanges[range << 1] + speedLevel];
            if (stats[2] > threshold) {
                speedLevel++;
                setWave(-1);
                updateColorWeights(speedLevel);
            }
        }
    }

    /**
     * Keeps colorWeights cumulative for weightedPick. The first call copies the stage table as
     * running sums: {10, 2, 6} becomes {10, 12, 18}.
     */
    private static void updateColorWeights(int level) {
        short[] weights;
        int length = (weights = colorWeightTables[param(0)]).length;
        if (null == colorWeights) {
            colorWeights = new short[length];
            colorWeights[0] = weights[0];
            for (int i = 1; i < length; i++) {
                colorWeights[i] = (short) (weights[i] + colorWeights[i - 1]);
            }
        } else {
            int range;
            // Later calls blend each weight toward the average, taking each colour's weight from
            // the next colour in the table. With {10, 2, 6}, total 18, average 6, two steps and
            // level 1, the weights become 4, 6 and 8, summed to {4, 10, 18}.
            if ((range = param(11)) != -1) {
                byte steps = speedRanges[(range << 1) + 1];
                int average = colorWeights[length - 1] / length;
                for (int i = 0; i < length; i++) {
                    int source = i + 1 >= length ? i + 1 - length : i + 1;
                    colorWeights[i] = (short) (byte) (average + (weights[source] - average) * (steps - level) / steps);
                }
                for (int i = 1; i < length; i++) {
                    colorWeights[i] += colorWeights[i - 1];
                }
            }
        }
    }

    /**
     * Stages 0 to 19 give 0, 20 to 39 give 1, 40 and above give 2.
     */
    public static int modeGroup() {
        if (stage >= 40) {
            return 2;
        }
        if (stage >= 20) {
            return 1;
        }
        return 0;
    }

    /**
     * Repaints the board background within the dirty column band, the side areas when the band
     * reaches past the board, and the frame lines; it then narrows the dirty band to the board so
     * later frames repaint only that strip.
     */
    private static void drawBoard() {
        if (fullRedraw) {
            MeteosCanvas.dirtyX = 0;
            MeteosCanvas.dirtyWidth = 128;
        }
        MeteosCanvas.graphics.setClip(MeteosCanvas.dirtyX, 16, MeteosCanvas.dirtyWidth, 113);
        MeteosCanvas.graphics.setColor(0);
        // After a win the well is painted black instead of the background image.
        if (result == 1) {
            MeteosCanvas.graphics.fillRect(boardLeft - 1, 16, boardWidth + 2, 112);
        } else {
            MeteosCanvas.graphics.drawImage(boardBackground, boardLeft, 17, 0);
        }
        if (fullRedraw || MeteosCanvas.dirtyX < boardLeft || MeteosCanvas.dirtyX + MeteosCanvas.dirtyWidth > boardRight) {
            MeteosCanvas.fillRect(MeteosCanvas.dirtyX, 16, boardLeft - MeteosCanvas.dirtyX - 1, 112, sideColors[stageId]);
            MeteosCanvas.fillRect(boardRight + 1, 16, MeteosCanvas.dirtyX + MeteosCanvas.dirtyWidth - boardRight, 112, sideColors[stageId]);
        }
        MeteosCanvas.graphics.setClip(0, 16, 128, 113);
        MeteosCanvas.graphics.setColor(16777215);
        MeteosCanvas.graphics.drawLine(0, 16, 128, 16);
        MeteosCanvas.graphics.drawLine(boardRight, 17, boardRight, 128);
        MeteosCanvas.graphics.drawLine(boardLeft - 1, 17, boardLeft - 1, 128);
        // The red line at y 28 is the top edge of row 2, since a row's top is at 8 + row * 10.
        if (dangerRow == 1) {
            MeteosCanvas.graphics.setColor(16711680);
            MeteosCanvas.graphics.drawLine(boardLeft, 28, boardRight - 1, 28);
        }
        BitmapFont.markDirty(0, 0, 128, 128);
        if (isPlaying()) {
            BitmapFont.sheets[3].draw(0, 0, 122);
        }
        MeteosCanvas.dirtyX = boardLeft - 1;
        MeteosCanvas.dirtyWidth = boardWidth + 2;
        fullRedraw = false;
    }

    /**
     * True only outside the intro phase, while the game has no result, outside demo mode;
     * drawBoard uses it to draw an extra HUD sprite.
     */
    public static boolean isPlaying() {
        if (phase != 2 && result != 1 && result != 2 && !demoMode) {
            return true;
        }
        return false;
    }

    /**
     * Draws back to front: board, sprite layer 0, Levels, the swapping pair, layer 1, HUD, layer
     * 2, tutorial highlights, and the cursor in play only.
     */
    private static void render() {
        MeteosCanvas.beginPaint();
        drawBoard();
        Sprite.drawLayer(0);
        drawLevels();
        drawSwap();
        Sprite.drawLayer(1);
        MeteosCanvas.drawHud();
        Sprite.drawLayer(2);
        drawHighlights();
        if (phase == 4) {
            drawCursor();
        }
        MeteosCanvas.endPaint();
    }

    /**
     * Clears both cells of the swapping pair before drawing them at their offsets, so no stale
     * pixels remain as they slide; the block drawn second lands on top. swapFlash, set to 6 when a
     * swap reverts, shows a marker over the front block for that many frames.
     */
    private static void drawSwap() {
        if (null != swapSecond) {
            eraseBlock(swapSecond);
            eraseBlock(swapFirst);
            Block front;
            Block back = (front = swapReverting ? swapFirst : swapSecond) == swapFirst ? swapSecond : swapFirst;
            drawBlock(front, front.offset(), false);
            drawBlock(back, back.offset(), false);
            if (swapFlash > 0) {
                int x = front.screenX() + front.offsetX;
                int y = front.screenY() + front.offsetY;
                BitmapFont.sheets[3].draw(3, x, y);
                swapFlash--;
            }
        }
    }

    /**
     * Walks the used slots of the Level pool; Levels in state 101711872 are left out of this pass.
     */
    private static void drawLevels() {
        Block.beginFrame();
        inDanger = false;
        for (int slot = MeteosCanvas.lruFirst(levelPoolId); slot != -1; slot = MeteosCanvas.lruNext(levelPoolId)) {
            Level level = levels[slot];
            if (101711872 != level.state) {
                level.draw();
            }
        }
    }

    /**
     * A column is in danger when its height is at most dangerRow + 1, unless the board has
     * overflowed or the end phase runs. Such a column is drawn block by block in the highlight
     * image one frame in nine, offset by column so neighbours flash on different frames: at frame
     * 16, column 2 flashes.
     */
    private void draw() {
        for (int col = this.minColumn; col <= maxColumn; col++) {
            Block run = cells[col];
            if (null != run) {
                boolean danger = columnHeights[col] <= 1 + dangerRow && !overflow && 8 != phase;
                inDanger |= danger;
                boolean flash = danger && (MeteosCanvas.frame + col) % 9 == 0;
                for (; null != run; run = run.next) {
                    if (!flash) {
                        drawRun(run, yOffset);
                    } else {
                        drawRunBlocks(run, yOffset, flash);
                    }
                }
            }
        }
    }

    /**
     * Redraws the board background clipped to one cell, or black after a win, so a moving block
     * leaves no trace.
     */
    private static void eraseBlock(Block block) {
        int x = boardLeft + block.col * 10;
        int y = 8 + block.row * 10 + (block.offset() >> 8);
        if (block.level().state != 12582916) {
            y += 0;
        }
        MeteosCanvas.setClip(x, y, 10, 10);
        if (result == 1) {
            MeteosCanvas.fillRect(x, y, 10, 10, 0);
            return;
        }
        MeteosCanvas.graphics.drawImage(boardBackground, boardLeft, 17, 0);
    }

    /**
     * Block images are horizontal strips ten pixels per frame; shifting x left by frame * 10 under
     * a ten-pixel clip shows one frame. Ignited blocks take the frame from bits 8 to 15 of kind,
     * with 4 drawn as frame 2; items use itemImages[item + 4]; other blocks use the stage's colour
     * frame.
     */
    private static void drawBlock(Block block, int offset, boolean highlight) {
        int x = boardLeft + block.col * 10 + block.offsetX;
        int y = 8 + block.row * 10 + (offset >> 8) + block.offsetY;
        Image[] images = MeteosCanvas.blockImages;
        int color = block.kind & 0xff;
        // The clip starts no higher than y 16, so blocks above the well do not paint over the HUD.
        int top = Math.max(y, 16);
        MeteosCanvas.setClip(x, top, 10, y + 10 - top);
        if (block.isIgnited()) {
            Image[] ignited = MeteosCanvas.ignitedImages;
            int frame;
            if ((frame = (block.kind & 0xff00) >> 8) == 4) {
                frame = 2;
            }
            MeteosCanvas.graphics.drawImage(ignited[highlight ? 1 : 0], x - frame * 10, y, 20);
            return;
        }
        if (block.isItem()) {
            int item = block.kind & 0xff;
            MeteosCanvas.graphics.drawImage(MeteosCanvas.itemImages[item + 4], x, y, 20);
            return;
        }
        byte frame = colorFrames[color];
        MeteosCanvas.graphics.drawImage(images[highlight ? 1 : 0], x - frame * 10, y, 20);
    }

    /**
     * Draws cell by cell down the column while the blocks still belong to the run's Level, so each
     * block can use the highlight image.
     */
    private void drawRunBlocks(Block run, int offset, boolean highlight) {
        int row = run.row;
        int col = run.col;
        int owner = run.owner;
        for (; null != run && run.owner == owner; run = Block.at(row, col)) {
            drawBlock(run, offset, highlight);
            row++;
        }
    }

    /**
     * Draws a whole run with one clipped image draw: x - colX lines image column col up with the
     * board, and imageRow picks the vertical slice. The top is clipped at y 17, below the frame
     * line.
     */
    private static void drawRun(Block run, int offset) {
        int row = run.row;
        int colX = run.col * 10;
        int imageY = run.imageRow * 10 - 9;
        int x = boardLeft + colX;
        int y = 8 + row * 10 + (offset >> 8);
        int height = run.length * 10;
        int top = Math.max(y, 17);
        MeteosCanvas.setClip(x, top, 10, y + height - top);
        MeteosCanvas.graphics.drawImage(Block.runImage, x - colX, y - imageY, 20);
    }

    /**
     * Joins two different Levels only when the neighbour has just ignited (state 12582916 with a
     * full hold) and both stand still. The Level with the wider column span absorbs the other; on
     * equal spans the neighbour's Level absorbs.
     */
    private static void tryMerge(Block block, Block neighbour) {
        if (null != neighbour && block.owner != neighbour.owner) {
            Level other = levels[neighbour.owner];
            Level own = levels[block.owner];
            if (other.state == 12582916 && other.hold == landHoldFrames && other.velocity == 0 && own.velocity == 0) {
                Level wider;
                Level narrower = (wider = own.maxColumn - own.minColumn > other.maxColumn - other.minColumn ? own : other) == own ? other : own;
                merge(wider, narrower, false);
            }
        }
    }

    /**
     * Second ignition pass: tries to join each ignited block with its four neighbours, clears the
     * per-column ignition data, and scores the summed counts as category 0x50000 with comboLevel +
     * 1 as the combo. Returns true whenever the column span is not empty, ignited or not.
     */
    private boolean finishIgnition() {
        byte combo = 0;
        boolean any = false;
        for (int col = this.minColumn; col <= maxColumn; col++) {
            any = true;
            Block block;
            if ((block = ignitedBlocks[col]) != null) {
                int row = block.row;
                tryMerge(block, Block.at(row - 1, col));
                tryMerge(block, Block.at(row + 1, col));
                tryMerge(block, Block.at(row, col + 1));
                tryMerge(block, Block.at(row, col - 1));
            }
            ignitedBlocks[col] = null;
            ignitionPower[col] = 0;
            combo += ignitionCounts[col];
            ignitionCounts[col] = 0;
        }
        addScore(combo, 0x50000 | comboLevel + 1);
        queued = false;
        return any;
    }

    /**
     * Runs at most once per frame. The first call sets thrust to physics[5] << 16; later calls
     * scale it by physics[10] / 16 and add the low 24 bits of physics[11] << 16. With 3, 12 and 1:
     * first 196608, next 196608 * 12 / 16 + 65536 = 212992. A launch also raises comboLevel.
     */
    public final void updateThrust(boolean launched) {
        if (lastThrustFrame != MeteosCanvas.frame) {
            long boost = physics[11] & 0xffffff;
            thrust = thrust == 0L ? physics[5] << 8 << 8 : (thrust * physics[10] >> 4) + (boost << 8 << 8);
            if (launched) {
                comboLevel++;
            }
            lastThrustFrame = MeteosCanvas.frame;
        }
    }

    /**
     * First ignition pass. A Level in state 5242882 or above ignites whole; otherwise the column's
     * top part down to the ignited block is cut into a copy. The igniting Level enters state
     * 12582916 with a full hold, gains thrust * power / 256 energy and trades its motion: mass *
     * v² / 2 is subtracted when falling and added otherwise, so mass 3 falling at 100 loses 15000
     * before velocity is zeroed.
     */
    private void ignite() {
        for (int col = this.minColumn; col <= maxColumn; col++) {
            Block block;
            if ((block = ignitedBlocks[col]) != null) {
                Level level;
                if (state >= 5242882) {
                    level = this;
                } else {
                    level = copyOf(this);
                    level.addRun(cutBelow(block), false);
                }
                level.state = 12582916;
                level.hold = landHoldFrames;
                if (stickyTime > 0) {
                    level.timer = 75000;
                }
                level.updateThrust(true);
                level.energy += level.thrust * ignitionPower[col] / 256L;
                int momentum = level.mass * level.velocity * level.velocity / 2;
                if (level.velocity > 0) {
                    level.energy -= (long) momentum;
                } else {
                    level.energy += (long) momentum;
                }
                level.velocity = 0;
                level.landFrame = MeteosCanvas.frame;
            }
        }
    }

    /**
     * Applies queued links: from the first block the walk steps along the row when first and last
     * share a row, else down the column, calling link on each alive block without flag 0x8000000.
     * It stops past the last cell, at a missing or dead block, or after twelve blocks, and
     * chainLinked records whether any entry had an origin block.
     */
    private static void processLinks() {
        MeteosCanvas.chainLinked = false;
        for (int i = 0; i < linkCount; i++) {
            int base = i * 3;
            byte source = linkQueue[base + 2];
            Block origin = null;
            if (source != -1) {
                origin = Block.all[source & 0xff];
            }
            Block first;
            int row = (first = Block.all[linkQueue[base] & 0xff]).row;
            int col = first.col;
            Block last;
            int lastRow = (last = Block.all[linkQueue[base + 1] & 0xff]).row;
            int lastCol = last.col;
            boolean horizontal;
            int colStep = (horizontal = row == lastRow) ? 1 : 0;
            int rowStep = horizontal ? 0 : 1;
            int guard = 0;
            Block block;
            while ((block = Block.at(row, col)) != null && block.alive) {
                if ((block.kind & 0x8000000) == 0) {
                    block.link(horizontal, origin, true);
                    if (origin != null) {
                        MeteosCanvas.chainLinked = true;
                    }
                }
                if (guard > 10 || row >= lastRow && col >= lastCol) {
                    break;
                }
                row += rowStep;
                col += colStep;
                guard++;
            }
        }
        linkCount = 0;
    }

    /**
     * Runs in two passes so every queued Level is ignited, and in state 12582916, before
     * finishIgnition tries to join neighbours, which requires the neighbour already ignited.
     * Afterwards the queue is emptied, the ground's combo and thrust are cleared, and stickyTime
     * counts down.
     */
    private static void processIgnitions() {
        boolean ignited = false;
        for (int slot = MeteosCanvas.lruFirst(levelSlotPoolId); slot != -1; slot = MeteosCanvas.lruNext(levelSlotPoolId)) {
            Level level;
            if ((level = levels[levelSlots[slot]]).active) {
                level.ignite();
            }
        }
        for (int slot = MeteosCanvas.lruFirst(levelSlotPoolId); slot != -1; slot = MeteosCanvas.lruNext(levelSlotPoolId)) {
            Level level;
            if ((level = levels[levelSlots[slot]]).active) {
                if (level.finishIgnition()) {
                    ignited = true;
                }
            }
        }
        if (ignited) {
            // Sound 4 follows a frame whose links came from an origin block, sound 5 any other
            // ignition; update plays it on its next call.
            pendingSound = MeteosCanvas.chainLinked ? 4 : 5;
        }
        MeteosCanvas.lruReset(levelSlotPoolId);
        groundLevel.comboLevel = 0;
        groundLevel.thrust = 0L;
        if (stickyTime > 0) {
            stickyTime = (int) (stickyTime - MeteosCanvas.frameTime);
        }
    }

    /**
     * Cross blast timeline by specialFrame: at 6 a burst sprite, at 8 four streak sprites (left,
     * right, up, down) and a sound, at 12 the whole column plus every block in rows row-1 to row+1
     * within five pixels of the special's height is destroyed; it returns false once the frame
     * passes 18.
     */
    private static boolean runCrossBlast() {
        int x = activeSpecial.screenX();
        int y = activeSpecial.screenY();
        if (specialFrame == 6) {
            Sprite.spawn(4, 3, x, y).setMode(2);
        } else if (specialFrame == 8) {
            int width = boardRight - boardLeft;
            Sprite.spawnInRect(4, 1, boardLeft + 71, y, boardLeft - 10, 8, x + 10 - boardLeft, 120, 2);
            Sprite.spawnInRect(4, 1, boardRight - 75, y, x, 8, boardRight + 10 - x, 120, 2);
            Sprite.spawnInRect(4, 2, x, 75, boardLeft, 16, width, y - 16, 2);
            Sprite.spawnInRect(4, 2, x, 56, boardLeft, y, width, 128 - y, 2);
            MeteosCanvas.playSound(4);
        } else if (12 == specialFrame) {
            int col = activeSpecial.col;
            int row = activeSpecial.row;
            addScore(0, 196608);
            for (int i = 0; i < 12; i++) {
                destroyBlock(Block.at(i, col));
            }
            for (int column = 0; column < colCount; column++) {
                for (int dr = -1; dr < 2; dr++) {
                    Block block;
                    if ((block = Block.at(row + dr, column)) != null && Math.abs(block.screenY() - y) < 5) {
                        destroyBlock(block);
                    }
                }
            }
        } else if (18 < specialFrame) {
            return false;
        }
        return true;
    }

    /**
     * Clears one block through scoring, stats and removeBlock. In game types 4 and up only
     * target-colour blocks other than the active special count as cleared; practice mode counts
     * nothing.
     */
    private static void destroyBlock(Block block) {
        if (null != block) {
            addScore(block.isIgnited() ? 1 : 0, 196608);
            Level level = block.level();
            if (block == level.ignitedBlocks[block.col]) {
                level.ignitedBlocks[block.col] = null;
            }
            if (!MeteosCanvas.practiceMode) {
                if (gameType >= 4) {
                    int color = block.kind & 0xff;
                    if (targetColor == color && block != activeSpecial) {
                        addStat(2, 1);
                    }
                } else {
                    addStat(2, 1);
                }
            }
            MeteosCanvas.displayedCount = stats[2];
            Sprite.spawn(2, 3, block.screenX(), block.screenY());
            removeBlock(block);
        }
    }

    /**
     * Colour blast timeline: at frame 4 the colour mask comes from bits 16 to 23 of the special's
     * kind and the special is removed. Frames 8 to 14 slide a flash 20 pixels over six frames
     * across each visible matching plain block (frame 11 offsets it by 10); at 14 those are
     * counted, frames 15 and 16 remove matching blocks, and 16 ends the effect.
     */
    private static boolean runColorBlast() {
        if (specialFrame == 4) {
            targetColors = (activeSpecial.kind & 0xff0000) >> 16;
            Sprite.spawn(2, 4, activeSpecial.screenX(), activeSpecial.screenY());
            removeBlock(activeSpecial);
        } else if (specialFrame >= 8) {
            int cleared = 0;
            for (int row = 0; row < 12; row++) {
                for (int col = 0; col < colCount; col++) {
                    Block block = Block.at(row, col);
                    if (null != block && !block.isIgnited() && !block.isItem() && (1 << (block.kind & 0xff) & targetColors) != 0) {
                        int x = block.screenX();
                        int y = block.screenY();
                        if (specialFrame <= 14) {
                            if (y + 10 - 1 > 16) {
                                int flashX = 20 * (specialFrame - 8) / 6 + x;
                                BitmapFont.markDirty(x, y, 9, 9);
                                if (y <= 16 && y + 10 - 1 > 16) {
                                    BitmapFont.markDirty(x, 16, 9, y + 10 - 1 - 16);
                                }
                                BitmapFont.sheets[2].drawAnimated(16, flashX, y);
                                if (specialFrame == 14) {
                                    cleared++;
                                }
                            }
                        } else {
                            Sprite.spawn(2, 3, block.screenX(), block.screenY());
                            removeBlock(block);
                        }
                    }
                }
            }
            if (specialFrame == 14) {
                addStat(2, cleared);
                MeteosCanvas.displayedCount = stats[2];
            }
            if (specialFrame >= 16) {
                return false;
            }
            if (specialFrame == 8) {
                MeteosCanvas.playSound(4);
            }
        }
        return true;
    }

    /**
     * Makes the head of the special queue active, first freeing heads whose block is no longer
     * alive; returns false when nothing remains, which update stores in specialRunning.
     */
    private static boolean nextSpecial() {
        if (activeSpecial == null) {
            int slot;
            for (slot = MeteosCanvas.lruFirst(specialQueuePoolId); slot != -1 && !specialQueue[slot].alive; slot = MeteosCanvas.lruFirst(specialQueuePoolId)) {
                MeteosCanvas.lruFree(specialQueuePoolId, slot);
            }
            if (slot == -1) {
                return false;
            }
            activeSpecial = specialQueue[slot];
            specialFrame = 0;
        }
        return true;
    }

    /**
     * Advances the active special one frame. The type is latched on the first step and used until
     * the effect ends, even after the block is removed; at the end the queue head is freed so
     * nextSpecial picks the following one.
     */
    private static boolean stepSpecial() {
        boolean running = true;
        int kind = activeSpecial.kind & 0xff;
        if (specialType == -1) {
            specialType = kind;
        }
        if (specialType == 0) {
            activeSpecial.kind |= 0x1000000;
            running = runCrossBlast();
        } else if (specialType == 3) {
            running = runColorBlast();
        }
        if (!running) {
            int slot = MeteosCanvas.lruFirst(specialQueuePoolId);
            MeteosCanvas.lruFree(specialQueuePoolId, slot);
            specialType = -1;
            activeSpecial = null;
        }
        specialFrame++;
        return running;
    }

    /**
     * One simulation step. While a special runs, spawning, every Level tick and link and ignition
     * processing pause, but input is still read. Empty non-ground Levels are freed here instead of
     * ticked.
     */
    private static void update() {
        updateAccel();
        if (pendingSound != -1) {
            MeteosCanvas.playSound(pendingSound);
            pendingSound = -1;
        }
        specialRunning = nextSpecial();
        if (phase == 4) {
            handleInput();
        }
        if (!specialRunning) {
            updateSpawning();
            for (int slot = MeteosCanvas.lruFirst(levelPoolId); slot != -1; slot = MeteosCanvas.lruNext(levelPoolId)) {
                Level level;
                if ((level = levels[slot]).active) {
                    if (level.mass <= 0 && level != groundLevel) {
                        level.free();
                    } else {
                        level.tick();
                    }
                }
            }
            processLinks();
            processIgnitions();
        }
    }

    /**
     * Converts the per-second rates in stageParams into per-frame increments scaled by 256: rate
     * 20 at 40 ms gives 20 * 256 * 40 / 1000 = 204. Game type 1 uses a fixed 80 ms frame.
     */
    private static void updateAccel() {
        long frameTime = MeteosCanvas.frameTime;
        if (gameType == 1) {
            frameTime = 80L;
        }
        riseDecel = (int) ((stageParams[2] << 8) * frameTime / 1000L);
        fallAccel = (int) ((stageParams[3] << 8) * frameTime / 1000L);
    }

    /**
     * Distance covered while speed changes linearly from one value to the other: the average times
     * the elapsed seconds, scaled by 10. From 0 to 512 over 40 ms gives (512 * 40 / 1000 >> 1) *
     * 10 = 100. Levels in state 101711872 use the tick time instead of the frame time.
     */
    private int travel(int from, int to) {
        long time = 101711872 == state ? MeteosCanvas.tickTime : MeteosCanvas.frameTime;
        if (gameType == 1) {
            time = 80L;
        }
        return (int) ((to + from) * time / 1000L >> 1) * 10;
    }

    /**
     * Sets velocity and this frame's step. With energy and no ignition hold the Level burns: the
     * frame is cut into 80 ms slices, each burning the growth of (t^4 / 10000)^2 divided by
     * burnScale, capped at the energy left, and each burn adds 2 * burned / mass to the squared
     * speed, which becomes upward velocity.
     */
    private void updateVelocity() {
        int startVelocity = this.velocity;
        step = 0;
        if (energy > 0L && state != 12582916) {
            if (state != 81788928) {
                state = 81788928;
            }
            long remaining = MeteosCanvas.frameTime;
            if (gameType == 1) {
                remaining = 80L;
            }
            long time = this.burnTime;
            long squared = time * time;
            // Example with burnScale 2,000,000: the first slice, t 0 to 80, burns 16,777,216 /
            // 2,000,000 = 8; the second, to 160, burns (4,294,967,296 - 16,777,216) / 2,000,000 =
            // 2139, so burning accelerates steeply.
            long fourth = squared * squared / 10000L;
            long previous = fourth * fourth;
            long slice = 80L;
            do {
                if (remaining < slice) {
                    slice = remaining;
                }
                remaining -= slice;
                long elapsed = this.burnTime = (int) (this.burnTime + slice);
                long elapsedSquared = elapsed * elapsed;
                long elapsedFourth = elapsedSquared * elapsedSquared / 10000L;
                long current;
                long burned;
                if ((burned = ((current = elapsedFourth * elapsedFourth) - previous) / burnScale) >= energy) {
                    burned = energy;
                    this.burnTime = 0;
                }
                energy -= burned;
                int speed = MeteosCanvas.sqrt(this.velocity * this.velocity + burned * 2L / mass);
                // Each slice's displacement is summed here, so the travel call at the end only
                // runs when this sum stays zero.
                step += (int) ((this.velocity - speed) * slice / 1000L >> 1) * 10;
                this.velocity = -speed;
                previous = current;
            } while (remaining != 0L && energy != 0L);
        } else if ((state & 0x200000) != 0) {
            this.velocity += riseDecel;
            if (0 < this.velocity) {
                state &= ~0x200000;
                state |= 0x100000;
            }
        } else if ((state & 0x100000) != 0) {
            this.velocity += fallAccel;
        }
        // Inside the falling branch, state 101711872 moves at the fixed speed physics[14 +
        // speedMode]; Levels with flag 0x800000 are capped by entries 17 to 19, or 12 while
        // fast-dropping, and others by entries 14 to 16, or 13 while fast-dropping.
        if (0 != (0x100000 & state)) {
            if (101711872 == state) {
                this.velocity = physics[14 + speedMode];
            } else {
                int limit;
                if (0 != (0x800000 & state)) {
                    limit = fastDrop ? 12 : 17 + speedMode;
                } else {
                    limit = fastDrop ? 13 : 14 + speedMode;
                }
                short maxSpeed = physics[limit];
                if (this.velocity > maxSpeed) {
                    this.velocity = maxSpeed;
                }
            }
        }
        // Intro layout rows in state 202375168 move at a fixed 10240, and Levels marked dropping
        // at four times physics[17 + speedMode], overriding the caps.
        if (state == 202375168) {
            this.velocity = 10240;
        }
        if (dropping) {
            this.velocity = physics[17 + speedMode] << 2;
        }
        if (step == 0) {
            step = travel(startVelocity, this.velocity);
        }
    }

    /**
     * Steps the kind through the colours until wouldMatch is false, trying at most colorCount + 1
     * times so the loop ends even when every colour matches.
     */
    private static int pickColor(Block block) {
        for (int i = 0; block.wouldMatch() && i <= colorCount; i++) {
            block.setKind((block.kind + 1) % colorCount);
        }
        return block.kind;
    }

    /**
     * Gives each ignited block of this Level a random colour, then moves it off any colour that
     * would match at once.
     */
    private void rerollColors() {
        for (int col = this.minColumn; col <= maxColumn; col++) {
            Block run;
            if ((run = cells[col]) != null) {
                for (; run != null; run = run.next) {
                    int row = run.row;
                    int length = run.length;
                    for (int i = 0; i < length; i++) {
                        Block block;
                        if ((block = Block.at(row + i, col)).isIgnited()) {
                            block.setKind(MeteosCanvas.random(0, colorCount - 1));
                            pickColor(block);
                        }
                    }
                }
            }
        }
    }

    /**
     * State 5242882 counts its timer down in milliseconds; if the Level starts moving it becomes
     * 72351744 when falling or 73400320 when rising.
     */
    private void updateState() {
        switch (state) {
            case 5242882:
                if (velocity != 0) {
                    state = velocity > 0 ? 72351744 : 73400320;
                }
                timer = (int) (timer - MeteosCanvas.frameTime);
                if (timer <= 0) {
                    // While either swapping block belongs to this Level, expiry is retried next
                    // frame with a timer of 1.
                    if (swapFirst != null && swapSecond != null && (swapFirst.level() == this || swapSecond.level() == this)) {
                        timer = 1;
                        return;
                    }
                    // On expiry a multi-column Level breaks into one Level per run; a
                    // single-column one rerolls its ignited colours, turns to 68157440, moves this
                    // frame and rechecks matches along its column.
                    if (minColumn != maxColumn) {
                        separateAll();
                        return;
                    }
                    rerollColors();
                    state = 68157440;
                    tick();
                    markEdges(minColumn, false);
                    return;
                }
                break;
            // State 12582916 holds the ignited Level in place for hold frames; at the end a Level
            // of more than three blocks loses energy / mass, so mass 4 with 1000 keeps 750, and it
            // switches to state 81788928.
            case 12582916:
                hold--;
                if (hold <= 0) {
                    hold = 0;
                    if (mass > 3) {
                        energy -= energy / mass;
                    }
                    state = 81788928;
                    return;
                }
                velocity = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Whole rows covered by step plus yOffset, rounded toward negative infinity: -1000 gives 0 by
     * division, then -1 because the remainder is negative.
     */
    private int rowsMoved() {
        int position;
        int rows = (position = step + yOffset) / 2560;
        if (position - rows * 2560 < 0) {
            rows--;
        }
        return rows;
    }

    /**
     * Lowest block of this Level in the column, the last block of the last run, or null for an
     * empty column.
     */
    private Block columnTop(int col) {
        Block run;
        if ((run = cells[col]) == null) {
            return null;
        }
        for (; null != run.next; run = run.next) {}
        return Block.at(run.row + run.length - 1, col);
    }

    /**
     * Clips this frame's step at the nearest contact and returns the Level hit, or null. Moving
     * down, each column scans the cells below its lowest block over the rows covered; the smallest
     * gap to another block or to row 11 wins, and the Level is shifted to rest against it with the
     * hit Level's offset, or zero offset on the ground.
     */
    private Level findCollision() {
        if (this.step == 0) {
            return null;
        }
        int rows = rowsMoved();
        Level hit = null;
        if (this.step > 0) {
            Block obstacle = null;
            Block edge = null;
            int step = this.step;
            for (int col = this.minColumn; col <= maxColumn; col++) {
                Block top;
                if ((top = columnTop(col)) != null) {
                    int from = top.row + 1;
                    int to = top.row + 1 + rows;
                    for (int row = from; row <= to; row++) {
                        Block block = Block.at(row, col);
                        if (null != block) {
                            int gap;
                            // The gap is the position difference minus one row of 2560; step
                            // shrinks to the gap found, so later columns win only with a closer
                            // contact.
                            if ((gap = block.position() - top.position() - 2560) < step) {
                                obstacle = block;
                                edge = top;
                                step = gap;
                                break;
                            }
                        } else {
                            int gap;
                            if (row >= 11 && (gap = 28160 - top.position()) <= step) {
                                obstacle = null;
                                edge = top;
                                step = gap;
                                break;
                            }
                        }
                    }
                }
            }
            if (obstacle != null) {
                hit = levels[obstacle.owner];
                yOffset = hit.yOffset;
                shift(obstacle.row - edge.row - 1);
            } else if (edge != null) {
                hit = groundLevel;
                yOffset = 0;
                shift(11 - edge.row);
            }
            lastGap = step;
        } else {
            Block obstacle = null;
            Block edge = null;
            int distance = -this.step;
            for (int col = this.minColumn; col <= maxColumn; col++) {
                Block bottom;
                if ((bottom = cells[col]) != null) {
                    int from = bottom.row - 1;
                    int to = bottom.row - 1 + rows;
                    for (int row = from; row >= to; row--) {
                        Block block = Block.at(row, col);
                        if (null != block) {
                            int gap;
                            if ((gap = bottom.position() - block.position() - 2560) <= distance) {
                                obstacle = block;
                                edge = bottom;
                                distance = gap;
                                break;
                            }
                        } else {
                            int gap;
                            if (row < 1 && (state & 0x800000) == 0 && (gap = bottom.position() - 2560) <= distance) {
                                obstacle = null;
                                edge = bottom;
                                distance = gap;
                                break;
                            }
                        }
                    }
                }
            }
            if (obstacle != null) {
                hit = levels[obstacle.owner];
                yOffset = hit.yOffset;
                shift(obstacle.row + 1 - edge.row);
            } else {
                int rowsToTop;
                if (edge != null && (rowsToTop = 1 - edge.row) <= 0) {
                    hit = null;
                    yOffset = 0;
                    this.step = 0;
                    state &= ~0x200000;
                    state |= 0x100000;
                    velocity = 0;
                    shift(rowsToTop);
                }
            }
            lastGap = distance;
        }
        // A hit consumes the whole step, so move does not add it to yOffset.
        if (null != hit) {
            this.step = 0;
        }
        return hit;
    }

    /**
     * Combines this Level's motion with another's before a merge. Velocity is the mass-weighted
     * average: mass 2 at 300 and mass 1 at -600 give 0. An ignition hold on either side wins with
     * the longer hold; a 5242882 partner stops the motion and passes on its later timer; otherwise
     * the flags 0x800000 and 0x400000 pick the state. The ground never changes.
     */
    private void combineMotion(Level other) {
        if (groundLevel != this) {
            velocity = (velocity * mass + other.velocity * other.mass) / (mass + other.mass);
            if (12582916 != state && 12582916 != other.state) {
                if (velocity <= 0) {
                    if (0 == (0x800000 & state) && 0 == (0x800000 & other.state)) {
                        if (0 == (0x400000 & state) && 0 == (0x400000 & other.state)) {
                            state = 69206016;
                            return;
                        }
                        state = 73400320;
                        return;
                    }
                    state = 81788928;
                    return;
                }
                if (5242882 != state && 5242882 != other.state) {
                    if (0 != (0x800000 & state) || 0 != (0x800000 & other.state)) {
                        state = 80740352;
                        return;
                    }
                    if (0 != (0x400000 & state) || 0 != (0x400000 & other.state)) {
                        state = 72351744;
                        return;
                    }
                    state = 68157440;
                } else {
                    velocity = 0;
                    step = 0;
                    if (5242882 == other.state && (5242882 != state || other.timer > timer)) {
                        timer = other.timer;
                        state = 5242882;
                        return;
                    }
                }
            } else {
                state = 12582916;
                hold = Math.max(other.hold, hold);
                if (velocity > 0) {
                    velocity = 0;
                    return;
                }
            }
        }
    }

    /**
     * Moves every run of source into target, then frees source. Ignition data goes along, keeping
     * the lower of two ignited blocks per column and summing powers, and target is queued once. On
     * the ground, runs not reaching the floor split off again and a column whose head reaches
     * dangerRow sets overflow. Other targets add energy and keep the larger combo and thrust.
     */
    private static void merge(Level target, Level source, boolean markSides) {
        target.combineMotion(source);
        target.dropping = false;
        source.dropping = false;
        source.state = target.state;
        for (int col = source.minColumn; col <= source.maxColumn; col++) {
            target.addRun(source.cells[col], markSides);
            Block[] targetIgnited = target.ignitedBlocks;
            Block[] sourceIgnited = source.ignitedBlocks;
            if (null != sourceIgnited[col]) {
                if (null == targetIgnited[col] || targetIgnited[col].row < sourceIgnited[col].row) {
                    targetIgnited[col] = sourceIgnited[col];
                }
                target.ignitionPower[col] += source.ignitionPower[col];
                if (!target.queued) {
                    int slot = MeteosCanvas.lruAlloc(levelSlotPoolId);
                    levelSlots[slot] = (byte) target.index;
                    target.queued = true;
                }
            }
            if (target == groundLevel) {
                target.splitColumn(col);
                if (groundLevel.cells[col].row <= dangerRow) {
                    overflow = true;
                }
            }
        }
        if (target != groundLevel) {
            target.energy += source.energy;
            target.comboLevel = Math.max(target.comboLevel, source.comboLevel);
            target.thrust = Math.max(target.thrust, source.thrust);
        }
        source.free();
    }

    /**
     * Finds the run of the block's own Level that contains the block, leaving it in foundRun and
     * its predecessor in prevRun, which is null when the run is the column head.
     */
    private static void findRun(Block block) {
        foundRun = levels[block.owner].cells[block.col];
        prevRun = null;
        while (null != foundRun && foundRun.row + foundRun.length - 1 < block.row) {
            prevRun = foundRun;
            foundRun = foundRun.next;
        }
    }

    /**
     * True if any block of the run carries flag 0x8000000, the flag processLinks skips.
     */
    private static boolean hasLinkedBlock(Block run) {
        int length = run.length;
        for (int i = 0; i < length; i++) {
            Block block = Block.at(run.row + i, run.col);
            if (null != block && (block.kind & 0x8000000) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes one block and splits its run into the parts above and below. The Level loses 1/width
     * of its energy as share and the whole run from mass, since both parts go to new Levels,
     * except that the part below a ground block rejoins the ground. Linked parts inherit the
     * share, split by length when both are linked: share 900, above 1 block, below 2 gives 300 and
     * 600.
     */
    private static void removeBlock(Block block) {
        Level level = levels[block.owner];
        findRun(block);
        int width = level.maxColumn - level.minColumn + 1;
        long share = level.energy / width;
        int col = block.col;
        if (prevRun == null) {
            level.cells[block.col] = foundRun.next;
        } else {
            prevRun.next = foundRun.next;
        }
        foundRun.next = null;
        level.energy -= share;
        level.mass -= foundRun.length;
        int lastRow = foundRun.row + foundRun.length - 1;
        Block above = null;
        Block below = null;
        // The block after the removed one becomes the head of the lower part, taking the remaining
        // rows of the run.
        if (block.row != lastRow) {
            (below = Block.at(block.row + 1, col)).length = lastRow - block.row;
        }
        if (foundRun != block) {
            (above = foundRun).length = block.row - above.row;
        }
        if (block == selectedBlock) {
            selectedBlock = null;
            grabbing = false;
        }
        block.destroy();
        boolean aboveLinked = false;
        boolean belowLinked = false;
        if (null != above) {
            aboveLinked = hasLinkedBlock(above);
        }
        if (null != below) {
            belowLinked = hasLinkedBlock(below);
        }
        Level belowLevel = null;
        // For a non-ground Level the lower part leaves as its own Level, getting state 72351744
        // when the Level rested in 5242882, and an emptied column regroups the remainder.
        if (level != groundLevel) {
            if (null != below) {
                belowLevel = level.splitOff(below);
                if (belowLinked) {
                    long part = share;
                    if (aboveLinked) {
                        part = share * below.length / (below.length + above.length);
                    }
                    belowLevel.energy = part;
                }
                if (level.state == 5242882) {
                    belowLevel.state = 72351744;
                }
            }
            if (level.cells[col] == null) {
                level.splitDisconnected();
            }
        } else if (null != below) {
            groundLevel.addRun(below, false);
        }
        Level aboveLevel = null;
        // The upper part always leaves; without linked blocks it drops at the fixed drop speed.
        // Both parts are ticked at once so they move this frame.
        if (null != above) {
            boolean linked = hasLinkedBlock(above);
            Level split = level.splitOff(above);
            aboveLevel = split;
            split.hold--;
            if (aboveLinked) {
                long part = share;
                if (belowLinked) {
                    part = share * above.length / (below.length + above.length);
                }
                aboveLevel.energy = part;
            }
            if (!linked) {
                aboveLevel.dropping = true;
            }
        }
        if (belowLevel != null) {
            belowLevel.tick();
        }
        if (aboveLevel != null) {
            aboveLevel.tick();
        }
        foundRun = null;
    }

    /**
     * Runs checkMatch on blocks of one column that touch another Level. From the head down it
     * checks blocks with a side neighbour of another Level, any neighbour when all is true, and
     * stops at the first block without one, the first block also being checked against the block
     * above. The second loop does the same from the lowest block upward against the block below;
     * both stop at an empty cell.
     */
    private void markEdges(int col, boolean all) {
        Block head = cells[col];
        Block tail = columnTop(col);
        Block first = head;
        int row = head.row;
        int firstRow = first.row;
        Block block;
        for (; row <= tail.row && null != (block = Block.at(row, col)); row++) {
            Block left = Block.at(row, col - 1);
            Block right = Block.at(row, col + 1);
            if (null != left && (left.owner != index || all) || null != right && (right.owner != index || all)) {
                block.checkMatch(false);
            } else {
                if (row != firstRow) {
                    break;
                }
                Block up = Block.at(row - 1, col);
                if (null != up && up.owner != index) {
                    block.checkMatch(false);
                }
            }
        }
        int lastRow;
        int endRow = lastRow = tail.row;
        Block cell;
        for (; lastRow >= head.row && null != (cell = Block.at(lastRow, col)); lastRow--) {
            Block left = Block.at(lastRow, col - 1);
            Block right = Block.at(lastRow, col + 1);
            if (null != left && (left.owner != index || all) || null != right && (right.owner != index || all)) {
                cell.checkMatch(false);
            } else {
                if (lastRow != endRow) {
                    return;
                }
                Block down = Block.at(lastRow + 1, col);
                if (null != down && down.owner != index) {
                    cell.checkMatch(false);
                }
            }
        }
    }

    /**
     * Runs markEdges on every column of the span.
     */
    private void markAllEdges() {
        for (int col = this.minColumn; col <= maxColumn; col++) {
            markEdges(col, false);
        }
    }

    /**
     * Resolves a contact found by findCollision and returns true when this Level should keep
     * moving with a new step. A Level with flag 0x400000 landing on the ground comes to rest in
     * state 5242882 with a timer of at least physics[speedMode] and rechecks matches; any other
     * Level merges into the ground and stops.
     */
    private boolean collide(Level other) {
        dropping = false;
        other.dropping = false;
        boolean bounced;
        if (other == groundLevel) {
            velocity = 0;
            if (0 != (0x400000 & state)) {
                if (5242882 != state) {
                    state = 5242882;
                    markAllEdges();
                    if (timer < physics[0 + speedMode]) {
                        timer = physics[0 + speedMode];
                    }
                } else if (lastGap > 0) {
                    markAllEdges();
                }
                bounced = true;
            } else {
                merge(groundLevel, this, true);
                bounced = false;
            }
        } else {
            Level larger;
            Level smaller;
            int smallerFlag = ((smaller = (larger = maxColumn - minColumn > other.maxColumn - other.minColumn ? this : other) == this ? other : this).state & 0x1000000) == 16777216 ? 1
                    : 0;
            int largerFlag = (larger.state & 0x1000000) == 16777216 ? 1 : 0;
            Block smallerHead = smaller.cells[smaller.minColumn];
            Block largerHead = larger.cells[larger.minColumn];
            // When either Level carries flag 0x1000000, the head blocks share a kind and the
            // masses are equal, both Levels are destroyed and freed for 300 points.
            if ((smallerFlag != 0 || largerFlag != 0) && largerHead.kind == smallerHead.kind && larger.mass == smaller.mass) {
                largerHead.destroy();
                smallerHead.destroy();
                larger.free();
                smaller.free();
                Sprite.spawn(2, 4, smallerHead.screenX(), smallerHead.screenY() + (largerHead.screenY() - smallerHead.screenY()) / 2);
                addScore(300, 65536);
                return false;
            }
            // A Level in state 85983232, the state of a player launch, that hits a multi-column
            // Level without flag 0x1000000 is merged without side checks; its run is then pushed
            // one row up, rejoined and checked against all neighbours.
            int detach = smaller.state == 85983232 && largerFlag == 0 && larger.minColumn != larger.maxColumn ? 1 : 0;
            if (0 != (0x800000 & larger.state) && 0 != (0x800000 & smaller.state)) {
                addScore(400, 65536);
            }
            merge(larger, smaller, detach == 0);
            if (detach != 0) {
                findRun(smallerHead);
                larger.shiftRun(foundRun, -1);
                if (null != prevRun) {
                    joinNext(prevRun);
                }
                larger.markEdges(smallerHead.col, true);
            }
            // The larger Level absorbs the smaller; if this Level did the absorbing it keeps
            // moving at its merged speed, so a fresh step is computed.
            if (smaller != this) {
                bounced = true;
            } else {
                bounced = false;
            }
        }
        boolean moved = bounced;
        if (bounced) {
            step = travel(velocity, velocity);
        }
        return moved;
    }

    /**
     * Repeats collision handling until no contact remains, then moves the Level: whole rows go to
     * shift and the rest stays in yOffset between 0 and 2559. yOffset 2000 plus step 1000 gives
     * one row and 440; step -3000 from 0 gives -2 rows and 2120.
     */
    private void move() {
        Level hit;
        do {
            hit = findCollision();
            if (null == hit) {
                step += yOffset;
                if (step != 0) {
                    yOffset = 0;
                    int rows = step / 2560;
                    yOffset = step - rows * 2560;
                    if (yOffset < 0) {
                        rows--;
                        yOffset = 2560 + yOffset;
                    }
                    if (rows != 0) {
                        shift(rows);
                    }
                }
                return;
            }
        } while (collide(hit));
    }

    /**
     * Takes a block out of play at the top of the board; it must be the head of its column's first
     * run, which is how shiftRun reaches it when moving up. Scores it, moves or creates the
     * column's top sprite, counts it, and when the Level empties may pick a special to spawn over
     * its middle column unless one is pending.
     */
    private void launchOff(Block block) {
        addScore(block.isIgnited() ? 1 : 0, 196608);
        int col = block.col;
        if (block.length > 1) {
            Block following = Block.at(block.row + 1, col);
            cells[col] = following;
            following.next = block.next;
            following.length = block.length - 1;
        } else {
            cells[col] = block.next;
        }
        int x = block.screenX() + MeteosCanvas.random(-5, 5);
        int y = 20 - MeteosCanvas.random(0, 5);
        if (Sprite.isAlive(columnEffects[col])) {
            Sprite.byId(columnEffects[col]).moveTo(x, y);
        } else {
            columnEffects[col] = Sprite.spawn(2, 1, x, y).id;
        }
        block.destroy();
        if (selectedBlock == block) {
            selectedBlock = cells[col];
        }
        mass--;
        if (mass <= 0 && pendingSpecial == -1) {
            Level level;
            bombColumn = (level = block.level()).maxColumn + level.minColumn >> 1;
            pendingSpecial = pickSpecial();
        }
        if (gameType >= 4) {
            int color = block.kind & 0xff;
            if (targetColor == color) {
                addStat(2, 1);
            }
        } else {
            addStat(2, 1);
        }
        if (!MeteosCanvas.practiceMode) {
            MeteosCanvas.displayedCount = stats[2];
        }
        // tick regroups the Level after move returns.
        if (null == cells[col]) {
            needsSplit = true;
        }
    }

    /**
     * Shifts every column of this Level up one row, making room for a run pushed into it from
     * below.
     */
    private void pushBlockers() {
        for (int col = this.minColumn; col <= maxColumn; col++) {
            Block run = cells[col];
            if (null != run) {
                shiftRun(run, -1);
            }
        }
    }

    /**
     * Moves a run chain by rows in the grid. Downward moves handle later runs first and each run
     * from its lowest block up; upward moves handle each run from its top down and later runs
     * afterward, so no block is written into a cell its own run has not vacated. Before moving up,
     * a Level directly above, or two rows above with a larger offset, is pushed first; blocks
     * ending on row 0 or above are launched off.
     */
    private void shiftRun(Block run, int rows) {
        if (rows > 0 && null != run.next) {
            shiftRun(run.next, rows);
        }
        if (rows == -1) {
            Block up;
            if ((up = Block.at(run.row - 1, run.col)) != null) {
                up.level().pushBlockers();
            } else {
                Block twoUp;
                if ((twoUp = Block.at(run.row - 2, run.col)) != null && run.offset() < twoUp.offset()) {
                    twoUp.level().pushBlockers();
                }
            }
        }
        Block following = run.next;
        int length = run.length;
        int start = rows > 0 ? run.row + length - 1 : run.row;
        int col = run.col;
        int direction = rows > 0 ? -1 : 1;
        for (int i = 0; i < length; i++) {
            Block block = Block.at(start + direction * i, col);
            if (null != block) {
                Block.grid[block.row][col] = null;
                if (block.row + rows < 1 && rows < 0) {
                    launchOff(block);
                } else {
                    block.row += rows;
                    Block.grid[block.row][col] = block;
                }
            }
        }
        if (null != following && rows < 0) {
            shiftRun(following, rows);
        }
    }

    /**
     * Moves all of this Level's columns by the same number of rows.
     */
    private void shift(int rows) {
        for (int col = this.minColumn; col <= maxColumn; col++) {
            Block run = cells[col];
            if (null != run) {
                shiftRun(run, rows);
            }
        }
    }

    /**
     * Gives each run of the chain its own Level, starting from the last run, each copying this
     * Level's motion and taking its share of energy by mass: with 600 energy and 6 blocks, a
     * 2-block run gets 200 and this Level keeps 400.
     */
    private void separate(Block run) {
        if (run.next != null) {
            separate(run.next);
            run.next = null;
        }
        Level level;
        (level = copyOf(this)).addRun(run, false);
        mass -= level.mass;
        shareEnergy(this, level);
    }

    private void separateColumn(int col) {
        Block run = cells[col];
        if (null != run) {
            separate(run);
        }
        cells[col] = null;
    }

    /**
     * Splits every column into single-run Levels and frees this one, whose cells are all emptied.
     */
    private void separateAll() {
        for (int col = this.minColumn; col <= maxColumn; col++) {
            separateColumn(col);
        }
        free();
    }

    private static void shareEnergy(Level from, Level to) {
        if (from != null && to != null && from.mass + to.mass > 0) {
            to.energy = from.energy * to.mass / (from.mass + to.mass);
            from.energy -= to.energy;
        }
    }

    /**
     * Regroups this Level after a column emptied: columns holding several runs split into one
     * Level per run, and each unbroken stretch of single-run columns becomes one new Level, closed
     * by an empty column or the span's end, which also hands over its energy share. Columns 2 and
     * 3 occupied, 4 empty and 5 occupied give two Levels. This Level is freed.
     */
    private void splitDisconnected() {
        Level part = null;
        for (int col = this.minColumn; col <= maxColumn; col++) {
            Block run;
            if ((run = cells[col]) != null && run.next != null) {
                separateColumn(col);
            }
            Block head = cells[col];
            if (null != head) {
                if (null == part) {
                    part = copyOf(this);
                }
                cells[col] = null;
                int before = part.mass;
                part.addRun(head, false);
                this.mass -= part.mass - before;
                if (col == maxColumn) {
                    shareEnergy(this, part);
                }
            } else if (part != null) {
                shareEnergy(this, part);
                part = null;
            }
        }
        free();
    }

    /**
     * Moves one Level for this frame: state, then velocity, then motion, regrouping it if a column
     * emptied while it moved. Nothing happens while a special runs, in the end phase or once the
     * Level is freed.
     */
    private void tick() {
        if (!specialRunning && phase != 8 && active) {
            updateState();
            updateVelocity();
            if (step != 0) {
                move();
                if (needsSplit) {
                    splitDisconnected();
                    needsSplit = false;
                }
            }
        }
    }

    /**
     * Weights each column by its height value squared, as running sums for weightedPick: values 12
     * and 2 weigh 144 and 4.
     */
    private static int pickSpawnColumn() {
        for (int i = 0; i < colCount; i++) {
            MeteosCanvas.scratch[i] = (short) (columnHeights[i] * columnHeights[i]);
        }
        for (int i = 1; i < colCount; i++) {
            MeteosCanvas.scratch[i] = (short) (MeteosCanvas.scratch[i - 1] + MeteosCanvas.scratch[i]);
        }
        return MeteosCanvas.weightedPick(MeteosCanvas.scratch, colCount);
    }

    /**
     * Spawning starts once 12.5 s have passed, 7.5 s with a non-zero score, or at once with fewer
     * than 7 blocks, fast drop or a pending special. A spawn needs row 0 of the column empty and,
     * on a column whose height value is 1 or less, a coin flip.
     */
    private static void updateSpawning() {
        if (phase == 4 && gameType != 1) {
            if (!spawnStarted) {
                int time = stats[0];
                spawnStarted = score > 0 && time > 7500 || time > 12500 || blockCount < 7 || fastDrop || pendingSpecial != -1;
            }
            if (spawnStarted && !tutorialRunning) {
                if (shouldSpawn()) {
                    spawnTimer = 0;
                    int col = pickSpawnColumn();
                    if (pendingSpecial != -1) {
                        col = bombColumn;
                    }
                    if (Block.at(0, col) == null && (columnHeights[col] > 1 || MeteosCanvas.random(0, 100) < 50)) {
                        if (pendingSpecial != -1) {
                            spawnSpecial(col, pendingSpecial);
                            pendingSpecial = -1;
                            return;
                        }
                        if (!fastDrop) {
                            spawnCount++;
                            Block block = spawnBlock(col, MeteosCanvas.weightedPick(colorWeights, colorCount));
                            Sprite.spawnOn(2, 5, block).frame = colorFrames[block.kind];
                            return;
                        }
                    }
                } else if (!fastDrop) {
                    short rate = 256;
                    int fill = blockCount * 12 / (colCount * 12);
                    if (!fastDrop && fill < 3) {
                        rate = spawnRates[param(8) * 3 + fill];
                    }
                    spawnTimer = (int) (spawnTimer + (MeteosCanvas.tickTime * rate >> 8));
                }
            }
        }
    }

    /**
     * After more than key 10 spawns, halved when more than key 9 blocks are on the board, picks
     * one of the stage's special kinds at random and restarts the count; -1 means none.
     */
    private static int pickSpecial() {
        if (specialKindCount == 0) {
            return -1;
        }
        int threshold = param(9);
        int interval = param(10);
        if (blockCount > threshold) {
            interval >>= 1;
        }
        if (spawnCount > interval) {
            spawnCount = 0;
            return specialKinds[MeteosCanvas.random(0, specialKindCount - 1)];
        }
        return -1;
    }

    /**
     * In modeGroup 2 the interval shrinks with play time after six seconds: base * 6000 / (time +
     * 6000), at least 50, so base 1000 at 18 s gives 250. Nothing spawns after overflow or on a
     * full board; fast drop multiplies the timer by physics[4], danger doubles the wait, and a
     * pending special spawns at once.
     */
    private static boolean shouldSpawn() {
        if (modeGroup() == 2) {
            int time;
            if ((time = stats[0]) < 6000) {
                time = 0;
            }
            spawnInterval = param(16) * 6000 / (time + 6000);
            if (spawnInterval < 50) {
                spawnInterval = 50;
            }
        }
        if (!overflow && blockCount < 12 * colCount) {
            if (fastDrop && spawnTimer * physics[4] >= spawnInterval) {
                return true;
            }
            if (inDanger && spawnTimer >= spawnInterval << 1) {
                return true;
            }
            if (pendingSpecial != -1) {
                return true;
            }
            // Waves release their bursts at the interval, then spawn once per 200 ms for each
            // pause entry; when both run out one wave is used up and the next reloads bursts and
            // pauses.
            if (waveCount > 0) {
                if (waveBursts > 0) {
                    if (spawnTimer >= spawnInterval) {
                        waveBursts--;
                        return true;
                    }
                } else if (wavePauses > 0) {
                    if (spawnTimer >= 200) {
                        wavePauses--;
                        return true;
                    }
                } else {
                    waveCount--;
                    if (waveCount > 0) {
                        setWave(waveCount);
                    }
                }
            } else if (spawnTimer >= spawnInterval) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Creates a block just above the block Block.topOf returns, or on row 11 of an empty column,
     * keeps a non-ignited block from matching at once, and moves it into a new Level in state
     * 101711872.
     */
    private static Block spawnBlock(int col, int kind) {
        Block top = Block.topOf(col);
        Block block;
        if (null == top) {
            block = Block.create(groundLevel.index, kind, 11, col);
        } else {
            block = Block.create(top.owner, kind, top.row - 1, col);
        }
        if (!block.isIgnited()) {
            pickColor(block);
        }
        Level level = obtain(0, 101711872);
        block.setState(0);
        level.addRun(block, false);
        return block;
    }

    /**
     * Follows the selected block with its slide offset and its Level's sub-row offset; the cursor
     * hides one frame in eight, and frame 2 shows a grab.
     */
    private static void drawCursor() {
        if (!swapReverting && showCursor) {
            int x = cursorCol * 10 + boardLeft;
            int y = cursorRow * 10 + 8;
            if (selectedBlock != null) {
                x = selectedBlock.col * 10 + boardLeft + selectedBlock.offsetX;
                y = selectedBlock.row * 10 + 8 + selectedBlock.offsetY + (levels[selectedBlock.owner].yOffset >> 8);
            }
            int frame = grabbing ? 2 : 1;
            BitmapFont.markDirty(boardLeft - 1, 16, boardWidth + 2, 112);
            if ((MeteosCanvas.frame & 7) != 7) {
                BitmapFont.sheets[3].drawAnimated(frame, x, y);
            }
        }
    }

    /**
     * Returns -1, 0 or 1; no movement while isKeyPressed(8330) reports a press, and left takes
     * priority over right.
     */
    private static int horizontalInput() {
        int dx = 0;
        if (!MeteosCanvas.isKeyPressed(8330)) {
            if (MeteosCanvas.isKeyPressed(516)) {
                dx--;
            } else if (MeteosCanvas.isKeyPressed(2049)) {
                dx++;
            }
        }
        return dx;
    }

    private static int verticalInput() {
        int dy = 0;
        if (!MeteosCanvas.isKeyPressed(2565)) {
            if (MeteosCanvas.isKeyPressed(130)) {
                dy--;
            } else if (MeteosCanvas.isKeyPressed(8200)) {
                dy++;
            }
        }
        return dy;
    }

    /**
     * Held keys move one cell per repeat for the first four repeats, then two, clamped at the
     * board edges; single presses wrap across columns, so column 7 of 8 plus one gives 0. Rows
     * stay between 1 and 11.
     */
    private static void moveCursor(int dx, int dy) {
        if (MeteosCanvas.keyRepeating) {
            if (repeatCount > 3) {
                dx <<= 1;
                dy <<= 1;
            } else {
                repeatCount++;
            }
            if (cursorCol + dx < 0) {
                dx = -cursorCol;
            }
            if (cursorCol + dx >= colCount) {
                dx = colCount - cursorCol - 1;
            }
        } else {
            repeatCount = 0;
        }
        cursorCol += dx;
        cursorRow += dy;
        cursorCol = (cursorCol + colCount) % colCount;
        if (cursorRow < 1) {
            cursorRow = 1;
        }
        if (cursorRow >= 12) {
            cursorRow = 11;
        }
        updateSelection();
    }

    /**
     * Selects the block under the cursor unless its Level is rising, still has energy, was just
     * spawned (state 101711872) or is a lone moving block; losing the selection ends a grab.
     */
    private static void updateSelection() {
        selectedBlock = Block.at(cursorRow, cursorCol);
        Level level;
        if (selectedBlock != null && ((level = selectedBlock.level()).velocity < 0 || level.energy > 0L || level.state == 101711872 || level.mass == 1 && level.velocity != 0)) {
            selectedBlock = null;
        }
        if (selectedBlock == null) {
            grabbing = false;
        }
    }

    /**
     * A block can launch when it heads a ground column below row 1 with an empty cell above.
     */
    private static boolean canLaunch(Block block) {
        if (null == block) {
            return false;
        }
        Level level;
        if ((level = levels[block.owner]) == groundLevel && block == level.cells[block.col] && block.row > 1 && Block.at(block.row - 1, block.col) == null) {
            return true;
        }
        return false;
    }

    /**
     * Acts on a grabbed block. A swappable target starts a swap animation. Pressing up on a
     * launchable ground block cuts it into a Level in state 85983232 launched upward at
     * sqrt(riseDecel * 30720 * 4); riseDecel 204 gives about 5006. Moving sideways into an empty
     * in-range cell rebuilds the block there as its own falling Level. Returns false after a
     * launch or a cursor move.
     */
    private static boolean moveSelected(int dx, int dy) {
        int col = selectedBlock.col + dx;
        Level level = levels[selectedBlock.owner];
        Block target = Block.at(selectedBlock.row + dy, col);
        if (selectedBlock.canSwap(target)) {
            swapFirst = selectedBlock;
            swapSecond = target;
            animateSwap();
        } else {
            if (target != null || dy != 0 || selectedBlock.isIgnited() || !MeteosCanvas.inRange(col, 0, colCount - 1)) {
                if (dy == -1 && canLaunch(selectedBlock)) {
                    int row = selectedBlock.row;
                    Sprite.spawn(2, 4, selectedBlock.screenX(), selectedBlock.screenY());
                    Block run = level.cutBelow(selectedBlock);
                    Level launched;
                    (launched = obtain(level.yOffset, 85983232)).addRun(run, false);
                    launched.velocity = -MeteosCanvas.sqrt((long) (riseDecel * 30720 << 2));
                    selectedBlock = Block.at(row + 1, col);
                    grabbing = false;
                    addStat(3, 1);
                    return false;
                }
                grabbing = false;
                moveCursor(dx, dy);
                return false;
            }
            Block up = Block.at(selectedBlock.row - 1, col);
            Block down = Block.at(selectedBlock.row + 1, col);
            if ((null == up || up.offset() <= 0) && (null == down || down.offset() >= selectedBlock.offset())) {
                Block moved = Block.create(-1, selectedBlock.kind, selectedBlock.row, col);
                Level slid;
                (slid = obtain(level.yOffset, 68157440)).addRun(moved, false);
                if (moved.isIgnited()) {
                    slid.state = 72351744;
                }
                removeBlock(selectedBlock);
                slid.tick();
                addStat(3, 1);
            }
        }
        return true;
    }

    /**
     * Slides the pair 7 pixels per call toward each other's cells; the second call reaches 14,
     * past 10, and completes the swap. Returns true while the animation continues, including after
     * a failed swap starts sliding back, and does nothing while swapFlash runs.
     */
    private static boolean animateSwap() {
        if (swapFirst != null && swapSecond != null && swapFlash <= 0) {
            if (swapFirst.row != swapSecond.row) {
                Block upper;
                Block lower = (upper = swapFirst.row < swapSecond.row ? swapFirst : swapSecond) == swapFirst ? swapSecond : swapFirst;
                upper.offsetY += 7;
                lower.offsetY -= 7;
            }
            if (swapFirst.col != swapSecond.col) {
                Block left;
                Block right = (left = swapFirst.col < swapSecond.col ? swapFirst : swapSecond) == swapFirst ? swapSecond : swapFirst;
                left.offsetX += 7;
                right.offsetX -= 7;
            }
            if (Math.abs(swapFirst.offsetX) < 10 && Math.abs(swapFirst.offsetY) < 10) {
                return true;
            }
            if (!completeSwap()) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * When an ignited block is swapped against another Level, its column's top part down to it is
     * cut into a held Level in state 5242882 that keeps the combo and merges into the partner's
     * Level, which takes the longer of the two timers.
     */
    private static void holdAfterSwap(Block block, Block partner) {
        Level level;
        if (block.isIgnited() && block.owner != partner.owner && (level = levels[block.owner]).state != 5242882) {
            Block run = level.cutBelow(block);
            Level held;
            (held = obtain(0, 5242882)).addRun(run, false);
            held.comboLevel = level.comboLevel;
            Level partnerLevel;
            merge(partnerLevel = levels[partner.owner], held, false);
            partnerLevel.timer = Math.max(level.timer, partnerLevel.timer);
        }
    }

    /**
     * Finishes a swap by exchanging kinds and ids, so the blocks stay in their grid cells while
     * Block.all follows the ids. If neither block matches, the pair slides back once with a flash
     * and completeSwap runs again to undo it; only a successful swap counts a move. Items check
     * their match first.
     */
    public static boolean completeSwap() {
        int kind = swapFirst.kind;
        swapFirst.setKind(swapSecond.kind);
        swapSecond.setKind(kind);
        int id = swapFirst.id;
        swapFirst.id = swapSecond.id;
        swapSecond.id = id;
        Block.all[swapFirst.id] = swapFirst;
        Block.all[swapSecond.id] = swapSecond;
        swapSecond.offsetX = swapSecond.offsetY = 0;
        swapFirst.offsetX = swapFirst.offsetY = 0;
        selectedBlock = swapSecond;
        boolean firstIgnited = swapFirst.isIgnited();
        boolean secondIgnited = swapSecond.isIgnited();
        boolean firstMatched;
        boolean secondMatched;
        if (swapFirst.isItem()) {
            firstMatched = swapFirst.checkMatch(false);
            secondMatched = swapSecond.checkMatch(false);
        } else {
            secondMatched = swapSecond.checkMatch(false);
            firstMatched = swapFirst.checkMatch(false);
        }
        if (firstMatched || secondMatched) {
            grabbing = false;
        }
        if (!firstMatched && !secondMatched && !swapReverting) {
            swapReverting = true;
            animateSwap();
            swapFlash = 6;
            return false;
        }
        if (!swapReverting) {
            addStat(3, 1);
        }
        if (swapReverting) {
            selectedBlock = swapFirst;
            swapReverting = false;
        }
        if (secondIgnited) {
            holdAfterSwap(swapSecond, swapFirst);
        }
        if (firstIgnited) {
            holdAfterSwap(swapFirst, swapSecond);
        }
        swapFirst = null;
        swapSecond = null;
        grabbing = false;
        return true;
    }

    /**
     * Handles play input each frame. Holding the drop key spawns blocks in the cursor's column and
     * its two neighbours once the drop timer runs out; a neighbour off the board is mirrored three
     * columns inward (column -1 becomes 2, column 8 of 8 becomes 5), and a column with a block on
     * row 0 ends the drop for this frame without setting the timer.
     */
    private static void handleInput() {
        MeteosCanvas.isKeyPressed(131072);
        boolean swapping = animateSwap();
        if (!swapReverting) {
            boolean dropHeld = MeteosCanvas.isKeyPressed(32);
            if (gameType != 1 && dropHeld && !tutorialRunning) {
                // The tone sounds on a fresh press, or on held frames while dropTaps is zero.
                // Because dropTaps cycles 1, 2, 3, 0 while held, one held frame in four sounds.
                if (!inDanger && (MeteosCanvas.frame - lastDropFrame > 2 || MeteosCanvas.frame - lastDropFrame == 1 && dropTaps == 0)) {
                    MeteosCanvas.playTone(1157627963);
                }
                if (MeteosCanvas.frame - lastDropFrame == 1) {
                    dropTaps++;
                    if (dropTaps > 3) {
                        dropTaps = 0;
                    }
                }
                if (dropTimer <= 0) {
                    for (int d = -1; d < 2; d++) {
                        int col;
                        if (!MeteosCanvas.inRange(col = cursorCol + d, 0, colCount - 1)) {
                            col += d * -3;
                        }
                        if (Block.at(0, col) != null) {
                            return;
                        }
                        Block block = spawnBlock(col, MeteosCanvas.weightedPick(colorWeights, colorCount));
                        Sprite.spawnOn(2, 5, block).frame = colorFrames[block.kind];
                        spawnCount++;
                    }
                    dropTimer = dropDelay;
                    dropDelay -= 200;
                    if (dropDelay < 400) {
                        dropDelay = 400;
                    }
                }
                lastDropFrame = MeteosCanvas.frame;
            }
            if (dropTimer > 0) {
                dropTimer = (int) (dropTimer - MeteosCanvas.tickTime);
            }
            if (!dropHeld) {
                dropDelay = 1000;
            }
            // The fire key toggles grabbing, first moving the cursor to the selection's cell.
            if (MeteosCanvas.isKeyPressed(1040) && !swapping && MeteosCanvas.softKeyMode != 1) {
                if (selectedBlock != null) {
                    cursorCol = selectedBlock.col;
                    cursorRow = selectedBlock.row;
                }
                updateSelection();
                grabbing = !grabbing;
            }
            // A selection is dropped while its Level rises or carries energy.
            if (selectedBlock != null) {
                cursorCol = selectedBlock.col;
                cursorRow = selectedBlock.row;
                Level level;
                if ((level = selectedBlock.level()).velocity < 0 || level.energy > 0L) {
                    selectedBlock = null;
                    grabbing = false;
                }
            } else {
                grabbing = false;
            }
            int dx = horizontalInput();
            int dy = verticalInput();
            if ((dx != 0 || dy != 0) && !swapping) {
                if (grabbing && !outOfMoves && selectedBlock != null && !specialRunning) {
                    moveSelected(dx, dy);
                } else {
                    moveCursor(dx, dy);
                    grabbing = false;
                }
            }
            // Fast drop follows held bit 0x20; its column is the cursor's, kept one column away
            // from both edges.
            fastDrop = (MeteosCanvas.keysHeld & 0x20) != 0 && gameType != 1;
            if (fastDrop && !inDanger && MeteosCanvas.frame % 3 >= 1) {
                fastDropColumn = cursorCol;
                if (fastDropColumn == 0) {
                    fastDropColumn = 1;
                } else if (fastDropColumn == colCount - 1) {
                    fastDropColumn = colCount - 2;
                }
                if (fastDropTone) {
                    MeteosCanvas.playTone(1157627963);
                }
            }
            // In game type 1 this key schedules a quick restart, which phase 32 runs without the
            // intro.
            if (gameType == 1 && MeteosCanvas.isKeyPressed(32768)) {
                MeteosCanvas.changeScreen(21, 0);
                quickRestart = true;
                MeteosCanvas.nextState = 4;
                MeteosCanvas.clearKeys();
            }
        }
    }

    /**
     * True only for item kinds 0 and 3, the two types stepSpecial plays.
     */
    public static boolean isTriggerItem(Block block) {
        if (block != null && block.isItem()) {
            int item;
            if ((item = block.kind & 0xff) != 3 && item != 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Places the special on row 0 in its own Level in state 68157440, with 0x2000000 added to its
     * kind.
     */
    private static Block spawnSpecial(int col, int type) {
        Block block = Block.create(-1, type | 0x2000000, 0, col);
        obtain(0, 68157440).addRun(block, false);
        return block;
    }

    /**
     * Per-frame dispatcher by phase. In play the result is checked before the update; a win waits
     * until no Level is rising, or 36 frames, while a loss ends at once. Specials step after
     * rendering.
     */
    public static void runFrame() {
        switch (phase) {
            case 2:
                update();
                // Rendering is skipped for intro frames 1 to 120.
                if (introFrame > 120 || introFrame == 0) {
                    render();
                }
                // When the intro finishes the game enters play, the tutorial may start, and play
                // time restarts at zero.
                if (updateIntro()) {
                    phase = 4;
                    if (!restartPending) {
                        startTutorial();
                    }
                    stats[0] = 0;
                    break;
                }
                introFrame++;
                break;
            case 4:
                result = checkResult();
                runTutorial();
                update();
                checkSpeedUp();
                if (0 != result) {
                    if (result == 2 || settled()) {
                        if (result == 2) {
                            MeteosCanvas.stopAll();
                        }
                        setPhase(8);
                        MeteosCanvas.dirtyMask = -1;
                    }
                    endFrame = 0;
                }
                render();
                addStat(0, (int) MeteosCanvas.frameTime);
                if (specialRunning) {
                    stepSpecial();
                }
                break;
            case 8:
                render();
                if (result == 1 && winAnimation()) {
                    onWin();
                }
                if (result == 2 && loseAnimation()) {
                    onLose();
                }
                endFrame++;
                break;
            // Deferred restart: startGame runs here after restart freed the old game; a quick
            // restart drops the start layout straight onto the ground and goes to play.
            case 32:
                MeteosCanvas.runGc();
                if (restartPending) {
                    startGame();
                    restartPending = false;
                    stats[0] = 0;
                    if (quickRestart) {
                        fillStartLayout();
                        quickRestart = false;
                        setPhase(4);
                    }
                }
                MeteosCanvas.runGc();
                break;
            default:
                break;
        }
        // When the tutorial ends the board redraws, the hint flag is saved and timing restarts; in
        // demo mode the game changes screen.
        if (tutorialEnded) {
            fullRedraw = true;
            MeteosCanvas.clearKeys();
            tutorialEnded = false;
            showCursor = true;
            tutorialAvailable = false;
            tutorialRunning = false;
            MeteosCanvas.startTime = MeteosCanvas.now();
            seenHints |= 1;
            MeteosCanvas.saveSettings(true);
            MeteosCanvas.softKeyMode = 0;
            if (demoMode) {
                demoMode = false;
                MeteosCanvas.nextState = 4;
                MeteosCanvas.saveProgress();
                MeteosCanvas.changeScreen(6, 1);
            }
        }
    }

    /**
     * Saves the record and sets rank from the par score, key 17, zero in game type 1: above twice
     * par ranks 0, below par 2, otherwise 1. Par 1000 and score 1500 give rank 1.
     */
    private static void onWin() {
        saveRecord(stage);
        int par = stageValue(stage, 17);
        if (gameType == 1) {
            par = 0;
        }
        if (score > par << 1) {
            MeteosCanvas.rank = 0;
        } else if (score < par) {
            MeteosCanvas.rank = 2;
        } else {
            MeteosCanvas.rank = 1;
        }
        // Group 0 advances through its 20 stages and raises bestStage; reaching a stage whose bit
        // is set in the mask raises bestGroup and marks an unlock. Group 1 advances and, every
        // fifth stage, saves and changes screen; otherwise it restarts straight into the next
        // stage.
        if (modeGroup() == 0) {
            if (bestStage < stage + 1) {
                bestStage = stage + 1;
            }
            if (stage < 19) {
                stage++;
            } else {
                newUnlock = true;
                if (!MeteosCanvas.allCleared) {
                    MeteosCanvas.showCongrats = true;
                    MeteosCanvas.allCleared = true;
                }
            }
            if ((1 << stage & 0x14a529) != 0) {
                if (bestGroup < MeteosCanvas.stageGroupOf(stage)) {
                    bestGroup = MeteosCanvas.stageGroupOf(stage);
                }
                newUnlock = true;
            }
            MeteosCanvas.changeScreen(22, 0);
        } else if (modeGroup() == 1) {
            stage++;
            rankStage = stage;
            if (rankStage > 39) {
                rankStage = 39;
            }
            if (bestRankStage < rankStage) {
                bestRankStage = rankStage;
            }
            if ((stage - 20) % 5 == 0) {
                MeteosCanvas.saveProgress();
                MeteosCanvas.stopAll();
                MeteosCanvas.changeScreen(4, 0);
            } else {
                selectStage(stage);
                restart();
            }
        }
        MeteosCanvas.saveSettings(true);
    }

    /**
     * Group 2 losses set gameLost and go to screen 22 like a win; groups 0 and 1 go to screen 23.
     */
    private static void onLose() {
        saveRecord(stage);
        if (modeGroup() != 0 && modeGroup() != 1) {
            gameLost = true;
            MeteosCanvas.changeScreen(22, 0);
            return;
        }
        MeteosCanvas.changeScreen(23, 0);
    }

    /**
     * Lets the win wait while any Level has rising flag 0x200000, for at most 36 calls.
     */
    private static boolean settled() {
        settleWait++;
        if (settleWait > 36) {
            settleWait = 0;
            return true;
        }
        for (int slot = MeteosCanvas.lruFirst(levelPoolId); slot != -1; slot = MeteosCanvas.lruNext(levelPoolId)) {
            if ((levels[slot].state & 0x200000) == 2097152) {
                return false;
            }
        }
        settleWait = 0;
        return true;
    }

    /**
     * Command 1 forces a win. Game types 0, 3 and 5 win on reaching the target count, type 1 on
     * clearing every block. Losses come from overflow, the time limit, or the move limit once only
     * one Level is left and no special is queued.
     */
    private static int checkResult() {
        if (MeteosCanvas.hasCommand(1)) {
            MeteosCanvas.pendingCommand = 0;
            result = 1;
            return 1;
        }
        if (result != 0) {
            return result;
        }
        int type;
        if ((type = param(6)) != 0 && type != 3 && type != 5) {
            if (type == 1 && blockCount <= 0) {
                return 1;
            }
        } else if (targetCount <= stats[2]) {
            return 1;
        }
        if (overflow) {
            return 2;
        }
        // timeLimit is in seconds and stats[0] in milliseconds: a 90-second limit ends play after
        // 90000 ms.
        if (timeLimit != -1 && timeLimit * 1000 < stats[0]) {
            return 2;
        }
        int moveLimit;
        if ((moveLimit = param(5)) != -1 && moveLimit <= stats[3]) {
            outOfMoves = true;
            if (MeteosCanvas.lruSize[levelPoolId] == 1 && MeteosCanvas.lruFirst(specialQueuePoolId) == -1) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Every phase change repaints the whole screen.
     */
    private static void setPhase(int newPhase) {
        phase = newPhase;
        fullRedraw = true;
        MeteosCanvas.dirtyMask = -1;
    }

    /**
     * Intro sequence driven by introFrame, which runFrame increments after each call: up to 119
     * waits, 120 to 239 drops a start layout record every 4 frames, 240 to 251 shows the stage
     * title, and from 252 message pages stay up until the fire key. Returns true when play should
     * start.
     */
    private static boolean updateIntro() {
        if (introFrame >= 252) {
            if (modeGroup() == 2) {
                introFrame = 0;
                return true;
            }
            switch (introPage) {
                case 0:
                    {
                        String[] args = new String[2];
                        int textId = 0;
                        int titleId;
                        switch (gameType) {
                            case 0:
                                args[0] = new StringBuffer().append("").append(param(12) * 5).toString();
                                textId = 105;
                                titleId = 106;
                                break;
                            case 1:
                                {
                                    int moves = param(5);
                                    args[0] = new StringBuffer().append("").append(moves).append(" ").toString();
                                    if (moves == 1) {
                                        args[0] = new StringBuffer().append(args[0]).append(MeteosCanvas.text(95)).toString();
                                    } else {
                                        args[0] = new StringBuffer().append(args[0]).append(MeteosCanvas.text(93)).toString();
                                    }
                                    textId = 92;
                                    titleId = 108;
                                    break;
                                }
                            case 3:
                                {
                                    int seconds = param(15);
                                    args[0] = new StringBuffer().append("").append(param(12) * 5).toString();
                                    args[1] = new StringBuffer().append("").append(seconds / 60).append(" : ")
                                            .append(seconds % 60).toString();
                                    // A whole minute gets a trailing 0, so a 120-second limit
                                    // prints as 2 : 00.
                                    if (seconds % 60 == 0) {
                                        args[1] = new StringBuffer().append(args[1]).append("0").toString();
                                    }
                                    textId = 104;
                                    titleId = 107;
                                    break;
                                }
                            default:
                                titleId = -1;
                                break;
                        }
                        drawMessage(titleId, MeteosCanvas.formatText(textId, args), 0);
                        break;
                    }
                case 1:
                    if (showHints) {
                        drawMessage(109, MeteosCanvas.text(71), 1);
                        break;
                    }
                    introFrame = 0;
                    introPage = 0;
                    return true;
                case 2:
                    if (showHints) {
                        int hint;
                        // Key 13 packs the hint: bits 13 and up pick the title, bit 0x1000 shows
                        // text 72 plus the low nibble with a picture, otherwise the low 10 bits
                        // are the text id.
                        int titleOffset = (hint = param(13) & 0xffff) >> 13;
                        if ((hint & 0x1000) != 0) {
                            drawMessage(110 + titleOffset, MeteosCanvas.text(72 + (hint & 0xf)), 2);
                            BitmapFont.sheets[4 + (hint & 0xf)].drawAnimated(0, 20, 54);
                            break;
                        }
                        drawMessage(110 + titleOffset, MeteosCanvas.text(hint & 0x3ff), 1);
                        break;
                    }
                    introFrame = 0;
                    introPage = 0;
                    return true;
                case 3:
                    drawMessage(-1, MeteosCanvas.text(136), 1);
                    break;
                default:
                    break;
            }
            // The fire key moves through the pages: a hint page follows when key 13 is set and the
            // stage's seenHints bit is clear, stage 2 adds a prompt page while showPrompt is set,
            // and page 2 or 3 ends the intro.
            if (MeteosCanvas.isKeyPressed(1040)) {
                fullRedraw = true;
                if (introPage == 0) {
                    if (stage == 3 && (seenHints & 8) == 0 && introFrame == 252) {
                        introPage = 1;
                    } else if (param(13) != -1 && (seenHints & 1 << stage) == 0) {
                        introFrame--;
                        MeteosCanvas.saveSettings(true);
                        introPage = 2;
                    } else {
                        if (stage != 2 || !showPrompt) {
                            introFrame = 0;
                            introPage = 0;
                            return true;
                        }
                        showPrompt = false;
                        introPage = 3;
                    }
                } else if (introPage == 1) {
                    introPage = 2;
                } else if (introPage >= 2) {
                    showPrompt = true;
                    introFrame = 0;
                    introPage = 0;
                    return true;
                }
            } else {
                // Without a key the decrement cancels runFrame's increment, holding the page on
                // screen.
                introFrame--;
            }
        } else if (introFrame >= 240) {
            if (demoMode) {
                introFrame = 0;
                return true;
            }
            if (modeGroup() == 0) {
                fullRedraw = true;
                String title = MeteosCanvas.stageTitle;
                int textId;
                if (stage == 1) {
                    textId = 106;
                } else {
                    textId = 106 + MeteosCanvas.stageInGroup(stage);
                }
                MeteosCanvas.drawString(title, 64, 47, 16777215, 805306880);
                MeteosCanvas.drawText(textId, 64, 58, 16777215, 805306880);
            }
            if (introFrame != 251 && MeteosCanvas.isKeyPressed(1040)) {}
        } else if (introFrame >= 120) {
            // Each layout record spawns as a row on row 0 falling at the fixed intro speed; once
            // all are spawned the sequence jumps to the title frames.
            if (startLayout != null && layoutPos < startLayout.length) {
                if ((introFrame - 120) % 4 == 0) {
                    byte first = startLayout[layoutPos];
                    int count = startLayout[layoutPos + 1] - first;
                    spawnRow(0, startLayout, layoutPos, 202375168);
                    layoutPos += count + 2;
                }
            } else {
                if (demoMode) {
                    introFrame = 0;
                    return true;
                }
                introFrame = 239;
            }
        } else if (introFrame == 0) {
            if (demoMode) {
                introFrame = 120;
            } else if (MeteosCanvas.options[1] == 0 && modeGroup() == 0) {
                MeteosCanvas.saveSettings(true);
            } else {
                introFrame = 119;
            }
        } else if (introFrame > 0) {
            fullRedraw = true;
            introFrame = 119;
        }
        return false;
    }

    /**
     * Draws a message box; the styles fall through, so 2 sets left-aligned text at x 40 plus the
     * warm colours of style 1, and 0 keeps the default colours. Without a title the text moves up
     * 6 pixels.
     */
    private static void drawMessage(int titleId, String text, int style) {
        MeteosCanvas.graphics.setClip(0, 0, 128, 128);
        int lineColor = 27540;
        int boxColor = 8712183;
        int innerColor = 6928328;
        int textX = 64;
        int textY = 62;
        BitmapFont.setAnchor(8704);
        switch (style) {
            case 2:
                textX = 40;
                BitmapFont.setAnchor(8448);
            case 1:
                lineColor = 16763486;
                boxColor = 16754342;
                innerColor = 16769007;
            case 0:
                {
                    MeteosCanvas.graphics.setColor(lineColor);
                    MeteosCanvas.graphics.drawLine(0, 21, 128, 21);
                    MeteosCanvas.graphics.drawLine(0, 84, 128, 84);
                    if (titleId == -1) {
                        textY -= 6;
                    }
                    MeteosCanvas.fillRect(0, 22, 128, 62, boxColor);
                    MeteosCanvas.fillRect(9, 24, 110, 58, innerColor);
                    BitmapFont.drawText(MeteosCanvas.wrapText(text), -1, textX, textY);
                    break;
                }
            default:
                break;
        }
        if (titleId != -1) {
            BitmapFont.setAnchor(515);
            BitmapFont.drawString(MeteosCanvas.strings, titleId, 64, 27);
        }
        MeteosCanvas.drawSoftKeys(87, 87, 3);
    }

    /**
     * Win sequence by endFrame: frame 0 jumps to 47 with a sound; from 48, every third frame
     * clears the next two non-empty rows from the top with sprites on alternate blocks, each
     * skipped empty row costing three frames and the bottom jumping to 183; from 184 a banner
     * shows, and the sequence ends at frame 208.
     */
    private static boolean winAnimation() {
        MeteosCanvas.dirtyMask = -1;
        MeteosCanvas.paintMode = 32;
        if (endFrame >= 184) {
            BitmapFont.setAnchor(512);
            MeteosCanvas.fillRect(0, 43, 128, 26, 4864388);
            MeteosCanvas.setClip(0, 43, 128, 26);
            BitmapFont.drawString(MeteosCanvas.strings, 129, 64, 47);
            MeteosCanvas.drawText(130, 64, 57, 16756017, 1342177792);
            if (endFrame >= 208) {
                endFrame = 0;
                return true;
            }
        } else if (endFrame >= 48) {
            int elapsed;
            if ((elapsed = endFrame - 48) % 3 == 0) {
                int rowsDone = 0;
                int alternate = 0;
                int row = elapsed / 3;
                while (rowsDone < 2) {
                    int found = 0;
                    for (int col = 0; col < colCount; col++) {
                        Block block;
                        if ((block = Block.at(row, col)) != null) {
                            if (alternate == 0) {
                                Sprite.spawn(2, 7, block.screenX() + MeteosCanvas.random(-2, 2), block.screenY() + MeteosCanvas.random(-2, 2));
                                alternate = 1;
                            } else {
                                alternate = 0;
                            }
                            removeBlock(block);
                            found = 1;
                        } else {
                            alternate = 0;
                        }
                    }
                    if (found != 0) {
                        rowsDone++;
                    }
                    if (rowsDone < 2) {
                        row++;
                        endFrame += 3;
                        if (row >= 12) {
                            endFrame = 183;
                            return false;
                        }
                    }
                }
                return false;
            }
        } else if (endFrame >= 0) {
            endFrame = 47;
            MeteosCanvas.playSound(2);
        }
        return false;
    }

    /**
     * Scans the column from row 11 upward, counting blocks, and gives the lowest block not yet
     * converted kind 16777472, putting its Level in state 68157440; ignited blocks with bit 0x100
     * set count as converted and are skipped.
     */
    private static boolean igniteColumnTop(int col) {
        for (int row = 11; row >= 0; row--) {
            Block block;
            if ((block = Block.at(row, col)) != null) {
                countedBlocks++;
            }
            if (block != null && (!block.isIgnited() || (block.kind & 0x100) != 256)) {
                block.setKind(16777472);
                block.level().state = 68157440;
                return true;
            }
        }
        return false;
    }

    /**
     * Loss sequence by endFrame: until 32 the ground columns reaching dangerRow blink by unlinking
     * their cells, hidden in the first six of every twelve frames except frame 31; 33 to 58
     * convert blocks in those columns every other frame; 59 to 88 convert one block per column
     * every other frame until all blocks are counted; 89 to 113 show a banner.
     */
    private static boolean loseAnimation() {
        if (endFrame >= 89) {
            MeteosCanvas.fillRect(0, 43, 128, 26, 3355545);
            MeteosCanvas.setClip(0, 43, 128, 26);
            BitmapFont.setAnchor(512);
            BitmapFont.drawString(MeteosCanvas.strings, 131, 64, 47);
            MeteosCanvas.drawText(132, 64, 57, 15686193, 1342177792);
            if (endFrame > 113) {
                endFrame = 0;
                return true;
            }
            if (endFrame == 89) {
                MeteosCanvas.playSound(6);
            }
        } else if (endFrame >= 59) {
            if (endFrame == 59) {
                MeteosCanvas.playSound(1);
            }
            countedBlocks = 0;
            if (endFrame % 2 == 0) {
                for (int col = 0; col < colCount; col++) {
                    igniteColumnTop(col);
                }
            }
            if (countedBlocks >= blockCount) {
                endFrame = 88;
            }
        } else if (endFrame >= 33) {
            if (endFrame == 33) {
                MeteosCanvas.playSound(1);
            }
            if ((endFrame - 48) % 2 == 0) {
                for (int col = 0; col < colCount; col++) {
                    Block block;
                    if ((block = Block.at(dangerRow, col)) != null && block.owner == groundLevel.index) {
                        igniteColumnTop(col);
                    }
                }
            }
        } else if (endFrame >= 0) {
            int hidden = endFrame % 12 < 6 && endFrame != 31 ? 1 : 0;
            int found = 0;
            for (int col = 0; col < colCount; col++) {
                Block block;
                if ((block = Block.at(dangerRow, col)) != null && block.owner == groundLevel.index) {
                    found = 1;
                    if (hidden == 0) {
                        groundLevel.cells[col] = block;
                        // A shown column is relinked as one ground run from this block down to row
                        // 11.
                        block.length = 12 - block.row;
                    } else {
                        groundLevel.cells[col] = null;
                    }
                }
            }
            if (found == 0) {
                endFrame = 58;
            }
        }
        return false;
    }

    /**
     * Adds points by the category in the upper bits of type: 0x10000 adds amount as is, 0x30000
     * scores a cleared block with a chain bonus, 0x50000 pays amount * combo * 100 with combo
     * capped at 10 (3 at combo 2 gives 600), and 0x70000 pays amount * 100 + 5000. The score stops
     * at 999999.
     */
    public static void addScore(int amount, int type) {
        int category = type & ~0xffff;
        int combo = type & 0xffff;
        int points = 0;
        switch (category) {
            case 65536:
                points = amount;
                break;
            case 196608:
                {
                    // Clears within one second of the previous one continue the chain: 10 points
                    // while the count is below 30, exactly 320 at 30, 20 below 60, 630 at 60 and
                    // 30 beyond. An ignited block (amount 1) adds 10, others 20, and every 360th
                    // clear adds 1000.
                    long now;
                    if ((now = MeteosCanvas.now()) - lastClearTime <= 1000L) {
                        if (chainCount < 30) {
                            points += 10;
                        } else if (chainCount == 30) {
                            points = 320;
                        } else if (chainCount < 60) {
                            points += 20;
                        } else if (chainCount == 60) {
                            points = 630;
                        } else if (chainCount > 60) {
                            points += 30;
                        }
                        chainCount++;
                    } else {
                        chainCount = 0;
                        points += 10;
                    }
                    lastClearTime = now;
                    if (amount == 1) {
                        points += 10;
                    } else {
                        points += 20;
                    }
                    clearedTotal++;
                    if (clearedTotal % 360 == 0) {
                        points += 1000;
                    }
                    break;
                }
            case 327680:
                if (combo < 10) {
                    points = amount * combo * 100;
                    break;
                }
                points = amount * 10 * 100;
                break;
            case 458752:
                points = amount * 100 + 5000;
                break;
            default:
                points = 0;
                break;
        }
        if (points > 0) {
            addStat(1, points);
            score += points;
            if (score > 999999) {
                score = 999999;
            }
            // In group 0 the record flash starts once, when the score first passes the stored
            // best.
            if (!recordShown && recordFlash <= 0 && modeGroup() == 0 && score > getRecord(stage, 4)) {
                recordFlash = 84;
                recordShown = true;
            }
            MeteosCanvas.scoreFlash = 1000;
        }
    }

    /**
     * Starts the scripted tutorial on stage 0 of group 0; tutorialData begins with a little-endian
     * 16-bit length, so bytes 0x34 and 0x01 give 308 script bytes.
     */
    private static void startTutorial() {
        if (stage == 0 && tutorialAvailable && modeGroup() == 0) {
            tutorialAvailable = false;
            int length;
            if ((length = (tutorialData[0] & 0xff) + (tutorialData[1] & 0xff) * 256) > 0) {
                tutorialAvailable = true;
                tutorialRunning = true;
                tutorialScript = new byte[length];
                System.arraycopy(tutorialData, 2, tutorialScript, 0, length);
                highlights = new byte[8];
                highlights[0] = -1;
                tutorialSprites = new Sprite[8];
            }
            scriptPos = 0;
            pendingKeys = 0;
            MeteosCanvas.setHint(-1, 0);
            if (demoMode) {
                MeteosCanvas.setMenu(34, -1);
            }
        }
    }

    /**
     * Cursor top edge in pixels, following a selected block's slide offset.
     */
    private static int cursorY() {
        int y = cursorRow * 10 + 8;
        if (selectedBlock != null) {
            y = selectedBlock.row * 10 + 8 + selectedBlock.offsetY;
        }
        return y;
    }

    /**
     * Row of the n-th occupied cell from the top of a column, counting from 1, or -1 if the column
     * has fewer.
     */
    private static int nthRow(int col, int n) {
        int count = 0;
        for (int row = 0; row < 12; row++) {
            if (Block.at(row, col) != null && ++count == n) {
                return row;
            }
        }
        return -1;
    }

    /**
     * Draws up to seven highlight entries until the -1 end marker; an entry naming a missing cell
     * stops the pass.
     */
    private static void drawHighlights() {
        if (highlights != null && tutorialRunning) {
            byte entry;
            for (int i = 0; i < 7 && (entry = highlights[i]) != -1; i++) {
                int col;
                int row = nthRow(col = entry >> 4 & 0xf, entry & 0xf);
                if (col < 0 || col >= colCount || row < 0 || row >= 12) {
                    return;
                }
                Block block = Block.at(row, col);
                Block highlighted = block;
                drawBlock(block, block.offset(), true);
            }
        }
    }

    /**
     * Drops the script and highlights and removes every tutorial sprite.
     */
    public static void clearTutorial() {
        tutorialScript = null;
        highlights = null;
        if (tutorialSprites != null) {
            for (int i = 0; i < tutorialSprites.length; i++) {
                if (tutorialSprites[i] != null) {
                    tutorialSprites[i].remove();
                    tutorialSprites[i] = null;
                }
            }
            tutorialSprites = null;
        }
    }

    /**
     * Stops a running tutorial and restores the cursor and soft-key mode.
     */
    private static void stopTutorial() {
        if (tutorialRunning) {
            clearTutorial();
            showCursor = true;
            tutorialRunning = false;
            MeteosCanvas.softKeyMode = 0;
        }
    }

    /**
     * Runs tutorial commands until one waits. Each byte's low five bits are the opcode, and bit
     * 0x20 puts a new sprite on layer 1. Only opcodes 1 and 31 move scriptPos; others advance a
     * local pos, so a group that stops to wait (opcodes 9 and 10) replays from scriptPos next
     * frame. Key 262144 or the end of the script finishes the tutorial.
     */
    private static void runTutorial() {
        if (stage == 0 && tutorialRunning && modeGroup() == 0) {
            scriptFinished = scriptPos >= tutorialScript.length;
            if (!scriptFinished && !MeteosCanvas.isKeyPressed(262144)) {
                if (MeteosCanvas.isKeyPressed(131072) && !demoMode) {
                    MeteosCanvas.stopAll();
                }
                int pos = scriptPos;
                byte command;
                int opcode = (command = tutorialScript[pos]) & 0x1f;
                highlights[0] = -1;
                while (pos < tutorialScript.length) {
                    switch (opcode) {
                        // Opcode 1 waits the given number of frames, or until the fire key in
                        // soft-key mode 2.
                        case 1:
                            {
                                byte frames = tutorialScript[pos + 1];
                                waitFrames++;
                                if (frames >= waitFrames && (!MeteosCanvas.isKeyPressed(1040) || MeteosCanvas.softKeyMode != 2)) {
                                    MeteosCanvas.clearKeys();
                                    return;
                                }
                                waitFrames = 0;
                                scriptPos += 2;
                                MeteosCanvas.clearKeys();
                                break;
                            }
                        // Opcode 3 creates sprite slot n with a type and frame at the cursor,
                        // bounded to the board area.
                        case 3:
                            {
                                byte slot = tutorialScript[pos + 1];
                                byte type = tutorialScript[pos + 2];
                                byte frame = tutorialScript[pos + 3];
                                int x = cursorCol * 10 + boardLeft;
                                int y = cursorY();
                                int layer = 2;
                                if ((command & 0x20) != 0) {
                                    layer = 1;
                                }
                                tutorialSprites[slot] = Sprite.create(type, frame, layer, x, y, 2);
                                tutorialSprites[slot].setBounds(1, 17, 126, 111);
                                pos += 4;
                                break;
                            }
                        case 4:
                            {
                                byte slot = tutorialScript[pos + 1];
                                if (tutorialSprites[slot] != null) {
                                    tutorialSprites[slot].remove();
                                    tutorialSprites[slot] = null;
                                }
                                pos += 2;
                                break;
                            }
                        // Opcode 6 puts the cursor on the cell packed as column << 4 | row.
                        case 6:
                            {
                                byte cell;
                                int col = (cell = tutorialScript[pos + 1]) >> 4 & 0xf;
                                int row = cell & 0xf;
                                cursorCol = col;
                                cursorRow = row;
                                pos += 2;
                                break;
                            }
                        // Opcode 7 sets a hint and its style; a non-zero high nibble hides the
                        // cursor, and hint 255 clears the hint.
                        case 7:
                            {
                                int hint = tutorialScript[pos + 1] & 0xff;
                                int hintStyle = tutorialScript[pos + 2] & 0xf;
                                if ((tutorialScript[pos + 2] & 0xf0) == 0) {
                                    showCursor = true;
                                } else {
                                    showCursor = false;
                                }
                                if (hint == 255) {
                                    hint = -1;
                                }
                                MeteosCanvas.setHint(hint, hintStyle);
                                pos += 3;
                                break;
                            }
                        // Opcode 9 masks keysHeld with 0x2a8f and waits until the cursor sits on
                        // the n-th block of the given column.
                        case 9:
                            {
                                MeteosCanvas.keysHeld &= 0x2a8f;
                                byte cell;
                                int col;
                                int row = nthRow(col = (cell = tutorialScript[pos + 1]) >> 4 & 0xf, cell & 0xf);
                                if (cursorCol == col && cursorRow == row) {
                                    MeteosCanvas.clearKeys();
                                    pos += 2;
                                    break;
                                }
                                return;
                            }
                        // Opcode 10 waits for every key in a keyMasks entry; keys sharing a
                        // keyGroups group count together, so pressing any of them clears the whole
                        // group.
                        case 10:
                            {
                                int mask = keyMasks[tutorialScript[pos + 1]];
                                MeteosCanvas.keysHeld &= mask;
                                if (pendingKeys == 0) {
                                    pendingKeys = mask;
                                }
                                if (MeteosCanvas.isKeyPressed(pendingKeys)) {
                                    pendingKeys &= ~MeteosCanvas.keysHeld;
                                    int length = keyGroups.length;
                                    for (int i = 0; i < length; i++) {
                                        int group;
                                        if (((group = keyGroups[i]) & MeteosCanvas.keysHeld) != 0) {
                                            pendingKeys &= ~group;
                                        }
                                    }
                                    if (pendingKeys == 0) {
                                        pos += 2;
                                    }
                                    break;
                                }
                                return;
                            }
                        // Opcode 11 sets highlight slot n only on half the frames, making it
                        // blink, and ends the list after it.
                        case 11:
                            if (MeteosCanvas.frame % 4 >= 2) {
                                byte cell = tutorialScript[pos + 2];
                                byte slot = tutorialScript[pos + 1];
                                highlights[slot] = (byte) cell;
                                highlights[slot + 1] = -1;
                            }
                            pos += 3;
                            break;
                        // Opcode 31 commits the position, ending this frame's commands.
                        case 31:
                            scriptPos = pos + 1;
                            waitFrames = 0;
                            return;
                        default:
                            return;
                    }
                    // Opcodes below 8 consume this frame's key presses.
                    if (opcode < 8) {
                        MeteosCanvas.clearKeys();
                    }
                    opcode = (command = tutorialScript[pos]) & 0x1f;
                }
            } else {
                // A demo interrupted by the skip key changes screen; otherwise the tutorial is
                // cleared and runFrame finishes ending it.
                if (demoMode && !scriptFinished) {
                    MeteosCanvas.changeScreen(29, 0);
                    return;
                }
                clearTutorial();
                tutorialEnded = true;
                if (!demoMode) {
                    return;
                }
            }
        }
    }
}
