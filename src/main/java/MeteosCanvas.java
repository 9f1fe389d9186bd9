/*
 * Runs a 128x128 game on a Nokia FullCanvas: the constructor starts a thread that repaints with at
 * least 56 ms between frame starts, and each paint advances a virtual clock, merges queued key
 * events into held and pressed bitmasks, and steps the screen-state machine in updateScene.
 * Startup (state 0) reads sprites, the string table, level tables, sounds and menu layout rows
 * from numbered resources, using a forward-only chunk reader and a sequential data stream. Later
 * states show the splash, the title, menu scenes driven by byte rows in sceneTable and entryTable,
 * a level loader spread over several frames, and gameplay handed to Level. Nearly all state is
 * static and is read and written directly by Level and BitmapFont as well. Progress lives in a
 * two-record store that saveOrLoad writes and reads back.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class MeteosCanvas extends FullCanvas implements Runnable {

    /**
     * Six target values for pendingKeyCode; when the key sequence built in handleKeyCode equals
     * entry i, bit i of keyBits is toggled.
     */
    public static final int[] keyCodes = {
            42099,
            43334,
            41911,
            42678,
            43188,
            42935
    };

    /**
     * Frames counted since fpsStartTime; they are copied into fpsValue each time the virtual clock
     * passes another 1000 ms. fpsStartTime starts at -1, so the first paint only seeds the window.
     */
    private static int fpsCounter;
    private static int fpsValue;
    private static long fpsStartTime = -1L;
    /**
     * Toggle bits set by key sequences: bit 0 triggers a full unlock and is then cleared with all
     * the others, and bit 2 makes drawHud show fpsValue.
     */
    public static int keyBits;
    /**
     * Keys of the current sequence, four bits per key; '#' restarts it at 10 and any match resets
     * it to 0.
     */
    public static int pendingKeyCode;
    public static GloftMTOS midlet;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static int screenState;
    public static int levelMode;
    public static int frameNumber;
    /**
     * Virtual clock in ms, advanced by paint; it does not go backwards because a non-positive real
     * delta is replaced by 10 ms.
     */
    public static long nowTime;
    /**
     * String table: bytes romOffsets[i] up to romOffsets[i + 1] of romData form string i, so the
     * 141 offsets bound 140 strings and romOffsets[140] is the total length.
     */
    public static byte[] romData;
    public static short[] romOffsets;
    public static boolean rebuildFlag;
    public static boolean running = true;
    public static long frameStartTime;
    public static long frameStartMark;
    /**
     * 15-byte store record 1; saveOrLoad uses bytes 4-6 and 8-14, and the other bytes stay zero.
     */
    public static byte[] saveRecord;
    /**
     * Set by hideNotify; keyPressed drops keys while it is set, paint clears it at the end of the
     * next frame, and drawProgress uses it to repaint the whole loading screen.
     */
    public static boolean skipFrame = false;
    /**
     * Sound id that was playing when the canvas was hidden; showNotify replays it for ids 1, 2 and
     * 6, and playSound(3) resets it to -1.
     */
    public static int lastScreen = -1;
    public static int animTick = 0;
    public static byte[] stageData;
    public static byte[] mapData;
    public static int[] intTable;

    public static int hudFlags;
    public static int hudDirtyBits;
    public static int hudMaxValue;
    public static int hudCounter;
    public static int hudTimer;
    public static int hudLabelValue;
    public static int hudBarWidth;

    public static String levelLabel;
    public static int lastCrown;
    public static int hitCount = 0;
    public static int messageKey;
    public static int messageDelay;
    private static int messageIndex;
    public static int messageX, messageY;

    public static Image[] hudImages;
    public static Image[] menuImages;

    public static long lastPressTime;
    public static long frameDeltaMs;
    public static long frameDelta;
    public static final byte[] colonBytes = {58};
    /**
     * 2796 bytes from the data stream; pickLevel copies its head and one level range into
     * levelData and then drops it.
     */
    public static byte[] saveBuffer;
    /**
     * 19 key codes; the index where a key code is found becomes that key's bit in the held and
     * pressed masks.
     */
    public static byte[] saveHeader;
    /**
     * Set once a held key has been repeating for more than 450 ms; from then on pollKey reports
     * that key on every call until a fresh press or an early repeat check clears it.
     */
    public static boolean pressLatch;
    private static int pendingHeld;    // 下帧按下(还未应用)
    private static int pendingReleased; // 下帧释放(还未应用)
    public static int heldKeys;        // 当前持续按下
    public static int previousHeld;    // 上帧持续按下
    /**
     * Keys held both in the previous frame and now (previousHeld & heldKeys); pollKey treats a
     * held key that is missing here as a new press.
     */
    public static int pressedKeys;
    public static Random random;
    public static short[] shortTable = new short[11];
    /**
     * ASCII digits written right-aligned by drawNumber; the number ends at index 15 and starts at
     * digitPosition.
     */
    public static byte[] digitBuffer = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0
    };
    public static int digitPosition;
    public static String labelA = " ";
    public static String labelB = " ";

    /**
     * Slot 30 is a 1x1 sentinel image whose attrs are -1, so every group mask matches it; this
     * stops the forward scans in loadStep.
     */
    public static Image[] sprites;
    public static byte[] spriteFlags;
    /**
     * Packed per sprite: bits 9-15 give the resource number, bits 4-8 the chunk (31 means the
     * resource is read on its own), and bits 0-3 the frame (15 means the whole data is one image).
     */
    public static short[] spriteOffsets;
    /**
     * Group mask per sprite; loadStep keeps and loads the sprites whose mask shares a bit with the
     * requested group and unloads the rest. Bit 0x8000 sends a sprite to onSpecialLoad during
     * group 16.
     */
    public static short[] spriteAttrs;
    private static byte[] spriteHeader;
    /**
     * (resource << 9) + (chunk << 4) of the container cached in chunkBuffer and imageBuffer; when
     * loadSprite needs a different key, the cache is emptied first.
     */
    public static int loadedSpriteKey = -1;
    /**
     * Every frame body of the cached container, chunkHeaderC bytes each, in frame order.
     */
    public static byte[] chunkBuffer;
    /**
     * Image bytes laid out as the chunkHeaderA prefix, one frame of chunkHeaderC bytes, then the
     * chunkHeaderB suffix.
     */
    public static byte[] imageBuffer;
    /**
     * Prefix, suffix and frame lengths of the cached container; chunkHeaderD is the number of
     * bytes that come before the frame bodies.
     */
    public static int chunkHeaderA;
    public static int chunkHeaderB;
    public static int chunkHeaderC;
    public static int chunkHeaderD;
    /**
     * Next sprite slot for loadStep while loadingActive is true; loadCounter counts calls and
     * resets when a group completes.
     */
    public static int loadIndex;
    public static boolean loadingActive;
    public static int loadCounter;
    /**
     * Forward-only reader over resource chunkResource: chunkOffsets[i] is the byte offset of chunk
     * i, chunkIndex is the chunk last positioned, and chunkLength is its size.
     */
    public static InputStream chunkStream;
    public static int[] chunkOffsets;
    public static int chunkIndex;
    public static int chunkLength;
    /**
     * 1000 means no resource is open.
     */
    public static int chunkResource = 1000;
    public static byte[] lineData;
    /**
     * Up to ten id pools: lruOrder[b] is a permutation of 0..size-1 whose first lruCount[b]
     * entries are taken, lruPrev[b][v] is the position of v, and lruCursor[b] is the iteration
     * position.
     */
    public static byte[][] lruOrder;
    public static byte[][] lruPrev;
    public static byte[] lruCursor;
    public static byte[] lruCount;
    private static boolean lruReady;
    public static int cacheCount;
    public static int msgIndex;
    public static int msgLines;
    public static int msgHeight;
    public static int msgY;

    /**
     * Id of the sound last started; it is -1 after any stopSound that reaches a loaded sound.
     */
    public static int currentSound = -1;
    /**
     * entryId is an absolute row of entryTable; the rows of the current scene start at
     * sceneTable[sceneId][4].
     */
    public static int sceneId = 0;
    public static int entryId = 0;
    // 为真时跳过场景重绘
    public boolean skipRedraw = false;

    public static boolean introShown = true;
    public static boolean tutorialPending = true;
    public static boolean crownEarned = false;
    /**
     * Stored in save byte 4; it widens the difficulty cycle from two values to three and forces
     * the completion figure to 100%.
     */
    public static boolean hardMode = true;
    public static boolean hasFlag = false;

    public static boolean needsRepaint = true;
    public static int crownType = 0;
    public static int creditTick = 0;

    /**
     * Y given to the markup text of entries that have a field-8 text; the credits scene 7 scrolls
     * it, and other scenes set it from the entry's field 10.
     */
    public static int scrollY = 0;
    public static int clipY = 0;
    public static int clipHeight = 128;

    /**
     * Circles given as x, y and one size used for both width and height (three shorts each);
     * fillArcs uses the same layout for filled circles, and lineData holds x1, y1, x2, y2 groups.
     */
    public static short[] lineArcs;

    public static short[] fillArcs;
    public static byte[] sceneRow;
    public static byte[] entryRow;

    /**
     * Scene and relative entry that were showing before the last enterScene called from menu state
     * 4; action 18 goes back to them.
     */
    public static int returnScene = 0;
    public static int returnEntry = 0;

    /**
     * Head of saveBuffer plus one level range, built by pickLevel.
     */
    public static byte[] levelData;
    public static int pendingLevel;

    public static Sound[] sounds;
    public static DataInputStream dataStream;

    /**
     * Menu layout: 30 scene rows of 14 bytes and 90 entry rows of 16 bytes, filled by
     * loadSceneTables; the menu code reads fixed byte positions from them.
     */
    public static byte[][] sceneTable = new byte[30][];
    public static byte[][] entryTable = new byte[90][];

    public static boolean soundEnabled = false;
    public static boolean musicEnabled = false;


    static {
        // Requests the small bold proportional font when the class loads; the returned Font is not
        // kept.
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    /**
     * Runs at the end of most frames; it draws the frame rate on a black strip when toggle bit 2
     * is on and puts back the colour it found.
     */
    private static void drawHud() {
        int savedColor = graphics.getColor();
        graphics.setColor(0xff00);
        graphics.setClip(0, 0, 128, 128);
        if (isKeyBitSet(2)) {
            // 在黑色背景上画帧率
            graphics.setColor(0);
            graphics.fillRect(0, 23, Level.panelWidth + 25, 16);
            graphics.setColor(0xff00);
            graphics.drawString(fpsValue + "",  2, 23, 0);
        }
        // In level mode 8, toggle bit 1 is cleared on the same frame it is found set.
        if (levelMode == 8 && isKeyBitSet(1)) {
            keyBits &= ~2;
        }
        graphics.setColor(savedColor);
    }

    // 处理作弊码输入(0-9哈希星号)
    private static void handleKeyCode(int code) {
        // '#' (35) restarts the value at 10, '*' (42) appends nibble 11, and '0'-'9' append their
        // digit, each key shifting the value left four bits; for example '#', '1', '2' gives 10,
        // then 161, then 2578.
        if (code == 35) {
            pendingKeyCode = 10;
        } else if (code == 42) {
            pendingKeyCode = (pendingKeyCode << 4) + 11;
        } else if (code >= 48 && code <= 57) {
            pendingKeyCode = (pendingKeyCode << 4) + (code - 48);
        }
        // A match needs the whole value to equal a target. Keys typed earlier stay in the higher
        // nibbles until eight later keys shift them out.
        for (int i = 0; i < 6; i++) {
            if (keyCodes[i] == pendingKeyCode) {
                if ((keyBits & (1 << i)) != 0) {
                    keyBits &= ~(1 << i);
                } else {
                    keyBits |= (1 << i);
                }
                pendingKeyCode = 0;
            }
        }
        // Toggle bit 0 unlocks worlds, levels and the crown, sets the cleared count, clears every
        // toggle bit and saves at once.
        if (isKeyBitSet(0)) {
            keyBits = 0;
            Level.unlockedWorlds = 19;
            Level.unlockedLevels = 39;
            crownEarned = true;
            Level.clearedCount = 19;
            saveOrLoad(true);
        }
    }

    public static boolean isKeyBitSet(int bit) {
        return (keyBits & (1 << bit)) != 0;
    }

    /**
     * Paints synchronously, then spins with Thread.yield until 56 ms have passed since the frame
     * began, which limits the loop to about 17.9 frames per second. A clock that jumps backwards
     * also ends the wait. Clearing running (menu action 9) ends the loop and destroys the MIDlet.
     */
    public final void run() {
        while (running) {
            frameStartMark = System.currentTimeMillis();
            try {
                // serviceRepaints makes paint finish before the timing wait starts; an exception
                // from painting is swallowed and the loop goes on.
                repaint();
                // 强制立即执行所有待绘制请求
                serviceRepaints();
            } catch (Exception e) {
                // 捕获绘制异常
            }

            // 精确帧率控制循环
            while (true) {
                frameStartTime = System.currentTimeMillis();
                Thread.yield();
                if (frameStartTime >= frameStartMark + 56L || frameStartTime < frameStartMark) {
                    break;
                }
            }
        }
        midlet.destroyApp(true);
    }

    /**
     * After the store is deleted, saveOrLoad finds zero records, writes the default records and
     * reads those defaults back into Level.
     */
    private static void deleteSave() {
        try {
            RecordStore.deleteRecordStore("METEOS");
            saveOrLoad(false);
        } catch (Exception e) {
        }
    }

    /**
     * An existing buffer is zeroed in place rather than allocated again.
     */
    private static void clearSaveBuffer() {
        if (saveRecord == null) {
            saveRecord = new byte[15];
        } else {
            for (int i = 0; i < 15; i++) {
                saveRecord[i] = 0;
            }
        }
    }

    /**
     * Record 1 is saveRecord and record 2 is Level.records; an empty store first gets both written
     * with defaults. Saving needs saveRecord to already hold a buffer, because only its field
     * bytes are overwritten before setRecord. Any failure closes the store and is otherwise
     * ignored.
     */
    public static void saveOrLoad(boolean doSave) {
        RecordStore mTOSsave = null;
        try {
            mTOSsave = RecordStore.openRecordStore("METEOS", true);
            // Fresh store: bytes 11 and 12 start at 20 and byte 6 (difficulty) at 1. The two
            // addRecord calls in this order create record ids 1 and 2, which setRecord and
            // getRecord below depend on.
            if (mTOSsave.getNumRecords() == 0) {
                clearSaveBuffer();
                saveRecord[11] = 20;
                saveRecord[12] = 20;

                saveRecord[6] = 0;
                saveRecord[4] = 0;
                saveRecord[5] = 0;
                saveRecord[8] = 0;
                saveRecord[9] = 0;
                saveRecord[10] = 0;

                saveRecord[6] = 1;
                mTOSsave.addRecord(saveRecord, 0, saveRecord.length);

                Level.initRecords();
                mTOSsave.addRecord(Level.records, 0, Level.records.length);
            }
            if (doSave) {
                saveRecord[8] = (byte) Level.unlockedWorlds;
                saveRecord[9] = (byte) Level.clearedCount;
                saveRecord[11] = (byte) Level.unlockedLevels;
                saveRecord[10] = (byte) Level.lastLevel;
                saveRecord[12] = (byte) Level.levelLimit;
                // progressFlags is split into a low byte at index 13 and the next byte at index
                // 14.
                saveRecord[13] = (byte) (Level.progressFlags & 0xFF);
                saveRecord[14] = (byte) ((Level.progressFlags & 65280) >> 8);

                saveRecord[5] = (byte) (crownEarned ? 1 : 0);
                saveRecord[4] = (byte) (hardMode ? 1 : 0);
                saveRecord[6] = (byte) Level.difficulty;

                mTOSsave.setRecord(1, saveRecord, 0, saveRecord.length);
                mTOSsave.setRecord(2, Level.records, 0, Level.records.length);
            } else {
                saveRecord = mTOSsave.getRecord(1);

                Level.unlockedWorlds = saveRecord[8];
                Level.clearedCount = saveRecord[9];
                Level.unlockedLevels = saveRecord[11];
                Level.levelLimit = saveRecord[12];
                Level.lastLevel = saveRecord[10];
                Level.progressFlags = (saveRecord[13] + (saveRecord[14] << 8));

                crownEarned = saveRecord[5] == 1;
                hardMode = saveRecord[4] == 1;
                Level.difficulty = saveRecord[6];

                // The old records array is released and collected before getRecord allocates the
                // new copy, so the two are not held at the same time.
                Level.records = null;

                runGc();
                Level.records = mTOSsave.getRecord(2);
                Level.practiceMode = false;
                // Bit value 2 of progressFlags is the bonus flag that drawMessage sets.
                Level.bonusUnlocked = (Level.progressFlags & 2) != 0;
            }
            mTOSsave.closeRecordStore();
        } catch (Exception e) {
            try {
                mTOSsave.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Called when the canvas returns: input is cleared, and after a 300 ms pause the sound that
     * was playing when it was hidden (ids 1, 2, 6) restarts, or sound 0 starts for the title or
     * menu scene 0. currentSound is reset first so that playSound does not skip the sound as
     * already playing. hudDirtyBits = -1 and Level.redraw force a full redraw.
     */
    protected final void showNotify() {
        clearInput();
        currentSound = -1;
        try {
            Thread.sleep(300L);
        } catch (Exception e) {
        }
        if (lastScreen == 1 || lastScreen == 2 || lastScreen == 6) {
            playSound(lastScreen);
        }
        if ((sceneId == 0 && screenState == 4) || screenState == 3) {
            playSound(0);
        }
        hudDirtyBits = -1;
        Level.redraw = true;
    }

    /**
     * When hidden during active play (state 5, Level.gameState 4, not demo), the pause scene 18 is
     * entered. In the listed scenes the selection goes back to the scene's first entry. The
     * playing sound id is kept in lastScreen before all sounds stop, and closing the chunk stream
     * also empties the sprite cache.
     */
    protected final void hideNotify() {
        if (screenState == 5 && Level.gameState == 4 && !Level.demoMode) {
            enterScene(18, 0);
        }
        if (sceneTable[sceneId] != null) {
            byte entryStart = sceneTable[sceneId][4];
            if (sceneId == 18 || sceneId == 8 || sceneId == 19
                    || sceneId == 29 || sceneId == 20 || sceneId == 24
                    || sceneId == 23 || sceneId == 21 || sceneId == 25) {
                entryId = entryStart;
            }
        }
        lastScreen = currentSound;
        stopAllSounds();
        clearInput();
        hudDirtyBits = -1;
        Level.redraw = true;
        skipFrame = true;
        needsRepaint = true;
        closeChunk();
    }

    /**
     * One frame: advance the virtual clock, update the FPS window, fold in queued key events
     * (releases before presses), run the current screen, then clear the one-shot key bits.
     */
    public final void paint(Graphics canvasGraphics) {
        graphics = canvasGraphics;
        BitmapFont.graphics = canvasGraphics;
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        frameNumber++;
        // nowTime starts at 0, so the first delta is the whole wall-clock time and nowTime jumps
        // to now; later frames add the real elapsed time. A zero or negative delta counts as 10
        // ms, and in demo mode the first frame after hiding is capped at 100 ms.
        frameDeltaMs = currentTimeMillis() - nowTime;
        if (frameDeltaMs <= 0L) {
            frameDeltaMs = 10L;
        } else {
            if (skipFrame && Level.demoMode && frameDeltaMs >= 100L) {
                frameDeltaMs = 100L;
            }
        }
        nowTime += frameDeltaMs;
        frameDelta = frameDeltaMs;
        fpsCounter++;
        // For example, with fpsStartTime at 5000 and 18 frames counted, the paint on which nowTime
        // passes 6000 publishes 18 and moves the window start to 6000.
        if (nowTime > fpsStartTime + 1000L) {
            if (fpsStartTime == -1L) {
                fpsStartTime = nowTime;
            } else {
                fpsStartTime += 1000L;
            }
            fpsValue = fpsCounter;
            fpsCounter = 0;
        }
        // Releases are applied before presses: a key pressed and released between two frames is
        // seen as held for one frame and released on the next.
        releaseInput(); // 释放按键
        applyInput();
        updateScene();
        // Bits 0x10, 0x20000 and 0x40000 are cleared after every frame, so they never reach
        // previousHeld and pollKey sees each press of them only once, as a fresh press.
        heldKeys &= ~0x60010;
        skipFrame = false;
    }

    /**
     * Chunk 0 of resource 1 starts with 141 big-endian shorts (282 bytes) of string offsets,
     * followed by romOffsets[140] bytes of text, after which the stream is closed. Five bytes
     * inside string 24, starting 30 bytes in, are then overwritten with the MIDlet-Version
     * property.
     */
    private static void loadOffsets() {
        romOffsets = new short[141];
        loadChunk(1, 0);
        int i = 0;
        try {
            for (; i < 282; i += 2) {
                romOffsets[i >> 1] = (short) (((chunkStream.read() & 255) << 8) + (chunkStream.read() & 255));
            }
            romData = new byte[romOffsets[140]];
            chunkStream.read(romData);
            closeChunk();
            System.arraycopy(stringToBytes(((MIDlet) midlet).getAppProperty("MIDlet-Version")), 0, romData, romOffsets[24] + 30, 5);
        } catch (Exception e) {
        }
    }

    /**
     * Each byte becomes one char in the range 0-255; index -1 gives a single space.
     */
    public static String getString(int index) {
        String s = "";
        if (index == -1) {
            return " ";
        }
        for (int i = romOffsets[index]; i < romOffsets[index + 1]; i++) {
            s = s + (char) (romData[i] & 0xFF);
        }
        return s;
    }

    /**
     * '%S' or '%s' (byte 37 followed by 83 or 115) is replaced by the next element of args, in
     * order; a '%' in the last byte is copied as it is. args must have at least as many elements
     * as there are placeholders.
     */
    public static String formatString(int index, String[] args) {
        String s = "";
        int argIndex = 0;
        for (int i = romOffsets[index]; i < romOffsets[index + 1]; i++) {
            if ((romData[i] & 0xFF) == 37 && i < romOffsets[index + 1] - 1
                    && ((romData[i + 1] & 0xFF) == 83 || (romData[i + 1] & 0xFF) == 115)) {
                s = s + args[argIndex++];
                i++;
            } else {
                s = s + (char) (romData[i] & 0xFF);
            }
        }
        return s;
    }

    /**
     * Makes this canvas current and starts the frame thread; the first paint runs screen state 0,
     * which fills the statics.
     */
    public MeteosCanvas(GloftMTOS app) {
        midlet = app;
        Display.getDisplay(midlet).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Screen states: 0 loads everything and moves to 1; 1 shows the splash for 120 frames; 3 is
     * the title; 4 runs the menu scenes; 7 loads a level over several frames; 5 is play; 9
     * restarts the level. drawHud runs after every state except when state 5 takes the pause key
     * and returns early.
     */
    private void updateScene() {
        if (screenState == 0) {
            // loadGameData must come before the splash ends, because loadSceneTables(true) then
            // copies the scene rows out of stageData and mapData. Group 1 sprites are loaded
            // completely here, before state 1 draws sprites[1].
            BitmapFont.fonts = new BitmapFont[10];
            loadSprites();
            loadGameData();
            saveBuffer = null;
            releaseLevelData();
            saveOrLoad(false);
            // A save with at least three cleared levels but no crown gets the crown when loaded,
            // and the change is saved at once.
            if (!crownEarned && Level.clearedCount >= 3) {
                crownEarned = true;
                saveOrLoad(true);
            }
            loadOffsets();
            loadTables();
            loadSounds();
            while (!loadStep(1)) {
            }
            BitmapFont.loadFonts();
            setScreen(1);
            // The generator is seeded once, from the virtual clock.
            if (random == null) {
                random = new Random(nowTime);
            }
            runGc();
        } else if (screenState == 1) {
            fillRectColor(0, 0, 128, 128, 0);
            BitmapFont.resetStyle(8704);
            // frameNumber counts paints from the start: frames 0-79 show sprites[1] centred, 80-99
            // string 48, 100-119 string 49; from frame 120 the group 32 sprites load and the menu
            // opens at scene 1, entry 1.
            if (frameNumber < 80) {
                Image verticalTitle = sprites[1];
                graphics.drawImage(verticalTitle, (128 - verticalTitle.getWidth()) / 2, (128 - verticalTitle.getHeight()) / 2, 20);
            } else if (frameNumber < 100) {
                BitmapFont.drawTextMarkup(romData, 48, 64, 64);
            } else if (frameNumber < 120) {
                BitmapFont.drawTextMarkup(romData, 49, 64, 64);
            } else {
                while (!loadStep(32)) {
                }
                loadSceneTables(true);
                setScreen(4);
                enterScene(1, 1);
            }
        } else if (screenState == 3) {
            Image introTitle = sprites[10];
            graphics.drawImage(introTitle, 0, 0, 20);
            drawSpriteAt(1, 118, 9);
            // pollKey(-1) accepts any key; the group 32 sprites are completed before menu scene 0
            // opens.
            if (pollKey(-1)) {
                while (!loadStep(32)) {
                }
                enterScene(0, 0);
                clearInput();
            }
        } else if (screenState == 4) {
            // Because && binds before ||, scene 2 redraws every frame whatever skipRedraw says;
            // other scenes redraw when needsRepaint is set or on every 7th frame (except scene
            // 17), and only while skipRedraw is false.
            if (sceneId == 2 || (needsRepaint || (frameNumber % 7 == 0 && sceneId != 17)) && !skipRedraw) {
                drawScene();
            }
            handleSceneInput();
        } else if (screenState == 7) {
            // animTick counts loading steps from 0. When loading ends it is set to -1, so the
            // increment below leaves it at 0 for the next level load.
            drawProgress(animTick);
            if (loadStage(animTick)) {
                animTick = -1;
                loadGameData();
                loadSceneTables(false);
                // pickLevel needs saveBuffer from the loadGameData call just above and drops it
                // afterwards; it fills levelData before Level.setup runs.
                pendingLevel = pickLevel();
                Level.setup();
                setScreen(5);
                // Font 8 and the background data stay only for level 0, where the fonts are
                // reloaded; for any other level they are freed.
                if (Level.currentLevel != 0) {
                    releaseLevelData();
                } else {
                    BitmapFont.loadFonts();
                }
                runGc();
            }

            animTick++;
        } else if (screenState == 5) {
            // 131072 is a one-shot key bit; pausing stops sounds and returns before Level.update
            // and drawHud.
            if (pollKey(131072) && Level.canPause()) {
                stopAllSounds();
                enterScene(18, 0);
                return;
            }
            Level.update();
        } else if (screenState == 9) {
            Level.begin();
            setScreen(5);
        }
        drawHud();
    }

    /**
     * Draws hudImages[0] at (x, y) through a 10x10 clip whose left edge is clipX and whose top is
     * at least 16, so nothing lands in the 16-pixel HUD band; for example y = 10 clips to rows
     * 16-25 while the image is still placed at 10.
     */
    public static void drawSprite(int clipX, int y, int x) {
        graphics.setClip(clipX, Math.max(y, 16), 10, 10);
        graphics.drawImage(hudImages[0], x, y, 20);
    }

    /**
     * Call once per frame with stage counting up from 0: stage 0 first clears the level and
     * prepares the block set (11 for game type 1). Returns true once loadStep(16) reports that the
     * group is complete.
     */
    private static boolean loadStage(int stage) {
        boolean done = false;
        if (stage == 0) {
            Level.clear();
            Block.prepare(Level.gameType == 1 ? 11 : Level.blockSet);
        }
        if (loadStep(16)) {
            done = true;
        }
        runGc();
        return done;
    }

    /**
     * Prepares the HUD for a new level: everything marked dirty, the "LV w-s" label, the reference
     * value from record field 4 (or level parameter 17 when that is not positive, outside mode 2),
     * and counters reset. Starting from all bits set, types 3 and 4 drop bits 0x08, 0x01 and 0x02,
     * and other types drop the timer bit 0x10. Mode 2 uses exactly 0x14.
     */
    public static void refreshHudState() {
        hudDirtyBits = -1;
        hudFlags = -1;
        levelLabel = "LV " + (Level.worldIndex + 1) + "-" + (Level.stageIndex + 1);
        hudLabelValue = Level.getRecord(Level.currentLevel, 4);
        if (hudLabelValue <= 0 && Level.getMode() != 2) {
            hudLabelValue = Level.getParam(17);
        }
        hudMaxValue = Level.targetCount;
        hudTimer = 0;
        hudCounter = 0;
        if (Level.gameType != 3 && Level.gameType != 4) {
            hudFlags &= ~0x10;
        } else {
            hudFlags &= ~0x08;
            hudFlags &= ~0x01;
            hudFlags &= ~0x02;
        }
        if (Level.getMode() == 2) {
            hudFlags = 0x14;
        }
    }

    /**
     * Redraws only the parts marked in hudDirtyBits and clears each bit once drawn; hudDirtyBits
     * == -1 first clears the 16-pixel band and draws the static labels. Type 1 games show only the
     * crown row.
     */
    public static void drawHudItems() {

        if (Level.gameType == 1) {
            drawCrownStatus();
            return;
        }
        if (hudDirtyBits == -1) {
            fillRectColor(0, 0, 128, 16, 0);
            if ((hudFlags & 1) != 0) {
                BitmapFont.resetStyle(259);
                BitmapFont.drawText(romData, 3, 2, 1);
            }
            BitmapFont.resetStyle(1027);
            if ((hudFlags & 2) != 0) {
                BitmapFont.drawText(romData, 51, 101, 1);
            }
        }
        if ((hudDirtyBits & 1) != 0 && (hudFlags & 1) != 0) {
            fillRectColor(31, 1, 24, 6, 0);
            drawNumber(Level.score, 6);
            BitmapFont.resetStyle(256);
            BitmapFont.drawText(digitBuffer, -1, 31, 1);
            hudDirtyBits &= ~1;
        }
        if ((hudDirtyBits & 2) != 0 && (hudFlags & 2) != 0) {
            fillRectColor(101, 1, 24, 6, 0);
            drawNumber(hudLabelValue, 6);
            BitmapFont.resetStyle(256);
            BitmapFont.drawText(digitBuffer, -1, 101, 1);
            hudDirtyBits &= ~0x02;
        }
        // The timer counts down from timeLimit seconds using the elapsed ms in Level.stats[0];
        // mode 2 shows the elapsed time one row lower instead. Under 30 s a "TIME n SEC" line
        // replaces the clock, for example 29500 ms left gives "TIME 29 SEC".
        if ((hudFlags & 0x10) != 0) {
            int timeLeft = Level.timeLimit * 1000 - Level.stats[0];
            int seconds = timeLeft / 1000;
            int row = 1;
            if (Level.getMode() == 2) {
                timeLeft = Level.stats[0];
                row = 5;
            }
            fillRectColor(60, row, 27, 6, 0);
            if (seconds < 30 && Level.getMode() != 2) {
                String timeText = "TIME " + seconds + " SEC";
                fillRectColor(29, 0, 72, 8, 0);
                drawTextColor(timeText, 64, 0, -1, 512);
            } else {
                // The static label is redrawn only when bit 0x80 is dirty; the digits are redrawn
                // on every call.
                if ((hudDirtyBits & 0x80) != 0) {
                    int timeSymbol = 0;
                    fillRectColor(60, row, 27, 6, 0);
                    BitmapFont.resetStyle(1027);
                    BitmapFont.drawText(romData, 2, 60, row);
                }
                drawTime(timeLeft, 64, row, 256, false);
            }
            hudDirtyBits &= ~0x80;
        }
        // The colour of the two border strips depends on whether Level.getMode() is 0.
        if ((hudDirtyBits & 4) != 0) {
            if (Level.getMode() == 0) {
                fillRectColor(0, 8, 128, 2, 8363207);
                fillRectColor(0, 14, 128, 2, 8363207);
            } else {
                fillRectColor(0, 0, 128, 3, 4900599);
                fillRectColor(0, 13, 128, 3, 4900599);
            }
            hudDirtyBits &= ~4;
        }
        // Progress bar width is hudCounter * 124 / hudMaxValue, so 30 of 60 gives 62 pixels; the
        // number shown is what remains, clamped at 0 with hudCounter clamped to the maximum.
        // hudMaxValue must not be 0 while bit 0x20 is set.
        if ((hudFlags & 0x20) != 0) {
            if ((hudDirtyBits & 8) != 0 || hudTimer != hudCounter) {
                int remaining;
                if ((remaining = hudMaxValue - hudCounter) < 0) {
                    remaining = 0;
                    hudCounter = hudMaxValue;
                }
                hudBarWidth = (hudCounter * 124) / hudMaxValue;
                if (Level.hudMode != 1 && hudTimer != hudCounter) {
                    fillRectColor(57, 8, 14, 8, 8363207);
                    fillRectColor(57, 10, 14, 4, 0);
                    fillRectColor(2, 11, 124, 2, 0);
                    fillRectColor(2, 11, hudBarWidth, 2, 8126463);
                }
                String energyText = "" + remaining;
                BitmapFont.resetStyle(256);
                if (Level.hudMode == 0) {
                    BitmapFont.drawText(stringToBytes(energyText), -1, 58, 9);
                }
            }
            hudDirtyBits &= ~8;
        }
    }

    /**
     * Centres a label plus one 11-pixel slot per level: a 38-pixel label (+2 = 40) with 3 slots is
     * 73 wide, starts at 27 and puts the slots at 67. All slots get frame 5, then a clip over the
     * first levelCount - crownCount slots redraws those with frame 4. Drawn only on a full HUD
     * refresh.
     */
    private static void drawCrownStatus() {
        int levelCount = Level.getParam(5);
        BitmapFont.setDefaultStyle(512);
        int nameIndex = levelCount > 1 ? 98 : 97;
        int nameWidth = BitmapFont.measureText(romData, romOffsets[nameIndex], romOffsets[nameIndex + 1]) + 2;
        BitmapFont.resetStyle(512);
        int totalWidth = nameWidth + 11 * levelCount;
        int startX = 128 - totalWidth >> 1;
        int x = startX + nameWidth;
        int crownCount = Level.stats[3];
        if (hudDirtyBits == -1) {
            fillRectColor(0, 0, 128, 16, 0);
            fillRectColor(0, 0, 128, 3, 8105430);
            fillRectColor(0, 13, 128, 3, 8105430);
            if (hudFlags != 0) {
                drawTextAt(nameIndex, startX, 4, -1, 256);
                BitmapFont.setClipArea(x, 3, 11 * levelCount, 10);
                BitmapFont.fonts[3].drawFrameLayers(5, x, 3);
                BitmapFont.setClipArea(x, 3, 11 * (levelCount - crownCount), 10);
                BitmapFont.fonts[3].drawFrameLayers(4, x, 3);
            }
        }
        if (crownCount != lastCrown) {
            lastCrown = crownCount;
        }
    }

    /**
     * A key replaces the current one when it is 0 or when its top byte compares at least as high
     * (signed) as the current top byte, so a lower kind cannot overwrite a higher pending one.
     * Kind 1426063360 gets a 1400 ms delay and other kinds 1000.
     */
    public static void setMessage(int key) {
        if (key == 0 || (messageKey & -16777216) <= (key & -16777216)) {
            messageKey = key;
            if (1426063360 == (key & -16777216)) {
                messageDelay = 1400;
            } else {
                messageDelay = 1000;
            }
        }
    }

    /**
     * The top byte of messageKey selects the kind of display, and the low 24 bits give the string
     * index.
     */
    public static void drawMessage() {
        // Type 1 games drop any message that has no bit of 0x30000000.
        if ((messageKey & 0x30000000) == 0 && Level.gameType == 1) {
            messageKey = 0;
            return;
        }
        int kind = messageKey & -16777216;
        if (kind == 0) {
            return;
        }
        // Kind 1610612736 turns into the bonus unlock once more than 40 launches or 13000 ms have
        // passed: the flag is stored, saved and the message cleared.
        if (kind == 1610612736 && (Level.launchCount > 40 || Level.stats[0] >= 13000)) {
            Level.bonusUnlocked = true;
            Level.progressFlags |= 2;
            saveOrLoad(true);
            setMessage(0);
            return;
        }
        messageIndex = messageKey & 0xFFFFFF;
        BitmapFont.resetStyle(512);
        int y = kind == 1426063360 ? 74 : 19;
        // Kind 1157627904 draws a red rounded box sized to its text on 3 of every 4 frames and is
        // consumed on this call; its text is still drawn by the general branch below.
        if (kind == 1157627904) {
            if (frameNumber % 4 >= 1 && messageIndex != 59) {
                BitmapFont.resetStyle(512);
                int width = BitmapFont.measureText(romData, romOffsets[messageIndex], romOffsets[messageIndex + 1]) + 5;
                graphics.setColor(0xff0000);
                graphics.setClip(0, 0, 128, 128);
                graphics.fillRoundRect(128 - width >> 1, y, width, 11, 3, 3);
            }
            messageKey = 0;
        }
        // Kind 1879048192 blinks (visible on frames 3-7 of each 8) and counts one hit per cycle at
        // frame 7; once three hits are counted it unlocks the bonus and saves instead of drawing.
        // Kind 1610612736 is drawn on every call.
        if (kind == 1610612736 || kind == 1879048192) {
            BitmapFont.resetStyle(512);
            if (kind == 1610612736 || (frameNumber % 8 >= 3 && hitCount < 3)) {
                BitmapFont.drawText(romData, messageIndex, 64, 64);
                if (kind == 1879048192 && frameNumber % 8 == 7) {
                    hitCount++;
                }
            } else if (hitCount >= 3) {
                Level.bonusUnlocked = true;
                Level.progressFlags |= 2;
                saveOrLoad(true);
                setMessage(0);
                return;
            }
        } else if (kind != 352321536) {
            // String 59 is drawn in white with its own style three pixels lower and forces a level
            // redraw each time; it is hidden in HUD mode 1.
            if (messageIndex == 59) {
                if (Level.hudMode != 1) {
                    drawTextAt(59, 64, y + 3, 16777215, 1073742336);
                    Level.redraw = true;
                }
            } else {
                BitmapFont.drawText(romData, messageIndex, 64, y);
            }
        }
    }

    /**
     * Draws mm:ss, and with zeroMs also :cc hundredths: 75430 ms gives 01:15:43, with digits at x,
     * x+10, x+20 and colons at x+8 and x+18. Negative times show as zero, and minutes above 99
     * take more digits.
     */
    private static void drawTime(long time, int x, int y, int color, boolean zeroMs) {
        if (time < 0L) {
            time = 0L;
        }
        int total = (int) (time / 1000L);
        int minutes = total / 60;
        int secondsPart = total - minutes * 60;
        int mpos = (int) ((time - (total * 1000)) / 10);
        BitmapFont.resetStyle(color);
        BitmapFont.drawText(colonBytes, -1, x + 8, y);
        if (zeroMs) {
            BitmapFont.drawText(colonBytes, -1, x + 18, y);
        }
        drawNumber(minutes, 2);
        BitmapFont.drawText(digitBuffer, -1, x + 0, y);

        drawNumber(secondsPart, 2);
        BitmapFont.drawText(digitBuffer, -1, x + 10, y);

        if (zeroMs) {
            drawNumber(mpos, 2);
            BitmapFont.drawText(digitBuffer, -1, x + 20, y);
        }
    }

    private static void setScreen(int screen) {
        screenState = screen;
    }

    /**
     * The clip stays set to this rectangle afterwards.
     */
    public static void fillRectColor(int x, int y, int width, int height, int color) {
        setClipRect(x, y, width, height);
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    public static final void setClipRect(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    /**
     * Returns 1 << the index of the first match in saveHeader, or 0; saveHeader must already be
     * loaded by loadGameData.
     */
    private static int keyToBit(int key) {
        for (int i = 0; i < 19; i++) {
            if (saveHeader[i] == key) {
                return 1 << i;
            }
        }
        return 0;
    }

    /**
     * True on the frame a masked key goes down. While it stays held it repeats: false until 450 ms
     * after the press, then true on every call once pressLatch is set. Masks that contain bit 0x10
     * or 0x400 do not repeat, except mask -1. lastPressTime is shared by all masks, so any fresh
     * press restarts the repeat delay.
     */
    public static boolean pollKey(int mask) {
        if ((heldKeys & mask) != 0) {
            if ((pressedKeys & mask) != 0) {
                if (nowTime - lastPressTime >= 200L
                        && (mask == -1 || (mask & 0x410) == 0)) {
                    if (pressLatch) {
                        return true;
                    }
                    if (nowTime - lastPressTime > 450L) {
                        pressLatch = true;
                        return true;
                    }
                    return false;
                }
                pressLatch = false;
                return false;
            }
            pressLatch = false;
            lastPressTime = nowTime;
            return true;
        }
        return false;
    }

    /**
     * Forgets held, queued and previous key state; a key still physically down is not seen again
     * until it is pressed anew.
     */
    public static void clearInput() {
        heldKeys = 0;
        pendingHeld = 0;
        previousHeld = 0;
        pressedKeys = 0;
        pendingReleased = 0;
    }

    /**
     * Presses that arrive while skipFrame is set, between hideNotify and the end of the next
     * paint, are dropped.
     */
    public final synchronized void keyPressed(int code) {
        if (!skipFrame) {
            onKeyPress(code);
        }
    }

    /**
     * Every press first feeds the key sequence. Keys in the group 0x2A8F exclude one another:
     * pressing one removes the others of the group from heldKeys at once. The new bit waits in
     * pendingHeld until the next paint.
     */
    private static void onKeyPress(int key) {
        handleKeyCode(key);
        int bit;
        if ((bit = keyToBit(key)) != 0) {
            if ((bit & 0x2A8F) != 0) {
                heldKeys &= ~0x2A8F;
            }
            pendingHeld |= bit;
        }
    }

    /**
     * pressedKeys is computed after the pending presses are merged, so a key pressed this frame is
     * in heldKeys but not in previousHeld.
     */
    private static void applyInput() {
        heldKeys |= pendingHeld;
        pendingHeld = 0;
        pressedKeys = previousHeld & heldKeys;
    }

    public final synchronized void keyReleased(int code) {
        onKeyRelease(code);
    }

    private static void onKeyRelease(int key) {
        pendingReleased |= keyToBit(key);
    }

    /**
     * A queued release is held back while the same key is also queued as pressed; previousHeld
     * records the state before this frame's presses are added.
     */
    private static void releaseInput() {
        int released = pendingReleased & ~pendingHeld;
        heldKeys &= ~released;
        pendingReleased &= ~released;
        previousHeld = heldKeys;
    }

    /**
     * Keeps the low 8 bits of each char.
     */
    public static byte[] stringToBytes(String text) {
        char[] chars = text.toCharArray();
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            bytes[i] = (byte) chars[i];
        }
        return bytes;
    }

    /**
     * Inclusive range test with the bounds in either order; isBetween(5, 9, 2) is true.
     */
    public static boolean isBetween(int value, int bound1, int bound2) {
        return (value <= bound1 && value >= bound2) || (value <= bound2 && value >= bound1);
    }

    /**
     * Inclusive at both ends: randomRange(0, 5) returns |r| % 6. random must exist already; screen
     * state 0 creates it.
     */
    public static int randomRange(int min, int max) {
        int r = random.nextInt();
        if (r < 0) {
            r = -r;
        }
        return min + r % (max - min + 1);
    }

    /**
     * weights holds running totals in ascending order; a pick from 1 to weights[count - 1] returns
     * the first index whose total reaches it. With {2, 5, 10}, picks 1-2 give 0, 3-5 give 1 and
     * 6-10 give 2, so the odds are 2:3:5.
     */
    public static int weightedPick(short[] weights, int count) {
        int total = weights[count - 1];
        int pick = randomRange(0, total - 1) + 1;
        int i = 0;
        while (pick > weights[i++]) {
        }
        i--;
        return i;
    }

    /**
     * Writes value right-aligned so it ends at index 15, zero-padded to at least digits places,
     * and leaves digitPosition on the first digit; (7, 2) writes '0', '7' at 14 and 15 and leaves
     * 14. Bytes before digitPosition keep older contents.
     */
    private static void drawNumber(int value, int digits) {
        digitPosition = 15;
        for (int low = digitPosition - digits; digitPosition > low || 0 != value; digitPosition--) {
            digitBuffer[digitPosition] = (byte) (48 + value % 10);
            value /= 10;
        }
        digitPosition++;
    }

    public static void runGc() {
        System.gc();
        Thread.yield();
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Returns 0 for n <= 0. Shifting n right four bits at a time counts its hex digits, and the
     * top digit then sets the shift of the first guess.
     */
    public static int integerSqrt(long n) {
        if (n <= 0L) {
            return 0;
        }
        long shifted = n;
        byte exp = 0;
        while (shifted > 15L) {
            shifted >>= 4;
            exp = (byte) (exp + 4);
        }
        // 按最高十六进制位查表估算初值,再做牛顿迭代
        long x = n >> ((byte) (exp + (4919131752702878224L >> (byte) (shifted * 4L) & 7L)) >> 1);
        // Newton steps x = (x + n / x) >> 1 repeat until two successive estimates differ by at
        // most 1, and the later one is returned as an int.
        while (true) {
            long newX = x + n / x >> 1;
            if (x - newX <= 1L && newX - x <= 1L) {
                return (int) newX;
            }
            x = newX;
        }
    }

    /**
     * Both labels are replaced only when either string differs; getString(-1) gives a single
     * space, the same as the initial labels.
     */
    public static void updateLabels(int indexA, int indexB) {
        String textA = getString(indexA);
        String textB = getString(indexB);
        if (!textA.equals(labelA) || !textB.equals(labelB)) {
            labelA = textA;
            labelB = textB;
        }
    }

    /**
     * Joins length unsigned bytes into a long, most significant first when bigEndian; bytes {1, 2}
     * give 258 big-endian and 513 little-endian.
     */
    public static long readInt(byte[] buf, int offset, int length, boolean bigEndian) {
        long v = 0L;
        for (int i = 0; i < length; i++) {
            int idx = offset + (bigEndian ? i : (length - i - 1));
            v = (v << 8) | (buf[idx] & 0xFF);
        }
        return v;
    }

    /**
     * Resource 8 starts with 30 records of five bytes: a big-endian 16-bit packed location, a
     * 16-bit group mask and a flag byte. Only these tables are read here; loadSprite creates the
     * images later. Slot 30 gets attrs -1 and a 1x1 image as the scan sentinel.
     */
    private static void loadSprites() {
        menuImages = new Image[2];
        hudImages = new Image[2];
        spriteOffsets = new short[31];
        spriteAttrs = new short[31];
        spriteFlags = new byte[31];
        spriteHeader = new byte[150];
        sprites = new Image[31];
        String resourceName = "/8";
        DataInputStream spriteData;
        spriteData = new DataInputStream(resourceName.getClass().getResourceAsStream(resourceName));
        try {
            spriteData.read(spriteHeader, 0, 150);
            for (int i = 0; i < 30; i++) {
                spriteOffsets[i] = (short) ((spriteHeader[i * 5] << 8 & 0xFF00) | (spriteHeader[i * 5 + 1] & 0xFF));
                spriteAttrs[i] = (short) (spriteHeader[i * 5 + 2] << 8 | spriteHeader[i * 5 + 3] & 0xFF);
                spriteFlags[i] = spriteHeader[i * 5 + 4];
            }
            spriteHeader = null;
            spriteAttrs[30] = -1;
            sprites[30] = Image.createImage(1, 1);
            spriteOffsets[30] = -1;
            spriteData.close();
        } catch (Exception e3) {
        }
    }

    /**
     * Returns false only when the slot already holds an image; otherwise it tries to build one and
     * returns true even if that fails.
     */
    private static boolean loadSprite(int spriteIndex) {
        if (sprites[spriteIndex] != null) {
            return false;
        }
        // For example, a packed value of (7 << 9) + (2 << 4) + 3 selects resource 7, chunk 2,
        // frame 3.
        int tableSel = spriteOffsets[spriteIndex] >> 9 & 127;
        int blockSel = spriteOffsets[spriteIndex] >> 4 & 31;
        int frameSel = spriteOffsets[spriteIndex] & 15;
        if (loadedSpriteKey != (tableSel << 9) + (blockSel << 4)) {
            resetSpriteCache();
        }
        InputStream spriteStream = null;
        try {
            // Chunk 31 means the resource is read on its own: as an image file when the frame is
            // 15, otherwise as a frame container opened here. Other chunk numbers are found inside
            // a multi-chunk resource by loadChunk.
            if (blockSel == 31) {
                if (frameSel != 15 && chunkBuffer == null) {
                    String resourcePath;
                    spriteStream = (resourcePath = "/" + tableSel).getClass().getResourceAsStream(resourcePath);
                }
            } else {
                loadChunk(tableSel, blockSel);
                if (frameSel == 15) {
                    imageBuffer = new byte[chunkLength];
                    chunkStream.read(imageBuffer);
                } else if (loadedSpriteKey != tableSel) {
                    spriteStream = chunkStream;
                }
            }

            // A frame container holds three little-endian 16-bit lengths A, B and C, 2 skipped
            // bytes, A prefix bytes, B suffix bytes, 2 more skipped bytes, then frames of C bytes
            // each. That makes D = 6 + 2 + A + B + 2 bytes before the frames, so chunkBuffer takes
            // the remaining chunkLength - D.
            if (frameSel != 15) {
                if (chunkBuffer == null) {
                    chunkHeaderA = (short) ((spriteStream.read() & 255) + ((spriteStream.read() & 255) << 8));
                    chunkHeaderB = (short) ((spriteStream.read() & 255) + ((spriteStream.read() & 255) << 8));
                    chunkHeaderC = (short) ((spriteStream.read() & 255) + ((spriteStream.read() & 255) << 8));
                    chunkHeaderD = chunkHeaderA + chunkHeaderB + 2 + 8;
                    imageBuffer = new byte[chunkHeaderA + chunkHeaderB + chunkHeaderC];
                    spriteStream.skip(2L);
                    spriteStream.read(imageBuffer, 0, chunkHeaderA);
                    spriteStream.read(imageBuffer, chunkHeaderA + chunkHeaderC, chunkHeaderB);
                    chunkBuffer = new byte[chunkLength - chunkHeaderD];
                    spriteStream.skip(2L);
                    spriteStream.read(chunkBuffer);
                    if (blockSel == 31) {
                        spriteStream.close();
                    }
                }
                // Sprites that share a container reuse the cached prefix, suffix and frames and
                // only repeat this copy; frame 2 with C = 300 copies bytes 600-899 to offset A.
                System.arraycopy(chunkBuffer, frameSel * chunkHeaderC, imageBuffer, chunkHeaderA, chunkHeaderC);
            }

            if (blockSel == 31 && frameSel == 15) {
                sprites[spriteIndex] = Image.createImage(new StringBuffer().append("/").append(tableSel).toString());
            } else {
                sprites[spriteIndex] = Image.createImage(imageBuffer, 0, imageBuffer.length);
            }
            loadedSpriteKey = (tableSel << 9) + (blockSel << 4);
        } catch (Exception e) {
            try {
                spriteStream.close();
            } catch (Exception ex) {
            }
            closeChunk();
        }
        return true;
    }

    /**
     * Forgets the cached container so that the next loadSprite reads it again.
     */
    private static void resetSpriteCache() {
        loadedSpriteKey = -1;
        chunkBuffer = null;
        imageBuffer = null;
        chunkHeaderA = 0;
        chunkHeaderB = 0;
        chunkHeaderC = 0;
        chunkHeaderD = 0;
    }

    private static void unloadSprite(int param) {
        sprites[param] = null;
    }

    /**
     * Loads sprite group mask a little at a time; call it once per frame, or in a loop until it
     * returns true. The first call unloads every sprite outside the group and points loadIndex at
     * the group's lowest slot. Later calls load group sprites from loadIndex until one is newly
     * created or handed to onSpecialLoad, then move loadIndex to the next slot of the group.
     * Returns true, and resets, once loadIndex reaches the sentinel slot 30.
     */
    private static boolean loadStep(int mask) {
        loadCounter++;
        if (!loadingActive) {
            // Scanning downward leaves loadIndex on the lowest matching slot; slot 30 matches
            // every mask, so a group with no other members finishes on the first call.
            for (int i = 30; i >= 0; i--) {
                if ((spriteAttrs[i] & mask) == 0) {
                    unloadSprite(i);
                    continue;
                }
                loadIndex = i;
            }
            loadingActive = true;
        } else if ((spriteAttrs[loadIndex] & mask) != 0) {
            boolean loaded = false;
            do {
                if (loaded) {
                    break;
                }
                if (mask == 16 && (spriteAttrs[loadIndex] & 0x8000) != 0) {
                    loaded = true;
                    onSpecialLoad(loadIndex);
                } else {
                    loaded = loadSprite(loadIndex);
                }
                // The sentinel's all-ones mask stops this scan at slot 30 at the latest.
                while ((spriteAttrs[++loadIndex] & mask) == 0) {
                }
            } while (loadIndex < 30);
        }
        runGc();
        if (loadIndex >= 30) {
            loadCounter = 0;
            loadingActive = false;
            loadIndex = 0;
            return true;
        }
        return false;
    }

    private static void onSpecialLoad(int spriteIndex) {
        switch (spriteIndex) {
            // Sprite 3 is loaded only for level 0.
            case 3: {
                if (Level.currentLevel == 0) {
                    loadSprite(3);
                }
                break;
            }
            // Loads 13 and 14 together, publishes them and 11 and 12 as HUD and menu images, and
            // sets loadIndex to 14 so that the caller's advance skips slot 14.
            case 13: {
                loadSprite(13);
                loadSprite(14);
                hudImages[0] = sprites[13];
                hudImages[1] = sprites[14];
                menuImages[0] = sprites[11];
                menuImages[1] = sprites[12];
                loadIndex = 14;
                break;
            }
            // Chooses a slot from level parameter p as 15 + p / 3 + p % 3, so p = 4 gives 17; the
            // image moves to Level.starImage and the slot is emptied, so a later pass loads it
            // again.
            case 15: {
                int starIndex = Level.getParam(0);
                int idx;
                loadSprite(idx = 15 + (starIndex / 3 + starIndex % 3));
                Level.starImage = sprites[idx];
                sprites[idx] = null;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Positions chunkStream at the start of chunk index in resource "/resource" and sets
     * chunkLength. The stream only moves forward: it skips from the start of chunk 0 after a fresh
     * open, otherwise from the end of the current chunk, so the caller must have read that chunk
     * completely. A different resource or an earlier index reopens the stream; asking again for
     * the open chunk does nothing.
     */
    private static void loadChunk(int resource, int index) {
        try {
            if (chunkResource == resource && index == chunkIndex) {
                return;
            }

            if (chunkResource != 1000 && (chunkResource != resource || index < chunkIndex)) {
                closeChunk();
            }
            String resourcePath = "/" + resource;
            if (chunkStream == null) {
                chunkStream = resourcePath.getClass().getResourceAsStream(resourcePath);
                byte[] headerBuf = new byte[2];
                chunkStream.read(headerBuf);
                int count;
                chunkOffsets = new int[(count = (int) readInt(headerBuf, 0, 2, true)) + 1];

                byte[] offsetsBuf = new byte[count << 1];
                chunkStream.read(offsetsBuf);
                // The header is a big-endian chunk count and one 16-bit end offset per chunk,
                // counted from the end of the header; with count 3 the header is 8 bytes, chunk 0
                // starts at 8, and an end offset of 100 puts chunk 1 at 108.
                chunkOffsets[0] = 2 + (count << 1);
                for (int i = 0; i < count; i++) {
                    chunkOffsets[i + 1] = (int) readInt(offsetsBuf, i << 1, 2, true) + chunkOffsets[0];
                }
                chunkIndex = -1;
                chunkResource = resource;
            }
            chunkStream.skip(chunkOffsets[index] - chunkOffsets[chunkIndex + 1]);
            chunkLength = chunkOffsets[index + 1] - chunkOffsets[index];
            chunkIndex = index;
        } catch (Exception e) {
        }
    }

    /**
     * Marks no resource as open and empties the sprite cache, which can depend on the position of
     * this stream. With no stream open, close throws and the remaining steps are skipped.
     */
    private static void closeChunk() {
        try {
            chunkLength = 0;
            chunkResource = 1000;
            chunkIndex = 0;
            chunkOffsets = null;
            chunkStream.close();
            chunkStream = null;
            resetSpriteCache();
            runGc();
        } catch (Exception e) {
        }
    }

    /**
     * Writes the low length bytes of value, most significant first; 258 with length 2 gives {1,
     * 2}, the reverse of a big-endian readInt.
     */
    public static void writeInt(byte[] buf, int offset, long value, int length) {
        for (int i = 0; i < length; i++) {
            buf[offset++] = (byte) ((value >> ((length - i - 1) << 3)) & 255L);
        }
    }

    /**
     * Allocates room for ten pools once; lruCreate fills the slots in order.
     */
    public static void initLru() {
        if (!lruReady) {
            lruCount = new byte[10];
            lruOrder = new byte[10][];
            lruPrev = new byte[10][];
            lruCursor = new byte[10];
            lruReady = true;
        }
    }

    /**
     * Drops every pool; initLru must run again before lruCreate.
     */
    public static void resetLru() {
        lruCount = null;
        lruOrder = (byte[][]) null;
        lruPrev = (byte[][]) null;
        lruCursor = null;
        lruReady = false;
        cacheCount = 0;
    }

    /**
     * Creates the next pool with ids 0..size-1, all free, and returns its number.
     */
    public static int lruCreate(int size) {
        lruOrder[cacheCount] = new byte[size];
        lruReset(cacheCount);
        return cacheCount++;
    }

    /**
     * Takes the first free id, records its position and moves the boundary on; when only the last
     * id is left the boundary stays, so later pops return that id again. For size 4 the first pops
     * give 0, then 1.
     */
    public static int lruPop(int buffer) {
        byte idx = lruCount[buffer];
        byte val = lruOrder[buffer][idx];
        lruPrev[buffer][val] = (byte) idx;
        if (lruCount[buffer] + 1 < lruOrder[buffer].length) {
            lruCount[buffer]++;
        }
        return val;
    }

    /**
     * Puts value back among the free ids: the last taken id moves into its position and value goes
     * just past the new boundary, so taken ids stay packed at the front; {0,1,2,3} with two taken
     * becomes {1,0,2,3} with one taken after removing 0. If the cursor was on that position it
     * steps back, so lruNext visits the moved id. Returns -1 when value lies past the boundary.
     */
    public static int lruRemove(int buffer, int value) {
        byte pos;
        if ((pos = lruPrev[buffer][value]) == lruCursor[buffer]) {
            lruCursor[buffer]--;
        }
        byte[] arr = lruOrder[buffer];
        if (lruCount[buffer] < pos) {
            return -1;
        }
        lruCount[buffer]--;
        byte idx = lruCount[buffer];
        arr[pos] = arr[idx];
        lruPrev[buffer][arr[pos]] = (byte) pos;
        arr[idx] = (byte) value;
        return 0;
    }

    /**
     * Walks the taken ids in position order, starting from lruFirst when the cursor is -1; after
     * the last one it returns -1 and resets the cursor.
     */
    public static int lruNext(int buffer) {
        if (lruCursor[buffer] < 0) {
            lruFirst(buffer);
        } else {
            lruCursor[buffer]++;
        }
        byte c;
        if ((c = lruCursor[buffer]) >= lruCount[buffer] || c < 0) {
            lruCursor[buffer] = -1;
            return lruCursor[buffer];
        }
        return lruOrder[buffer][c];
    }

    /**
     * Returns the first taken id, or -1 when none is taken.
     */
    public static int lruFirst(int buffer) {
        if (lruCount[buffer] == 0) {
            lruCursor[buffer] = -1;
            return -1;
        }
        lruCursor[buffer] = 0;
        return lruOrder[buffer][0];
    }

    /**
     * Frees every id and makes a new position map; the cursor keeps its value.
     */
    public static void lruReset(int buffer) {
        int len = lruOrder[buffer].length;
        for (int i = 0; i < len; i++) {
            lruOrder[buffer][i] = (byte) i;
        }
        lruPrev[buffer] = new byte[len];
        lruCount[buffer] = 0;
    }

    /**
     * Resource 19 starts with a level count N and N unsigned shorts, which are turned into
     * differences between successive values. Each level then has a fixed record read into Level's
     * per-level arrays: four bytes, twenty shorts, a byte, the level value, two bytes, and a
     * segment count followed by that many byte pairs. The stream has no markers, so the reads must
     * follow the file order exactly.
     */
    private static void loadTables() {
        try {
            String resourcePath = "/19";
            short baseOffset = 0;
            DataInputStream dataInput;
            short[] offsets = new short[(dataInput = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath))).readUnsignedShort()];

            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = (short) (dataInput.readUnsignedShort() - baseOffset);
                baseOffset += offsets[i];
            }
            Level.levelStats = new short[offsets.length][];
            Level.levelInfo = new byte[offsets.length][];
            Level.levelValues = new short[offsets.length];
            Level.levelSegments = new byte[offsets.length][];
            Level.levelSegmentValues = new short[offsets.length][];

            for (int i = 0; i < offsets.length; i++) {
                short[] shortInfo = new short[20];
                byte[] byteInfo = new byte[7];

                byteInfo[2] = dataInput.readByte();
                byteInfo[3] = dataInput.readByte();
                byteInfo[4] = dataInput.readByte();
                byteInfo[5] = dataInput.readByte();

                // The shorts arrive in this order rather than by index; moving a read would shift
                // every later field.
                shortInfo[1] = dataInput.readShort();
                shortInfo[3] = dataInput.readShort();
                shortInfo[4] = dataInput.readShort();
                shortInfo[0] = dataInput.readShort();
                shortInfo[2] = dataInput.readShort();
                shortInfo[5] = dataInput.readShort();
                shortInfo[6] = dataInput.readShort();
                shortInfo[7] = dataInput.readShort();
                shortInfo[8] = dataInput.readShort();
                shortInfo[9] = dataInput.readShort();
                shortInfo[10] = dataInput.readShort();
                shortInfo[11] = dataInput.readShort();
                shortInfo[18] = dataInput.readShort();
                shortInfo[12] = dataInput.readShort();
                shortInfo[15] = dataInput.readShort();
                shortInfo[13] = dataInput.readShort();
                shortInfo[14] = dataInput.readShort();
                shortInfo[16] = dataInput.readShort();
                shortInfo[17] = dataInput.readShort();
                shortInfo[19] = dataInput.readShort();

                byteInfo[0] = dataInput.readByte();
                Level.levelValues[i] = dataInput.readShort();
                byteInfo[1] = dataInput.readByte();
                byteInfo[6] = dataInput.readByte();

                byte count = byteInfo[6];
                byte[] segmentCounts = new byte[count];
                short[] segmentValues = new short[count];
                for (int j = 0; j < byteInfo[6]; j++) {
                    segmentCounts[j] = dataInput.readByte();
                    segmentValues[j] = (short) dataInput.readByte();
                }
                Level.levelStats[i] = shortInfo;
                Level.levelInfo[i] = byteInfo;
                Level.levelSegments[i] = segmentCounts;
                Level.levelSegmentValues[i] = segmentValues;

            }
            dataInput.close();
        } catch (Exception e3) {
        }
    }

    /**
     * Each '^' (94) in the string starts a new line; the box is 5 + 10 * lines + 3 pixels high and
     * the prompt goes 2 pixels below it, so one '^' gives height 28 and msgY 64. Index -1 gives
     * height 0. A paramB of 0 requests a level redraw.
     */
    public static void setText(int index, int paramB) {
        msgIndex = index;
        if (index == -1) {
            msgHeight = 0;
        } else {
            short start = romOffsets[index];
            int length = romOffsets[index + 1] - start;
            int lines = 1;
            for (int i = 0; i < length; i++) {
                if (romData[start + i] == 94) {
                    lines++;
                }
            }
            msgHeight = 5 + (lines * 10) + 3;
            msgY = 34 + msgHeight + 2;
        }

        msgLines = paramB;
        if (msgLines == 0) {
            Level.redraw = true;
        }
    }

    /**
     * Draws the box only while Level.messageVisible is set and msgLines is non-zero; the prompt
     * string 87 shows on 3 of every 10 frames, and string 80 gets an extra white heading. The
     * corner label is string 34 in demo mode, otherwise 7.
     */
    public static void drawMessageBox() {
        Level.redraw = true;
        if (Level.messageVisible) {
            if (msgLines != 0) {
                fillRectColor(0, 23, 128, 20, 4896365);
                fillRectColor(0, 34, 128, msgHeight, 8834926);
                graphics.setClip(0, 0, 128, 128);
                BitmapFont.resetStyle(512);
                BitmapFont.lineHeight = 11;
                BitmapFont.drawText(romData, 78, 64, 25);

                if (frameNumber % 10 < 3) {
                    BitmapFont.drawText(romData, 87, 64, msgY);
                    Level.redraw = true;
                }
                if (msgIndex == 80) {
                    drawTextAt(79, 64, 37, 16777215, 536871424);
                    BitmapFont.resetStyle(512);
                    BitmapFont.drawTextMarkup(romData, msgIndex, 64, 40);
                } else {
                    BitmapFont.drawTextMarkup(romData, msgIndex, 64, 39);
                }
            }

            BitmapFont.resetStyle(1024);
            BitmapFont.drawText(romData, Level.demoMode ? 34 : 7, 127, 120);
        }
    }

    /**
     * Sounds 0-7 are chunks 0-7 of resource 2 in tone format; a chunk that fails leaves its slot
     * null, and playSound skips null slots.
     */
    private static void loadSounds() {
        sounds = new Sound[8];

        for (int i = 0; i < 8; i++) {
            try {
                loadChunk(2, i);

                byte[] data = new byte[chunkLength];
                chunkStream.read(data);

                sounds[i] = new Sound(data, Sound.FORMAT_TONE);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Plays sound param once if sound is on. Ids 0, 1, 2 and 6 are not restarted when they are
     * already the current sound; any other id restarts. Starting stops the current sound first.
     * Sound 3 also clears lastScreen and waits 50 ms after starting.
     */
    public static void playSound(int param) {
        if (param == 3) {
            lastScreen = -1;
        }
        if (soundEnabled && param >= 0 &&
                (currentSound != param || (currentSound != 0 && currentSound != 6 && currentSound != 1 && currentSound != 2))) {
            try {
                if (sounds[param] != null) {
                    stopSound(currentSound);
                    currentSound = param;
                    sounds[param].play(1);
                    if (param == 3) {
                        Thread.sleep(50L);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public static void stopCurrentSound() {
        stopSound(currentSound);
    }

    /**
     * currentSound becomes -1 whenever a loaded sound is stopped, even one other than the current,
     * so stopAllSounds leaves it at -1 once any sound is loaded.
     */
    private static void stopSound(int soundId) {
        if (soundId >= 0 && sounds != null && sounds[soundId] != null) {
            try {
                sounds[soundId].stop();
            } catch (Exception e) {
            } finally {
                currentSound = -1;
            }
        }
    }

    public static void stopAllSounds() {
        for (int i = 0; i < 8; i++) {
            stopSound(i);
        }
    }

    /**
     * true opens resource 18, false closes it; errors are ignored.
     */
    private static void openDataStream(boolean open) {
        try {
            if (open) {
                dataStream = new DataInputStream(new Object().getClass().getResourceAsStream("/18"));
            } else {
                dataStream.close();
                dataStream = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The read helpers return null on a short read or a missing stream instead of throwing.
     */
    private static byte[] readBytes(int length) {
        try {
            byte[] buf = new byte[length];
            dataStream.readFully(buf);
            return buf;
        } catch (Exception e) {
            return null;
        }
    }

    private static short[] readShorts(int count) {
        try {
            short[] arr = new short[count];
            for (int i = 0; i < count; i++) {
                arr[i] = dataStream.readShort();
            }
            return arr;
        } catch (Exception e) {
            return null;
        }
    }

    private static int[] readInts(int count) {
        try {
            int[] arr = new int[count];
            for (int i = 0; i < count; i++) {
                arr[i] = dataStream.readInt();
            }
            return arr;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads resource 18 in one fixed order; every read moves the stream on, so the two readInts
     * results thrown away still keep later fields aligned, and no read may be moved or removed on
     * its own. It runs at startup, before each level load and in closeScene.
     */
    private static void loadGameData() {
        openDataStream(true);
        saveBuffer = readBytes(2796);
        Level.patternData = readBytes(1008);
        Level.patternOffsets = readShorts(672);
        Level.chanceTable = readShorts(9);
        stageData = readBytes(420);
        mapData = readBytes(1440);
        BitmapFont.charMap = readBytes(65);
        saveHeader = readBytes(19);
        BitmapFont.colorTable = readInts(6);
        Level.colors = readInts(8);
        readInts(16);
        readInts(8);
        intTable = readInts(5);
        Level.bgColors = readInts(4);
        Level.bgPalette = readInts(5);
        Level.bgData = readBytes(198);
        Level.scoreTable = readShorts(94);
        Level.planetData = readBytes(40);
        lineArcs = readShorts(6);
        fillArcs = readShorts(6);
        lineData = readBytes(24);
        openDataStream(false);
    }

    /**
     * Menu input for the current scene. Four key groups move the cursor through moveSelection, or
     * on entries 29, 30 and 59 set direction to -1 or +1; key 262144 goes back; key 132112, or a
     * direction, runs the action in entry field 6. In the switch, case 0 falls into case 1 when
     * skipRedraw is true, case 1 falls into 2 outside scene 2, and case 11 falls into 14.
     */
    private void handleSceneInput() {
        sceneRow = sceneTable[sceneId];
        entryRow = entryTable[entryId];
        skipRedraw = false;

        byte unlockLevel = 0;
        int direction = 0;

        // Entry 31 ignores these two key groups.
        if (pollKey(516)) {
            if (entryId == 29 || entryId == 30 || entryId == 59) {
                direction = -1;
            } else if (entryId != 31) {
                moveSelection(1);
                needsRepaint = true;
            }
        } else if (pollKey(130)) {
            moveSelection(0);
            needsRepaint = true;
        } else if (pollKey(2049)) {
            if (entryId == 29 || entryId == 30 || entryId == 59) {
                direction = 1;
            } else if (entryId != 31) {
                moveSelection(2);
                needsRepaint = true;
            }
        } else if (pollKey(8200)) {
            moveSelection(3);
            needsRepaint = true;
        } else if (pollKey(262144)) {
            if (sceneId == 22 && Level.currentLevel < 19 && (1 << Level.currentLevel & 0x14A529) == 0) {
                closeScene();
                stopAllSounds();
                enterScene(2, levelIndex(Level.currentLevel));
            }
            if (sceneId == 18) {
                screenState = 5;
                Level.redraw = true;
                hudDirtyBits = -1;
            } else if (sceneId == 17) {
                if (sceneTable[6] == null) {
                    enterScene(18, 2);
                } else {
                    enterScene(sceneRow[9], 0);
                }
            } else {
                if (sceneId == 21 && Level.inGameMenu || sceneRow[6] != -1 && sceneRow[7] == -1) {
                    return;
                }
                if (sceneRow[9] != -1 && sceneId != 22) {
                    if (sceneId == 5) {
                        saveOrLoad(true);
                    }
                    enterScene(sceneRow[9], sceneRow[13]);
                    Level.proceed = false;
                    Level.ranked = false;
                }
            }
            needsRepaint = true;
        }

        // Confirm plays sound 3 except in scenes 1 and 7.
        if (pollKey(132112) || direction != 0) {
            if (pollKey(132112) && sceneId != 1 && sceneId != 7) {
                stopAllSounds();
                playSound(3);
            }
            switch (entryRow[6]) {
                case 0: {
                    // Scene 1 asks about sound: entry 7 turns it on, then the title screen (state
                    // 3) loads group 1 sprites and starts music 0.
                    if (sceneId == 1) {
                        soundEnabled = entryId == 7;
                        setScreen(3);
                        while (!loadStep(1)) {
                        }
                        updateSoundIcon();
                        playSound(0);
                        clearInput();
                        return;
                    }
                    // In the world list, entry 9 shows scene 25 once while introShown is set.
                    // Otherwise skipRedraw records that the following entry is locked, or that
                    // entry 16 was picked without hardMode, which sends control on into case 1.
                    if (sceneId == 2) {
                        if (entryId == 9 && introShown) {
                            introShown = false;
                            enterScene(25, 0);
                            break;
                        }
                        if (entryId == 16 && !hardMode) {
                            skipRedraw = true;
                        } else {
                            skipRedraw = entryTable[entryId + 1][15] == 1;
                        }
                    } else if (sceneId == 22) {
                        saveOrLoad(true);
                        if (!Level.proceed) {
                            if (Level.ranked) {
                                Level.ranked = false;
                                closeScene();
                                enterScene(3, 0);
                                break;
                            }
                            Level.select(Level.currentLevel);
                            screenState = 9;
                            return;
                        }
                        entryRow[7] = 2;
                        unlockLevel = levelIndex(Level.currentLevel);
                        Level.proceed = false;
                        if (Level.currentLevel == 3 && !crownEarned) {
                            entryRow[7] = 27;
                            crownEarned = true;
                            unlockLevel = 0;
                            saveOrLoad(true);
                        } else if (hasFlag) {
                            hasFlag = false;
                            entryRow[7] = 28;
                            hardMode = true;
                            unlockLevel = 0;
                            saveOrLoad(true);
                        } else if (Level.currentLevel == 19) {
                            closeScene();
                            enterScene(2, 7);
                            break;
                        } else {
                            closeScene();
                        }
                    } else if (entryId == 86 || entryId == 87) {
                        closeScene();
                        enterScene(2, levelIndex(Level.currentLevel));
                        break;
                    } else if (sceneId == 21) {
                        if (Level.inGameMenu) {
                            if (entryId == 68) {
                                screenState = 9;
                            } else {
                                screenState = 5;
                                Level.inGameMenu = false;
                            }
                            Level.redraw = true;
                            return;
                        }
                        enterScene(18, 3);
                        break;
                    } else if (entryId == 65 || entryId == 70) {
                        closeScene();
                    } else if (sceneId == 0 && tutorialPending && entryId == 0) {
                        enterScene(26, 1);
                        break;
                    } else if (sceneId == 26) {
                        // Entry 77 selects difficulty 0, and any other entry selects 1.
                        Level.difficulty = entryId == 77 ? 0 : 1;
                        tutorialPending = false;
                    } else if (sceneId == 23) {
                        closeScene();
                    } else if (sceneId == 29) {
                        Level.stopDemo();
                        Level.demoMode = false;
                        Level.messageVisible = false;
                        closeScene();
                        enterScene(6, 1);
                        break;
                    }
                    // Scene 2 with skipRedraw set enters no scene here and continues into case 1.
                    if (sceneId != 2 || !skipRedraw) {
                        enterScene(entryRow[7], unlockLevel);
                    }
                    if (!skipRedraw) {
                        break;
                    }
                }
                case 1: {
                    if (sceneId == 2) {
                        Level.select((byte) Level.clearedCount);
                        screenState = 7;
                        break;
                    }
                }
                case 2:
                case 3: {
                    Level.select((int) entryTable[entryId][7]);
                    screenState = 7;
                    break;
                }
                case 4: {
                    soundEnabled = !soundEnabled;
                    updateSoundIcon();
                    if (soundEnabled) {
                        playSound(3);
                        break;
                    }
                    stopAllSounds();
                    break;
                }
                // Cycles difficulty by direction, through 0-2 with hardMode and 0-1 without,
                // wrapping both ways; 0 with direction -1 becomes 2 or 1. The label in entry 29
                // field 8 becomes 83 + difficulty.
                case 5: {
                    if (direction < 0) {
                        Level.difficulty--;
                    } else {
                        Level.difficulty++;
                    }
                    if (hardMode) {
                        if (Level.difficulty < 0) {
                            Level.difficulty = 2;
                        }
                        Level.difficulty %= 3;
                    } else {
                        if (Level.difficulty < 0) {
                            Level.difficulty = 1;
                        }
                        Level.difficulty %= 2;
                    }
                    entryTable[29][8] = (byte) (83 + Level.difficulty);
                    break;
                }
                // Resets progress: the store is recreated with defaults and reloaded, entries 2
                // and 10-16 are locked again, and the option flags go back to their first-run
                // values before scene 5 opens.
                case 8: {
                    deleteSave();
                    saveOrLoad(false);
                    entryTable[2][15] = 1;
                    for (int i = 10; i <= 16; i++) {
                        entryTable[i][15] = 1;
                    }
                    Level.difficulty = 1;
                    entryTable[29][8] = 84;
                    soundEnabled = false;
                    updateSoundIcon();
                    introShown = true;
                    hardMode = false;
                    crownEarned = false;
                    tutorialPending = true;
                    enterScene(5, 2);
                    break;
                }
                case 9: {
                    running = false;
                    break;
                }
                // The demo falls into case 14; practiceMode is set for entry 75 or for the demo
                // action, and both start loading level 0.
                case 11: {
                    Level.demoMode = true;
                }
                case 14: {
                    Level.practiceMode = entryId == 75 || entryRow[6] == 11;
                    Level.select(0);
                    screenState = 7;
                    skipRedraw = true;
                    break;
                }
                case 12: {
                    screenState = 5;
                    Level.redraw = true;
                    hudDirtyBits = -1;
                    break;
                }
                case 13: {
                    Level.select(Level.currentLevel);
                    screenState = 9;
                    break;
                }
                // Moves to the next entry of the scene, wrapping to its first one.
                case 16: {
                    entryId++;
                    if (entryId >= sceneRow[4] + sceneRow[5]) {
                        entryId = sceneRow[4];
                    }
                    break;
                }
                // Goes back to the scene and relative entry recorded by the last enterScene made
                // from menu state.
                case 18: {
                    enterScene(returnScene, returnEntry);
                    break;
                }
            }
            needsRepaint = true;
        }
        // The credits wait 20 frames, then scroll up 4 pixels per frame and wrap from -1212 back
        // to 110.
        if (sceneId == 7) {
            if (creditTick >= 20) {
                scrollY -= 4;
                if (scrollY <= -1212) {
                    scrollY = 110;
                }
                needsRepaint = true;
            }
            creditTick++;
        }
    }

    /**
     * Entry 30 is null while a level is loaded, because loadSceneTables(false) frees rows 0-57, so
     * only that row is checked; row 59 is kept.
     */
    private static void updateSoundIcon() {
        byte icon = (byte) (soundEnabled ? 17 : 8);
        if (entryTable[30] != null) {
            entryTable[30][8] = icon;
        }
        entryTable[59][8] = icon;
    }

    /**
     * Fields 11-14 hold the neighbour for dir 0-3 as a position within the scene, or -1 for none.
     * In scene 0, locked neighbours (field 15 == 1) are skipped by following the same direction;
     * in other scenes a locked neighbour blocks the move. Scene 17 ignores movement.
     */
    private static void moveSelection(int dir) {
        byte next;
        if (sceneId != 17 && (next = entryTable[entryId][11 + dir]) != -1) {
            while (entryTable[sceneTable[sceneId][4] + next][15] == 1) {
                if (sceneId != 0) {
                    return;
                }
                if ((next = entryTable[sceneTable[sceneId][4] + next][11 + dir]) == -1) {
                    return;
                }
            }
            entryId = sceneTable[sceneId][4] + next;
        }
    }

    /**
     * In menu state, scene 2 draws frame frameNumber modulo the frame count of font 1's sequence
     * 0; every other case fills a flat colour and draws the circles and lines from the loaded
     * tables.
     */
    private static void drawBackground() {
        if (sceneId == 2 && screenState == 4) {
            fillRectColor(0, 0, 128, 128, 0);
            BitmapFont.fonts[1].drawFrame(0, frameNumber % BitmapFont.fonts[1].getFrameCount(0), 0, 0);
        } else {
            int i = 0;
            graphics.setColor(12274080);
            graphics.fillRect(0, 0, 128, 128);
            graphics.setColor(16738735);
            while (i < lineArcs.length) {
                // Java evaluates arguments left to right, so with i = 0 this draws at (a[0], a[1])
                // with size a[2] by a[2] and leaves i at 3.
                graphics.drawArc(lineArcs[i++], lineArcs[i++], lineArcs[i], lineArcs[i++], 0, 360);
            }

            i = 0;
            while (i < fillArcs.length) {
                graphics.fillArc(fillArcs[i++], fillArcs[i++], fillArcs[i], fillArcs[i++], 0, 360);
            }

            i = 0;
            while (i < lineData.length) {
                graphics.drawLine(lineData[i++], lineData[i++], lineData[i++], lineData[i++]);
            }

        }
    }

    /**
     * Blinks a string: shown while frameNumber / period is even, so period 9 shows it on frames
     * 0-8 and hides it on 9-17.
     */
    public static void drawSpriteAt(int textIndex, int y, int period) {
        if (frameNumber / period % 2 == 0) {
            BitmapFont.resetStyle(512);
            BitmapFont.drawText(romData, textIndex, 64, y);
            Level.redraw = true;
        }
    }

    /**
     * Draws the whole current scene: the background, the scene frame from sceneRow[3], a title,
     * then one of three layouts (detail scenes 17, 27 and 28, the result screen 22, or the entry
     * list), then the soft-key labels, and finally clears needsRepaint.
     */
    private static void drawScene() {
        sceneRow = sceneTable[sceneId];
        entryRow = entryTable[entryId];
        graphics.setClip(0, 0, 128, 128);
        drawBackground();
        byte typeSprite = sceneRow[3];
        byte firstEntry = sceneRow[4];
        int endEntry = firstEntry + sceneRow[5];
        BitmapFont.setClipArea(0, 0, 128, 128);
        BitmapFont.fonts[1].drawFrameLayers(typeSprite, 0, 0);
        // These frames take a left-aligned title at sceneRow[1] and, outside scenes 2, 3, 22 and
        // 17, a marker 25 pixels left of the selected entry.
        if (typeSprite == 1 || typeSprite == 11 || typeSprite == 12 || typeSprite == 36) {
            drawTextColor(getString(sceneRow[0] & 255), sceneRow[1], 1, -1, 256);
            if (sceneId != 2 && sceneId != 3 && sceneId != 22 && sceneId != 17) {
                int y = entryRow[5] - 2;
                int x = entryRow[4] - 25;
                BitmapFont.setClipArea(0, 0, 128, 128);
                BitmapFont.fonts[1].drawFrameLayers(30, x, y);
            }
        } else if (sceneRow[0] != -1) {
            BitmapFont.resetStyle(512);
            BitmapFont.drawText(romData, sceneRow[0] & 255, 64, sceneRow[2] + 1);
        }
        if (sceneId == 17 || sceneId == 27 || sceneId == 28) {
            if (entryRow[3] != -1) {
                BitmapFont.fonts[entryRow[3]].drawFrameLayers(0, entryRow[4], entryRow[5]);
            }
            drawTextAt(entryRow[0] & 255, 64, entryRow[2], 16777215, 536871424);
            BitmapFont.resetStyle(512);
            if (entryTable[entryId][12] != -1) {
                BitmapFont.drawText(romData, entryRow[12] & 255, entryRow[13], entryRow[14]);
                BitmapFont.resetStyle(515);
            }
            BitmapFont.drawTextMarkup(romData, entryRow[8] & 255, entryRow[9], entryRow[10]);
        } else if (sceneId == 22) {
            BitmapFont.resetStyle(1024);
            BitmapFont.drawText(romData, 2, 64, 25);
            BitmapFont.drawText(romData, 50, 64, 37);
            drawTime(Level.stats[0], 64, 25, 259, true);
            drawTextColor(String.valueOf(Level.score), 65, 36, 16777215, 536871168);
            // Ranked runs compare elapsed whole seconds with level parameter 17 read as unsigned:
            // under the limit gives crownType 2, under 1.5 times the limit 1, otherwise 0; with
            // limit 60, 45 s gives 2, 80 s gives 1 and 95 s gives 0. Unranked runs keep the
            // previous crownType.
            if (Level.ranked) {
                int limit = Level.getParam(17) & '\uffff';
                int seconds;
                if ((seconds = Level.stats[0] / 1000) < limit) {
                    crownType = 2;
                } else if (seconds < limit * 3 >> 1) {
                    crownType = 1;
                } else {
                    crownType = 0;
                }
                System.out.println("crownType = " + crownType + "; iSiliverLimit = " + limit + "; iBaseValue = " + seconds);
            }

            BitmapFont.fonts[3].drawFrameLayers(6 + crownType, 57, 55);
            if (Level.newRecord && Level.ranked) {
                drawTextAt(122, 64, 99, 16711680, 1342177792);
            } else if (!Level.ranked) {
                BitmapFont.resetStyle(512);
                BitmapFont.drawText(romData, 54, 64, 95);
            }
            BitmapFont.fonts[1].drawFrameLayers(30, 56, 74);
        } else {
            for (int entry = firstEntry; entry < endEntry; entry++) {
                BitmapFont.resetStyle(256);
                // A locked entry uses the scene's locked frame sceneRow[10] when one is defined;
                // otherwise the entry's own frame in field 3 is drawn.
                if (entryTable[entry][15] == 1 && sceneRow[10] != -1) {
                    BitmapFont.fonts[1].drawFrameLayers(sceneRow[10], entryTable[entry][4], entryTable[entry][5]);
                } else if (entryTable[entry][3] != -1) {
                    BitmapFont.fonts[1].drawFrameLayers(entryTable[entry][3], entryTable[entry][4], entryTable[entry][5]);
                }
                if (entryId == entry) {
                    byte cursor = sceneRow[8];
                    // The cursor switches between sceneRow[8] and sceneRow[12] every 7 frames.
                    if (frameNumber % 14 >= 7) {
                        cursor = sceneRow[12];
                    }
                    if (cursor != -1) {
                        BitmapFont.fonts[1].drawFrameLayers(cursor, entryRow[4], entryRow[5]);
                    }
                    if (sceneRow[11] == 1) {
                        byte textY = entryRow[1];
                        BitmapFont.resetStyle(256);
                        if (sceneId == 3) {
                            textY = 64;
                            BitmapFont.resetStyle(512);
                        }
                        BitmapFont.drawText(romData, entryRow[0], textY, entryRow[2]);
                    }
                    if (entryId == 29 || entryId == 30) {
                        BitmapFont.fonts[1].drawFrameLayers(34, entryTable[entry][4], entryRow[5]);
                    } else if (entryId == 59) {
                        BitmapFont.fonts[3].drawFrameLayers(9, entryRow[4], entryTable[entry][5]);
                    }
                    // Scene 3 shows the selected level's records (field 0, field 4 and time field
                    // 1); Level.levelInfo is indexed by entry - 17.
                    if (sceneId == 3) {
                        BitmapFont.resetStyle(256);
                        BitmapFont.drawText(romData, 82, 22, 81);
                        BitmapFont.drawText(romData, 137, 9, 93);
                        BitmapFont.drawText(romData, 88, 9, 102);
                        BitmapFont.drawText(romData, 89, 9, 111);
                        BitmapFont.fonts[1].drawFrameLayers(Level.levelInfo[entry - 17][5], 68, 81);
                        BitmapFont.resetStyle(1024);
                        BitmapFont.drawText(stringToBytes(String.valueOf(Level.getRecord(entryTable[entry][7], 0))), -1, 119, 93);
                        BitmapFont.drawText(stringToBytes(String.valueOf(Level.getRecord(entryTable[entry][7], 4))), -1, 119, 102);
                        drawTime(Level.getRecord(entryTable[entry][7], 1), 90, 111, 256, true);
                    } else if (sceneId == 2) {
                        int levelNo;
                        int levelCount = scoreOffset((levelNo = entryId - 9) + 1) - scoreOffset(levelNo);

                        for (int i = 0; i < levelCount; i++) {
                            String label = "LV" + (levelNo + 1) + "-" + (i + 1);
                            String title;
                            if (levelNo == 0 && i == 1) {
                                title = getString(101);
                            } else {
                                title = getString(101 + i);
                            }
                            BitmapFont.resetStyle(515);
                            BitmapFont.drawText(stringToBytes(label), -1, 54 + i * 30, 100);
                            BitmapFont.resetStyle(512);
                            BitmapFont.drawText(stringToBytes(title), -1, 54 + i * 30, 111);
                        }
                        if (levelCount == 2) {
                            fillRectColor(100, 97, 28, 22, 0);
                        }
                        BitmapFont.fonts[1].drawFrameLayers(30, 12, 101);
                    }

                }
                // Row 0 shows completion as cleared * 100 / 20, capped at 100: 7 cleared gives
                // 35%, and hardMode shows 100%.
                if (entry == 0) {
                    int percent = Math.min(Level.clearedCount * 100 / 20, 100);
                    if (hardMode) {
                        percent = 100;
                    }
                    String percentText = "" + percent + "%";
                    BitmapFont.resetStyle(256);
                    BitmapFont.drawText(stringToBytes(percentText), -1, entryTable[entry][1] + 45, entryTable[entry][2]);
                }

                if (sceneRow[11] == -1 && entryTable[entry][0] != -1) {
                    if (typeSprite == 14) {
                        BitmapFont.resetStyle(512);
                    } else {
                        BitmapFont.resetStyle(256);
                    }
                    BitmapFont.drawText(romData, entryTable[entry][0] & 255, entryTable[entry][1], entryTable[entry][2]);
                }
                // Scene 7 clips its scrolling text to rows 15-114 and scrolls it; other scenes
                // place it at the entry's field 10. The clip is restored to the full screen
                // afterwards.
                if (entryTable[entry][8] != -1) {
                    if (sceneId == 7) {
                        clipY = 15;
                        clipHeight = 100;
                    } else {
                        scrollY = entryTable[entry][10];
                    }

                    BitmapFont.setClipArea(0, clipY, 128, clipHeight);
                    BitmapFont.resetStyle(512);
                    BitmapFont.drawTextMarkup(romData, entryTable[entry][8] & 255, entryTable[entry][9], scrollY);
                    clipY = 0;
                    clipHeight = 128;

                    BitmapFont.setClipArea(0, 0, 128, 128);

                }
            }
        }
        if (sceneRow[6] != -1) {
            BitmapFont.resetStyle(256);
            BitmapFont.drawText(romData, sceneRow[6] & 255, 6, 121);
        }
        if (sceneRow[7] != -1) {
            BitmapFont.resetStyle(1024);
            BitmapFont.drawText(romData, sceneRow[7] & 255, 126, 121);
        }
        if (sceneId == 22 && Level.currentLevel < 19 && (1 << Level.currentLevel & 0x14A529) == 0) {
            BitmapFont.resetStyle(1024);
            BitmapFont.drawText(romData, 138, 126, 121);
        }
        needsRepaint = false;
    }

    /**
     * entry is relative to the scene's first row. Only calls made from menu state record the
     * previous scene for action 18. Scene 7 restarts the credits scroll at 20 and skips the music
     * check.
     */
    public static void enterScene(int scene, int entry) {
        if (screenState == 4) {
            returnScene = sceneId;
            returnEntry = entryId - sceneTable[sceneId][4];
        }
        screenState = 4;
        sceneId = scene;
        entryId = sceneTable[sceneId][4] + entry;
        needsRepaint = true;

        if (sceneId == 7) {
            creditTick = 0;
            scrollY = 20;
            return;
        }
        if (sceneId == 0 && Level.restartMusic) {
            stopAllSounds();
            playSound(0);
            Level.restartMusic = false;
        }
    }

    /**
     * Progress 0, or a frame after hiding, draws the full background with five icons at y 52. On
     * even steps icon slot (progress / 2 - 1) % 5 is redrawn raised at y 45 and the previous slot
     * dropped back, so progress 4 raises slot 1 and lowers slot 0.
     */
    private static void drawProgress(int progress) {
        if (progress == 0 || skipFrame) {
            graphics.setClip(0, 0, 128, 128);
            drawBackground();
            for (int i = 0; i < 5; i++) {
                BitmapFont.fonts[1].drawFrameLayers(30, 16 + i * 20, 52);
            }
        } else {
            if (progress % 2 == 0) {
                int slot;
                int previous = ((slot = ((progress / 2) - 1) % 5) + 4) % 5;
                graphics.setClip(16 + slot * 20, 45, 16, 26);
                drawBackground();
                graphics.setClip(16 + previous * 20, 45, 16, 26);
                drawBackground();
                BitmapFont.fonts[1].drawFrameLayers(30, 16 + previous * 20, 52);
                BitmapFont.fonts[1].drawFrameLayers(30, 16 + slot * 20, 45);
            }
        }

        BitmapFont.resetStyle(512);
        // Seven steps make 100%: progress 3 gives 42% and a bar 42 * 128 / 100 = 53 pixels wide.
        int percent = Math.min(progress * 100 / 7, 100);
        fillRectColor(0, 75, percent * 128 / 100, 2, 170703);
        String statusText = getString(0) + " " + percent + "%";
        graphics.setClip(0, 81, 128, 10);
        drawBackground();
        BitmapFont.drawText(stringToBytes(statusText), -1, 64, 81);
    }

    /**
     * Returns the number of set bits of 0x14A529 in positions 0 through level, minus one. Those
     * bits are 0, 3, 5, 8, 10, 13, 15, 18 and 20, so levelIndex(0) = 0 and levelIndex(4) = 1.
     */
    public static byte levelIndex(int level) {
        int index = -1;
        for (int i = 0; i <= level; i++) {
            if ((1 << i & 0x14A529) != 0) {
                index++;
            }
        }
        return (byte) index;
    }

    /**
     * Distance from level down to the nearest set bit at or below it: 4 gives 1 and 3 gives 0. Bit
     * 0 is set, so any level of 0 or more ends the loop.
     */
    public static byte levelIndexReverse(int level) {
        int offset;
        for (offset = 0; (1 << level - offset & 0x14A529) == 0; offset++) {
        }
        return (byte) offset;
    }

    /**
     * Position of the set bit with index count (0 for count 0): scoreOffset(1) = 3 and
     * scoreOffset(2) = 5. The difference between neighbours is the level count of a world.
     */
    private static int scoreOffset(int count) {
        if (count == 0) {
            return 0;
        }
        int bit = -1;
        while (count >= 0) {
            if ((1 << ++bit & 0x14A529) != 0) {
                count--;
            }
        }
        return bit;
    }

    /**
     * Drops font 8's data and the background tables; loadGameData reads the background tables
     * again.
     */
    private static void releaseLevelData() {
        if (BitmapFont.fonts[8] != null) {
            BitmapFont.fonts[8].palette = null;
            BitmapFont.fonts[8].glyphMetrics = null;
            BitmapFont.fonts[8].glyphCommands = (byte[][]) null;
            BitmapFont.fonts[8].glyphBitmaps = (byte[][]) null;
            BitmapFont.fonts[8] = null;
        }
        Level.bgColors = null;
        Level.bgPalette = null;
        Level.bgData = null;
    }

    /**
     * Leaves a level for the menus: saves, clears the level and restores the group 32 sprites. The
     * menu rows are rebuilt from a fresh loadGameData, because loadSceneTables(false) freed them
     * and stageData and mapData are dropped after each build; the level-only data loaded with them
     * is freed again.
     */
    public static void closeScene() {
        saveOrLoad(true);
        Level.clear();
        while (!loadStep(32)) {
        }
        loadGameData();
        loadSceneTables(true);
        saveBuffer = null;
        releaseLevelData();
        runGc();
    }

    /**
     * Mode 2 only drops saveBuffer and returns 0. Otherwise it builds levelData from the 115-byte
     * head of saveBuffer, one unused byte, and the byte range of levels first to second. It
     * returns startA - 116, so saveBuffer offset p sits at p - result in levelData.
     */
    private static int pickLevel() {
        int level = Level.currentLevel;
        if (Level.getMode() == 2) {
            saveBuffer = null;
            return 0;
        }
        int next = level;
        int first;
        int second;
        // Mode 0 spans from the current level to the level before the next set bit of 0x14A529;
        // level 0 gives levels 0 to 2.
        if (Level.getMode() == 0) {
            do {
                next++;
            } while ((1 << next & 0x14A529) == 0);
            first = Level.lookup(level, 1);
            next--;
            second = Level.lookup(next, 1);
        } else {
            // Other modes use blocks of five from level 20: level 27 gives base 25 and end 29.
            int base;
            int baseNext = (base = (level - 20) / 5 * 5 + 20) + 4;
            first = Level.lookup(base, 1);
            second = Level.lookup(baseNext, 1);
        }
        // Big-endian start offsets begin at byte 14, one per lookup index; the copy runs from
        // first's start through the byte at the start of the entry after second.
        int offsetA = (first << 1) + 14;
        int startA = (saveBuffer[offsetA] << 8) + (saveBuffer[offsetA + 1] & 255);
        int offsetB = (second << 1) + 14;
        int endB;
        levelData = new byte[(endB = (saveBuffer[offsetB + 2] << 8) + (saveBuffer[offsetB + 3] & 255)) - startA + 116 + 1];
        System.arraycopy(saveBuffer, 0, levelData, 0, 115);
        System.arraycopy(saveBuffer, startA, levelData, 116, endB - startA + 1);
        saveBuffer = null;
        return startA - 116;
    }

    /**
     * true copies the 30 scene rows and 90 entry rows out of stageData and mapData and applies the
     * saved unlocks; false frees the menu-only rows while a level plays. Both drop stageData and
     * mapData, so each true call needs a fresh loadGameData first.
     */
    private static void loadSceneTables(boolean load) {
        if (load) {
            for (int i = 0; i < 30; i++) {
                sceneTable[i] = new byte[14];
                for (int j = 0; j < 14; j++) {
                    sceneTable[i][j] = stageData[i * 14 + j];
                }
            }
            for (int i = 0; i < 90; i++) {
                entryTable[i] = new byte[16];
                for (int j = 0; j < 16; j++) {
                    entryTable[i][j] = mapData[i * 16 + j];
                }
            }
            entryTable[29][8] = (byte) (83 + Level.difficulty);
            // World entries start at row 9; unlockedWorlds 2 unlocks rows 9-11.
            for (int i = 9; i <= 9 + Level.unlockedWorlds; i++) {
                entryTable[i][15] = 0;
            }
            if (crownEarned) {
                entryTable[2][15] = 0;
            }
            if (Level.clearedCount > 0) {
                introShown = false;
                tutorialPending = false;
            }
        } else {
            // Only scenes from 17 and entries from 58 on stay during a level; closeScene rebuilds
            // the rest.
            for (int i = 0; i < 17; i++) {
                sceneTable[i] = null;
            }
            for (int i = 0; i < 58; i++) {
                entryTable[i] = null;
            }
        }

        updateSoundIcon();
        stageData = null;
        mapData = null;
    }

    public static void drawTextAt(int textIndex, int x, int y, int color, int style) {
        drawTextColor(getString(textIndex), x, y, color, style);
    }

    /**
     * Sets the colour override and style, draws, then clears the override again with -1.
     */
    public static void drawTextColor(String text, int x, int y, int color, int style) {
        BitmapFont.setPaletteColor(color);
        BitmapFont.setDefaultStyle(style);
        BitmapFont.drawText(stringToBytes(text), -1, x, y);
        BitmapFont.setPaletteColor(-1);
    }
}
