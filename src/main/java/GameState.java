/*
 * Runs one falling-gem puzzle level and keeps all of its session, save-progress and
 * tutorial-script state in static fields. Each pooled instance is a group of gem chunks that move
 * as one: for every column, a chain of chunks linked by Gem.next, each covering span cells. Every
 * frame updateFrame switches on gameState. During play it checks for a win or loss, steps the
 * tutorial script and calls tickAll, which spawns gems and runs each group through its state
 * machine, physics and collision merging. It then settles the landed groups and draws through
 * tickLevel. initStates must run after setupLevel has set columnCount, and the group pool,
 * floorGrid and column arrays it builds are shared by every later call.
 */
import javax.microedition.lcdui.Image;

public final class GameState
{
    /**
     * Pool of 64 groups; each slot's columnIndex equals its array index, and a Gem's groupIndex
     * stores the slot of the group that owns it, as set by setType.
     */
    public static GameState[] states;
    /**
     * Handle for the slot allocator that tracks which entries of states are in use; the
     * firstSlot/nextSlot loops walk it, and it stays -1 until initStates runs.
     */
    public static int groupHeap = -1;
    /**
     * Group slot numbers queued through dropQueue by mergeInto; updateStates reads them back to
     * split and settle every group that landed this frame.
     */
    public static byte[] dropColumns;
    public static int dropQueue = -1;
    /**
     * Flat triples of Gem.pool indices (first cell, last cell, extra gem or -1) read by
     * flushPending; pendingCount says how many triples are filled, so 96 bytes hold at most 32.
     */
    public static byte[] scratchBytes;
    public static int pendingCount;
    /**
     * Gems addressed by freeQueue slot numbers; pickActive takes the first one that is still
     * active as activeGem for the step-by-step effect in stepActive.
     */
    public static Gem[] spareTiles;
    public static int freeQueue = -1;
    /**
     * Number of board columns, taken from levelConfig[0] in setupLevel; the per-column arrays of
     * every group and the height arrays are sized from it.
     */
    public static int columnCount;
    public static short[][] speedTables;
    public static byte[][] levelConfigs;
    public static short[] levelWidths;
    public static byte[][] levelColumns;
    public static byte[] kindColors;
    public static short[][] colorWeights;
    /**
     * Per-level short table. Entries 0 to 2 (by lives) give the wait-hold time, 3 gives
     * lockFrames, 4 the hurry spawn factor, 5, 10 and 11 drive accrueEnergy, 12 and 13 give hurry
     * speed caps, and 14 to 19 give speed caps by lives.
     */
    public static short[] speedTable;
    public static byte[] levelConfig;
    public static int levelSeed;
    public static int roundIndex;
    public static boolean isPaused = false;
    public static boolean isReplay = false;
    public static int replayLevel;
    public static int fallStepX;
    public static int fallStepY;
    /**
     * Milliseconds of energy release already spent by physics; the release curve is evaluated at
     * this time, and it is reset to 0 once the stored energy runs out.
     */
    public int columnTicks;
    public static boolean isHurry;
    public static int focusColumn;
    /**
     * Per column, the first chunk of this group's chain. Chunks are kept ordered by ascending row
     * by insertSorted, and each covers rows row through row+span-1.
     */
    public Gem[] columnTops;
    /**
     * Column range the group occupies. resetColumn sets it to 64 and -1 so that the first addGem
     * narrows both; loops over minColumn..maxColumn therefore do nothing for an empty group.
     */
    public int minColumn;
    public int maxColumn;
    public int columnIndex;
    /**
     * Sub-row position in 1/256-pixel units; one 10-pixel row is 2560 units, so scrollOffset >> 8
     * is the pixel offset added when drawing.
     */
    public int scrollOffset;
    public int tileCount;
    /**
     * Packed state code compared against whole constants. physics, absorb and allSettled also test
     * single bits of it (0x100000, 0x200000, 0x400000, 0x800000, 0x1000000).
     */
    public int stateFlags;
    public int holdTimer;
    public static int lockFrames;
    public int mergeCount;
    /**
     * Signed speed in the same 1/256-pixel scale; positive moves toward higher rows (down the
     * board), and physics makes it negative when stored energy launches the group upward.
     */
    public int velocity;
    /**
     * Displacement to apply this frame, in scrollOffset units. physics sets it, findMerge spends
     * it up to a contact, and resolveMoves turns the remainder into whole-row shifts.
     */
    public int pendingMove;
    /**
     * Group that holds every resting gem. It spans all columns and is never released by tickAll
     * even when empty; mergeInto into it knocks unsupported chunks loose again through
     * flushColumn.
     */
    public static GameState floorGrid;
    public boolean isActive;
    public Gem[] columnHeads;
    public short[] columnWeights;
    public byte[] columnCounts;
    public boolean isLanded;
    public boolean needsRebuild;
    /**
     * Energy budget that physics turns into upward speed. splitColumns adds to it, removeGem and
     * shareEnergy divide it between pieces, and updateStateMachine trims it after a lock.
     */
    public long accumulated;
    public int stackDepth;
    public long energy;
    /**
     * Per-column heights, all set to 12 by initStates. seedFloor places each column's seed gem at
     * height-1, tickColumns warns when a height is 1+warnRow or less, and pickSpawnColumn weights
     * columns by the height squared.
     */
    public static byte[] columnHeights;
    public static int boardLeft;
    public static int boardRight;
    public static int boardWidth;
    public static int shakeTimer;
    public static boolean boardFull;
    public static int gemCount;
    public static int clearedCount;
    public static boolean gameCompleted;
    public static int[] stats;
    public static byte[] bitfield;
    public static int storedScore;
    public static boolean resumePending;
    public static int worldIndex;
    public static int stageIndex;
    public static int saveLevel;
    public static int currentLevel;
    public static int progressFlags;
    public static int levelIndex;
    public static int levelKind;
    public static byte[] demoScript;
    public static int demoPos;
    public static boolean levelStarted;
    public static boolean restartPending;
    public static int unlockedLevel;
    public static int maxLevel;
    public static int progressBits;
    public static int progressMask;
    public static int unlockedWorld;
    public static int lives;
    public static byte[] levelStepTable;
    public static short[] levelStepTable2;
    public static int speedStep;
    public static short[][] rowTargets;
    public static int slideX;
    public static int slideY;
    public static int slideFlag;
    public static Image tileImage;
    public static boolean needsRedraw;
    public static int warnRow;
    /**
     * Topmost fallRow drawn per column in the previous frame and in this one. drawColumns compares
     * the two to repaint background over rows that became empty, then resets curHeights to 12.
     */
    static int[] prevHeights;
    static int[] curHeights;
    public static boolean isSettling;
    public static boolean hasWarning;
    public int lastTick;
    public static int pendingSound;
    public static int clearMask;
    public static Gem activeGem;
    public static int actionStep;
    public static int actionType;
    public static boolean hasActive;
    public boolean isSettled;
    /**
     * Divisor for the energy release curve in physics, set to levelConfig[2] squared times 20000
     * by loadLevelData; a larger value makes stored energy drain more slowly.
     */
    private static long energyScale;
    public static int colorCount;
    public int lockTimer;
    public static int lastCheck;
    public static Gem foundTile;
    public static Gem prevTile;
    public static int[] cachedSprites;
    public static short[] sumTable;
    public static short[] weightTable;
    public static boolean spawnReady;
    public static int bonusCounter;
    public static byte[] bonusColumns;
    public static int bonusCount;
    public static int bonusTicks;
    public static int bonusSecs;
    public static int bonusHits;
    public static int spawnMeter;
    public static boolean isMerging;
    public static int spawnInterval;
    public static boolean allowInput;
    public static int cursorRow;
    public static int cursorColumn;
    public static Gem selectedGem;
    public static boolean selectMode;
    public static int moveRepeat;
    public static int moveDir;
    public static Gem swapFirst;
    public static Gem swapSecond;
    public static boolean swapBlocked;
    public static int swapCooldown;
    public static boolean targetNear;
    public static int spawnDelay;
    public static int spawnTimer;
    public static int lastSpawnTick;
    public static int spawnPhase;
    public static int gameState;
    public static int savedState;
    public static int levelResult;
    public static int idleTicks;
    public static boolean skipCheck;
    public static int goalScore;
    public static int timeLimit;
    public static int dangerColumn;
    public static int menuTimer;
    public static int animTimer;
    public static Effect pendingSprite;
    public static int animOffset;
    public static int totalScore;
    public static boolean newBest;
    public static int bonusTimer;
    public static boolean bonusShown;
    public static int eventCount;
    public static int comboCount;
    public static long lastEventTime;
    public static int pendingColumn;
    public static int pendingKind;
    public static boolean tutorialPending;
    public static Effect[] scriptPatterns;
    public static byte[] scriptSlots;
    public static int[] keyMaskA;
    public static int[] keyMaskB;
    public static byte[] embeddedScript;
    public static byte[] scriptBytes;
    public static boolean inScript;
    public static int scriptPos;
    public static int scriptMask;
    public static int scriptWait;
    public static boolean scriptDone;
    public static boolean scriptEnded;
    public static boolean hasMatches;
    public static boolean forceFall;
    public static boolean secondBonus;
    public static boolean endReached;
    /** Set once the story difficulty has been chosen; saved as record byte 17. */
    public static boolean finished;

    static
    {
        byte[] introRow = {0, 7, 1, 2, 2, 2, 1, 2, 2};
        byte[][] pairRows = {{6, 7, 2}, {6, 7, 2}};
        byte[][] pairRowsAlt = {{0, 1, 2}, {0, 1, 2}};
        int[][] longRows = {{0, 9, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1}, {0, 9, 2, 3, 1, 2, 3, 1, 2, 3, 2, 2}};
        int[][] tripleRows = {{0, 4, 2, 3, 1, 2, 2}, {0, 4, 2, 3, 1, 3, 3}, {0, 4, 1, 2, 16777216, 16777216, 16777216}};
        int[][] tripleRowsAlt = {{5, 9, 3, 2, 1, 2, 3}, {5, 9, 2, 3, 1, 2, 3}, {5, 9, 1, 2, 16777216, 16777216, 16777216}};
        byte[][] stairRows = {{0, 5, 1, 2, 3, 2, 1}, {0, 7, 2, 1, -1, 2, 4, 2, 1}, {0, 7, 1, 2, 1, 3, 3, 1, 2},
                {0, 7, 2, 1, 2, 1, 1, 2, 2}, {4, 5, 2}, {4, 5, 1}, {4, 7, 1, 2, 1}};
        byte[][] stairRowsAlt = {{0, 5, 1, 2, 3, 2, 1}, {5, 7, 1, 4}, {0, 5, 1, 2, 3, 2, 1}, {0, 7, 3, 1, -1, 2, 4, 2, 1},
                {5, 6, 3}, {0, 7, 1, 1, 2, 1, 1, 2, 2}, {5, 6, 2}, {5, 6, 1}, {4, 7, 1, 2, 1}};
        byte[][] towerRows = {{0, 6, 0, 0, 0, 1, 0, 2}, {0, 8, 0, 0, 2, 2, 0, 3, 0, 3}, {0, 10, 0, 1, 4, 4, 0, 3, 0, 4, 0, 1},
                {0, 10, 6, 1, 4, 1, 0, 3, 0, 3, 3, 4}, {0, 10, 6, 1, 3, 4, 3, 4, 0, 3, 1, 1},
                {0, 10, 1, 3, 1, 3, 4, 2, 0, 3, 4, 1}, {0, 10, 6, 6, 6, 1, 3, 2, 1, 3, 3, 2},
                {0, 10, 0, 0, 2, 2, 6, 3, 6, 3, 6, 3}, {0, 10, 0, 0, 3, 3, 4, 0, 1, 6, 1, 1},
                {0, 10, 0, 0, 6, 6, 6, 0, 0, 0, 6, 6}, {0, 10, 0, 0, 0, 0, 0, 0, 0, 6, 3, 3}};
        byte[][] mixedRows = {{0, 7, 2, 1, 2, 2, 4, 2, 1}, {0, 7, 1, 2, 1, 3, 3, 1, 2}, {0, 7, 2, 1, 2, 4, 4, 1, 1},
                {0, 7, 1, 1, 2, 3, 3, 2, -3}, {0, 7, 3, 2, 1, 3, 1, 5, 2}, {0, 7, 2, 2, 3, 5, 5, 2, 1},
                {0, 7, 3, 3, 1, 1, 3, 2, 2}};
        byte[] packedRows = {0, 8, 2, 1, -1, 2, 1, 2, 2, 3, 3, 8, 2, 1, 3, 2, 2, 3, 8, 3, 4, 1, 3, 3, 3, 8, 2, 4, 2, -1, 1, 4,
                5, 2};
        (new byte[1][])[0] = new byte[]{5, 6, -1};
        int[][] zigzagRows = {{0, 5, 1, 0, 1, 0, 2, 2}, {0, 6, 4, 1, 4, 1, 1, 3, 1}, {0, 6, 1, 3, 2, 2, 0, 3, 0},
                {0, 6, 2, 1, 3, 1, 1, 2, 3}};
        int[][] flatRows = {{2, 2, 2}, {2, 2, 2}};
        int[][] edgeRows = {{6, 6, 1}, {6, 6, 3}, {6, 6, 4}};
        int[][] edgeRowsAlt = {{5, 5, 1}, {5, 5, 3}, {5, 5, 2}, {5, 5, 1}};
        int[][] gapRows = {{3, 5, 1, 1, 3}, {3, 5, 1, 3, 1}};
        int[][] linkRows = {{2, 7, 2, 2, 0, 3, 0, 2}, {0, 1, 33554434, 1}};
        int[][] pillarRows = {{5, 6, 2, 2}, {5, 6, 1, 1}, {6, 6, 1}, {5, 6, 2, 2}, {5, 6, 1, 1}, {5, 5, 2}, {5, 6, 1, 1}};
        int[][] pillarRowsAlt = {{5, 6, 2, 2}, {5, 6, 1, 1}, {5, 7, 2, 2, 16777216}};
        int[][] wideRows = {{8, 9, 2, 2}, {8, 9, 1, 1}, {8, 9, 2, 2}};
        int[][] stepRows = {{4, 6, 2, 2, 1}, {4, 6, 1, 1, 2}, {4, 6, 2, 1, 3}};
        int[][] slopeRows = {{3, 7, 1, 2, 2, 1, 1}, {3, 7, 2, 1, 1, 2, 1}, {3, 7, 2, 2, 1, 2, 2}};
        // Per-session defaults. The remaining tables set below are read later: keyMaskA/B by
        // script opcode 10, embeddedScript by setupScript, rowTargets by advanceSpeed.
        resumePending = false;
        levelStarted = false;
        progressMask = 4814;
        lives = 1;
        // Rows of clear-count thresholds. getConfig(11) picks a row, and advanceSpeed moves
        // speedStep forward each time stats[2] passes the next entry; the row length is also the
        // number of interpolation steps in rebuildSpeedTable.
        rowTargets = new short[][]{{15}, {22, 26, 29}, {20, 32, 38}, {20, 35, 43}, {15, 30}, {20, 50}, {20, 40, 60, 80},
                {15, 40, 70, 100}, {20, 40, 60, 90, 120, 140}, {20, 50, 75, 100, 125, 155}, {30, 60, 90, 135, 170},
                {30, 60, 100, 120, 160, 190}, {30, 70, 120, 160, 190, 200}, {30, 60, 90, 120, 150, 185, 225},
                {30, 60, 100, 140, 180, 210, 245}, {40, 85, 125, 165, 205, 250}, {35, 80, 120, 160, 200, 240, 260},
                {20, 50, 75}, {15, 40, 70, 100, 120}, {35, 80, 120, 160, 200, 240, 260, 280}};
        needsRedraw = true;
        int[] colorSeeds = {2188, 89149, 7865242, 224156, 4465066, 2646825, 16543, 6819330};
        isSettling = false;
        pendingSound = -1;
        actionType = -1;
        isMerging = false;
        allowInput = true;
        spawnDelay = 1000;
        lastSpawnTick = 0;
        spawnPhase = 0;
        byte[] offsetTable = {127, 0, -121, 0, 86, 0, -46, 0, 16, 0, 0, 0, -6, 0, 5, 0, 4, 0, -5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -15, 0, -8, 0, -26, 0, -28, 0, -53, 0, -45, 0, -127,
                0, -59};
        newBest = false;
        lastEventTime = 0L;
        pendingKind = -1;
        tutorialPending = false;
        keyMaskA = new int[]{8200, 1040, 516, 2049};
        keyMaskB = new int[]{516, 2049, 130, 8200, 1040};
        // Tutorial script image: the first two bytes give the payload length low byte first, and
        // setupScript copies the bytes after them into scriptBytes for stepScript.
        embeddedScript = new byte[]{-60, 0, 7, 89, 17, 6, 55, 31, 10, 1, 31, 7, 90, 17, 31, 10, 1, 31, 7, -1, 0, 31, 11, 0, 50, 9,
                50, 31, 7, 91, 1, 31, 10, 1, 31, 7, -1, 0, 31, 3, 0, 22, 4, 31, 10, 1, 31, 4, 0, 31, 7, 92, 1, 31, 10,
                1, 31, 7, -1, 0, 31, 35, 0, 22, 3, 31, 10, 0, 31, 4, 0, 31, 1, 24, 31, 7, 93, 17, 6, 58, 31, 10, 1, 31,
                7, -1, 0, 31, 11, 0, 18, 9, 18, 31, 3, 0, 22, 4, 31, 10, 1, 31, 4, 0, 31, 35, 0, 22, 1, 31, 10, 2, 31,
                4, 0, 31, 1, 24, 31, 7, 94, 17, 6, 9, 31, 10, 1, 31, 7, -1, 0, 31, 11, 0, 17, 9, 17, 31, 3, 0, 22, 4,
                31, 10, 1, 31, 4, 0, 35, 0, 22, 2, 31, 10, 3, 31, 4, 0, 31, 1, 6, 11, 0, 18, 9, 18, 31, 3, 0, 22, 4, 31,
                10, 1, 31, 4, 0, 35, 0, 22, 1, 31, 10, 2, 31, 4, 0, 31, 1, 36, 31, 7, 106, 1, 31, 10, 1, 31};
        inScript = false;
        scriptDone = false;
        scriptEnded = false;
    }

    /**
     * Maps the -1 "no group" index to null, so addGem can look up the previous owner of a freshly
     * created gem without indexing states with -1.
     */
    private static GameState stateAt(int index)
    {
        if (-1 == index) {
            return null;
        }
        return states[index];
    }

    /**
     * Builds the group pool and the per-column arrays. It has to run after setupLevel because
     * every array length comes from columnCount; startGame keeps that order.
     */
    private static void initStates()
    {
        GameCanvas.collectGarbage();
        states = new GameState[64];
        for (int i = 0; i < 64; i++) {
            states[i] = new GameState();
            states[i].columnIndex = i;
            states[i].columnTops = new Gem[columnCount];
            states[i].columnHeads = new Gem[columnCount];
            states[i].columnWeights = new short[columnCount];
            states[i].columnCounts = new byte[columnCount];
        }
        // Each pool handle is created with the size of the array it indexes (64 groups, 32 drop
        // entries, 32 spare tiles) and handed straight to releasePool before first use.
        groupHeap = GameCanvas.allocHeap(64);
        GameCanvas.resetHeap(groupHeap);

        dropColumns = new byte[32];
        dropQueue = GameCanvas.allocHeap(32);
        GameCanvas.resetHeap(dropQueue);

        spareTiles = new Gem[32];
        freeQueue = GameCanvas.allocHeap(32);
        GameCanvas.resetHeap(freeQueue);

        // The floor group is allocated first and widened to every column, so that loops over its
        // minColumn..maxColumn visit the whole board even while it holds no gems.
        floorGrid = allocState(0, 1);
        floorGrid.minColumn = 0;

        floorGrid.maxColumn = columnCount - 1;
        columnHeights = new byte[columnCount];
        for (int i = 0; i < columnCount; i++) {
            columnHeights[i] = 12;
        }

        cachedSprites = new int[columnCount];
        scratchBytes = new byte[96];
        pendingCount = 0;
        selectedGem = null;
        prevHeights = new int[columnCount];
        curHeights = new int[columnCount];
        // Both height arrays start at 12, one past the last row, so the first drawColumns compares
        // equal values and repaints nothing.
        for (int i = 0; i < columnCount; i++) {
            curHeights[i] = 12;
            prevHeights[i] = 12;
        }
    }

    /**
     * Drops the references that initStates and startGame created. The groupHeap and queue handles
     * and sumTable are left as they are; the next startGame rebuilds the arrays.
     */
    private static void releaseStates()
    {
        states = null;
        dropColumns = null;
        spareTiles = null;
        columnHeights = null;
        cachedSprites = null;
        stats = null;
        bonusColumns = null;
        scratchBytes = null;
    }

    /**
     * Clears the session, then drops the board images and gem sprite sheets before collecting
     * garbage, so they must be loaded again before another level is drawn.
     */
    public static void unloadAll()
    {
        resetSession();
        Gem.graphics = null;
        Gem.image = null;
        Gem.spareImage = null;
        tileImage = null;
        GameCanvas.iconImages[0] = null;
        GameCanvas.iconImages[1] = null;
        GameCanvas.buttonImages[0] = null;
        GameCanvas.buttonImages[1] = null;
        GameCanvas.collectGarbage();
    }

    /**
     * Loads the level tables and centres the board on the 128-pixel-wide screen at 10 pixels per
     * column; for example 8 columns give boardWidth 80, boardLeft 24 and boardRight 104.
     */
    private static void setupLevel(int level)
    {
        loadLevelData(level);
        lockFrames = speedTable[3] + 3;
        columnCount = levelConfig[0];
        boardLeft = (128 - columnCount * 10) / 2;
        boardWidth = columnCount * 10;
        boardRight = boardLeft + boardWidth;
        kindColors = levelColumns[level];
    }

    private static void loadLevelData(int level)
    {
        levelConfig = levelConfigs[level];
        speedTable = speedTables[level];
        lockFrames = speedTable[3] + 3;
        // Computed in int arithmetic and only then widened to long; for levelConfig[2] = 3 the
        // scale is 3*3*20000 = 180000.
        energyScale = levelConfig[2] * levelConfig[2] * 20000;
    }

    /**
     * stats[0] is elapsed play time in ms, [1] points, [2] cleared gems and [3] moves. For indices
     * 0 to 4 the matching bit of GameCanvas.keyOffsets is also set in playerState.
     */
    private static void addStat(int index, int amount)
    {
        stats[index] += amount;
        if (index <= 4) {
            GameCanvas.dirtyFlags |= GameCanvas.keyOffsets[index];
        }
    }

    /**
     * The save record is 52 blocks of 8 bytes: byte 0 is the play count, bytes 1-3 the best score,
     * bytes 4-7 the best stat. The stat field starts at 0 for levels whose config 6 is 6 and at
     * Integer.MAX_VALUE for all others.
     */
    public static void resetBitfield()
    {
        if (bitfield == null) {
            bitfield = new byte[416];
        }
        for (int i = 0; i < 416; i++) {
            bitfield[i] = 0;
        }
        for (int i = 0; i < 52; i++) {
            int value = configValue(i, 6) == 6 ? 0 : Integer.MAX_VALUE;
            GameCanvas.writeLong(bitfield, (i << 3) + 4, value, 4);
        }
    }

    // Stores play count, best score and best stat of the given level and saves.
    private static void recordResult(int index)
    {
        newBest = false;
        // Each level owns 8 bytes, so level 5 starts at offset 40; the play-count byte is raised
        // every time, whatever the result.
        int offset = index << 3;
        bitfield[offset]++;
        int value = (int) GameCanvas.readUnsigned(bitfield, offset + 1, 3, true);
        // In tier 2 every level shares one best score, so the comparison uses storedScore instead
        // of this level's own field.
        if (difficultyTier() == 2) {
            value = storedScore;
        }
        if (value <= 0) {
            // With no score stored yet, the low 16 bits of config 17 act as the score to reach.
            value = 0xffff & getConfig(17);
        }
        if (value <= totalScore) {
            if (difficultyTier() == 2) {
                // Writes the new tier-2 best into all eight records 44 to 51, so each tier-2 level
                // reports the same best score.
                for (int i = 0; i < 8; i++) {
                    GameCanvas.writeLong(bitfield, (44 + i << 3) + 1, totalScore, 3);
                }
                storedScore = totalScore;
            } else {
                GameCanvas.writeLong(bitfield, offset + 1, totalScore, 3);
            }
            // newBest is raised only when the old best is strictly beaten; an equal score is
            // written again without the flag.
            if (value < totalScore) {
                newBest = true;
            }
        }
        int count = (int) GameCanvas.readUnsigned(bitfield, offset + 4, 4, true);
        // Only levels whose config 6 is 6 update the stat field, and it keeps the larger of
        // stats[0] and the stored value; for example stored 30000 and stats[0] 45000 store 45000.
        int hit = getConfig(6) == 6 ? 1 : 0;
        int best = stats[0];
        if (hit == 0 || best <= count) {
            best = count;
        }
        GameCanvas.writeLong(bitfield, offset + 4, best, 4);
        GameCanvas.saveGame(true);
    }

    /**
     * field 0 returns the play count, field 4 the best score, and any other value the best stat,
     * using the same layout recordResult writes.
     */
    public static int readStat(int index, int field)
    {
        int offset = index << 3;
        if (field == 0) {
            return bitfield[offset];
        }
        if (field == 4) {
            return (int) GameCanvas.readUnsigned(bitfield, offset + 1, 3, true);
        }
        return (int) GameCanvas.readUnsigned(bitfield, offset + 4, 4, true);
    }

    private void resetColumn()
    {
        for (int i = 0; i < columnCount; i++) {
            columnTops[i] = null;
            columnHeads[i] = null;
            columnWeights[i] = 0;
            columnCounts[i] = 0;
        }
        // 64 and -1 are out-of-range sentinels, so the first addGem narrows both bounds to its
        // column.
        minColumn = 64;
        maxColumn = -1;
        tileCount = 0;
        scrollOffset = 0;
        stateFlags = 0;
        tileCount = 0;
        holdTimer = 0;
        velocity = 0;
        mergeCount = 0;
        isLanded = false;
        accumulated = 0L;
        stackDepth = 0;
        energy = 0L;
        columnTicks = 0;
        lastTick = 0;
    }

    /**
     * Makes an empty group with the same scroll and flags and carries over speed, hold, lock
     * count, chain depth and energy, but not accumulated or any gems. Copies of the floor get
     * flags 68157440 instead of the floor's own flags.
     */
    private static GameState copyState(GameState source)
    {
        GameState copy = allocState(source.scrollOffset, source.stateFlags);
        if (source == floorGrid) {
            copy.stateFlags = 68157440;
        }
        copy.velocity = source.velocity;
        copy.holdTimer = source.holdTimer;
        copy.mergeCount = source.mergeCount;
        copy.stackDepth = source.stackDepth;
        copy.energy = source.energy;
        return copy;
    }

    /**
     * Takes a free slot from groupHeap, clears that pooled instance with resetColumn and marks it
     * active; lockTimer and isSettled are reset here because resetColumn leaves them alone.
     */
    private static GameState allocState(int scroll, int flags)
    {
        int slot = GameCanvas.popHeap(groupHeap);
        GameState state;
        (state = states[slot]).resetColumn();
        state.isActive = true;
        state.scrollOffset = scroll;
        state.stateFlags = flags;
        state.isSettled = false;
        state.lockTimer = 0;
        return state;
    }

    /**
     * Returns the slot to groupHeap and marks the group inactive; its gem references stay in place,
     * but tickAll and updateStates skip inactive groups.
     */
    private void releaseState()
    {
        GameCanvas.removeFromHeap(groupHeap, columnIndex);
        isActive = false;
    }

    // Fills the floor with the rows of the demo script, each column on top of its current height.
    private static void seedFloor()
    {
        // Each record is [first column, end column, types...], so a record holds end-first types
        // and the next record starts count+2 bytes later.
        int count;
        for (int pos = 0; pos < demoScript.length; pos += count + 2) {
            byte first = demoScript[pos];
            count = demoScript[pos + 1] - first;
            for (int i = 0; i < count; i++) {
                int type;
                // Positive types are 1-based and are lowered by one; a negative value v becomes
                // -v-1 plus 33554432. For example -2 gives 1 + 33554432.
                if ((type = demoScript[pos + i + 2]) < 0) {
                    type = -type - 1 + 33554432;
                } else {
                    type--;
                }
                int column = i + first;
                Gem gem = Gem.create(-1, type, columnHeights[column] - 1, column);
                floorGrid.addGem(gem, false);
            }
        }
    }

    /**
     * Builds one new group from a record in the seedFloor format, placed on the given row. A type
     * byte of 0 leaves the cell out, and a decoded type of 6 is replaced by 16777216.
     */
    private static GameState buildPattern(int row, byte[] data, int offset, int flags)
    {
        GameState state = allocState(0, flags);
        byte first = data[offset];
        int count = data[offset + 1] - first;
        for (int i = 0; i < count; i++) {
            int type;
            if ((type = data[offset + i + 2]) != 0) {
                if (type < 0) {
                    type = -type - 1 + 33554432;
                } else {
                    type--;
                }
                if (6 == type) {
                    type = 16777216;
                }
                state.addGem(Gem.create(-1, type, row, i + first), false);
            }
        }
        // Flags are set again after the gems are added, so the group ends with exactly the
        // requested flags.
        state.stateFlags = flags;
        return state;
    }

    /**
     * Moves the given chunk into a new copy of this group. A copy made while in state 5242882 is
     * switched to 72351744, so the new piece does not inherit the wait state.
     */
    private GameState copyWith(Gem gem)
    {
        GameState copy = copyState(this);
        if (this == floorGrid) {
            copy.stateFlags = 68157440;
        }
        copy.addGem(gem, false);
        if (copy.stateFlags == 5242882) {
            copy.stateFlags = 72351744;
        }
        return copy;
    }

    /**
     * Writes the group index into every cell of every chunk in the chain; the inner loop stops
     * early at an empty cell, so a chunk whose span runs past the occupied cells is cut short.
     */
    private static void setType(Gem gem, int type)
    {
        int column = gem.column;
        for (; gem != null; gem = gem.next) {
            int row = gem.row;
            int span = gem.span;
            Gem other;
            for (int i = 0; i < span && (other = Gem.gemAt(row + i, column)) != null; i++) {
                other.groupIndex = type;
            }
        }
    }

    /**
     * When the cell just above the following chunk belongs to the same group, the two chunks
     * touch, so the following chunk is folded into this one by adding its span and unlinking it.
     */
    private static void mergeWithPrev(Gem gem)
    {
        Gem prev = gem.next;
        Gem other;
        if (null != prev && (other = Gem.gemAt(prev.row - 1, prev.column)) != null && other.groupIndex == prev.groupIndex) {
            gem.span += prev.span;
            gem.next = prev.next;
            prev.next = null;
        }
    }

    /**
     * Total cell count of a chunk chain; addGem uses it to keep tileCount in step with the cells
     * it links in.
     */
    private static int sumSpan(Gem gem)
    {
        int total = 0;
        for (; null != gem; gem = gem.next) {
            total += gem.span;
        }
        return total;
    }

    /**
     * Cuts the first chunk of the gem's column at the gem and returns the part from the chunk
     * start through the gem. For example a chunk at row 3 with span 5 and the gem at row 5 returns
     * rows 3-5 (span 3) and leaves rows 6-7 (span 2) as the new first chunk.
     */
    private Gem detachBottom(Gem gem)
    {
        if (null == gem) {
            return null;
        }
        int column = gem.column;
        Gem top;
        if ((top = columnTops[column]).row + top.span - 1 == gem.row) {
            columnTops[column] = top.next;
            tileCount -= top.span;
            // A non-floor group that lost a whole column may now be split in two, so repairColumns
            // regroups it into one group per run of adjacent columns.
            if (columnTops[column] == null && this != floorGrid) {
                repairColumns();
            }
        } else {
            columnTops[column] = Gem.gemAt(gem.row + 1, column);
            columnTops[column].next = top.next;
            int span = top.span;
            top.span = gem.row - top.row + 1;
            tileCount -= top.span;
            columnTops[column].span = span - top.span;
        }
        top.next = null;
        return top;
    }

    /**
     * Used on the floor after a merge. It keeps detaching the upper part of the column while that
     * part's getBottom cell is not on row 11, and gives each detached part its own group with this
     * group's scroll and speed, so it falls again.
     */
    private void flushColumn(int column)
    {
        Gem gem = columnTops[column];
        if (null != gem) {
            Gem head;
            for (Gem bottom = gem.getBottom(); bottom.row != 11; bottom = head.getBottom()) {
                Gem detached = detachBottom(bottom);
                GameState state;
                (state = allocState(scrollOffset, 68157440)).velocity = velocity;
                state.addGem(detached, false);
                head = columnTops[column];
                if (null == head) {
                    return;
                }
            }
        }
    }

    /**
     * Walks past the chunks that sit above newGem, splices newGem's whole chain in there, and then
     * joins it with neighbours that touch, first at the end of the spliced chain and then at the
     * insertion point.
     */
    private static void insertSorted(Gem gem, Gem newGem)
    {
        Gem after;
        for (after = gem.next; after != null && after.row < newGem.row; after = after.next) {
            gem = after;
        }
        Gem last;
        for (last = newGem; null != last.next; last = last.next) {
        }
        last.next = after;
        gem.next = newGem;
        mergeWithPrev(last);
        mergeWithPrev(gem);
    }

    /**
     * Adopts a chunk chain into this group and keeps each column's chain in row order. A null
     * chain is ignored, so callers can pass empty columns straight in.
     */
    private void addGem(Gem gem, boolean resolve)
    {
        if (gem == null) {
            return;
        }
        int column = gem.column;
        Gem top = columnTops[column];
        // The previous owner is looked up before setType overwrites groupIndex; with resolve set,
        // that old group runs resolveMatches on this column before the cells are relinked.
        GameState oldOwner = stateAt(gem.groupIndex);
        setType(gem, columnIndex);
        if (resolve) {
            oldOwner.resolveMatches(column, false);
        }
        tileCount += sumSpan(gem);
        // A chain that starts above the current first chunk becomes the new head, and the old
        // chain is spliced in after it.
        if (null == top) {
            columnTops[column] = gem;
        } else if (top.row > gem.row) {
            columnTops[column] = gem;
            insertSorted(gem, top);
        } else {
            insertSorted(top, gem);
        }
        if (minColumn > column) {
            minColumn = column;
        }
        if (maxColumn < column) {
            maxColumn = column;
        }
    }

    private static byte[] loadLevelRows()
    {
        byte[] rows;
        // Kind-6 levels make three random rows in the [0, columnCount, values...] record format
        // instead of reading stored data.
        if (levelKind == 6) {
            int width = columnCount + 2;
            rows = new byte[3 * width];
            for (int r = 0; r < 3; r++) {
                int offset = r * width;
                rows[offset] = 0;
                rows[offset + 1] = (byte) columnCount;
                for (int c = 0; c < columnCount; c++) {
                    int value;
                    // Values are 1 to 4. A value is redrawn when it equals both previous cells of
                    // its row or, on the third row, the cell of the same column in the second row,
                    // and (v+1)%5+(v+1)/5 cycles through 1, 2, 3, 4, 1.
                    for (value = GameCanvas.randomRange(1, 4); value == rows[offset + c + 1] && value == rows[offset + c] || r == 2 && value == rows[width + c + 2]; value = (value + 1) % 5 + (value + 1) / 5) {
                    }
                    rows[offset + c + 2] = (byte) value;
                }
            }
            return rows;
        }
        int level = getConfig(1);
        if (GameCanvas.gameMode == 1) {
            if (level == 8) {
                level = 46;
            }
            if (level == 21) {
                level = 47;
            }
        }
        // dataBlob holds a table of big-endian 16-bit offsets from byte 14; the entry for this
        // level and the next one bound the level's rows. For level 3 the offsets come from bytes
        // 20-21 and 22-23.
        int index = (level << 1) + 14;
        int end = (GameCanvas.tableData[index + 2] << 8) + (GameCanvas.tableData[index + 3] & 0xff);
        int begin = (GameCanvas.tableData[index] << 8) + (GameCanvas.tableData[index + 1] & 0xff);
        int length;
        rows = new byte[length = end - begin];
        System.arraycopy(GameCanvas.tableData, begin, rows, 0, length);
        return rows;
    }

    /**
     * Reads the level's config fields. Only tier-0 levels update the world, stage and save slot,
     * which come from Widget bit helpers on the level number.
     */
    public static void loadLevel(int level)
    {
        levelIndex = level;
        levelKind = getConfig(6);
        levelSeed = getConfig(0);
        goalScore = getConfig(12) * 5;
        timeLimit = getConfig(15);
        dangerColumn = getConfig(4);
        roundIndex = levelSeed % 8;
        if (difficultyTier() == 0) {
            worldIndex = Widget.countMaskBits(level);
            stageIndex = Widget.findBit(level);
            saveLevel = level;
        }
        setupLevel(levelSeed);
    }

    /**
     * Order matters: setupLevel sets columnCount before initStates sizes the arrays, and
     * Gem.initBoard and Effect.init follow once the pool exists.
     */
    public static void startGame()
    {
        levelStarted = true;
        // The variant picked on screen 9 (0 unless the story is completed) is the one played.
        GameCanvas.gameMode = GameCanvas.levelChoice;
        swapBlocked = false;
        GameCanvas.lastStat = 0;
        shakeTimer = 0;
        setupLevel(getConfig(0));
        int extra;
        if ((extra = getConfig(7)) != -1) {
            // A config 7 value other than -1 swaps in another level's speed and colour tables
            // while keeping this level's board layout.
            loadLevelData(extra);
        }
        GameCanvas.initHeaps();
        initStates();
        Gem.initBoard();
        Effect.init();
        warnRow = 0;
        GameCanvas.bossLevel = false;
        if (levelKind == 2) {
            Effect.spriteCount = 1;
            GameCanvas.bossLevel = true;
            Effect.reset();
            Effect.holdTimer = goalScore;
            warnRow = 1;
        }
        cursorRow = 9;
        cursorColumn = columnCount >> 1;
        selectMode = false;
        stats = new int[5];
        boardFull = false;
        gemCount = 0;
        spawnInterval = getConfig(16);
        loadBonusPhase(0);
        spawnMeter = 0;
        sumTable = null;
        rebuildSpeedTable(0);
        speedStep = 0;
        bonusCount = 0;
        // Bit i of config 3 adds bonus kind 3-i. For example a mask of 0b0101 gives bonusColumns
        // {3, 1} and bonusCount 2.
        int bonusMask = getConfig(3);
        demoScript = loadLevelRows();
        demoPos = 0;
        needsRedraw = true;
        GameCanvas.statusCode = 0;
        GameCanvas.bonusFlash = 0;
        animOffset = 0;
        targetNear = false;
        spawnReady = false;
        menuTimer = 0;
        animTimer = 0;
        swapFirst = null;
        swapSecond = null;
        pendingSound = -1;
        bonusColumns = new byte[4];
        for (int i = 0; i < 4; i++) {
            if ((bonusMask & 1 << i) != 0) {
                bonusColumns[bonusCount] = (byte) (3 - i);
                bonusCount++;
            }
        }
        colorCount = getConfig(2);
        levelResult = 0;
        gameState = 2;
        pendingKind = -1;
        GameCanvas.setupLevelHud();
        totalScore = 0;
        eventCount = 0;
        System.out.println("Init game success !");
    }

    /**
     * Stops a running tutorial script and drops the pool and board objects; activeGem and
     * actionType are cleared so that no pending effect survives into the next level.
     */
    public static void resetSession()
    {
        endScript();
        releaseStates();
        Gem.clearBoard();
        Effect.releaseAll();
        Effect.clearAll();
        GameCanvas.freeHeaps();
        activeGem = null;
        actionType = -1;
        GameCanvas.collectGarbage();
    }

    /**
     * Tears the session down and goes to state 32; the next updateFrame sees restartPending there
     * and calls startGame.
     */
    public static void restartLevel()
    {
        if (GameCanvas.playingSound != 4) {
            GameCanvas.stopCurrentPlayer();
        }
        endScript();
        resetSession();
        restartPending = true;
        setState(32);
        setShake(0, 0, 0);
    }

    /**
     * Keys 0 to 12 read a 21-byte row per level in which keys 9 to 12 each take three entries
     * picked by lives (9 + (key-9)*3 + lives). Keys 13 and up read a 14-short row in which keys 15
     * to 18 expand the same way. For example level 3, key 10, lives 1 reads byte 3*21+13 = 76.
     */
    public static int configValue(int index, int key)
    {
        if (key < 13) {
            if (key >= 9) {
                key = 9 + (key - 9) * 3 + lives;
            }
            return levelStepTable[index * 21 + key];
        }
        if (key >= 15) {
            key = 15 + (key - 15) * 3 + lives;
        }
        return levelStepTable2[index * 14 + (key - 13)];
    }

    public static int getConfig(int key)
    {
        // Level 20 in game mode 1 always reports 5 for key 5 instead of the table value.
        if (5 == key && GameCanvas.gameMode == 1 && levelIndex == 20) {
            return 5;
        }
        return configValue(levelIndex, key);
    }

    /**
     * Config 18 packs the bonus phase: bits 8 and up are ticks, bits 4-7 secs and bits 0-3 hits,
     * so 0x235 gives 2, 3 and 5. Any ticks value other than -1 replaces the tick count.
     */
    private static void loadBonusPhase(int ticks)
    {
        int value;
        bonusTicks = (value = getConfig(18)) >> 8;
        bonusSecs = (value & 0xf0) >> 4;
        bonusHits = value & 0xf;
        if (ticks != -1) {
            bonusTicks = ticks;
        }
    }

    private static void advanceSpeed()
    {
        int value;
        // Advances at most one step per frame, and only while speedStep still indexes into the
        // chosen rowTargets row.
        if ((value = getConfig(11)) != -1 && speedStep < rowTargets[value].length) {
            short target = rowTargets[value][speedStep];
            if (stats[2] > target) {
                speedStep++;
                loadBonusPhase(-1);
                rebuildSpeedTable(speedStep);
            }
        }
    }

    /**
     * Keeps sumTable as running totals for weightedPick. The first call just accumulates the
     * source weights; later calls blend each weight from the table's average toward the source by
     * the remaining steps and accumulate again.
     */
    private static void rebuildSpeedTable(int step)
    {
        short[] source;
        int length = (source = colorWeights[getConfig(0)]).length;
        if (null == sumTable) {
            sumTable = new short[length];
            sumTable[0] = source[0];
            for (int i = 1; i < length; i++) {
                sumTable[i] = (short) (source[i] + sumTable[i - 1]);
            }
        } else {
            int value;
            if ((value = getConfig(11)) != -1) {
                int targetCount = rowTargets[value].length;
                int average = sumTable[length - 1] / length;
                for (int i = 0; i < length; i++) {
                    int next = i + 1 >= length ? i + 1 - length : i + 1;
                    // Weight i is taken from source[i+1], wrapping at the end, and is narrowed to
                    // a byte. For example average 10, source 16, 3 targets, step 1: 10 + 6*2/3 =
                    // 14.
                    sumTable[i] = (short) (byte) (average + (source[next] - average) * (targetCount - step) / targetCount);
                }
                for (int i = 1; i < length; i++) {
                    sumTable[i] += sumTable[i - 1];
                }
            }
        }
    }

    /**
     * Levels 0-23 are tier 0, 24-43 tier 1, and 44 and up tier 2.
     */
    public static int difficultyTier()
    {
        if (levelIndex >= 44) return 2;
        if (levelIndex >= 24) return 1;
        return 0;
    }

    private static void setShake(int x, int y, int sustain)
    {
        // When the new vertical value has the opposite sign to the current slideY, it is flipped,
        // so a new shake keeps the current direction.
        if (slideY * y < 0) {
            y *= -1;
        }
        slideX = x;
        slideY = y;
        slideFlag = sustain;
    }

    /**
     * Called once per drawn frame. With slideFlag 0 the offset alternates sign and loses one each
     * time it goes negative: 2 becomes -2, then 1, -1 and 0, and stays at 0.
     */
    private static void decayShake()
    {
        if (slideY < 0 && slideFlag == 0) {
            slideY = -slideY - 1;
        } else {
            slideY = -slideY;
        }
        if (slideX < 0 && slideFlag == 0) {
            slideX = -slideX - 1;
            return;
        }
        slideX = -slideX;
    }

    /**
     * Repaints the board well inside the 48..160 clip. A won level (levelResult 1) blacks it out,
     * otherwise the offscreen board image is copied with the shake offset; the side panels are
     * redrawn only when the dirty clip reaches past the board or a full redraw is pending.
     */
    private static void drawTrack()
    {
        if (needsRedraw) {
            GameCanvas.boardClipX = 0;
            GameCanvas.boardClipWidth = 128;
        }
        GameCanvas.graphics.setClip(GameCanvas.boardClipX, 48, GameCanvas.boardClipWidth, 113);
        int top = 48 + slideY;
        GameCanvas.graphics.setColor(0);
        if (levelResult == 1) {
            GameCanvas.graphics.fillRect(boardLeft - 1, top, boardWidth + 2, 112);
            if (warnRow == 1) {
                GameCanvas.graphics.setColor(16711680);
                GameCanvas.graphics.drawLine(boardLeft, 60, boardRight - 1, 60);
            }
        } else {
            // While shaken upward, a 4-pixel black strip covers the gap left at the bottom of the
            // board.
            if (slideY < 0) {
                GameCanvas.drawBox(boardLeft, 160 + slideY, boardWidth, 4, 0);
                GameCanvas.graphics.setClip(GameCanvas.boardClipX, 48, GameCanvas.boardClipWidth, 113);
            }
            GameCanvas.graphics.drawImage(Gem.image, boardLeft - 1, top, 0);
        }
        if (needsRedraw || GameCanvas.boardClipX < boardLeft || GameCanvas.boardClipX + GameCanvas.boardClipWidth > boardRight) {
            Font.fillArea(GameCanvas.boardClipX, 48, boardLeft - GameCanvas.boardClipX - 1, 112);
            Font.fonts[20].drawSprite(0, 0, 104);
            Font.fillArea(boardRight + 1, 48, GameCanvas.boardClipX + GameCanvas.boardClipWidth - boardRight, 112);
            Font.fonts[20].drawSprite(5, 128, 104);
        }
        GameCanvas.graphics.setClip(0, 48, 128, 113);
        Font.fillArea(0, 0, 128, 160);
        if (gameState != 2 && levelResult != 1 && levelResult != 2 && !isReplay) {
            Font.fonts[6].drawAt(0, 8, 160);
        }
        // Leaves the dirty clip set to the board plus its 1-pixel border, so later frames repaint
        // only that band unless needsRedraw widens it again.
        GameCanvas.boardClipX = boardLeft - 1;
        GameCanvas.boardClipWidth = boardWidth + 2;
        needsRedraw = false;
    }

    /**
     * Draw order for one frame: background, group stacks, swap animation, effect layers, hint or
     * HUD, script highlights, menu overlay and cursor. After that the shake offset decays before
     * the frame is flushed.
     */
    private static void tickLevel()
    {
        GameCanvas.drawHud();
        drawColumns();
        drawSwap();
        Effect.tick(1);
        if (4 == gameState && (1426063443 == GameCanvas.statusCode || !GameCanvas.bossLevel)) {
            GameCanvas.drawStatusPopup();
        }
        if (GameCanvas.bossLevel) {
            GameCanvas.animateEffects();
        }
        Effect.tick(2);
        drawScriptHighlights();
        GameCanvas.drawMenuOverlay();
        if (gameState == 4) {
            drawCursor();
        }
        decayShake();
        GameCanvas.updateSwapHint();
    }

    // Draws the two gems of a running swap.
    private static void drawSwap()
    {
        // swapSecond is checked alone because both swap fields are set and cleared together.
        if (null != swapSecond) {
            drawCellBackground(swapSecond);
            drawCellBackground(swapFirst);
            Gem first;
            // The gem drawn last lands on top: swapSecond normally, swapFirst while a failed swap
            // is being reversed.
            Gem second = (first = swapBlocked ? swapFirst : swapSecond) == swapFirst ? swapSecond : swapFirst;
            first.getGroup().drawGemSprite(first, first.getScrollOffset(), false);
            second.getGroup().drawGemSprite(second, second.getScrollOffset(), false);
            if (swapCooldown > 0) {
                int x = first.getX() + first.offsetX;
                int y = first.getY() + first.offsetY;
                Font.fonts[6].drawAt(15, x, y);
                swapCooldown--;
            }
        }
    }

    /**
     * Finds, per column, the highest fallRow among the first chunks of all groups except those in
     * state 101711872, so drawColumns knows how far up the board background has to be refreshed.
     */
    private static void recordMinRows()
    {
        for (int slot = GameCanvas.firstFromHeap(groupHeap); slot != -1; slot = GameCanvas.nextFromHeap(groupHeap)) {
            GameState state = states[slot];
            if (101711872 != state.stateFlags) {
                for (int col = state.minColumn; col <= state.maxColumn; col++) {
                    Gem gem = state.columnTops[col];
                    if (null != gem && curHeights[col] > gem.fallRow) {
                        curHeights[col] = gem.fallRow;
                    }
                }
            }
        }
    }

    private static void drawColumns()
    {
        Gem.dropAllColumns();
        recordMinRows();
        if (levelResult == 2) {
            drawTrack();
        }
        for (int i = 0; i < columnCount; i++) {
            if (levelResult != 2) {
                if (curHeights[i] > prevHeights[i]) {
                    // Rows whose top moved down since the last frame are restored from tileImage
                    // into the offscreen board image, one pixel in from the left edge of each
                    // 10-pixel column.
                    Gem.graphics.setClip(i * 10 + 1, prevHeights[i] * 10 - 8, 10, (curHeights[i] - prevHeights[i]) * 10);
                    Gem.graphics.drawImage(tileImage, 0, 0, 0);
                    if (warnRow == 1) {
                        Gem.graphics.setColor(16711680);
                        Gem.graphics.drawLine(1, 11, tileImage.getWidth() - 2, 11);
                    }
                }
            } else if (curHeights[i] == 12) {
                // After a loss, columns with no gems at all are repainted on screen directly.
                GameCanvas.setClipRect(boardLeft + i * 10, 48, 10, curHeights[i] * 10);
                GameCanvas.graphics.drawImage(tileImage, boardLeft - 1, 48, 0);
                if (warnRow == 1) {
                    GameCanvas.graphics.setColor(16711680);
                    GameCanvas.graphics.drawLine(boardLeft, 59, boardRight - 1, 59);
                }
            }
            prevHeights[i] = curHeights[i];
            curHeights[i] = 12;
        }
        if (levelResult != 2) {
            drawTrack();
        }
        hasWarning = false;
        if (levelResult != 1) {
            // The first pass runs with isSettling set, so drawColumnStack only repaints background
            // over each stack instead of drawing gems; the second pass then draws the stacks.
            isSettling = true;
            for (int slot = GameCanvas.firstFromHeap(groupHeap); slot != -1; slot = GameCanvas.nextFromHeap(groupHeap)) {
                GameState state = states[slot];
                if (101711872 != state.stateFlags) {
                    state.tickColumns();
                }
            }
            isSettling = false;
        }
        Effect.tick(0);
        for (int slot = GameCanvas.firstFromHeap(groupHeap); slot != -1; slot = GameCanvas.nextFromHeap(groupHeap)) {
            GameState state = states[slot];
            if (101711872 != state.stateFlags || levelResult == 1) {
                state.tickColumns();
            }
        }
    }

    private void tickColumns()
    {
        for (int col = minColumn; col <= maxColumn; col++) {
            Gem gem = columnTops[col];
            if (null != gem) {
                // A column is marked when its height is at most 1+warnRow, unless the board is
                // already full or the end sequence is running; every marked column also raises
                // hasWarning for the spawn logic.
                boolean marked = columnHeights[col] <= 1 + warnRow && !boardFull && 8 != gameState;
                hasWarning |= marked;
                // Marked columns flash on one frame in nine, offset by the column number so
                // neighbouring columns do not flash together.
                boolean pulse = marked && (GameCanvas.frameTick + col) % 9 == 0;
                // Set for a still group in state 5242882 whose chunk, together with the floor
                // chunk under it, reaches exactly pixel 120, twelve full rows, outside the win
                // sequence; such chunks are not drawn.
                int hidden = stateFlags == 5242882 && velocity == 0
                        && gem.row * 10 + (scrollOffset >> 8) + gem.span * 10 + (floorGrid.columnTops[col] != null ? floorGrid.columnTops[col].span * 10 : 0) == 120
                        && levelResult != 1 ? 1 : 0;
                for (; null != gem; gem = gem.next) {
                    if (!pulse && (stateFlags != 1 || stateFlags == 1 && levelResult == 1) && hidden == 0) {
                        drawColumnStack(gem, scrollOffset);
                    } else if (pulse) {
                        drawColumnSegment(gem, scrollOffset, pulse);
                    } else if (levelResult == 32 && stateFlags == 1) {
                        drawColumnStack(gem, scrollOffset);
                    }
                }
            }
        }
    }

    /**
     * Draws a cell's background at its screen position, with the owning group's shake offset
     * unless that group is locked (12582916). On a won board the cell is filled black instead.
     */
    public static void drawCellBackground(Gem gem)
    {
        int offset = slideY;
        int x = boardLeft + gem.column * 10;
        int y = 40 + gem.row * 10 + (gem.getScrollOffset() >> 8);
        if (gem.getGroup().stateFlags != 12582916) {
            y += offset;
        }
        GameCanvas.setClipRect(x, y, 10, 10);
        if (levelResult == 1) {
            GameCanvas.drawBox(x, y, 10, 10, 0);
            return;
        }
        GameCanvas.graphics.drawImage(tileImage, boardLeft - 1, 48 + offset, 0);
    }

    /**
     * Draws one gem cell. Empty cells use the bonus sheet and walls use icon images; every other
     * cell picks its strip from the gem sheet by shifting left kindColors[kind]*10 pixels. flag
     * picks the second frame of each sheet.
     */
    public final void drawGemSprite(Gem gem, int scroll, boolean flag)
    {
        int x = boardLeft + gem.column * 10 + gem.offsetX;
        int y = 40 + gem.row * 10 + (scroll >> 8) + gem.offsetY;
        if (stateFlags != 12582916) {
            y += slideY;
        }
        Image[] frames = GameCanvas.iconImages;
        int kind = gem.flags & 0xff;
        // The dirty rectangle is cut at the board top (pixel 48), so cells partly above the board
        // mark only their visible part.
        int top = Math.max(y, 48);
        GameCanvas.setClipRect(x, top, 10, y + 10 - top);
        if (gem.isEmpty()) {
            Image[] bonus = GameCanvas.buttonImages;
            int strip;
            // Bits 8-15 of flags choose the bonus strip, and the value 4 is drawn with strip 2.
            if ((strip = (gem.flags & 0xff00) >> 8) == 4) {
                strip = 2;
            }
            GameCanvas.graphics.drawImage(bonus[flag ? 1 : 0], x - strip * 10, y, 20);
            return;
        }
        if (gem.isWall()) {
            int icon = gem.flags & 0xff;
            GameCanvas.graphics.drawImage(GameCanvas.imageCache[icon + 39], x, y, 20);
            return;
        }
        byte offset = kindColors[kind];
        GameCanvas.graphics.drawImage(frames[flag ? 1 : 0], x - offset * 10, y, 20);
    }

    /**
     * Redraws a column's run of cells that belong to one group with the given frame. It first
     * repaints the background from the cell's fallRow position, cut at the board top.
     */
    private void drawColumnSegment(Gem gem, int scroll, boolean flag)
    {
        int row = gem.row;
        int column = gem.column;
        int type = gem.groupIndex;
        int height = gem.span * 10;
        int x = boardLeft + column * 10;
        int y;
        // fallRow*10 - 8 + 40 + 8 is simply fallRow*10 + 40, the on-screen y of the fall row.
        if ((y = gem.fallRow * 10 - 8 + 40 - -8) + slideY <= 48) {
            height -= 48 - (y + slideY);
            y = 49 - slideY;
        }
        GameCanvas.setClipRect(x, y + slideY, 10, height);
        GameCanvas.graphics.drawImage(tileImage, boardLeft - 1, 48 + slideY, 20);
        for (; null != gem && gem.groupIndex == type; gem = Gem.gemAt(row, column)) {
            drawGemSprite(gem, scroll, flag);
            row++;
        }
    }

    /**
     * Draws a chunk by copying its rows out of the offscreen board image: the source is shifted so
     * that image x baseX lands on x and image row fall lands on y, which places the stack at its
     * current scrolled position.
     */
    private void drawColumnStack(Gem gem, int scroll)
    {
        int row = gem.row;
        int baseX = gem.column * 10;
        int fall = gem.fallRow * 10 - 8;
        int x = boardLeft + baseX;
        int y = 40 + row * 10 + (scroll >> 8);
        if (stateFlags <= 5242882) {
            y += slideY;
        }
        int height = gem.span * 10;
        int top = Math.max(y, 49);
        int bottom = y + height;
        // In the settling pass the chunk's old area from its fall position is marked and repainted
        // with background instead, cut at the board top, and trimmed by 2 more pixels after a
        // loss.
        if (isSettling) {
            int visibleTop = Math.max(bottom, fall + 40 - -8);
            int clip;
            if ((clip = Math.min(fall + 40 - -8 + height - visibleTop, height)) == 0) {
                clip = slideY < 0 ? 0 - slideY : 0;
                if ((visibleTop = fall + 40 - -8) + slideY - 2 <= 48) {
                    clip -= 48 - (visibleTop + slideY - 2);
                    visibleTop = 51 - slideY;
                }
                if (levelResult == 2) {
                    clip -= 2;
                }
            }
            if (tileCount == 1 && gem.isWall()) {
                GameCanvas.setClipRect(x, fall + 40 - -8 + slideY, 10, 10);
            } else {
                GameCanvas.setClipRect(x, visibleTop + slideY - 2, 10, clip + 2);
            }
            GameCanvas.graphics.drawImage(tileImage, boardLeft - 1, 48 + slideY, 20);
            return;
        }
        GameCanvas.setClipRect(x, top, 10, bottom - top);
        GameCanvas.graphics.drawImage(Gem.image, x - baseX - 1, y - fall, 20);
    }

    /**
     * Merges two neighbouring groups only when the neighbour has just locked (mergeCount still
     * equal to lockFrames) and neither is moving. The wider group absorbs the narrower, and on
     * equal widths the neighbour's group absorbs the gem's group.
     */
    private static void tryMerge(Gem gem, Gem other)
    {
        if (null != other && gem.groupIndex != other.groupIndex) {
            GameState neighbour = states[other.groupIndex];
            GameState own = states[gem.groupIndex];
            if (neighbour.stateFlags == 12582916 && neighbour.mergeCount == lockFrames && neighbour.velocity == 0 && own.velocity == 0) {
                GameState target;
                GameState source = (target = own.maxColumn - own.minColumn > neighbour.maxColumn - neighbour.minColumn ? own : neighbour) == own ? neighbour : own;
                mergeInto(target, source, false);
            }
        }
    }

    /**
     * Ends a landing: each column's landing gem tries to merge with groups on its four sides, the
     * per-column landing data is cleared, and the cleared count scores as a chain. Returns true
     * when the group spans at least one column.
     */
    private boolean settleColumns()
    {
        byte total = 0;
        boolean any = false;
        for (int col = minColumn; col <= maxColumn; col++) {
            any = true;
            Gem gem;
            if ((gem = columnHeads[col]) != null) {
                int row = gem.row;
                tryMerge(gem, Gem.gemAt(row - 1, col));
                tryMerge(gem, Gem.gemAt(row + 1, col));
                tryMerge(gem, Gem.gemAt(row, col + 1));
                tryMerge(gem, Gem.gemAt(row, col - 1));
            }
            columnHeads[col] = null;
            columnWeights[col] = 0;
            total += columnCounts[col];
            columnCounts[col] = 0;
        }
        // 0x50000 selects the chain score in addScore with multiplier stackDepth+1; for example 3
        // cells at depth 1 give 3*2*100 = 600.
        addScore(total, 0x50000 | stackDepth + 1);
        GameCanvas.restartSwapHint();
        isLanded = false;
        // Each settle starts a vertical board shake of 2 pixels that decayShake then lets decay.
        setShake(0, 2, 0);
        return any;
    }

    /**
     * Adds at most once per frame. The first call sets energy to speedTable[5] << 16; later calls
     * scale it by speedTable[10]/16 and add the low 24 bits of speedTable[11] << 16, so with
     * speedTable[10] = 8 the old value halves each time.
     */
    public final void accrueEnergy(boolean deepen)
    {
        if (lastTick != GameCanvas.frameTick) {
            long rate = speedTable[11] & 0xffffff;
            energy = energy == 0L ? speedTable[5] << 8 << 8 : (energy * speedTable[10] >> 4) + (rate << 8 << 8);
            if (deepen) {
                stackDepth++;
            }
            lastTick = GameCanvas.frameTick;
        }
    }

    /**
     * Locks every landed column. A group in state 5242882 or higher locks as a whole; any other
     * group has the part from its top chunk through the landing gem detached into a new locked
     * copy. Each locked group has its stored energy raised by energy times the column weight /
     * 256.
     */
    private void splitColumns()
    {
        for (int col = minColumn; col <= maxColumn; col++) {
            Gem gem;
            if ((gem = columnHeads[col]) != null) {
                GameState state;
                if (stateFlags >= 5242882) {
                    state = this;
                } else {
                    state = copyState(this);
                    state.addGem(detachBottom(gem), false);
                }
                state.stateFlags = 12582916;
                state.mergeCount = lockFrames;
                if (shakeTimer > 0) {
                    // While the board shake timer runs, locked groups also get a 75000 ms hold.
                    state.holdTimer = 75000;
                }
                state.accrueEnergy(true);
                state.accumulated += state.energy * columnWeights[col] / 256L;
                // Kinetic term tileCount*v*v/2: a group that was moving down (v > 0) loses that
                // much stored energy, one moving up gains it.
                int drag = state.tileCount * state.velocity * state.velocity / 2;
                if (state.velocity > 0) {
                    state.accumulated -= (long) drag;
                } else {
                    state.accumulated += (long) drag;
                }
                state.velocity = 0;
                state.lockTimer = GameCanvas.frameTick;
            }
        }
    }

    /**
     * Each triple names a run of cells from first to second, along the row when they share a row
     * and down the column otherwise. Every unmarked, active cell on the run gets onMatched, and a
     * non-null extra gem sets GameCanvas.gameStarted.
     */
    private static void flushPending()
    {
        GameCanvas.gameStarted = false;
        for (int i = 0; i < pendingCount; i++) {
            int index = i * 3;
            byte third = scratchBytes[index + 2];
            Gem extra = null;
            if (third != -1) {
                extra = Gem.pool[third & 0xff];
            }
            Gem first;
            int row = (first = Gem.pool[scratchBytes[index] & 0xff]).row;
            int column = first.column;
            Gem second;
            int endRow = (second = Gem.pool[scratchBytes[index + 1] & 0xff]).row;
            int endColumn = second.column;
            boolean sameRow;
            int columnStep = (sameRow = row == endRow) ? 1 : 0;
            int rowStep = sameRow ? 0 : 1;
            int steps = 0;
            Gem cur;
            while ((cur = Gem.gemAt(row, column)) != null && cur.active) {
                if ((cur.flags & 0x8000000) == 0) {
                    cur.onMatched(sameRow, extra, true);
                    if (extra != null) {
                        GameCanvas.gameStarted = true;
                    }
                }
                // The walk stops at the second cell or after 11 steps, so a run never covers more
                // than the 12 cells of a row or column.
                if (steps > 10 || row >= endRow && column >= endColumn) {
                    break;
                }
                row += rowStep;
                column += columnStep;
                steps++;
            }
        }
        pendingCount = 0;
    }

    /**
     * All landed groups are split and locked before any of them settles, so that tryMerge inside
     * settleColumns finds the neighbours already locked. The drop queue is then emptied and the
     * floor's chain data reset for the next frame.
     */
    private static void updateStates()
    {
        boolean any = false;
        for (int slot = GameCanvas.firstFromHeap(dropQueue); slot != -1; slot = GameCanvas.nextFromHeap(dropQueue)) {
            GameState state;
            if ((state = states[dropColumns[slot]]).isActive) {
                state.splitColumns();
            }
        }
        for (int slot = GameCanvas.firstFromHeap(dropQueue); slot != -1; slot = GameCanvas.nextFromHeap(dropQueue)) {
            GameState state;
            if ((state = states[dropColumns[slot]]).isActive) {
                if (state.settleColumns()) {
                    any = true;
                }
            }
        }
        if (any) {
            // Sound 5 plays when a settle chain set hits, sound 7 otherwise.
            pendingSound = GameCanvas.gameStarted ? 5 : 7;
        }
        GameCanvas.resetHeap(dropQueue);
        floorGrid.stackDepth = 0;
        floorGrid.energy = 0L;
        if (shakeTimer > 0) {
            shakeTimer = (int) (shakeTimer - GameCanvas.frameDelta);
        }
    }

    /**
     * Timeline for a type-0 active gem, one actionStep per frame: step 6 spawns its effect, step 8
     * sends four beams across the board (scoring 1000 on a tutorial hit), step 12 clears its
     * column and every cell within 5 pixels of its row, and any step after 18 ends it.
     */
    private static boolean applyEffects()
    {
        int x = activeGem.getX();
        int y = activeGem.getY();
        if (actionStep == 6) {
            Effect.spawn(7, 3, x, y).setLayer(2);
        } else if (actionStep == 8) {
            int width = boardRight - boardLeft;
            Effect.spawnRect(7, 1, boardLeft + 71, y, boardLeft - 10, 40, x + 10 - boardLeft, 120, 2);
            Effect.spawnRect(7, 1, boardRight - 75, y, x, 40, boardRight + 10 - x, 120, 2);
            Effect.spawnRect(7, 2, x, 107, boardLeft, 48, width, y - 48, 2);
            Effect.spawnRect(7, 2, x, 88, boardLeft, y, width, 160 - y, 2);
            GameCanvas.playSound(5);
            if (GameCanvas.bossLevel && Effect.isHit(activeGem.column, 0)) {
                Effect.setTimer(4);
                addScore(1000, 65536);
            }
        } else if (12 == actionStep) {
            int column = activeGem.column;
            int row = activeGem.row;
            addScore(0, 196608);
            for (int i = 0; i < 12; i++) {
                clearGem(Gem.gemAt(i, column));
            }
            for (int i = 0; i < columnCount; i++) {
                for (int d = -1; d < 2; d++) {
                    Gem gem;
                    if ((gem = Gem.gemAt(row + d, i)) != null && Math.abs(gem.getY() - y) < 5) {
                        clearGem(gem);
                    }
                }
            }
        } else if (18 < actionStep) {
            return false;
        }
        return true;
    }

    /**
     * Scores and removes one cell during an effect. On levels of kind 4 and up only cells of the
     * dangerColumn kind, other than the active gem itself, count toward stats[2]; the tutorial
     * counts nothing.
     */
    private static void clearGem(Gem gem)
    {
        if (null != gem) {
            addScore(gem.isEmpty() ? 1 : 0, 196608);
            GameState state = gem.getGroup();
            // The landing record is dropped so settleColumns never looks at a removed cell.
            if (gem == state.columnHeads[gem.column]) {
                state.columnHeads[gem.column] = null;
            }
            if (!GameCanvas.bossLevel) {
                if (levelKind >= 4) {
                    int kind = gem.flags & 0xff;
                    if (dangerColumn == kind && gem != activeGem) {
                        addStat(2, 1);
                    }
                } else {
                    addStat(2, 1);
                }
            }
            if (!GameCanvas.bossLevel) {
                GameCanvas.barFrom = stats[2];
            }
            Effect.spawn(5, 4, gem.getX(), gem.getY());
            removeGem(gem);
        }
    }

    /**
     * Timeline for a type-3 active gem: step 4 records the colour mask from flags bits 16-23 and
     * removes the gem; steps 8-14 slide every matching cell right; steps 15 and later remove them;
     * step 16 ends it.
     */
    private static boolean applyBulkClear()
    {
        if (actionStep == 4) {
            clearMask = (activeGem.flags & 0xff0000) >> 16;
            Effect.spawn(5, 4, activeGem.getX(), activeGem.getY());
            removeGem(activeGem);
        } else if (actionStep >= 8) {
            int count = 0;
            for (int row = 0; row < 12; row++) {
                for (int col = 0; col < columnCount; col++) {
                    Gem gem = Gem.gemAt(row, col);
                    if (null != gem && !gem.isEmpty() && !gem.isWall() && (1 << (gem.flags & 0xff) & clearMask) != 0) {
                        int x = gem.getX();
                        int y = gem.getY();
                        if (actionStep <= 14) {
                            if (y + 10 - 1 > 48) {
                                // Slides 20 pixels over six steps; at step 11 a cell is drawn 10
                                // pixels right of its place.
                                int px = 20 * (actionStep - 8) / 6 + x;
                                Font.fillArea(x, y, 9, 9);
                                if (y <= 48 && y + 10 - 1 > 48) {
                                    Font.fillArea(x, 48, 9, y + 10 - 1 - 48);
                                }
                                Font.fonts[5].drawSprite(16, px, y);
                                if (actionStep == 14) {
                                    count++;
                                }
                            }
                        } else {
                            Effect.spawn(5, 4, gem.getX(), gem.getY());
                            removeGem(gem);
                        }
                    }
                }
            }
            if (actionStep == 14) {
                addStat(2, count);
                if (!GameCanvas.bossLevel) {
                    GameCanvas.barFrom = stats[2];
                }
            }
            if (actionStep >= 16) {
                return false;
            }
            if (actionStep == 8) {
                GameCanvas.playSound(5);
            }
        }
        return true;
    }

    /**
     * Returns false when there is no effect gem to run. The front of freeQueue is discarded while
     * its spare gem is no longer active, so only a live gem becomes activeGem, starting at step 0.
     */
    private static boolean pickActive()
    {
        if (activeGem == null) {
            int slot;
            for (slot = GameCanvas.firstFromHeap(freeQueue); slot != -1 && !spareTiles[slot].active; slot = GameCanvas.firstFromHeap(freeQueue)) {
                GameCanvas.removeFromHeap(freeQueue, slot);
            }
            if (slot == -1) {
                return false;
            }
            activeGem = spareTiles[slot];
            actionStep = 0;
        }
        GameCanvas.restartSwapHint();
        return true;
    }

    /**
     * The action type is taken from the gem's low flag byte on the first step and kept until the
     * effect ends. Ending frees the queue front and clears activeGem, so pickActive can take the
     * next one.
     */
    private static boolean stepActive()
    {
        boolean keep = true;
        int type = activeGem.flags & 0xff;
        if (actionType == -1) {
            actionType = type;
        }
        if (actionType == 0) {
            activeGem.flags |= 0x1000000;
            keep = applyEffects();
        } else if (actionType == 3) {
            keep = applyBulkClear();
        }
        if (!keep) {
            int slot = GameCanvas.firstFromHeap(freeQueue);
            GameCanvas.removeFromHeap(freeQueue, slot);
            actionType = -1;
            activeGem = null;
        }
        actionStep++;
        return keep;
    }

    /**
     * While an effect gem is active the groups stand still: spawning, group ticks, match flushing
     * and landing all wait until hasActive is false.
     */
    private static void tickAll()
    {
        updateFallSteps();
        if (pendingSound != -1) {
            GameCanvas.playSound(pendingSound);
            pendingSound = -1;
        }
        hasActive = pickActive();
        if (gameState == 4) {
            handleInput();
        }
        if (!hasActive) {
            trySpawn();
            for (int slot = GameCanvas.firstFromHeap(groupHeap); slot != -1; slot = GameCanvas.nextFromHeap(groupHeap)) {
                GameState state;
                if ((state = states[slot]).isActive) {
                    // Empty groups other than the floor are returned to the pool here instead of
                    // being ticked.
                    if (state.tileCount <= 0 && state != floorGrid) {
                        state.releaseState();
                    } else {
                        state.tickState();
                    }
                }
            }
            flushPending();
            updateStates();
        }
    }

    /**
     * Turns per-second rates from levelConfig into per-frame speed steps in 1/256 units. For
     * example levelConfig[2] = 40 at 50 ms gives 40*256*50/1000 = 512; kind-1 levels always use an
     * 80 ms frame.
     */
    private static void updateFallSteps()
    {
        long dt = GameCanvas.frameDelta;
        if (levelKind == 1) {
            dt = 80L;
        }
        fallStepX = (int) ((levelConfig[2] << 8) * dt / 1000L);
        fallStepY = (int) ((levelConfig[3] << 8) * dt / 1000L);
    }

    /**
     * Distance covered in one frame at the mean of two speeds, ×10 to match the 2560-per-row
     * scale. For example a+b = 1024 at 50 ms gives 51 >> 1 = 25, times 10 = 250. Spawning groups
     * (101711872) use tickRate instead of frameDelta.
     */
    private int scaleTicks(int a, int b)
    {
        long rate = 101711872 == stateFlags ? GameCanvas.frameStep : GameCanvas.frameDelta;
        if (levelKind == 1) {
            rate = 80L;
        }
        return (int) ((b + a) * rate / 1000L >> 1) * 10;
    }

    private void physics()
    {
        int oldVelocity = velocity;
        pendingMove = 0;
        // A group that is not locked and still holds energy rises. Energy is released along a
        // curve over columnTicks in 80 ms sub-steps, and each sub-step adds the released amount to
        // the kinetic energy (v² + 2·delta/tileCount) and then makes the speed negative.
        if (accumulated > 0L && stateFlags != 12582916) {
            if (stateFlags != 81788928) {
                stateFlags = 81788928;
            }
            long remaining = GameCanvas.frameDelta;
            if (levelKind == 1) {
                remaining = 80L;
            }
            long elapsed = columnTicks;
            long sq = elapsed * elapsed;
            // The release curve is t^8 / 10^8 (t squared, squared again, divided by 10000, then
            // squared), divided by energyScale; when a sub-step would release more than remains,
            // the rest is released and the clock restarts.
            long quartic = sq * sq / 10000L;
            long prevQuartic = quartic * quartic;
            long step = 80L;
            do {
                if (remaining < step) {
                    step = remaining;
                }
                remaining -= step;
                long advanced = columnTicks = (int) (columnTicks + step);
                long nextSq = advanced * advanced;
                long nextQuarticBase = nextSq * nextSq / 10000L;
                long nextQuartic;
                long delta;
                if ((delta = ((nextQuartic = nextQuarticBase * nextQuarticBase) - prevQuartic) / energyScale) >= accumulated) {
                    delta = accumulated;
                    columnTicks = 0;
                }
                accumulated -= delta;
                int newVel = GameCanvas.isqrt(velocity * velocity + delta * 2L / tileCount);
                pendingMove += (int) ((velocity - newVel) * step / 1000L >> 1) * 10;
                velocity = -newVel;
                prevQuartic = nextQuartic;
            } while (remaining != 0L && accumulated != 0L);
        } else if ((stateFlags & 0x200000) != 0) {
            velocity += fallStepX;
            if (0 < velocity) {
                stateFlags &= ~0x200000;
                stateFlags |= 0x100000;
            }
        } else if ((stateFlags & 0x100000) != 0) {
            velocity += fallStepY;
        }
        // Speed caps by lives and hurry; spawning groups (101711872) are forced to their cap
        // instead of being clamped, and state 202375168 or isSettled override it afterwards.
        if (0 != (0x100000 & stateFlags)) {
            if (101711872 == stateFlags) {
                velocity = speedTable[14 + lives];
            } else {
                int index;
                if (0 != (0x800000 & stateFlags)) {
                    index = isHurry ? 12 : 17 + lives;
                } else {
                    index = isHurry ? 13 : 14 + lives;
                }
                short cap = speedTable[index];
                if (velocity > cap) {
                    velocity = cap;
                }
            }
        }
        if (stateFlags == 202375168) {
            velocity = 10240;
        }
        if (isSettled) {
            velocity = speedTable[17 + lives] << 2;
        }
        // When no energy step produced a displacement, the frame moves the group by the mean of
        // its old and new speeds.
        if (pendingMove == 0) {
            pendingMove = scaleTicks(oldVelocity, velocity);
        }
    }

    /**
     * Steps the gem's colour through 0..colorCount-1 until it no longer makes a match, trying at
     * most colorCount+1 times; for example with colorCount 4 and colour 3 a match moves it to 0.
     */
    private static int settleOne(Gem gem)
    {
        for (int i = 0; gem.hasMatch() && i <= colorCount; i++) {
            gem.setFlags((gem.flags + 1) % colorCount);
        }
        return gem.flags;
    }

    /**
     * Gives every empty cell of the group a random colour and then steps it off any match, so the
     * new colours do not clear at once.
     */
    private void assignRandomFlags()
    {
        for (int col = minColumn; col <= maxColumn; col++) {
            Gem gem;
            if ((gem = columnTops[col]) != null) {
                for (; gem != null; gem = gem.next) {
                    int row = gem.row;
                    int span = gem.span;
                    for (int i = 0; i < span; i++) {
                        Gem cell;
                        if ((cell = Gem.gemAt(row + i, col)).isEmpty()) {
                            cell.setFlags(GameCanvas.randomRange(0, colorCount - 1));
                            settleOne(cell);
                        }
                    }
                }
            }
        }
    }

    private void updateStateMachine()
    {
        switch (stateFlags) {
            // A waiting group that starts moving switches to a falling state by direction. When
            // its hold runs out it stays put while a swap involves it, splits into per-chunk
            // groups if it spans several columns, and otherwise is coloured in and checked for
            // matches.
            case 5242882:
                if (velocity != 0) {
                    stateFlags = velocity > 0 ? 72351744 : 73400320;
                }
                holdTimer = (int) (holdTimer - GameCanvas.frameDelta);
                if (holdTimer <= 0) {
                    if (swapFirst != null && swapSecond != null && (swapFirst.getGroup() == this || swapSecond.getGroup() == this)) {
                        holdTimer = 1;
                        return;
                    }
                    if (minColumn != maxColumn) {
                        collapseAll();
                        return;
                    }
                    assignRandomFlags();
                    stateFlags = 68157440;
                    tickState();
                    resolveMatches(minColumn, false);
                    return;
                }
                break;
            case 12582916:
                // On the first locked frame of a chain deeper than one, a chain effect is spawned
                // over the middle column, moved one column left when the group is only the last
                // column.
                if (mergeCount == lockFrames && stackDepth > 1) {
                    int mid = minColumn + maxColumn >> 1;
                    int x = boardLeft + mid * 10;
                    if (minColumn == maxColumn && maxColumn == columnCount - 1) {
                        x -= 10;
                    }
                    Gem gem;
                    int y = (gem = columnTops[mid]).getY() + (gem.span >> 1) * 10;
                    Effect eff;
                    (eff = Effect.spawn(0, 11 + stackDepth, x, y)).setLayer(2);
                    eff.zOffset = -128;
                }
                mergeCount--;
                if (mergeCount <= 0) {
                    mergeCount = 0;
                    // Groups of more than 3 tiles lose 1/tileCount of their stored energy when the
                    // lock ends.
                    if (tileCount > 3) {
                        accumulated -= accumulated / tileCount;
                    }
                    stateFlags = 81788928;
                    return;
                }
                velocity = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Floor division of pendingMove plus scrollOffset by 2560, so a total of -100 gives row -1
     * instead of 0.
     */
    private int currentRow()
    {
        int total = pendingMove + scrollOffset;
        int row = total / 2560;
        if (total - row * 2560 < 0) {
            row--;
        }
        return row;
    }

    /**
     * Returns the last cell of the column's last chunk, the lowest cell on screen, as the lead
     * cell for downward moves.
     */
    private Gem lowestGem(int column)
    {
        Gem gem;
        if ((gem = columnTops[column]) == null) {
            return null;
        }
        for (; null != gem.next; gem = gem.next) {
        }
        return Gem.gemAt(gem.row + gem.span - 1, column);
    }

    // Finds the first state this one runs into during the pending move and moves this state up to it.
    private GameState findMerge()
    {
        if (this.pendingMove == 0) {
            return null;
        }
        int rowBound = currentRow();
        GameState found = null;
        if (this.pendingMove > 0) {
            Gem bestGem = null;
            Gem bestTop = null;
            int remaining = this.pendingMove;
            for (int col = minColumn; col <= maxColumn; col++) {
                Gem top;
                if ((top = lowestGem(col)) != null) {
                    int from = top.row + 1;
                    int to = top.row + 1 + rowBound;
                    // Scans up to rowBound rows below each column's lowest cell. The cost is the
                    // gap between sort keys minus one row (2560), and the first column whose gap
                    // is smaller than the distance left becomes the nearest contact.
                    for (int row = from; row <= to; row++) {
                        Gem below = Gem.gemAt(row, col);
                        if (null != below) {
                            int cost;
                            if ((cost = below.getSortKey() - top.getSortKey() - 2560) < remaining) {
                                bestGem = below;
                                bestTop = top;
                                remaining = cost;
                                break;
                            }
                        } else {
                            int cost;
                            // An empty cell on row 11 or below means the bottom: 28160 is 11 rows
                            // of 2560, so the cost is the distance to row 11.
                            if (row >= 11 && (cost = 28160 - top.getSortKey()) <= remaining) {
                                bestGem = null;
                                bestTop = top;
                                remaining = cost;
                                break;
                            }
                        }
                    }
                }
            }
            // Jumps the group so it touches what it hit (a gem of another group or the bottom) and
            // adopts that group's scroll; lastCheck keeps the distance that was left.
            if (bestGem != null) {
                found = states[bestGem.groupIndex];
                scrollOffset = found.scrollOffset;
                shiftAll(bestGem.row - bestTop.row - 1);
            } else if (bestTop != null) {
                found = floorGrid;
                scrollOffset = 0;
                shiftAll(11 - bestTop.row);
            }
            lastCheck = remaining;
        } else {
            Gem bestGem = null;
            Gem bestTop = null;
            int bestCost = -this.pendingMove;
            for (int col = minColumn; col <= maxColumn; col++) {
                Gem top;
                if ((top = columnTops[col]) != null) {
                    int from = top.row - 1;
                    int to = top.row - 1 + rowBound;
                    for (int row = from; row >= to; row--) {
                        Gem above = Gem.gemAt(row, col);
                        if (null != above) {
                            int cost;
                            if ((cost = top.getSortKey() - above.getSortKey() - 2560) <= bestCost) {
                                bestGem = above;
                                bestTop = top;
                                bestCost = cost;
                                break;
                            }
                        } else {
                            int cost;
                            // Moving up stops at row 1 unless the group has bit 0x800000; upward
                            // hits also use the column's first chunk instead of its last cell.
                            if (row < 1 && (stateFlags & 0x800000) == 0 && (cost = top.getSortKey() - 2560) <= bestCost) {
                                bestGem = null;
                                bestTop = top;
                                bestCost = cost;
                                break;
                            }
                        }
                    }
                }
            }
            if (bestGem != null) {
                found = states[bestGem.groupIndex];
                scrollOffset = found.scrollOffset;
                shiftAll(bestGem.row + 1 - bestTop.row);
            } else {
                int cost;
                // A rising group whose top has reached row 1 or above is stopped, switched to
                // falling flags, and moved back so its top sits on row 1.
                if (bestTop != null && (cost = 1 - bestTop.row) <= 0) {
                    found = null;
                    scrollOffset = 0;
                    this.pendingMove = 0;
                    stateFlags &= ~0x200000;
                    stateFlags |= 0x100000;
                    velocity = 0;
                    shiftAll(cost);
                }
            }
            lastCheck = bestCost;
        }
        if (null != found) {
            this.pendingMove = 0;
        }
        return found;
    }

    /**
     * Combines the state of a group about to absorb another. The speed becomes the tile-weighted
     * mean; for example 4 tiles at 800 and 2 at -400 give (3200-800)/6 = 400. A lock on either
     * side wins and blocks downward motion, and the flags are then chosen by direction and by
     * which flag bits either side has.
     */
    private void absorb(GameState other)
    {
        if (floorGrid == this) {
            return;
        }
        velocity = (velocity * tileCount + other.velocity * other.tileCount) / (tileCount + other.tileCount);
        if (12582916 == stateFlags || 12582916 == other.stateFlags) {
            stateFlags = 12582916;
            mergeCount = Math.max(other.mergeCount, mergeCount);
            if (velocity > 0) {
                velocity = 0;
                return;
            }
            return;
        }
        if (velocity <= 0) {
            if (0 == (0x800000 & stateFlags) && 0 == (0x800000 & other.stateFlags)) {
                if (0 == (0x400000 & stateFlags) && 0 == (0x400000 & other.stateFlags)) {
                    stateFlags = 69206016;
                    return;
                }
                stateFlags = 73400320;
                return;
            }
            stateFlags = 81788928;
            return;
        }
        if (5242882 == stateFlags || 5242882 == other.stateFlags) {
            velocity = 0;
            pendingMove = 0;
            // When both groups are waiting, the longer hold timer is kept.
            if (5242882 == other.stateFlags && (5242882 != stateFlags || other.holdTimer > holdTimer)) {
                holdTimer = other.holdTimer;
                stateFlags = 5242882;
                return;
            }
            return;
        }
        if (0 != (0x800000 & stateFlags) || 0 != (0x800000 & other.stateFlags)) {
            stateFlags = 80740352;
            return;
        }
        if (0 != (0x400000 & stateFlags) || 0 != (0x400000 & other.stateFlags)) {
            stateFlags = 72351744;
            return;
        }
        stateFlags = 68157440;
    }

    /**
     * Moves every chunk of source into target, with match checks when resolve is set. Landing gems and
     * weights go along (the lower landing gem per column wins), target is queued once for settling,
     * and source is released. Merging into the floor re-drops unsupported chunks and sets boardFull
     * when a column top reaches warnRow.
     */
    private static void mergeInto(GameState target, GameState source, boolean resolve)
    {
        target.absorb(source);
        target.isSettled = false;
        source.isSettled = false;
        source.stateFlags = target.stateFlags;
        for (int col = source.minColumn; col <= source.maxColumn; col++) {
            target.addGem(source.columnTops[col], resolve);
            Gem[] targetHeads = target.columnHeads;
            Gem[] sourceHeads = source.columnHeads;
            if (null != sourceHeads[col]) {
                if (null == targetHeads[col] || targetHeads[col].row < sourceHeads[col].row) {
                    targetHeads[col] = sourceHeads[col];
                }
                target.columnWeights[col] += source.columnWeights[col];
                if (!target.isLanded) {
                    int slot = GameCanvas.popHeap(dropQueue);
                    dropColumns[slot] = (byte) target.columnIndex;
                    target.isLanded = true;
                }
            }
            if (target == floorGrid) {
                target.flushColumn(col);
                if (floorGrid.columnTops[col].row <= warnRow) {
                    boardFull = true;
                }
            }
        }
        // The floor never carries energy or chain depth, so only moving groups add up accumulated
        // and keep the larger depth and energy.
        if (target != floorGrid) {
            target.accumulated += source.accumulated;
            target.stackDepth = Math.max(target.stackDepth, source.stackDepth);
            target.energy = Math.max(target.energy, source.energy);
        }
        source.releaseState();
    }

    // Finds the chunk holding the gem (foundTile) and the chunk before it (prevTile).
    private static void locate(Gem gem)
    {
        // Walks the chain until a chunk's last row reaches the gem's row; prevTile stays null when
        // the gem is in the first chunk.
        foundTile = states[gem.groupIndex].columnTops[gem.column];
        prevTile = null;
        while (null != foundTile && foundTile.row + foundTile.span - 1 < gem.row) {
            prevTile = foundTile;
            foundTile = foundTile.next;
        }
    }

    /**
     * True when any cell of the chunk has flag bit 0x8000000 set; removeGem uses it to decide
     * which pieces keep stored energy.
     */
    private static boolean hasMarked(Gem gem)
    {
        int span = gem.span;
        for (int i = 0; i < span; i++) {
            Gem cell = Gem.gemAt(gem.row + i, gem.column);
            if (null != cell && (cell.flags & 0x8000000) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes one cell and cuts its chunk in two. The parent group gives up an equal per-column
     * share of its energy. The part after the cell gets a new group, or rejoins the floor when it
     * came from the floor; the part before it gets its own group too. The share goes to the marked
     * piece, or is split by span when both are marked.
     */
    private static void removeGem(Gem gem)
    {
        GameState state = states[gem.groupIndex];
        locate(gem);
        int count = state.maxColumn - state.minColumn + 1;
        long share = state.accumulated / count;
        int column = gem.column;
        if (prevTile == null) {
            state.columnTops[gem.column] = foundTile.next;
        } else {
            prevTile.next = foundTile.next;
        }
        foundTile.next = null;
        state.accumulated -= share;
        state.tileCount -= foundTile.span;
        int bottom = foundTile.row + foundTile.span - 1;
        Gem above = null;
        Gem below = null;
        if (gem.row != bottom) {
            (below = Gem.gemAt(gem.row + 1, column)).span = bottom - gem.row;
        }
        if (foundTile != gem) {
            (above = foundTile).span = gem.row - above.row;
        }
        if (gem == selectedGem) {
            selectedGem = null;
            selectMode = false;
        }
        gem.remove();
        boolean aboveMarked = false;
        boolean belowMarked = false;
        if (null != above) {
            aboveMarked = hasMarked(above);
        }
        if (null != below) {
            belowMarked = hasMarked(below);
        }
        GameState fallState = null;
        if (state != floorGrid) {
            if (null != below) {
                fallState = state.copyWith(below);
                if (belowMarked) {
                    long part = share;
                    if (aboveMarked) {
                        // For example a share of 900 with spans 2 (below) and 1 (above) gives 600
                        // below and 300 above.
                        part = share * below.span / (below.span + above.span);
                    }
                    fallState.accumulated = part;
                }
                if (state.stateFlags == 5242882) {
                    fallState.stateFlags = 72351744;
                }
            }
            if (state.columnTops[column] == null) {
                state.repairColumns();
            }
        } else if (null != below) {
            floorGrid.addGem(below, false);
        }
        GameState aboveState = null;
        if (null != above) {
            boolean markedAbove = hasMarked(above);
            aboveState = state.copyWith(above);
            // The piece before the cell starts one frame short of a full lock count, so tryMerge,
            // which needs mergeCount == lockFrames, skips it; unmarked pieces also take the
            // isSettled speed.
            aboveState.mergeCount--;
            if (aboveMarked) {
                long part = share;
                if (belowMarked) {
                    part = share * above.span / (below.span + above.span);
                }
                aboveState.accumulated = part;
            }
            if (!markedAbove) {
                aboveState.isSettled = true;
            }
        }
        // Both new pieces move in the same frame they are made, so they do not hang for a frame.
        if (fallState != null) {
            fallState.tickState();
        }
        if (aboveState != null) {
            aboveState.tickState();
        }
    }

    /**
     * Runs checkMatches on the column's cells that touch another group. The top-down pass goes on
     * while each cell has a side neighbour from another group (or any side neighbour when anyNeighbour is
     * set), and the first cell may also qualify through the cell above it. The bottom-up pass then
     * does the same from the last cell, with the cell below it.
     */
    private void resolveMatches(int column, boolean anyNeighbour)
    {
        Gem gem = columnTops[column];
        Gem last = lowestGem(column);
        int rowFrom = gem.row;
        int firstRow = gem.row;
        Gem current;
        for (; rowFrom <= last.row && null != (current = Gem.gemAt(rowFrom, column)); rowFrom++) {
            Gem left = Gem.gemAt(rowFrom, column - 1);
            Gem right = Gem.gemAt(rowFrom, column + 1);
            if (null != left && (left.groupIndex != columnIndex || anyNeighbour) || null != right && (right.groupIndex != columnIndex || anyNeighbour)) {
                current.checkMatches(false);
            } else {
                if (rowFrom != firstRow) {
                    break;
                }
                Gem aboveCell = Gem.gemAt(rowFrom - 1, column);
                if (null != aboveCell && aboveCell.groupIndex != columnIndex) {
                    current.checkMatches(false);
                }
            }
        }
        int rowTo;
        int start = rowTo = last.row;
        Gem cell;
        for (; rowTo >= gem.row && null != (cell = Gem.gemAt(rowTo, column)); rowTo--) {
            Gem left = Gem.gemAt(rowTo, column - 1);
            Gem right = Gem.gemAt(rowTo, column + 1);
            if (null != left && (left.groupIndex != columnIndex || anyNeighbour) || null != right && (right.groupIndex != columnIndex || anyNeighbour)) {
                cell.checkMatches(false);
            } else {
                if (rowTo != start) {
                    return;
                }
                Gem belowCell = Gem.gemAt(rowTo + 1, column);
                if (null != belowCell && belowCell.groupIndex != columnIndex) {
                    cell.checkMatches(false);
                }
            }
        }
    }

    private void refreshAll()
    {
        for (int col = minColumn; col <= maxColumn; col++) {
            resolveMatches(col, false);
        }
    }

    /**
     * Handles contact with the group findMerge returned. Returns true when this group survives the
     * contact and must keep moving, with pendingMove recomputed from its speed.
     */
    private boolean resolveCollision(GameState other)
    {
        isSettled = false;
        other.isSettled = false;
        boolean changed;
        if (other == floorGrid) {
            velocity = 0;
            // A group with bit 0x400000 does not join the floor on landing: it waits in state
            // 5242882 for at least speedTable[lives] ms and re-checks matches. Any other group
            // merges into the floor with match checks.
            if (0 != (0x400000 & stateFlags)) {
                if (5242882 != stateFlags) {
                    stateFlags = 5242882;
                    refreshAll();
                    if (holdTimer < speedTable[0 + lives]) {
                        holdTimer = speedTable[0 + lives];
                    }
                } else if (lastCheck > 0) {
                    refreshAll();
                }
                changed = true;
            } else {
                if (stateFlags == 202375168) {
                    setShake(0, 2, 0);
                }
                mergeInto(floorGrid, this, true);
                changed = false;
            }
        } else {
            GameState wider;
            GameState narrower;
            narrower = (wider = maxColumn - minColumn > other.maxColumn - other.minColumn ? this : other) == this ? other : this;
            int narrowMarked = (narrower.stateFlags & 0x1000000) == 16777216 ? 1 : 0;
            int wideMarked = (wider.stateFlags & 0x1000000) == 16777216 ? 1 : 0;
            Gem narrowTop = narrower.columnTops[narrower.minColumn];
            Gem wideTop = wider.columnTops[wider.minColumn];
            // Two single-colour groups of equal size, one of them flagged 0x1000000, whose first
            // cells share flags, cancel each other: both cells and both groups go and 300 points
            // are scored.
            if ((narrowMarked != 0 || wideMarked != 0) && wideTop.flags == narrowTop.flags && wider.tileCount == narrower.tileCount) {
                wideTop.remove();
                narrowTop.remove();
                wider.releaseState();
                narrower.releaseState();
                Effect.spawn(5, 4, narrowTop.getX(), narrowTop.getY() + (wideTop.getY() - narrowTop.getY()) / 2);
                addScore(300, 65536);
                return false;
            }
            // When the narrower side is in state 85983232 and the wider side is unmarked and spans
            // several columns, the merge runs without match checks. The touched chunk is then
            // moved up one row, joined to the chunk before it, and matched with every neighbour
            // counted.
            int collapse = narrower.stateFlags == 85983232 && wideMarked == 0 && wider.minColumn != wider.maxColumn ? 1 : 0;
            if (0 != (0x800000 & wider.stateFlags) && 0 != (0x800000 & narrower.stateFlags)) {
                addScore(400, 65536);
            }
            mergeInto(wider, narrower, collapse == 0);
            if (collapse != 0) {
                locate(narrowTop);
                wider.shiftColumn(foundTile, -1);
                if (null != prevTile) {
                    mergeWithPrev(prevTile);
                }
                wider.resolveMatches(narrowTop.column, true);
            }
            if (narrower != this) {
                changed = true;
            } else {
                changed = false;
            }
        }
        if (changed) {
            pendingMove = scaleTicks(velocity, velocity);
        }
        return changed;
    }

    /**
     * Repeats contact handling until the move is used up or this group is absorbed. What remains
     * is split into whole rows, applied with shiftAll, and a 0..2559 remainder kept in
     * scrollOffset. For example 6000 gives 2 rows and 880, and -1000 gives -1 row and 1560.
     */
    private void resolveMoves()
    {
        GameState state;
        do {
            state = findMerge();
            if (null == state) {
                pendingMove += scrollOffset;
                if (pendingMove != 0) {
                    scrollOffset = 0;
                    int shift = pendingMove / 2560;
                    scrollOffset = pendingMove - shift * 2560;
                    if (scrollOffset < 0) {
                        shift--;
                        scrollOffset = 2560 + scrollOffset;
                    }
                    if (shift != 0) {
                        shiftAll(shift);
                    }
                }
                return;
            }
            // Spawning groups, and every group during the intro, paint their cells into the board
            // image just before they merge, and raise prevHeights so the repaint covers them.
            if (stateFlags == 101711872 || gameState == 2) {
                for (int col = minColumn; col <= maxColumn; col++) {
                    Gem gem;
                    (gem = columnTops[col]).draw();
                    if (prevHeights[col] > gem.fallRow) {
                        prevHeights[col] = gem.fallRow;
                    }
                }
            }
            if (state.stateFlags == 101711872 || gameState == 2) {
                for (int col = state.minColumn; col <= state.maxColumn; col++) {
                    Gem gem;
                    if ((gem = state.columnTops[col]) != null) {
                        gem.draw();
                        if (prevHeights[col] > gem.fallRow) {
                            prevHeights[col] = gem.fallRow;
                        }
                    }
                }
            }
        } while (resolveCollision(state));
    }

    /**
     * Tutorial scoring: a hit on the column starts the effect timer at sqrt(tileCount)/2 + 1 and
     * counts one clear.
     */
    private void flashColumn(int column)
    {
        if (Effect.isHit(column, 0)) {
            Effect.setTimer(GameCanvas.isqrt((long) tileCount) / 2 + 1);
            addStat(2, 1);
        }
    }

    /**
     * Removes a column's first cell that was pushed above the board, scores it, and drifts one
     * reused per-column sprite to it. When the group has no tiles left a bonus gem kind is drawn
     * for its middle column, and an emptied column flags the group for regrouping.
     */
    private void dropGem(Gem gem)
    {
        addScore(gem.isEmpty() ? 1 : 0, 196608);
        int column = gem.column;
        if (gem.span > 1) {
            Gem next = Gem.gemAt(gem.row + 1, column);
            columnTops[column] = next;
            next.next = gem.next;
            next.span = gem.span - 1;
        } else {
            columnTops[column] = gem.next;
        }
        // A sprite id is cached per column, so a run of cells dropped from one column moves one
        // sprite instead of spawning many.
        int x = gem.getX() + GameCanvas.randomRange(-5, 5);
        int y = 52 - GameCanvas.randomRange(0, 5);
        if (Effect.exists(cachedSprites[column])) {
            Effect.get(cachedSprites[column]).moveTo(x, y);
        } else {
            cachedSprites[column] = Effect.spawn(5, 1, x, y).id;
        }
        gem.remove();
        if (selectedGem == gem) {
            selectedGem = columnTops[column];
        }
        tileCount--;
        if (tileCount <= 0 && pendingKind == -1) {
            GameState state;
            pendingColumn = (state = gem.getGroup()).maxColumn + state.minColumn >> 1;
            pendingKind = pickBonusKind();
        }
        if (GameCanvas.bossLevel) {
            flashColumn(column);
        } else if (levelKind >= 4) {
            int kind = gem.flags & 0xff;
            if (dangerColumn == kind) {
                addStat(2, 1);
            }
        } else {
            addStat(2, 1);
        }
        if (!GameCanvas.bossLevel) {
            GameCanvas.barFrom = stats[2];
        }
        if (null == columnTops[column]) {
            needsRebuild = true;
        }
    }

    /**
     * Moves the whole group up one row; shiftColumn calls it for groups sitting directly on top of
     * a rising chunk.
     */
    private void raiseAll()
    {
        for (int col = minColumn; col <= maxColumn; col++) {
            Gem gem = columnTops[col];
            if (null != gem) {
                shiftColumn(gem, -1);
            }
        }
    }

    // Moves the chunks by delta rows; gems pushed above the top row are dropped.
    private void shiftColumn(Gem gem, int delta)
    {
        // Moving down, the later chunks (further down) move first, and each chunk walks its cells
        // bottom-up, so no cell is written over a cell that has not moved yet; moving up goes
        // top-down and recurses after.
        if (delta > 0 && null != gem.next) {
            shiftColumn(gem.next, delta);
        }
        // Before a chunk rises, the group sitting on it is pushed up first; a group two rows up is
        // pushed too when this chunk's priority is lower than its cell's.
        if (delta == -1) {
            Gem above;
            if ((above = Gem.gemAt(gem.row - 1, gem.column)) != null) {
                above.getGroup().raiseAll();
            } else {
                Gem twoAbove;
                if ((twoAbove = Gem.gemAt(gem.row - 2, gem.column)) != null && gem.getScrollOffset() < twoAbove.getScrollOffset()) {
                    twoAbove.getGroup().raiseAll();
                }
            }
        }
        Gem following = gem.next;
        int span = gem.span;
        int startRow = delta > 0 ? gem.row + span - 1 : gem.row;
        int column = gem.column;
        int step = delta > 0 ? -1 : 1;
        for (int i = 0; i < span; i++) {
            Gem cell = Gem.gemAt(startRow + step * i, column);
            if (null != cell) {
                Gem.grid[cell.row][column] = null;
                // A cell rising above row 1 is dropped off the board through dropGem instead of
                // being placed.
                if (cell.row + delta < 1 && delta < 0) {
                    dropGem(cell);
                } else {
                    cell.row += delta;
                    Gem.grid[cell.row][column] = cell;
                }
            }
        }
        if (null != following && delta < 0) {
            shiftColumn(following, delta);
        }
    }

    private void shiftAll(int delta)
    {
        for (int col = minColumn; col <= maxColumn; col++) {
            Gem gem = columnTops[col];
            if (null != gem) {
                shiftColumn(gem, delta);
            }
        }
    }

    /**
     * Gives every chunk of the chain, last first, its own copy of this group. Each copy takes a
     * tile-proportional share of the stored energy through shareEnergy, after tileCount has been
     * reduced.
     */
    private void collapseInto(Gem gem)
    {
        if (gem.next != null) {
            collapseInto(gem.next);
            gem.next = null;
        }
        GameState state;
        (state = copyState(this)).addGem(gem, false);
        tileCount -= state.tileCount;
        shareEnergy(this, state);
    }

    private void collapseColumn(int column)
    {
        Gem gem = columnTops[column];
        if (null != gem) {
            collapseInto(gem);
        }
        columnTops[column] = null;
    }

    private void collapseAll()
    {
        for (int col = minColumn; col <= maxColumn; col++) {
            collapseColumn(col);
        }
        releaseState();
    }

    /**
     * Gives the second group its tile-weighted part of the first group's energy. For example, with
     * 600 stored, 4 tiles left in the first and 2 in the second, 200 moves across and 400 stays.
     */
    private static void shareEnergy(GameState from, GameState to)
    {
        if (from != null && to != null && from.tileCount + to.tileCount > 0) {
            to.accumulated = from.accumulated * to.tileCount / (from.tileCount + to.tileCount);
            from.accumulated -= to.accumulated;
        }
    }

    // Splits this state into one state per run of adjacent non-empty columns.
    private void repairColumns()
    {
        GameState carry = null;
        for (int col = minColumn; col <= maxColumn; col++) {
            Gem gem;
            if ((gem = columnTops[col]) != null && gem.next != null) {
                collapseColumn(col);
            }
            Gem top = columnTops[col];
            if (null != top) {
                if (null == carry) {
                    carry = copyState(this);
                }
                columnTops[col] = null;
                int tiles = carry.tileCount;
                carry.addGem(top, false);
                tileCount -= carry.tileCount - tiles;
                if (col == maxColumn) {
                    shareEnergy(this, carry);
                }
            } else if (carry != null) {
                shareEnergy(this, carry);
                carry = null;
            }
        }
        releaseState();
    }

    /**
     * Per-frame order for one live group: state machine, physics, then moves and contacts, then
     * regrouping if dropGem emptied a column. Nothing runs while an effect gem is active or during
     * the end sequence.
     */
    private void tickState()
    {
        if (!hasActive && gameState != 8 && isActive) {
            updateStateMachine();
            physics();
            if (pendingMove != 0) {
                resolveMoves();
                if (needsRebuild) {
                    repairColumns();
                    needsRebuild = false;
                }
            }
        }
    }

    /**
     * Column weights are height squared, summed in running totals; for example heights 12, 6, 12
     * give 144, 180, 324, so a column at half height is a quarter as likely.
     */
    private static int pickSpawnColumn()
    {
        for (int i = 0; i < columnCount; i++) {
            GameCanvas.spriteCounts[i] = (short) (columnHeights[i] * columnHeights[i]);
        }
        for (int i = 1; i < columnCount; i++) {
            GameCanvas.spriteCounts[i] = (short) (GameCanvas.spriteCounts[i - 1] + GameCanvas.spriteCounts[i]);
        }
        return GameCanvas.pickWeighted(GameCanvas.spriteCounts, columnCount);
    }

    private static void trySpawn()
    {
        if (gameState == 4 && levelKind != 1) {
            if (!spawnReady) {
                int elapsed = stats[0];
                // Spawning starts once, stays on, and never waits in mode 1. Otherwise it starts
                // after 7.5 s when points have been scored, after 12.5 s, with fewer than 7 gems,
                // in hurry mode, or when a bonus is pending.
                spawnReady = GameCanvas.gameMode == 1 || totalScore > 0 && elapsed > 7500 || elapsed > 12500 || gemCount < 7 || isHurry || pendingKind != -1;
            }
            if (spawnReady && !inScript) {
                if (shouldSpawn()) {
                    spawnMeter = 0;
                    int column = pickSpawnColumn();
                    if (pendingKind != -1) {
                        column = pendingColumn;
                    }
                    // A column is used only if its top cell is free; one whose height has dropped
                    // to 1 is used only half the time.
                    if (Gem.gemAt(0, column) == null && (columnHeights[column] > 1 || GameCanvas.randomRange(0, 100) < 50)) {
                        if (pendingKind != -1) {
                            spawnSpecial(column, pendingKind);
                            pendingKind = -1;
                            return;
                        }
                        if (!isHurry) {
                            bonusCounter++;
                            Gem gem = spawnGem(column, GameCanvas.pickWeighted(sumTable, colorCount));
                            Effect.addEffect(2, 0, gem).color = kindColors[gem.flags];
                            return;
                        }
                    }
                } else if (!isHurry) {
                    short rate = 256;
                    // gemCount*12/(columnCount*12) is the average gems per column. For example 20
                    // gems on 8 columns give tier 2, which selects the weightTable rate for config
                    // 8; tier 3 and above keep the full 256.
                    int tier = gemCount * 12 / (columnCount * 12);
                    if (!isHurry && tier < 3) {
                        rate = weightTable[getConfig(8) * 3 + tier];
                    }
                    // The spawn meter fills by tickRate times rate/256 until shouldSpawn finds it
                    // past spawnInterval.
                    spawnMeter = (int) (spawnMeter + (GameCanvas.frameStep * rate >> 8));
                }
            }
        }
    }

    /**
     * After more than spawnLimit spawns (halved once the board holds more than crowdedCount gems) a random
     * enabled bonus kind is returned and the count restarts; otherwise -1.
     */
    private static int pickBonusKind()
    {
        if (bonusCount == 0) {
            return -1;
        }
        int crowdedCount = getConfig(9);
        int spawnLimit = getConfig(10);
        if (gemCount > crowdedCount) {
            spawnLimit >>= 1;
        }
        if (bonusCounter > spawnLimit) {
            bonusCounter = 0;
            return bonusColumns[GameCanvas.randomRange(0, bonusCount - 1)];
        }
        return -1;
    }

    private static boolean shouldSpawn()
    {
        if (difficultyTier() == 2) {
            int base;
            if ((base = stats[0]) < 6000) {
                base = 0;
            }
            // Tier-2 spawn interval shrinks with play time, and the first 6 s do not count. For
            // example config 300 after 18 s gives 300*6000/24000 = 75, never below 50.
            spawnInterval = getConfig(16) * 6000 / (base + 6000);
            if (spawnInterval < 50) {
                spawnInterval = 50;
            }
        }
        // Spawning stops on a full board or at 12 gems per column. Hurry, warning or a pending
        // bonus fire early; during the bonus phase hits and then secs use their own thresholds
        // before ticks count down and reload.
        if (!boardFull && gemCount < 12 * columnCount) {
            if (isHurry && spawnMeter * speedTable[4] >= spawnInterval) {
                return true;
            }
            if (hasWarning && spawnMeter >= spawnInterval << 1) {
                return true;
            }
            if (pendingKind != -1) {
                return true;
            }
            if (bonusTicks > 0) {
                if (bonusHits > 0) {
                    if (spawnMeter >= spawnInterval) {
                        bonusHits--;
                        return true;
                    }
                } else if (bonusSecs > 0) {
                    if (spawnMeter >= 200) {
                        bonusSecs--;
                        return true;
                    }
                } else {
                    bonusTicks--;
                    if (bonusTicks > 0) {
                        loadBonusPhase(bonusTicks);
                    }
                }
            } else if (spawnMeter >= spawnInterval) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * The gem is created just above the column top (or on row 11 when the column is empty) and
     * given a colour that makes no match there. It is then moved to row 0 in a new spawning group
     * (101711872) that falls onto that spot.
     */
    public static Gem spawnGem(int column, int type)
    {
        Gem gem = Gem.topGemInColumn(column);
        if (type != 16777216 && type != 33554432 && type != 16777472) {
            isMerging = true;
        }
        Gem created;
        if (null == gem) {
            created = Gem.create(floorGrid.columnIndex, type, 11, column);
        } else {
            created = Gem.create(gem.groupIndex, type, gem.row - 1, column);
        }
        if (!created.isEmpty()) {
            settleOne(created);
        }
        isMerging = false;
        GameState state = allocState(0, 101711872);
        created.moveToRow(0);
        state.addGem(created, false);
        return created;
    }

    private static void drawCursor()
    {
        // Hidden during a failed swap and while the script blocks input; it blinks off one frame
        // in eight and follows the selected gem, scroll included, when there is one.
        if (!swapBlocked && allowInput) {
            int x = cursorColumn * 10 + boardLeft;
            int y = cursorRow * 10 + 40;
            if (selectedGem != null) {
                x = selectedGem.column * 10 + boardLeft + selectedGem.offsetX;
                y = selectedGem.row * 10 + 40 + selectedGem.offsetY + (states[selectedGem.groupIndex].scrollOffset >> 8);
            }
            int frame = GameCanvas.gameMode == 1 ? 16 : 7;
            int cursorFrame = selectMode ? frame : 6;
            Font.fillArea(boardLeft - 1, 48, boardWidth + 2, 112);
            if ((GameCanvas.frameTick & 7) != 7) {
                Font.fonts[6].drawSprite(cursorFrame, x, y);
            }
        }
    }

    /**
     * Returns 0 while any key in mask 8330, the union of the vertical masks 130 and 8200, is held,
     * so diagonal presses move on neither axis.
     */
    private static int readHorizontalInput()
    {
        int dir = 0;
        if (!GameCanvas.isTriggered(8330)) {
            if (GameCanvas.isTriggered(516)) {
                dir--;
            } else if (GameCanvas.isTriggered(2049)) {
                dir++;
            }
        }
        return dir;
    }

    /**
     * Blocked by mask 2565, the union of the horizontal masks 516 and 2049.
     */
    private static int readVerticalInput()
    {
        int dir = 0;
        if (!GameCanvas.isTriggered(2565)) {
            if (GameCanvas.isTriggered(130)) {
                dir--;
            } else if (GameCanvas.isTriggered(8200)) {
                dir++;
            }
        }
        return dir;
    }

    /**
     * Held keys move two cells per repeat after four repeats and stop at the board edges; single
     * presses wrap around columns. Rows are clamped to 1..11.
     */
    private static void moveCursor(int dx, int dy)
    {
        if (GameCanvas.holdState) {
            if (moveRepeat > 3) {
                dx <<= 1;
                dy <<= 1;
            } else {
                moveRepeat++;
            }
            if (cursorColumn + dx < 0) {
                dx = -cursorColumn;
            }
            if (cursorColumn + dx >= columnCount) {
                dx = columnCount - cursorColumn - 1;
            }
        } else {
            moveRepeat = 0;
        }
        cursorColumn += dx;
        cursorRow += dy;
        cursorColumn = (cursorColumn + columnCount) % columnCount;
        if (cursorRow < 1) {
            cursorRow = 1;
        }
        if (cursorRow >= 12) {
            cursorRow = 11;
        }
        refreshCursorTarget();
    }

    /**
     * A gem cannot be selected while its group rises, stores energy, is still spawning, or is a
     * lone moving tile.
     */
    private static void refreshCursorTarget()
    {
        selectedGem = Gem.gemAt(cursorRow, cursorColumn);
        GameState state;
        if (selectedGem != null && ((state = selectedGem.getGroup()).velocity < 0 || state.accumulated > 0L || state.stateFlags == 101711872 || state.tileCount == 1 && state.velocity != 0)) {
            selectedGem = null;
        }
        if (selectedGem == null) {
            selectMode = false;
        }
    }

    /**
     * True only for the first floor cell of a column, below row 1, with nothing above it.
     */
    private static boolean isLoneTopGem(Gem gem)
    {
        if (null == gem) {
            return false;
        }
        GameState state;
        if ((state = states[gem.groupIndex]) == floorGrid && gem == state.columnTops[gem.column] && gem.row > 1 && Gem.gemAt(gem.row - 1, gem.column) == null) {
            return true;
        }
        return false;
    }

    /**
     * Acts on a move of the selected gem. A swappable neighbour starts a swap; up on a lone floor
     * top throws it upward; a side move into an empty cell with support re-creates the gem there.
     * Any other move just moves the cursor.
     */
    private static boolean tryMoveSelected(int dx, int dy)
    {
        int column = selectedGem.column + dx;
        GameState state = states[selectedGem.groupIndex];
        Gem target = Gem.gemAt(selectedGem.row + dy, column);
        if (selectedGem.canSwapWith(target)) {
            swapFirst = selectedGem;
            swapSecond = target;
            tryLinkSwap();
        } else {
            if (target != null || dy != 0 || selectedGem.isEmpty() || !GameCanvas.inRange(column, 0, columnCount - 1)) {
                if (dy == -1 && isLoneTopGem(selectedGem)) {
                    // Throw the top gem of the floor upwards.
                    int row = selectedGem.row;
                    Effect.spawn(5, 4, selectedGem.getX(), selectedGem.getY());
                    Gem dropped = state.detachBottom(selectedGem);
                    GameState falling;
                    (falling = allocState(state.scrollOffset, 85983232)).addGem(dropped, false);
                    // The launch speed is -sqrt(fallStepX*30720*4), so the throw height follows
                    // this level's fall rate.
                    falling.velocity = -GameCanvas.isqrt((long) (fallStepX * 30720 << 2));
                    selectedGem = Gem.gemAt(row + 1, column);
                    selectMode = false;
                    addStat(3, 1);
                    return false;
                }
                selectMode = false;
                moveCursor(dx, dy);
                return false;
            }
            Gem above = Gem.gemAt(selectedGem.row - 1, column);
            Gem below = Gem.gemAt(selectedGem.row + 1, column);
            // The side move needs the target cell's upper neighbour empty or at priority 0 or
            // less, and its lower neighbour empty or at least as far down as the gem.
            if ((null == above || above.getScrollOffset() <= 0) && (null == below || below.getScrollOffset() >= selectedGem.getScrollOffset())) {
                Gem moved = Gem.create(-1, selectedGem.flags, selectedGem.row, column);
                GameState moveState;
                (moveState = allocState(state.scrollOffset, 68157440)).addGem(moved, false);
                if (moved.isEmpty()) {
                    moveState.stateFlags = 72351744;
                }
                removeGem(selectedGem);
                moveState.tickState();
                addStat(3, 1);
            }
        }
        return true;
    }

    // Slides the swapping gems towards each other; swaps them once they have met.
    private static boolean tryLinkSwap()
    {
        if (swapFirst != null && swapSecond != null && swapCooldown <= 0) {
            if (swapFirst.row != swapSecond.row) {
                Gem lower;
                Gem upper = (lower = swapFirst.row < swapSecond.row ? swapFirst : swapSecond) == swapFirst ? swapSecond : swapFirst;
                lower.offsetY += 7;
                upper.offsetY -= 7;
            }
            if (swapFirst.column != swapSecond.column) {
                Gem lower;
                Gem upper = (lower = swapFirst.column < swapSecond.column ? swapFirst : swapSecond) == swapFirst ? swapSecond : swapFirst;
                lower.offsetX += 7;
                upper.offsetX -= 7;
            }
            if (Math.abs(swapFirst.offsetX) < 10 && Math.abs(swapFirst.offsetY) < 10) {
                return true;
            }
            if (!swapSelected()) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * After a swap, an empty cell left in another group is moved into a new waiting group that is
     * merged into the partner's group, taking the longer hold time of the two.
     */
    private static void checkSwapBonus(Gem gem, Gem other)
    {
        GameState state;
        if (gem.isEmpty() && gem.groupIndex != other.groupIndex && (state = states[gem.groupIndex]).stateFlags != 5242882) {
            Gem landed = state.detachBottom(gem);
            GameState bonus;
            (bonus = allocState(0, 5242882)).addGem(landed, false);
            bonus.stackDepth = state.stackDepth;
            GameState otherState;
            mergeInto(otherState = states[other.groupIndex], bonus, false);
            otherState.holdTimer = Math.max(state.holdTimer, otherState.holdTimer);
        }
    }

    /**
     * Swaps the colours and pool slots of the two gems, clears the slide offsets and tests both
     * for matches, starting with the wall when the first gem is one. A first attempt without a
     * match sets swapBlocked and slides the gems back; the return trip is then accepted without a
     * match and without counting a move.
     */
    public static boolean swapSelected()
    {
        int savedFlags = swapFirst.flags;
        swapFirst.setFlags(swapSecond.flags);
        swapSecond.setFlags(savedFlags);
        int slot = swapFirst.slot;
        swapFirst.slot = swapSecond.slot;
        swapSecond.slot = slot;
        Gem.pool[swapFirst.slot] = swapFirst;
        Gem.pool[swapSecond.slot] = swapSecond;
        swapSecond.offsetY = 0;
        swapSecond.offsetX = 0;
        swapFirst.offsetY = 0;
        swapFirst.offsetX = 0;
        selectedGem = swapSecond;
        boolean firstBonus = swapFirst.isEmpty();
        boolean secondBonus = swapSecond.isEmpty();
        boolean matched1;
        boolean matched2;
        if (swapFirst.isWall()) {
            matched1 = swapFirst.checkMatches(false);
            matched2 = swapSecond.checkMatches(false);
        } else {
            matched2 = swapSecond.checkMatches(false);
            matched1 = swapFirst.checkMatches(false);
        }
        if (matched1 || matched2) {
            selectMode = false;
        }
        // Mode 1 accepts every swap, matched or not.
        if (GameCanvas.gameMode == 1) {
            matched2 = true;
            matched1 = true;
        }
        if (!matched1 && !matched2 && !swapBlocked) {
            // No match: swap the gems back.
            swapBlocked = true;
            tryLinkSwap();
            swapCooldown = 6;
            return false;
        }
        if (!swapBlocked) {
            addStat(3, 1);
        }
        if (swapBlocked) {
            selectedGem = swapFirst;
            swapBlocked = false;
        }
        if (secondBonus) {
            checkSwapBonus(swapSecond, swapFirst);
        }
        if (firstBonus) {
            checkSwapBonus(swapFirst, swapSecond);
        }
        swapFirst = null;
        swapSecond = null;
        if (GameCanvas.gameMode != 1) {
            selectMode = false;
        }
        return true;
    }

    /**
     * Per-frame play input: pause, the running swap animation, fire-to-spawn, select toggling,
     * cursor or gem moves, and hurry mode. Movement is ignored while a swap animates.
     */
    private static void handleInput()
    {
        if (GameCanvas.isTriggered(262144) && !isReplay) {
            enterStage(22);
        }
        boolean linking = tryLinkSwap();
        if (!swapBlocked) {
            boolean fire = GameCanvas.isTriggered(32);
            if (levelKind != 1 && fire && !inScript) {
                // The sound plays when fire is first pressed, and on every fourth frame of a
                // continuous hold.
                if (!hasWarning && (GameCanvas.frameTick - lastSpawnTick > 2 || GameCanvas.frameTick - lastSpawnTick == 1 && spawnPhase == 0)) {
                    GameCanvas.setStatus(1157627988);
                }
                if (GameCanvas.frameTick - lastSpawnTick == 1) {
                    spawnPhase++;
                    if (spawnPhase > 3) {
                        spawnPhase = 0;
                    }
                }
                if (spawnTimer <= 0) {
                    // Spawns one gem in each of the three columns around the cursor, reflecting
                    // off-board columns 3 columns inward (column -1 becomes 2). It stops at the
                    // first column whose top cell is taken.
                    for (int i = -1; i < 2; i++) {
                        int col;
                        if (!GameCanvas.inRange(col = cursorColumn + i, 0, columnCount - 1)) {
                            col += i * -3;
                        }
                        if (Gem.gemAt(0, col) != null) {
                            return;
                        }
                        Gem gem = spawnGem(col, GameCanvas.pickWeighted(sumTable, colorCount));
                        Effect.addEffect(2, 0, gem).color = kindColors[gem.flags];
                        bonusCounter++;
                    }
                    // The wait between bursts shortens by 200 ms per burst, from 1000 down to 400
                    // ms, and returns to 1000 once fire is released.
                    spawnTimer = spawnDelay;
                    spawnDelay -= 200;
                    if (spawnDelay < 400) {
                        spawnDelay = 400;
                    }
                }
                lastSpawnTick = GameCanvas.frameTick;
            }
            if (spawnTimer > 0) {
                spawnTimer = (int) (spawnTimer - GameCanvas.frameStep);
            }
            if (!fire) {
                spawnDelay = 1000;
            }
            if (GameCanvas.isTriggered(1040) && !linking && GameCanvas.textMode != 1) {
                if (selectedGem != null) {
                    cursorColumn = selectedGem.column;
                    cursorRow = selectedGem.row;
                }
                refreshCursorTarget();
                selectMode = !selectMode;
                moveDir = 0;
            }
            if (selectedGem != null) {
                cursorColumn = selectedGem.column;
                cursorRow = selectedGem.row;
                GameState state;
                if ((state = selectedGem.getGroup()).velocity < 0 || state.accumulated > 0L) {
                    selectedGem = null;
                    selectMode = false;
                }
            } else {
                selectMode = false;
            }
            int dx = readHorizontalInput();
            int dy = readVerticalInput();
            // In mode 1 this key pair selects the gem under the cursor and moves it down or up at
            // once.
            if (GameCanvas.gameMode == 1 && GameCanvas.isTriggered(16640)) {
                refreshCursorTarget();
                if (selectedGem != null) {
                    selectMode = true;
                }
                if (GameCanvas.isTriggered(16384)) {
                    dy = 1;
                } else {
                    dy = -1;
                }
                moveDir = 0;
            }
            if ((dx != 0 || dy != 0) && !linking) {
                if (selectMode && !targetNear && selectedGem != null && !hasActive) {
                    // In mode 1 a sideways move, or one that reverses the last vertical direction,
                    // drops the selection instead of moving the gem.
                    if (GameCanvas.gameMode == 1 && (dy == 0 || moveDir != dy && moveDir != 0)) {
                        moveCursor(dx, dy);
                        selectMode = false;
                    } else {
                        GameCanvas.restartSwapHint();
                        moveDir = dy;
                        tryMoveSelected(dx, dy);
                    }
                } else {
                    moveCursor(dx, dy);
                    selectMode = false;
                }
            }
            isHurry = (GameCanvas.heldBits & 0x20) != 0 && levelKind != 1;
            if (isHurry && !hasWarning && GameCanvas.frameTick % 3 >= 1) {
                // Hurry mode keeps the focus column one away from either edge.
                focusColumn = cursorColumn;
                if (focusColumn == 0) {
                    focusColumn = 1;
                } else if (focusColumn == columnCount - 1) {
                    focusColumn = columnCount - 2;
                }
                if (gameCompleted) {
                    GameCanvas.setStatus(1157627988);
                }
            }
            if (levelKind == 1 && GameCanvas.isTriggered(32768)) {
                Widget.startMenu(11);
                GameCanvas.stopCurrentPlayer();
                enterStage(17);
                GameCanvas.resetInput();
            }
        }
    }

    /**
     * True only for wall gems of kind 0 or 3.
     */
    public static boolean isSpecialGem(Gem gem)
    {
        if (gem != null && gem.isWall()) {
            int kind;
            if ((kind = gem.flags & 0xff) != 3 && kind != 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Creates a bonus gem of the given kind with bit 0x2000000 set at row 0 in its own falling
     * group.
     */
    private static Gem spawnSpecial(int column, int kind)
    {
        Gem gem = Gem.create(-1, kind | 0x2000000, 0, column);
        allocState(0, 68157440).addGem(gem, false);
        return gem;
    }

    /**
     * Saves the play state and switches to the menu state 16 showing the given screen; reloadState
     * goes back. Screen 22 also stops the music.
     */
    public static void enterStage(int stage)
    {
        GameCanvas.restartSwapHint();
        savedState = gameState;
        setState(16);
        Widget.screens[22][6].select(0);
        Widget.currentScreen = 0;
        Widget.enterScreenReset(stage);
        if (stage == 22) {
            GameCanvas.stopCurrentPlayer();
        }
    }

    /**
     * Resets the frame clock so the time spent in the menu is not counted as one long frame.
     */
    public static void reloadState()
    {
        setState(savedState);
        GameCanvas.timeMillis = GameCanvas.currentTime();
        GameCanvas.restartSwapHint();
    }

    public static void updateFrame()
    {
        switch (gameState) {
            // Intro: groups tick and the board is drawn when menuTimer is 0 or above 120. When
            // tickIntro finishes, play starts with the tutorial script (unless restarting) and
            // the clock reset.
            case 2:
                tickAll();
                if (menuTimer > 120 || menuTimer == 0) {
                    tickLevel();
                }
                if (tickIntro()) {
                    Font.setForeground(-1);
                    gameState = 4;
                    GameCanvas.restartSwapHint();
                    if (!restartPending) {
                        setupScript();
                    }
                    stats[0] = 0;
                    break;
                }
                menuTimer++;
                break;
            case 4:
                levelResult = checkResult();
                stepScript();
                tickAll();
                if (GameCanvas.bossLevel) {
                    Effect.tickRound();
                }
                advanceSpeed();
                // Any result ends play: a loss at once, a win once checkAllDone agrees, moving to
                // the end sequence in state 8.
                if (0 != levelResult) {
                    if (levelResult == 2 || checkAllDone()) {
                        GameCanvas.restartSwapHint();
                        if (levelResult == 2) {
                            GameCanvas.stopCurrentPlayer();
                        }
                        setState(8);
                        GameCanvas.dirtyFlags = -1;
                    }
                    animTimer = 0;
                }
                // A hint is offered at most every 20 s outside kind-1 levels and mode 1.
                if (levelKind != 1 && GameCanvas.gameMode != 1 && GameCanvas.timeMillis - GameCanvas.swapStart > 20000L) {
                    tryHintSwap();
                    GameCanvas.swapStart = GameCanvas.timeMillis;
                }
                tickLevel();
                addStat(0, (int) GameCanvas.frameDelta);
                if (hasActive) {
                    stepActive();
                }
                break;
            case 8:
                tickLevel();
                if (levelResult == 1 && tickWinSequence()) {
                    onLevelUp();
                }
                if (levelResult == 2 && tickLossSequence()) {
                    onStageEnd();
                }
                animTimer++;
                break;
            case 16:
                if (Widget.currentScreen != 21 && Widget.currentScreen != 16 && Widget.currentScreen != 24 && GameCanvas.dirtyFlags == -1) {
                    GameCanvas.drawHud();
                }
                Widget.renderFrame();
                break;
            case 32:
                GameCanvas.collectGarbage();
                // A restart set up by restartLevel: startGame runs, the board image is refilled
                // with background, and a pending resume seeds the floor and goes straight to play.
                if (restartPending) {
                    startGame();
                    restartPending = false;
                    stats[0] = 0;
                    Gem.setClipRect(0, 0, Gem.image.getWidth(), Gem.image.getHeight());
                    Gem.graphics.drawImage(tileImage, 0, 0, 0);
                    if (levelKind == 2) {
                        Gem.graphics.setColor(16711680);
                        Gem.graphics.drawLine(1, 11, tileImage.getWidth() - 2, 11);
                    }
                    if (resumePending) {
                        seedFloor();
                        resumePending = false;
                        setState(4);
                        drawColumns();
                    }
                }
                GameCanvas.collectGarbage();
                break;
            default:
                break;
        }
        // The tutorial just ended: input and pause come back, the frame clock is reset, bit 1 is
        // saved in progressBits, and a replay switches back to its saved game mode.
        if (scriptDone) {
            needsRedraw = true;
            GameCanvas.resetInput();
            scriptDone = false;
            allowInput = true;
            tutorialPending = false;
            inScript = false;
            GameCanvas.timeMillis = GameCanvas.currentTime();
            progressBits |= 1;
            GameCanvas.saveGame(true);
            GameCanvas.textMode = 0;
            if (isReplay) {
                isReplay = false;
                GameCanvas.gameMode = replayLevel;
                GameCanvas.showLoading(8, 1, 15);
            }
        }
    }

    /**
     * Tier 0 goes to the stage menu. Tier 1 moves to the next level, keeping currentLevel within
     * 24..43 and raising maxLevel; every fifth level from 24 shows a loading screen instead of
     * restarting here.
     */
    private static void onLevelUp()
    {
        if (difficultyTier() == 0) {
            enterStage(21);
            return;
        }
        if (difficultyTier() == 1) {
            levelIndex++;
            currentLevel = levelIndex;
            if (currentLevel > 43) {
                currentLevel = 43;
                progressFlags |= 1;
            }
            if (maxLevel < currentLevel) {
                maxLevel = currentLevel;
            }
            if (levelIndex > 43) {
                currentLevel = 24;
            }
            GameCanvas.saveGame(true);
            // For example 28 becomes 29, and (29-24)%5 is 4, so level 29 loads directly; 29
            // becomes 30 with (30-24)%5 = 1; only 29→... 34 steps land on 0 and show the loading
            // screen.
            if ((levelIndex - 24) % 5 == 0) {
                GameCanvas.showLoading(8, 1, levelIndex >= 43 ? 6 : 12);
                return;
            }
            loadLevel(levelIndex);
            restartLevel();
        }
    }

    /**
     * After a loss, tier-2 levels store their score and go to screen 21; other tiers open menu 3
     * on screen 17.
     */
    private static void onStageEnd()
    {
        if (difficultyTier() == 2) {
            recordResult(levelIndex);
        }
        if (difficultyTier() != 2) {
            Widget.startMenu(3);
            enterStage(17);
            return;
        }
        enterStage(21);
    }

    /**
     * Waits until no group has bit 0x200000 any more, but gives up after 37 frames and counts it
     * as done anyway.
     */
    private static boolean checkAllDone()
    {
        idleTicks++;
        if (idleTicks > 36) {
            idleTicks = 0;
            return true;
        }
        for (int slot = GameCanvas.firstFromHeap(groupHeap); slot != -1; slot = GameCanvas.nextFromHeap(groupHeap)) {
            if ((states[slot].stateFlags & 0x200000) == 2097152) {
                return false;
            }
        }
        idleTicks = 0;
        return true;
    }

    /**
     * True when no group is still rising, falling or spawning; skipCheck makes it fail once.
     */
    private static boolean allSettled()
    {
        if (skipCheck) {
            skipCheck = false;
            return false;
        }
        for (int slot = GameCanvas.firstFromHeap(groupHeap); slot != -1; slot = GameCanvas.nextFromHeap(groupHeap)) {
            GameState state;
            if (((state = states[slot]).stateFlags & 0x800000) != 0 && (state.stateFlags & 0x100000) == 0 || (state.stateFlags & 0x200000) != 0
                    || (state.stateFlags & 0x100000) != 0 && (state.stateFlags & 0x400000) == 0) {
                return false;
            }
        }
        return true;
    }

    // Returns 1 when the level is won, 2 when it is lost, else 0.
    private static int checkResult()
    {
        // Key 1 forces a win at once, and any result already set is returned unchanged.
        if (GameCanvas.isKeyDown(1)) {
            GameCanvas.pressedKeys = 0;
            levelResult = 1;
            return 1;
        }
        if (levelResult != 0) {
            return levelResult;
        }
        int value;
        // Config 6 picks the goal: 1 means clearing every gem, 2 means the effect hold running out
        // with no effect gem queued, and 0, 3 and 5 mean reaching goalScore clears. Other values
        // have no win condition here.
        if ((value = getConfig(6)) != 0 && value != 3 && value != 5) {
            if (value == 1) {
                if (gemCount <= 0) {
                    needsRedraw = true;
                    return 1;
                }
            } else if (value == 2 && Effect.holdTimer <= 0 && GameCanvas.firstFromHeap(freeQueue) == -1) {
                needsRedraw = true;
                return 1;
            }
        } else if (goalScore <= stats[2]) {
            needsRedraw = true;
            return 1;
        }
        // Losses: a full board, running past timeLimit seconds, or using up the move limit of
        // config 5 once nothing moves any more and no effect gem is queued.
        if (boardFull) {
            return 2;
        }
        if (timeLimit != -1 && timeLimit * 1000 < stats[0]) {
            return 2;
        }
        int limit;
        if ((limit = getConfig(5)) != -1 && limit <= stats[3]) {
            targetNear = true;
            if (allSettled() && GameCanvas.firstFromHeap(freeQueue) == -1) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Every change of state forces a full redraw and resets the player state and screen timer.
     */
    private static void setState(int state)
    {
        gameState = state;
        needsRedraw = true;
        GameCanvas.dirtyFlags = -1;
        GameCanvas.screenTimer = 0;
    }

    /**
     * Steps the intro by menuTimer. At 0 it picks the tutorial, a replay (jump to 120) or the
     * countdown (119); 1-119 count down; 120-239 drop the level rows one record every 4 frames;
     * 240 jumps to 359; 360-371 show the title; from 372 it waits for a key. Returns true when
     * play should start.
     */
    private static boolean tickIntro()
    {
        if (menuTimer >= 372) {
            if (difficultyTier() == 2) {
                menuTimer = 0;
                needsRedraw = true;
                return true;
            }
            Widget.renderFrame();
            Widget.markAllDirty();
            if (GameCanvas.isTriggered(1040)) {
                needsRedraw = true;
                if (Widget.currentScreen == 19) {
                    menuTimer = 0;
                    return true;
                }
                if (levelIndex == 3 && (progressBits & 8) == 0 && menuTimer == 372) {
                    Widget.enterScreenReset(20);
                } else {
                    // A level's info screen (config 13) is shown only once; its bit in
                    // progressBits is then saved so it is skipped later.
                    if (getConfig(13) == -1 || (progressBits & 1 << levelIndex) != 0) {
                        menuTimer = 0;
                        return true;
                    }
                    progressBits |= 1 << levelIndex;
                    Widget.enterScreenReset(19);
                    menuTimer--;
                    GameCanvas.saveGame(true);
                }
            } else {
                menuTimer--;
            }
        } else if (menuTimer >= 360) {
            String text;
            if (difficultyTier() == 0) {
                int shown = levelKind;
                if (levelKind > 4) {
                    shown = 4;
                }
                text = new StringBuffer().append(GameCanvas.getString(193)).append(" ").append(worldIndex + 1).append(" - ").append(stageIndex + 1)
                        .append('^').append(GameCanvas.getString(148 + shown)).toString();
            } else if (difficultyTier() == 2) {
                text = new StringBuffer().append(GameCanvas.getString(40)).append("^").append(GameCanvas.getString(198)).toString();
            } else {
                text = GameCanvas.getString(149);
            }
            Font.setStyle(805315072);
            Font.setForeground(16777215);
            Font.drawText(GameCanvas.toBytes(text), -1, 64, 79);
            if (menuTimer == 371 || GameCanvas.isTriggered(1040)) {
                needsRedraw = true;
                Widget.enterScreenReset(18);
            }
        } else if (menuTimer >= 240) {
            if (levelKind != 2) {
                menuTimer = 359;
            } else {
                Effect hero = Effect.sprites[0];
                menuTimer = 359;
                hero.setPose(0, 1);
                hero.moveTo(hero.getX(), 53);
            }
        } else if (menuTimer >= 120) {
            if (demoScript != null && demoPos < demoScript.length) {
                if ((menuTimer - 120) % 4 == 0) {
                    byte first = demoScript[demoPos];
                    int count = demoScript[demoPos + 1] - first;
                    // Each record in the level rows becomes a group with state 202375168 that
                    // falls in from row 0.
                    buildPattern(0, demoScript, demoPos, 202375168);
                    demoPos += count + 2;
                }
            } else if (GameCanvas.heapSize(groupHeap) <= 1) {
                if (isReplay) {
                    menuTimer = 0;
                    return true;
                }
                menuTimer = 239;
            }
        } else if (menuTimer == 0) {
            if (isReplay) {
                menuTimer = 120;
            } else if (tutorialPending && levelIndex == 0 && GameCanvas.gameMode == 0 && difficultyTier() == 0) {
                Widget.currentScreen = 0;
                Widget.startMenu(4);
                GameCanvas.saveGame(true);
            } else {
                menuTimer = 119;
            }
        } else if (menuTimer > 0) {
            if (GameCanvas.dirtyFlags == -1) {
                GameCanvas.drawHud();
            }
            Widget.renderFrame();
            if (GameCanvas.isTriggered(263184)) {
                needsRedraw = true;
                menuTimer = 119;
                try {
                    Thread.sleep(200L);
                } catch (Exception ignored) {
                }
            } else {
                menuTimer--;
            }
        }
        return false;
    }

    /**
     * Moves current one step toward target without passing it. For example approach(52, 40, 4) gives 44,
     * while approach(52, 50, 4) would give 54 and is clamped to 52.
     */
    private static int approach(int target, int current, int step)
    {
        int delta;
        int next;
        if ((delta = target - current) > 0) {
            next = current + step;
        } else {
            next = current - step;
        }
        if ((target - next) * delta <= 0) {
            next = target;
        }
        return next;
    }

    // Level-won sequence; returns true when it has finished.
    private static boolean tickWinSequence()
    {
        GameCanvas.dirtyFlags = -1;
        GameCanvas.hudFlags = 32;
        Effect heroFx = null;
        int heroX = 0;
        int heroY = 0;
        if (GameCanvas.bossLevel) {
            heroFx = Effect.sprites[0];
            Effect.poseIndex = 5;
            heroX = heroFx.getX();
            heroY = heroFx.getY();
            if (6 != heroFx.state) {
                // In the tutorial the hero throws off a sparkle each frame until its final pose,
                // kept inside the board area.
                Effect.spawnRect(5, 4, heroX + GameCanvas.randomRange(-8, 8), heroY + GameCanvas.randomRange(-8, 8), 0, 0, 128, 160, 2).setBounds(GameCanvas.boardClipX, 48, GameCanvas.boardClipWidth - 1, 113);
                if (5 != heroFx.state) {
                    heroFx.setPose(5, 1);
                }
            }
        }
        if (animTimer >= 1184) {
            Font.setStyle(512);
            GameCanvas.drawBox(0, 80, 128, 26, 4864388);
            GameCanvas.setClipRect(0, 80, 128, 26);
            Font.drawText(GameCanvas.stringData, 59, 64, 83);
            Font.setStyle(1342185984);
            Font.setForeground(16756017);
            Font.drawText(GameCanvas.stringData, 60, 64, 94);
            Font.setStyle(8704);
            if (animTimer >= 1208) {
                animTimer = 0;
                return true;
            }
        } else if (animTimer >= 1084) {
            Widget.markAllDirty();
            Widget.renderFrame();
            // Decrementing here cancels the frame's increment, so this phase holds until something
            // else sets 1183.
            if (animTimer != 1183) {
                animTimer--;
            }
        } else if (animTimer >= 84) {
            if (!GameCanvas.bossLevel) {
                animTimer = 1183;
            } else if (heroX != 52) {
                heroFx.moveTo(approach(52, heroX, 4), heroY);
            } else if (heroY != 80) {
                int approached = approach(80, heroY, 4);
                heroFx.moveTo(heroX, approached);
                if (approached == 80) {
                    heroFx.setPose(6, 1);
                }
            } else if (Effect.spriteFlags[0] && heroFx.state == 6) {
                Effect.spriteFlags[0] = false;
                pendingSprite = Effect.spawn(5, 4, heroX, heroY);
            } else if (pendingSprite != null && !Effect.exists(pendingSprite.id)) {
                pendingSprite = null;
                animTimer = 1183;
            }
        } else if (animTimer >= 48) {
            int step;
            // Every third frame clears the next two non-empty rows. Each empty row checked pushes
            // animTimer on by 3, so later rows start further down, and running off row 11 jumps to
            // the hero phase.
            if ((step = animTimer - 48) % 3 == 0) {
                int done = 0;
                int lastSpawned = 0;
                int row = step / 3;
                while (done < 2) {
                    int any = 0;
                    for (int col = 0; col < columnCount; col++) {
                        Gem gem;
                        if ((gem = Gem.gemAt(row, col)) != null) {
                            // Only every other gem in a run spawns a burst, so a full row does not
                            // spawn one effect per gem.
                            if (lastSpawned == 0) {
                                Effect.spawn(5, 5, gem.getX() + GameCanvas.randomRange(-2, 2), gem.getY() + GameCanvas.randomRange(-2, 2));
                                lastSpawned = 1;
                            } else {
                                lastSpawned = 0;
                            }
                            removeGem(gem);
                            any = 1;
                        } else {
                            lastSpawned = 0;
                        }
                    }
                    if (any != 0) {
                        done++;
                    }
                    if (done < 2) {
                        row++;
                        animTimer += 3;
                        if (row >= 12) {
                            if (null != heroFx) {
                                heroFx.setPose(5, 1);
                            }
                            animTimer = 83;
                            return false;
                        }
                    }
                }
                return false;
            }
        } else if (animTimer >= 0) {
            if (levelKind == 1) {
                if (GameCanvas.playingSound != 3) {
                    GameCanvas.stopCurrentPlayer();
                    GameCanvas.playSound(3);
                }
                unlockNext();
                animTimer = 1183;
            }
            if (levelKind != 1) {
                int offset;
                // The banner moves 128/24 pixels per frame; at frame 39 the offset first passes
                // 203 (39*128/24 = 208), which ends the sweep and unlocks the next level.
                animOffset = offset = animTimer * 128 / 24;
                if (GameCanvas.frameTick % 2 == 0) {
                    Font.fonts[5].drawAt(6, offset + 15 - 26, 18);
                } else {
                    Font.fonts[5].drawAt(12, offset + 15 - 26, 18);
                }
                if (animOffset >= 203) {
                    animOffset = 128;
                    if (GameCanvas.playingSound != 3) {
                        GameCanvas.stopCurrentPlayer();
                        GameCanvas.playSound(3);
                    }
                    unlockNext();
                    animTimer = 47;
                }
                needsRedraw = true;
            }
        }
        return false;
    }

    /**
     * Stores the result and, for levels before 23, saves the next level as reached while in memory
     * it is set back to this level. Clearing level 23 marks the game complete and sets every
     * progressMask bit.
     */
    private static void unlockNext()
    {
        recordResult(levelIndex);
        if (levelIndex < 23) {
            int savedLevel = unlockedLevel;
            int savedWorld = unlockedWorld;
            if (unlockedLevel < levelIndex + 1) {
                unlockedLevel = (byte) (levelIndex + 1);
                // The world count is refreshed only when bit unlockedLevel is set in the mask.
                if ((1 << unlockedLevel & 0x1249249) != 0) {
                    unlockedWorld = Widget.countMaskBits(unlockedLevel);
                }
            }
            saveLevel = levelIndex + 1;
            GameCanvas.saveGame(true);
            saveLevel = levelIndex;
            unlockedWorld = savedWorld;
            unlockedLevel = savedLevel;
            return;
        }
        if (levelIndex == 23) {
            progressFlags |= 2;
            GameCanvas.hintsEnabled = false;
            gameCompleted = true;
            progressBits |= progressMask;
            GameCanvas.saveGame(true);
        }
    }

    /**
     * From the bottom up, counts every gem in the column and turns the first one that is not an
     * already-converted empty cell into flags 16777472, sending its group back to falling. Returns
     * true when a cell was converted.
     */
    private static boolean lockColumnTop(int column)
    {
        for (int row = 11; row >= 0; row--) {
            Gem gem;
            if ((gem = Gem.gemAt(row, column)) != null) {
                clearedCount++;
            }
            if (gem != null && (!gem.isEmpty() || (gem.flags & 0x100) != 256)) {
                gem.setFlags(16777472);
                gem.getGroup().stateFlags = 68157440;
                return true;
            }
        }
        return false;
    }

    // Level-lost sequence; returns true when it has finished.
    private static boolean tickLossSequence()
    {
        if (animTimer >= 89) {
            GameCanvas.drawBox(0, 80, 128, 26, 4864388);
            GameCanvas.setClipRect(0, 80, 128, 26);
            Font.setStyle(513);
            Font.drawText(GameCanvas.stringData, 61, 64, 83);
            Font.setStyle(1342185984);
            Font.setForeground(15686193);
            Font.drawText(GameCanvas.stringData, 62, 64, 94);
            if (animTimer > 113) {
                animTimer = 0;
                return true;
            }
            if (animTimer == 89) {
                GameCanvas.playSound(2);
            }
        } else if (animTimer >= 59) {
            if (animTimer == 59) {
                GameCanvas.playSound(1);
            }
            clearedCount = 0;
            if (animTimer % 2 == 0) {
                for (int i = 0; i < columnCount; i++) {
                    lockColumnTop(i);
                }
            }
            if (clearedCount >= gemCount) {
                animTimer = 88;
            }
        } else if (animTimer >= 33) {
            if (animTimer == 33) {
                GameCanvas.playSound(1);
            }
            if ((animTimer - 48) % 2 == 0) {
                for (int i = 0; i < columnCount; i++) {
                    Gem gem;
                    if ((gem = Gem.gemAt(warnRow, i)) != null && gem.groupIndex == floorGrid.columnIndex) {
                        lockColumnTop(i);
                    }
                }
            }
        } else if (animTimer >= 0) {
            int show = animTimer % 12 < 6 && animTimer != 31 ? 1 : 0;
            int any = 0;
            for (int i = 0; i < columnCount; i++) {
                Gem gem;
                if ((gem = Gem.gemAt(warnRow, i)) != null && gem.groupIndex == floorGrid.columnIndex) {
                    any = 1;
                    if (show == 0) {
                        // Blinking works by unlinking the floor's column head and relinking it
                        // with its span reaching row 11.
                        floorGrid.columnTops[i] = gem;
                        gem.span = 12 - gem.row;
                    } else {
                        floorGrid.columnTops[i] = null;
                    }
                }
            }
            if (any == 0) {
                animTimer = 58;
            }
        }
        return false;
    }

    /**
     * The upper bits of kind choose the rule and the low 16 bits carry a multiplier. 196608 scores
     * one gem at 10 plus 10 or 20 per combo step, with 320 and 630 at combos 30 and 60 and 1000 on
     * every 360th gem; 327680 is amount*multiplier*100 up to multiplier 9; 458752 is
     * amount*100+5000.
     */
    public static void addScore(int amount, int kind)
    {
        int mode = kind & ~0xffff;
        int shift = kind & 0xffff;
        int points = 0;
        switch (mode) {
            case 65536:
                points = amount;
                break;
            case 196608:
                {
                    long now;
                    // Within 1 s of the last gem a combo gem scores 30 (40 after 30 gems, 50 after
                    // 60); after a pause the combo restarts and the gem scores 30, or 20 for an
                    // empty cell.
                    if ((now = GameCanvas.currentTime()) - lastEventTime <= 1000L) {
                        if (comboCount < 30) {
                            points += 10;
                        } else if (comboCount == 30) {
                            points = 320;
                        } else if (comboCount < 60) {
                            points += 20;
                        } else if (comboCount == 60) {
                            points = 630;
                        } else if (comboCount > 60) {
                            points += 30;
                        }
                        comboCount++;
                    } else {
                        comboCount = 0;
                        points += 10;
                    }
                    lastEventTime = now;
                    if (amount == 1) {
                        points += 10;
                    } else {
                        points += 20;
                    }
                    eventCount++;
                    if (eventCount % 360 == 0) {
                        points += 1000;
                    }
                    break;
                }
            case 327680:
                if (shift < 10) {
                    points = amount * shift * 100;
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
            totalScore += points;
            // Scores stop at 999999; in tier 0, beating the level's stored best shows the bonus
            // banner once.
            if (totalScore > 999999) {
                totalScore = 999999;
            }
            if (!bonusShown && bonusTimer <= 0 && difficultyTier() == 0 && totalScore > readStat(levelIndex, 4)) {
                bonusTimer = 84;
                bonusShown = true;
            }
            GameCanvas.displayBonus = 1000;
        }
    }

    // Looks for a swap on the floor that would make a match and shows it as a hint.
    private static void tryHintSwap()
    {
        if (GameCanvas.hintsEnabled && !inScript) {
            GameCanvas.swapRound = 0;
            Gem gem = Gem.gemAt(0, 0);
            boolean found = false;
            for (byte row = 11; row >= 0; row--) {
                for (byte col = 0; col < columnCount; col++) {
                    Gem cell;
                    if ((cell = Gem.gemAt(row, col)) != null && cell.getGroup() == floorGrid) {
                        if (col < columnCount - 1) {
                            gem = Gem.gemAt(row, col + 1);
                            found |= trySwap(cell, gem);
                        }
                        if (row > 0 && !found) {
                            gem = Gem.gemAt(row - 1, col);
                            found |= trySwap(cell, gem);
                        }
                        if (found) {
                            GameCanvas.setSwapGems(cell, gem);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Swaps the two floor gems' flags, runs checkMatches(true) on both, and puts the flags back,
     * so the board ends unchanged and only the result is kept.
     */
    private static boolean trySwap(Gem cell, Gem other)
    {
        boolean matched = false;
        int saved = cell.flags;
        if (other != null && other.flags != cell.flags && other.getGroup() == floorGrid) {
            cell.flags = other.flags;
            other.flags = saved;
            matched = false | cell.checkMatches(true) | other.checkMatches(true);
            other.flags = cell.flags;
            cell.flags = saved;
        }
        return matched;
    }

    /**
     * Only the first tier-0 level loads the tutorial, and in mode 1 only as a replay, which saves
     * the mode and plays in mode 0. The payload length comes from the two-byte header, and slot 0
     * of scriptSlots starts at -1 so no highlight is drawn yet.
     */
    private static void setupScript()
    {
        if (levelIndex == 0 && tutorialPending && difficultyTier() == 0 && (GameCanvas.gameMode != 1 || isReplay)) {
            if (isReplay) {
                replayLevel = GameCanvas.gameMode;
                GameCanvas.gameMode = 0;
            }
            tutorialPending = false;
            int length;
            if ((length = (embeddedScript[0] & 0xff) + (embeddedScript[1] & 0xff) * 256) > 0) {
                tutorialPending = true;
                inScript = true;
                scriptBytes = new byte[length];
                System.arraycopy(embeddedScript, 2, scriptBytes, 0, length);
                scriptSlots = new byte[8];
                scriptSlots[0] = -1;
                scriptPatterns = new Effect[8];
            }
            scriptPos = 0;
            scriptMask = 0;
            Font.setForeground(16777215);
            GameCanvas.setTextId(-1, 0);
            if (isReplay) {
                GameCanvas.setTitleStrings(47, -1);
            }
        }
    }

    private static int cursorPixelY()
    {
        int row = cursorRow * 10 + 40;
        if (selectedGem != null) {
            row = selectedGem.row * 10 + 40 + selectedGem.offsetY;
        }
        return row;
    }

    /**
     * Row of the n-th occupied cell from the top of the column, counting from 1; for gems on rows
     * 9, 10 and 11, n = 2 gives 10 and n = 4 gives -1.
     */
    private static int nthGemRow(int column, int n)
    {
        int count = 0;
        for (int row = 0; row < 12; row++) {
            if (Gem.gemAt(row, column) != null && ++count == n) {
                return row;
            }
        }
        return -1;
    }

    /**
     * Each slot byte holds a column in the high nibble and n in the low nibble, picking the n-th
     * gem down; the list ends at -1 and any out-of-range entry stops the drawing.
     */
    private static void drawScriptHighlights()
    {
        if (scriptSlots != null && inScript) {
            byte entry;
            for (int i = 0; i < 7 && (entry = scriptSlots[i]) != -1; i++) {
                int column;
                int row = nthGemRow(column = entry >> 4 & 0xf, entry & 0xf);
                if (column < 0 || column >= columnCount || row < 0 || row >= 12) {
                    return;
                }
                Gem gem;
                (gem = Gem.gemAt(row, column)).getGroup().drawGemSprite(gem, gem.getScrollOffset(), true);
            }
        }
    }

    public static void stopScript()
    {
        scriptBytes = null;
        scriptSlots = null;
        if (scriptPatterns != null) {
            for (int i = 0; i < scriptPatterns.length; i++) {
                if (scriptPatterns[i] != null) {
                    scriptPatterns[i].release();
                    scriptPatterns[i] = null;
                }
            }
            scriptPatterns = null;
        }
    }

    private static void endScript()
    {
        if (inScript) {
            stopScript();
            allowInput = true;
            inScript = false;
            GameCanvas.textMode = 0;
        }
    }

    // Runs the tutorial script: each command is one low-5-bit opcode followed by its arguments.
    private static void stepScript()
    {
        if (levelIndex == 0 && inScript && difficultyTier() == 0) {
            // scriptPos only moves at opcodes 1 and 31, so a call that returns inside a waiting
            // opcode 9 or 10 starts again from scriptPos on the next frame and runs the commands
            // before the wait again.
            scriptEnded = scriptPos >= scriptBytes.length;
            if (!scriptEnded && !GameCanvas.isTriggered(131072)) {
                if (GameCanvas.isTriggered(262144) && !isReplay) {
                    GameCanvas.stopAllPlayers();
                    enterStage(22);
                }
                int pos = scriptPos;
                byte first;
                int type = (first = scriptBytes[pos]) & 0x1f;
                scriptSlots[0] = -1;
                while (pos < scriptBytes.length) {
                    switch (type) {
                        case 1:
                            {
                                byte frames = scriptBytes[pos + 1];
                                scriptWait++;
                                // Opcode 1 waits for the given number of frames; the select key
                                // skips the wait in pause mode 2.
                                if (frames >= scriptWait && (!GameCanvas.isTriggered(1040) || GameCanvas.textMode != 2)) {
                                    GameCanvas.resetInput();
                                    return;
                                }
                                scriptWait = 0;
                                scriptPos += 2;
                                GameCanvas.resetInput();
                                break;
                            }
                        case 3:
                            {
                                byte slot = scriptBytes[pos + 1];
                                byte sprite = scriptBytes[pos + 2];
                                byte frame = scriptBytes[pos + 3];
                                int x = cursorColumn * 10 + boardLeft;
                                int y = cursorPixelY();
                                int mode = 2;
                                // Bit 0x20 of the opcode byte picks sprite mode 1 instead of 2 for
                                // the sprite placed at the cursor.
                                if ((first & 0x20) != 0) {
                                    mode = 1;
                                }
                                scriptPatterns[slot] = Effect.create(sprite, frame, mode, x, y, 2);
                                scriptPatterns[slot].setBounds(1, 49, 126, 111);
                                pos += 4;
                                break;
                            }
                        case 4:
                            {
                                byte slot = scriptBytes[pos + 1];
                                if (scriptPatterns[slot] != null) {
                                    scriptPatterns[slot].release();
                                    scriptPatterns[slot] = null;
                                }
                                pos += 2;
                                break;
                            }
                        case 6:
                            {
                                byte cell;
                                int column = (cell = scriptBytes[pos + 1]) >> 4 & 0xf;
                                int row = cell & 0xf;
                                cursorColumn = column;
                                cursorRow = row;
                                pos += 2;
                                break;
                            }
                        case 7:
                            {
                                int value = scriptBytes[pos + 1] & 0xff;
                                int row = scriptBytes[pos + 2] & 0xf;
                                // The argument's low nibble is a row and its high nibble blocks
                                // player input when non-zero; 255 becomes -1 for setCursor.
                                if ((scriptBytes[pos + 2] & 0xf0) == 0) {
                                    allowInput = true;
                                } else {
                                    allowInput = false;
                                }
                                if (value == 255) {
                                    value = -1;
                                }
                                GameCanvas.setTextId(value, row);
                                pos += 3;
                                break;
                            }
                        case 9:
                            {
                                GameCanvas.heldBits &= 0x2a8f;
                                byte cell;
                                int column;
                                // Opcode 9 holds the script until the player's cursor sits on the
                                // n-th gem of the named column.
                                int row = nthGemRow(column = (cell = scriptBytes[pos + 1]) >> 4 & 0xf, cell & 0xf);
                                if (cursorColumn == column && cursorRow == row) {
                                    GameCanvas.resetInput();
                                    pos += 2;
                                    break;
                                }
                                return;
                            }
                        case 10:
                            {
                                // Opcode 10 waits for the keys in keyMaskA[arg]: each held key
                                // clears its bits from scriptMask, together with any keyMaskB
                                // group it belongs to, and the script goes on once nothing is
                                // left.
                                int mask = keyMaskA[scriptBytes[pos + 1]];
                                GameCanvas.heldBits &= mask;
                                if (scriptMask == 0) {
                                    scriptMask = mask;
                                }
                                if (GameCanvas.isTriggered(scriptMask)) {
                                    scriptMask &= ~GameCanvas.heldBits;
                                    int length = keyMaskB.length;
                                    for (int i = 0; i < length; i++) {
                                        int bit;
                                        if (((bit = keyMaskB[i]) & GameCanvas.heldBits) != 0) {
                                            scriptMask &= ~bit;
                                        }
                                    }
                                    if (scriptMask == 0) {
                                        pos += 2;
                                    }
                                    break;
                                }
                                return;
                            }
                        case 11:
                            // Opcode 11 sets a highlight slot and ends the list after it, but only
                            // on two frames out of four, which makes the highlight blink.
                            if (GameCanvas.frameTick % 4 >= 2) {
                                byte value = scriptBytes[pos + 2];
                                byte index = scriptBytes[pos + 1];
                                scriptSlots[index] = (byte) value;
                                scriptSlots[index + 1] = -1;
                            }
                            pos += 3;
                            break;
                        case 31:
                            scriptPos = pos + 1;
                            scriptWait = 0;
                            return;
                        default:
                            return;
                    }
                    // Opcodes below 8 also end the frame after running.
                    if (type < 8) {
                        GameCanvas.resetInput();
                    }
                    type = (first = scriptBytes[pos]) & 0x1f;
                }
            } else {
                // A replay that is cut short goes to menu 12; otherwise the script is dropped and
                // scriptDone makes updateFrame finish the tutorial.
                if (isReplay && !scriptEnded) {
                    Widget.startMenu(12);
                    enterStage(17);
                    return;
                }
                stopScript();
                scriptDone = true;
                if (!isReplay) {
                    GameCanvas.restartSwapHint();
                    return;
                }
            }
        }
    }
}
