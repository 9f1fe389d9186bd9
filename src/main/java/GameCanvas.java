/*
 * Runs a 128x160 MIDP game. A thread repaints about every 56 ms, and each paint draws one frame
 * into an off-screen image that is then copied to the screen. A frame advances a clamped game
 * clock, folds queued key events into held and triggered bit masks, and dispatches on gameState to
 * the first load, the widget screens or GameState's level update. Loading is staged through
 * loadStep: step 0 frees what the old state held, steps 1..5 load strings, tables, fonts and
 * sounds, and the remaining steps pull images out of packed resource files through openPackage and
 * loadImage. Settings persist in a two-record store, sound plays from eight Player slots, and up
 * to ten byte-indexed pools act as index heaps.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas
  implements Runnable
{
  /**
   * Six sequences compared with keyBuffer in handleKey. A match toggles bit i of pressedKeys,
   * which is the debug flag that isKeyDown(i) reads.
   */
  public static final int[] keyCodes = { 42099, 43334, 41911, 42678, 43188, 42935 };

  /**
   * Timing slots shown by the debug overlay, one per tagNames entry. This class writes only slot
   * 0.
   */
  public static int[] debugTimes = new int[12];
  /**
   * Which debugTimes slot the overlay shows. It cycles 0..11 when flag 5 is set while flag 2 is
   * on.
   */
  private static int tagIndex = 0;
  private static final String[] tagNames = { "All", "AI", "SC", "IF", "PF", "CS", "BG", "ST", "BM", "BA", "FA", "UA" };

  /**
   * Frames counted since the last fps sample. fpsValue holds the count for the last second, and
   * lastFpsTime is -1 until the first sample.
   */
  private static int frameCounter = 0;
  private static int fpsValue = 0;
  private static long lastFpsTime = -1L;
  /**
   * Debug flag bits toggled by handleKey; bit i belongs to keyCodes[i].
   */
  public static int pressedKeys;
  /**
   * Rolling buffer of hex nibbles from recent digit, star and hash presses. Shifting an int drops
   * the oldest nibble after eight.
   */
  public static int keyBuffer;
  public static GloftMTOS midlet;
  /**
   * Target of all drawing in the current frame; onFrame points it at the back buffer's Graphics.
   */
  public static Graphics graphics;
  /**
   * Top-level mode. 0 runs the whole first load and moves to 1, 1 and 3 render widget screens
   * (showLoading enters 3), and 2 runs the level update.
   */
  public static int gameState;
  public static int stageCode;
  /**
   * Frame counter, incremented once per paint and used for blinking and interrupt timing. It may
   * wrap past Integer.MAX_VALUE.
   */
  public static int frameTick;
  /**
   * Game clock in milliseconds. It moves by the clamped frame delta and is reset to wall time
   * after pauses and storage access.
   */
  public static long timeMillis;
  /**
   * All strings of the current locale in one byte array. String n spans stringOffsets[n] up to
   * stringOffsets[n+1], and the last offset is the total length.
   */
  public static byte[] stringData;
  public static short[] stringOffsets;
  public static int gameMode;
  public static boolean bossLevel;
  /**
   * Created once during load state 4 and seeded from the game clock; randomRange needs it.
   */
  public static Random random;
  /**
   * Cleared to end the paint loop, after which the midlet is destroyed.
   */
  public static boolean running = true;
  public static long loopNow;
  public static long loopStart;
  /**
   * The 18-byte settings record; saveGame defines its byte layout.
   */
  public static byte[] recordBuf;
  /**
   * Number of coming frames that each force a full redraw after a pause.
   */
  public static int hideCountdown;
  /**
   * Set by pauseGame. While true, onFrame clamps the delta and skips updateGame, and keyPressed
   * ignores keys. It is cleared at the end of every frame, so a hide lasts one frame.
   */
  public static boolean hidden = false;
  /**
   * Every frame is drawn into this 128x160 image and copied to the screen with a single drawImage.
   */
  static Image backBuffer = Image.createImage(128, 160);

  static Graphics backBufferGraphics = backBuffer.getGraphics();
  /**
   * Frame number at which sound was cut. Together with interruptPending and pendingSound, it lets
   * onFrame resume that sound more than 8 frames later.
   */
  public static int interruptTick = 0;

  public static boolean interruptPending = false;
  public static int pendingSound = -1;

  /**
   * Per-locale position inside string 36 where loadStrings copies 5 bytes of the version property;
   * indexed by locale % 6.
   */
  static final int[] langOffsets = { 32, 32, 32, 33, 32, 31 };

  /**
   * State mask last set by loadStep step 0. At -1 (before the first load), step 0 only records the
   * state and skips applyStateChange.
   */
  public static int loadState = -1;
  /**
   * Images the current state still needs, counted by updateLoadState. loadedCount counts those
   * loaded since then, for the progress display.
   */
  public static int imageLoadCount;
  public static int loadedCount;
  /**
   * Targets stored by showLoading for the loading screen to act on.
   */
  public static int loadNextGameState;
  public static int loadNextScreen;
  public static int loadTargetState;
  public static final int[] keyOffsets = { 0, 1, 12, 16, 2 };

  /**
   * X offsets of the four timer characters. Set A is for the small mm:ss layout, where the gap
   * after index 1 leaves room for the colon drawn at x 72. Set B is for the large countdown, which
   * uses only its first two entries.
   */
  public static final byte[] digitOffsetsA = { 0, 4, 10, 14 };
  public static final byte[] digitOffsetsB = { 0, 8, 15, 19 };
  /**
   * HUD parts this level shows: bit 0 score, 1 stored level score, 2 title, 3 kind name, 4 timer,
   * 5 progress bar. setupLevelHud starts from all bits set.
   */
  public static int hudFlags;
  /**
   * HUD parts to repaint: -1 repaints the whole band. Bit 0 is the score, 1 the stored score, 2
   * the bar stripes, 3 the bar, 5 the kind name, 6 the title, and 7 the timer frame. Each part
   * clears its own bit once drawn.
   */
  public static int dirtyFlags;
  public static int progressMax;
  public static int barFrom;
  public static int barTo;
  /**
   * Reference point for timer redraws. The timer repaints once stats[0] is at least 1000 ms past
   * this value.
   */
  public static int lastTimerValue;
  /**
   * Characters now on screen and freshly formatted characters, compared so only changed digits are
   * repainted.
   */
  public static char[] timerChars;
  public static char[] timerNewChars;
  /**
   * Set once 30 s or less remain; switches the timer to two large red seconds digits.
   */
  public static boolean countdownMode;
  public static int kindNameId;
  public static int barY;
  public static int scoreValue;
  public static int barOffset;
  public static int barX1;
  public static int barX2;
  public static int barColorA;
  public static int barColorB;
  public static boolean redrawAll;
  public static String levelTitle;
  /**
   * Pixel width of the move label plus 2, used to centre the move row in drawMovesHud.
   */
  public static int digitWidth;
  /**
   * Moves used when the moves row was last updated; a change triggers the slot effect.
   */
  public static int lastStat;
  /**
   * Frames left in the flash that follows a used move.
   */
  public static int flashTimer = 0;

  /**
   * Completed blink cycles of the type 0x70000000 popup. At 3 the bonus is recorded.
   */
  public static int bonusFlash = 0;

  /**
   * Current status popup. The top byte is its type and priority, and the low 24 bits are a string
   * id. 0 means none.
   */
  public static int statusCode = 0;
  public static int statusDuration;
  private static int statusArg;
  public static int boardClipX;
  public static int boardClipWidth;
  /**
   * Two gem images and two button images bound to the current level at load step 73.
   */
  public static Image[] iconImages;
  public static Image[] buttonImages;
  public static int stepCount;
  /**
   * Milliseconds the game clock advanced this frame, after the clamping in onFrame.
   */
  public static long frameDelta;
  public static long frameStep;
  /**
   * Raw 2796-byte block read first from the game data resource.
   */
  public static byte[] tableData;
  /**
   * MIDP key codes mapped to input bits: index i gives bit 1 << i. 48..57 are the digit keys, 42
   * is star and 35 is hash, and the negative codes are device-specific keys.
   */
  public static int[] keyCodeMap = { -4, -1, -3, -2, -5, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -7, -6 };

  /**
   * True once a held key has passed the 450 ms delay and is auto-repeating.
   */
  public static boolean holdState;
  /**
   * Presses and releases queued by the event thread between frames; applied by updateHeld and
   * commitInput.
   */
  private static int pressedMask;
  private static int releasedMask;
  /**
   * Keys treated as down in the current frame.
   */
  public static int heldBits;
  /**
   * Held set after this frame's releases and before new presses are merged; commitInput intersects
   * it with the new held set.
   */
  public static int lastHeld;
  /**
   * Keys that were already held before this frame's presses were merged. A held key missing here
   * is a fresh press.
   */
  public static int triggerBits;
  /**
   * Game-clock time of the last fresh press, used as the base for repeat delays. It is shared by
   * all keys.
   */
  public static long lastTrigger;
  /**
   * Index of the first digit writeDigits wrote into numberBuffer.
   */
  public static int numBufPos;
  public static short[] spriteCounts = new short[11];

  /**
   * Scratch buffer for digits, filled from index 15 leftward by writeDigits.
   */
  public static byte[] numberBuffer = new byte[16];

  public static String curTitle = " ";
  public static String curSubtitle = " ";
  /**
   * Parallel per-image tables of 66 entries: 65 read from the image table resource plus a 1x1
   * placeholder at index 65. imageInfo locates each image's source and imageMasks names the load
   * states that need it.
   */
  public static Image[] imageCache;
  public static byte[] imageFlags;
  public static short[] imageInfo;
  public static short[] imageMasks;
  private static byte[] tableBuffer;
  /**
   * Package and entry of the last decoded image, as package << 9 plus entry << 4. A different key
   * discards the cached header and palettes.
   */
  public static int curImageKey = -1;
  /**
   * All palette chunks of the current entry, kept so later images from the same entry only swap
   * the palette.
   */
  public static byte[] paletteChunks;
  public static byte[] imageBytes;
  public static int headerSize;
  public static int pixelDataSize;
  public static int paletteSize;
  public static int headerTotal;
  /**
   * Stream on the open package resource. It only reads forward, so going back to an earlier entry
   * reopens it.
   */
  public static InputStream packageStream;
  /**
   * Absolute byte offset of each entry in the open package, plus one extra slot holding the end of
   * the last entry.
   */
  public static int[] packageOffsets;
  /**
   * Entry the stream has reached; -1 right after the index table is read.
   */
  public static int curEntry;
  public static int entryLength;
  /**
   * 1000 means no package is open.
   */
  public static int curPackageNum = 1000;

  /**
   * Index pools, up to ten. heapData[h] is a permutation of 0..size-1 whose first heapCount[h]
   * elements are taken, heapPos[h] maps an element to its slot, and heapCursor[h] is the iteration
   * position.
   */
  public static byte[] heapCount;
  public static byte[][] heapData;
  public static byte[][] heapPos;
  public static byte[] heapCursor;
  private static boolean heapsReady;
  /**
   * Next pool id that allocHeap hands out; reset by freeHeaps.
   */
  public static int heapNext;
  /**
   * Stored inverted in settings byte 9.
   */
  public static boolean hintsEnabled = true;

  /**
   * Swap hint animation state: start time, the two gems, the step within a round (0..20) and the
   * round count, which stops at 2.
   */
  public static long swapStart = 0L;
  public static Gem[] swapGems;
  public static int swapStep = 0;
  public static int swapRound = 0;

  /**
   * Text box state: string id (-1 for none), display mode, box height and the y of the blinking
   * prompt.
   */
  public static int textIdx;
  public static int textMode;
  public static int textHeight;
  public static int textY;
  /**
   * Slot of the last sound started, or -1 for none.
   */
  public static int playingSound = -1;

  /**
   * 0 mutes every playSound call.
   */
  public static int soundLevel = 1;
  public static boolean gameStarted = false;
  public static int displayBonus;
  public static int screenTimer;
  public static int savedProgress;
  public static int levelChoice;
  public static int selection;
  public static int urlState;

  /**
   * Eight sound slots, one per entry 0..7 of package 2.
   */
  public static Player[] players = new Player[8];

  /**
   * Header bytes that loadPlayer compares with the first bytes of a sound entry to pick an index
   * into mimeTypes.
   */
  public static byte[] midiHeader = { 77, 82, 35, 73, 77 };

  public static byte[] mp3Header = { 84, 0, 0, 0, 77 };
  public static String[] mimeTypes = { "audio/midi", "audio/x-wav", "audio/amr", "audio/mp3", "Application/vnd.smaf" };

  /**
   * At an interrupt, stateSnapshot packs gameState << 16 plus GameState.gameState, and
   * soundSnapshot holds the sound to resume. Both are -1 when no interrupt is recorded.
   */
  public static int stateSnapshot = -1;
  public static int soundSnapshot = -1;

  /**
   * Game data resource stream, open only while loadGameData runs.
   */
  public static DataInputStream dataStream;

  /**
   * Draws the readouts that the debug flags turn on, then restores the caller's colour. Flag 2
   * shows fps and the chosen timing slot, and flag 5 steps the slot and then clears itself so it
   * acts once. Flag 3 shows free and total heap memory. Flag 1 during stage code 8 starts a
   * 5-frame flash on boss levels and clears itself.
   */
  private static void drawDebugOverlay()
  {
    int _clr = graphics.getColor();
    graphics.setColor(65280);
    setClipRect(0, 0, 128, 160);

    if (isKeyDown(2))
    {
      if (isKeyDown(5))
      {
        ++tagIndex;
        if (tagIndex == 12)
        {
          tagIndex = 0;
        }
        pressedKeys &= 0xFFFFFFDF;
      }

      graphics.setColor(0);
      // A black strip behind the fps text, its width tied to the board's left edge.
      graphics.fillRect(0, 55, GameState.boardLeft + 25, 16);
      graphics.setColor(65280);
      graphics.drawString(new StringBuffer().append("").append(fpsValue).append(" ").append(tagNames[tagIndex]).append(" ").append(debugTimes[tagIndex]).toString(), 2, 55, 0);
    }

    if (isKeyDown(3))
    {
      graphics.drawString(new StringBuffer().append("FM: ").append(Runtime.getRuntime().freeMemory()).toString(), 2, 60, 0);
      graphics.drawString(new StringBuffer().append("TM: ").append(Runtime.getRuntime().totalMemory()).toString(), 2, 75, 0);
    }
    if (stageCode == 8)
    {
      if (isKeyDown(1))
      {
        if (bossLevel)
        {
          Effect.flashFrames = 5;
          Effect.flashPhase = 0;
        }

        pressedKeys &= -3;
      }
    }
    graphics.setColor(_clr);
  }

  // Digit keys are collected as hex nibbles; a full match toggles the matching debug flag.
  private static void handleKey(int keycode)
  {
    // Hash restarts the buffer at 10, star appends nibble 11, and a digit appends its value; other
    // codes leave the buffer unchanged. Example: hash then 3 gives keyBuffer 0xA3.
    if (keycode == 35)
      keyBuffer = 10;
    else if (keycode == 42)
    {
      keyBuffer = (keyBuffer << 4) + 11;
    }
    else if ((keycode >= 48) && (keycode <= 57))
    {
      keyBuffer = (keyBuffer << 4) + (keycode - 48);
    }

    // A match toggles flag i and empties the buffer, so the same tail cannot match again on the
    // next key.
    for (int i = 0; i < 6; i++)
    {
      if (keyCodes[i] != keyBuffer) {
        continue;
      }
      if ((pressedKeys & 1 << i) != 0)
        pressedKeys &= (1 << i ^ 0xFFFFFFFF);
      else {
        pressedKeys |= 1 << i;
      }

      keyBuffer = 0;
    }

    // Flag 0 acts once: it clears every debug flag, raises the unlock values and trial state, and
    // writes them to the store.
    if (isKeyDown(0))
    {
      
      pressedKeys = 0;
      GameState.unlockedLevel = 23;
      GameState.maxLevel = 43;
      Widget.trialState = 1;

      saveGame(true);
    }
  }

  /**
   * True when debug flag bit key is set in pressedKeys; key must be 0..31.
   */
  public static boolean isKeyDown(int key) {
    if ((pressedKeys & 1 << key) != 0)
    {
      return true;
    }
    return (pressedKeys & 1 << key) != 0;
  }

  /**
   * Paint loop: request a repaint, then spin with yields until 56 ms have passed since the
   * iteration began. The check for a clock that went backwards keeps the wait from hanging.
   * Exceptions from repaint are swallowed, so the loop keeps going.
   */
  public final void run()
  {
    while (running)
    {
      loopStart = System.currentTimeMillis();
      try {
        Thread.yield();
        repaint();
      }
      catch (Exception ex) {
      }
      while (true) {
        loopNow = System.currentTimeMillis();
        Thread.yield();
        if ((loopNow >= loopStart + 56L) || (loopNow < loopStart)) {
          break;
        }
      }
    }

    // Reached once running is false.
    midlet.destroyApp(true);
  }

  /**
   * Deletes the store, then saveGame(false) recreates it with defaults and loads them back.
   * Failures are only logged.
   */
  public static void resetRecordStore() {
    try {
      RecordStore.deleteRecordStore("METEOS");
      saveGame(false);
    } catch (Exception ex) {
      System.out.println(new StringBuffer().append("RMS_reset error : ").append(ex.getMessage()).toString());
    }
  }

  /**
   * Allocates the 18-byte settings buffer, or zeroes it if it exists.
   */
  private static void clearSaveBuffer() {
    if (recordBuf == null)
      recordBuf = new byte[18];
    else
      for (int i = 0; i < 18; i++)
        recordBuf[i] = 0;
  }

  /**
   * Record 1 holds 18 settings bytes and record 2 holds GameState.bitfield. When the store is
   * empty both are created first, so the record ids 1 and 2 used below always exist. save=false
   * loads instead of writing.
   */
  public static void saveGame(boolean save)
  {
    // The time spent in the store is added to timeMillis at the end, so slow storage access does
    // not turn into a large frame delta.
    long tic = currentTime();
    RecordStore rst = null;
    try {
      rst = RecordStore.openRecordStore("METEOS", true);

      if (rst.getNumRecords() == 0)
      {
        // Defaults for a fresh store. Bytes 13 and 14 start at 24 and byte 8 at 1, so a first load
        // yields maxLevel 24, currentLevel 24 and lives 1. Byte 4 copies Widget.rmsSaved.
        clearSaveBuffer();
        recordBuf[0] = (byte)Widget.locale;
        recordBuf[13] = 24;
        recordBuf[14] = 24;
        recordBuf[4] = 0;
        recordBuf[8] = 1;
        recordBuf[7] = 0;
        recordBuf[2] = 0;
        if (Widget.rmsSaved == 1)
        {
          recordBuf[4] = 1;
        }
        rst.addRecord(recordBuf, 0, recordBuf.length);
        GameState.resetBitfield();
        rst.addRecord(GameState.bitfield, 0, GameState.bitfield.length);
        GameState.storedScore = 0;
      }

      // Byte layout: 0 locale, 2 sound level, 4 rmsSaved, 5 demo, 6 trial state, 7 progress flags,
      // 8 lives, 9 hints off, 10 unlocked level, 11 save level, 12 unlocked world, 13 max level,
      // 14 current level, 15..16 progressBits low byte first, 17 finished. Bytes 1 and 3 are not
      // set here. Saving expects recordBuf to exist already, either from a load or from the
      // fresh-store defaults.
      if (save)
      {
        recordBuf[0] = (byte)Widget.locale;
        recordBuf[10] = (byte)GameState.unlockedLevel;
        recordBuf[11] = (byte)GameState.saveLevel;
        recordBuf[13] = (byte)GameState.maxLevel;
        recordBuf[7] = (byte)GameState.progressFlags;
        recordBuf[12] = (byte)GameState.unlockedWorld;
        recordBuf[14] = (byte)GameState.currentLevel;
        recordBuf[15] = (byte)(GameState.progressBits & 0xFF);
        recordBuf[16] = (byte)(GameState.progressBits >> 8);

        recordBuf[4] = (byte)Widget.rmsSaved;
        recordBuf[6] = (byte)Widget.trialState;

        recordBuf[5] = (byte)(Widget.demoMode ? 1 : 0);

        recordBuf[8] = (byte)GameState.lives;
        recordBuf[2] = (byte)soundLevel;

        // Stored inverted: 0 means hints are on.
        recordBuf[9] = (byte)(hintsEnabled ? 0 : 1);

        recordBuf[17] = (byte)(GameState.finished ? 1 : 0);

        rst.setRecord(1, recordBuf, 0, recordBuf.length);
        rst.setRecord(2, GameState.bitfield, 0, GameState.bitfield.length);
      }
      else
      {
        // Fields come back as signed bytes, so each value round-trips only within -128..127.
        // progressBits is rebuilt from its two bytes, both masked as unsigned.
        recordBuf = rst.getRecord(1);
        Widget.locale = recordBuf[0];
        GameState.unlockedLevel = recordBuf[10];
        GameState.saveLevel = recordBuf[11];
        GameState.maxLevel = recordBuf[13];
        GameState.currentLevel = recordBuf[14];
        GameState.progressFlags = recordBuf[7];
        GameState.unlockedWorld = recordBuf[12];
        GameState.progressBits = (recordBuf[15] & 0xFF) + ((recordBuf[16] & 0xFF) << 8);
        Widget.trialState = recordBuf[6];

        Widget.demoMode = recordBuf[5] != 0;
        GameState.lives = recordBuf[8];
        soundLevel = recordBuf[2];

        hintsEnabled = recordBuf[9] == 0;
        Widget.rmsSaved = recordBuf[4];

        GameState.finished = recordBuf[17] == 1;
        // The old bitfield is dropped and collected before the second record is read, so both
        // copies are not held at once.
        GameState.bitfield = null;
        collectGarbage();
        GameState.bitfield = rst.getRecord(2);
        // Bit 0 of progressBits marks the tutorial as done and bit 1 the second bonus.
        GameState.tutorialPending = (GameState.progressBits & 0x1) == 0;
        GameState.secondBonus = (GameState.progressBits & 0x2) != 0;
        GameState.storedScore = GameState.readStat(44, 4);
      }
      rst.closeRecordStore();
    }
    catch (Exception ex)
    {
      // On failure the store is closed if it was opened. rst may still be null here, and that
      // close error is swallowed.
      System.out.println(new StringBuffer().append("RMS error : ").append(ex.getMessage()).toString());
      try {
        rst.closeRecordStore();
      } catch (Exception e) {
      }
    }

    timeMillis += currentTime() - tic;
  }

  /**
   * Runs once per hide, guarded by hidden. It clears input and forces full redraws. An active
   * non-replay level is sent to stage 22; otherwise the playing sound is recorded for later
   * resume. It also resets selections on some screens and restarts the game clock, so the pause
   * time never becomes a frame delta.
   */
  public static void pauseGame()
  {
    if (!hidden) {
      System.out.println(new StringBuffer().append("Hide Notify Begin : ").append(frameTick).toString());
      hidden = true;
      resetInput();
      Widget.markAllDirty();
      if ((gameState == 2) && (GameState.gameState == 4) && (!GameState.isReplay))
        GameState.enterStage(22);
      else
        saveInterruptState();
      if ((gameState == 2) && (GameState.gameState == 16) && (Widget.currentScreen == 22))
      {
        Widget.screens[22][6].select(0);
      }
      if ((Widget.currentScreen == 4) || (Widget.currentScreen == 17))
      {
        Widget.getMenuWidget().select(Widget.menuTable[(3 * Widget.menuType + 2)]);
      }
      dirtyFlags = -1;
      GameState.needsRedraw = true;
      timeMillis = currentTime();

      collectGarbage();
      Widget.lastFrame = frameTick;

      // The next six non-hidden frames each force a full redraw; see updateGame.
      hideCountdown = 6;

      System.out.println(new StringBuffer().append("Hide Notify End : ").append(frameTick).toString());
    }
  }

  protected final void hideNotify() {
    pauseGame();
  }

  /**
   * A show is handled like a hide: pauseGame runs, which does nothing if this frame is already
   * hidden, and the clock restarts. onFrame also calls this after a long stall.
   */
  protected final void showNotify()
  {
    System.out.println(new StringBuffer().append("Show Notify Begin : ").append(frameTick).toString());
    pauseGame();
    timeMillis = currentTime();
    System.out.println(new StringBuffer().append("Show Notify Begin : ").append(frameTick).toString());
  }

  /**
   * The whole frame is drawn into the back buffer. Then the back buffer's clip is reset to the
   * full screen and the buffer is copied at the top-left corner (anchor 20 is TOP|LEFT).
   */
  public final void paint(Graphics g)
  {
    onFrame(backBufferGraphics);

    setClipRect(0, 0, 128, 160);
    g.drawImage(backBuffer, 0, 0, 20);
  }

  /**
   * One frame: route drawing to g, resume any interrupted sound, advance the game clock by a
   * clamped delta, update the fps count, fold input events into the bit masks, and run updateGame.
   */
  private void onFrame(Graphics g)
  {
    graphics = g;
    Font.textGraphics = g;

    frameTick += 1;

   // Frames since the interrupt, allowing for frameTick wrapping past Integer.MAX_VALUE.
   int interruptAge = 0;
    if (frameTick >= interruptTick) {
      interruptAge = frameTick - interruptTick;
    }
    else {
      interruptAge = frameTick + 2147483647 - interruptTick;
    }

    // resume the interrupted music a few frames later, if the state has not changed
    if ((interruptPending) && (interruptAge > 8)) {
      // Resumes only if both the top-level state and the level state match the moment the sound
      // was cut. Either way the interrupt record is cleared.
      if ((pendingSound != -1) && (stateSnapshot == (gameState << 16) + GameState.gameState)) {
        playSound(pendingSound);
      }
      stateSnapshot = -1;
      interruptPending = false;
      pendingSound = -1;
      soundSnapshot = -1;
    }

    frameDelta = currentTime() - timeMillis;

    // A gap over 2.5 s outside the loading screen counts as a hide. showNotify sets hidden, and
    // the branch below then clamps this frame's delta.
    if ((frameDelta > 2500L) && (gameState != 3))
      showNotify();

    // A zero or negative delta becomes 10 ms. In a hidden frame it becomes 100 ms for a replay
    // whose delta is 100 or more, and 56 ms otherwise. Example: a 3000 ms stall in play triggers
    // showNotify, and the clock advances by just 56.
    if (frameDelta <= 0L)
      frameDelta = 10L;
    else if ((hidden) && (GameState.isReplay) && (frameDelta >= 100L))
      frameDelta = 100L;
    else if ((hidden)) {
      frameDelta = 56L;
    }

    // timeMillis moves only by the clamped delta, so game time can fall behind wall time.
    timeMillis += frameDelta;
    frameStep = frameDelta;

    frameCounter += 1;

    // The first sample only sets the base. Later samples move the base by exactly 1000, so the
    // sampling period does not drift.
    if (timeMillis > lastFpsTime + 1000L) {
      if (lastFpsTime == -1L)
        lastFpsTime = timeMillis;
      else {
        lastFpsTime += 1000L;
      }
      fpsValue = frameCounter;
      frameCounter = 0;
    }

    // Releases are applied before new presses are merged, so a key pressed and released between
    // two frames still counts as held for one frame.
    updateHeld();
    commitInput();
    updateGame();

    // Clears bits 4, 17 and 18 after the update, so those keys act for a single frame per press
    // even while held.
    heldBits &= 0xFFF9FFEF;

    // Wall time minus the game clock after the update, shown in the overlay's first slot.
    debugTimes[0] = (int)(currentTime() - timeMillis);

    hidden = false;
  }

  /**
   * Reads the locale's entry of package 1: 205 big-endian 16-bit offsets, so valid ids are 0..203,
   * then stringOffsets[204] bytes of text. It then overwrites 5 bytes inside string 36, at a
   * per-locale position, with the MIDlet-Version property. A version shorter than 5 characters
   * makes the copy throw, and that is caught and logged.
   */
  public static void loadStrings()
  {
    int i = 0;
    stringOffsets = new short[205];
    openPackage(1, Widget.locale % 6);
    try {
      for (; i < 410; i += 2)
        stringOffsets[(i >> 1)] = (short)(((packageStream.read() & 0xFF) << 8) + (packageStream.read() & 0xFF));
      stringData = new byte[stringOffsets[204]];
      packageStream.read(stringData);
      closePackage();
      System.arraycopy(toBytes(midlet.getAppProperty("MIDlet-Version")), 0, stringData, stringOffsets[36] + langOffsets[(Widget.locale % 6)], 5);
    }
    catch (Exception ex)
    {
      System.out.println(new StringBuffer().append("load string error !").append(ex.toString()).toString());
    }
  }

  /**
   * Builds the string byte by byte, reading each byte as a character in 0..255. Id -1 gives a
   * single space. Example: offsets 10 and 13 give a 3-character string.
   */
  public static String getString(int strId)
  {
    String str = "";
    if (strId == -1)
      return " ";
    for (int i = stringOffsets[strId]; i < stringOffsets[(strId + 1)]; i++)
      str = new StringBuffer().append(str).append((char)(stringData[i] & 0xFF)).toString();
    return str;
  }

  // replaces each %s / %S with the next parameter
  public static String formatString(int strId, String[] params)
  {
    String str = "";
    int j = 0;
    for (int i = stringOffsets[strId]; i < stringOffsets[(strId + 1)]; i++) {
      // A % only starts a placeholder when another byte follows it, so a % at the very end is
      // copied as is. Example: "Score %s" with params {"120"} gives "Score 120". params needs one
      // entry per placeholder.
      if (((stringData[i] & 0xFF) == 37) && (i < stringOffsets[(strId + 1)] - 1) && (((stringData[(i + 1)] & 0xFF) == 83) || ((stringData[(i + 1)] & 0xFF) == 115)))
      {
        str = new StringBuffer().append(str).append(params[(j++)]).toString();
        i++;
      }
      else {
        str = new StringBuffer().append(str).append((char)(stringData[i] & 0xFF)).toString();
      }
    }
    return str;
  }

  /**
   * Takes the display full-screen and starts the paint thread. gameState starts at 0, so the first
   * frame runs the initial load.
   */
  public GameCanvas(GloftMTOS mi)
  {
    setFullScreenMode(true);
    midlet = mi;
    Display.getDisplay(midlet).setCurrent(this);

    Thread t = new Thread(this);
    t.start();
  }

  /**
   * Unloads each of the 65 table images whose state mask shares no bit with state. Images that are
   * needed but not cached are counted into imageLoadCount. The placeholder at index 65 is left
   * alone.
   */
  private static void updateLoadState(int state)
  {
    imageLoadCount = 0;
    for (int i = 0; i < 65; i++) {
      if ((imageMasks[i] & state) == 0)
        unloadImage(i);
      else if (imageCache[i] == null)
        imageLoadCount += 1;
    }
    loadedCount = 0;
  }

  /**
   * Frees what the old state held before the new loadState is used. States 8 and 64 unload screens
   * 0..1 and make sure player 0 exists. They stop all sound unless slot 4 is playing, reset the
   * session, and drop the swap hint and GameState's resources. State 8 also unloads screens
   * 17..24.
   */
  private static void applyStateChange()
  {
    if ((loadState == 8) || (loadState == 64))
    {
      Widget.unloadScreens(0, 1);
      loadPlayer(0);
      if (playingSound != 4)
        stopAllPlayers();
      if (loadState == 8)
        Widget.unloadScreens(17, 24);
      if (GameState.states != null)
        GameState.resetSession();
      swapGems = null;
      GameState.unloadAll();
    }

    // Entering any in-level state first drops the previous level's buffers, effects and heaps. The
    // slider values are kept through Widget.saveSelections so they survive the screen unload.
    if ((256 <= loadState) && (32768 >= loadState))
    {
      if (players[0] != null)
        try {
          // Player 0 keeps playing in a replay or a kind-1 level. Its slot is emptied either way,
          // and loadPlayer can recreate it later.
          if ((!GameState.isReplay) && (GameState.levelKind != 1))
            stopPlayer(0);
        } catch (Exception ex) {
        }
      players[0] = null;
      Gem.graphics = null;
      Gem.image = null;
      Gem.spareImage = null;
      Effect.clearAll();
      freeHeaps();
      Widget.saveSelections();
      Widget.unloadScreens(3, 16);
    }
    Widget.skipRedraw = true;
    updateLoadState(loadState);
  }

  /**
   * action packs loadState in the high 16 bits and the step in the low byte. Example: 65537 is
   * state 1 step 1, and 262145 is state 4 step 1. Step 1 of every state makes sure pools and
   * effects exist; the listed pairs run one-off loads.
   */
  private static void runStateActions(int action)
  {
    int step = action & 0xFF;

    if (1 == step) {
      if (!heapsReady) {
        initHeaps();
        Effect.init();
      }
      Widget.markAllDirty();
    }
    switch (action)
    {
    // State 1 step 1: first screens, then the image table.
    case 65537:
      Widget.loadScreens(0, 4);
      Widget.enterScreen(0);
      collectGarbage();
      loadImageTable();
      break;
    // State 2 step 1: locale strings.
    case 131073:
      loadStrings();
      break;
    // State 4 step 1: game data, the random seed, settings, fonts, pools, effects and all eight
    // sound players.
    case 262145:
      loadGameData();
      if (random == null) {
        random = new Random(timeMillis);
      }
      collectGarbage();
      saveGame(false);
      // Trial state 0 with unlocked level 3 or more is moved to trial state 1 and saved.
      if ((Widget.trialState == 0) && (GameState.unlockedLevel >= 3)) {
        Widget.trialState = 1;
        saveGame(true);
      }

      if ((GameState.progressFlags & 0x2) == 2) {
        Widget.demoMode = true;
        saveGame(true);
      }
      Font.fonts = new Font[27];
      Font.init();
      collectGarbage();
      initHeaps();
      Effect.init();
      collectGarbage();

      createAllPlayers();
      break;
    case 262147:
      loadTable();
      break;
    // States 16 and 8 at step 3 reload the in-level screens when screen 6 is missing, then put
    // back the selections stored by applyStateChange.
    case 1048579:
    case 524291:
      if (Widget.screens[6] == null)
      {
        Widget.loadScreens(3, 16);
        Widget.restoreSelections();
      }
      break;
    default:
      break;
    }
    int state = action >> 16 & 0xFFFF;

    // In-level states (256..32768) start the game at step 1. At step 3, once per level, they build
    // the gem buffer and a label image as wide as string 84 plus 5 pixels.
    if ((256 <= state) && (32768 >= state))
      switch (step) {
      case 1:
        GameState.startGame();
        Widget.markAllDirty();
        break;
      case 2:
        break;
      case 3:
        if (Gem.image == null) {
          // Kind-1 levels pass 11 here instead of the column count.
          Gem.createBuffer(GameState.levelKind == 1 ? 11 : GameState.columnCount);
          try
          {
            Font.setStyle(1073750528);
            Font.setForeground(16777215);

            int labelWidth = Font.measure(stringData, stringOffsets[84], stringOffsets[85]) + 5;
            Gem.spareImage = Image.createImage(labelWidth, 11);
            Graphics gra = Gem.spareImage.getGraphics();

            gra.setColor(16724364);
            gra.setClip(0, 0, labelWidth, 11);
            gra.fillRect(0, 0, labelWidth, 11);

            // The label is drawn by pointing Font at the label image, then pointing it back at the
            // frame graphics. A failure here leaves the label image unset.
            Font.textGraphics = gra;
            Font.drawText(stringData, 84, labelWidth / 2, 1);

            Font.textGraphics = GameCanvas.graphics;
          }
          catch (Exception ex)
          {
          }
        }
        break;
      }
  }

  /**
   * Handles steps 71..75, which come after image loading, for in-level states only. Step 71 loads
   * screens 16..24. Step 73 binds the level's images and paints the tile into the gem buffer. Step
   * 75 switches to play and restarts the clock. Steps 72 and 74 do nothing.
   */
  private static void runImageActions(int action)
  {
    int state = action >> 16 & 0xFFFF;

    if ((256 <= state) && (32768 >= state))
      switch (action & 0xFF)
      {
      case 73:
        int gemSet = GameState.levelConfigs[GameState.levelSeed][1];
        // The gem set picks an image pair at 55 + 2 * set; set 2 gives images 59 and 60.
        iconImages[0] = imageCache[(55 + 2 * gemSet)];
        iconImages[1] = imageCache[(55 + 2 * gemSet + 1)];
        buttonImages[0] = imageCache[53];
        buttonImages[1] = imageCache[54];
        // The tile image is 45 plus the level seed; kind 2 also gets a red line across it at y 11.
        GameState.tileImage = imageCache[(45 + GameState.levelSeed)];
        Gem.graphics.setClip(0, 0, Gem.image.getWidth(), Gem.image.getHeight());
        Gem.graphics.drawImage(GameState.tileImage, 0, 0, 0);
        if (GameState.levelKind == 2) {
          Gem.graphics.setColor(16711680);
          Gem.graphics.drawLine(1, 11, GameState.tileImage.getWidth() - 2, 11);
        }
        break;
      case 71:
        Widget.loadScreens(16, 24);
        break;
      case 75:
        setGameState(2);
        timeMillis = currentTime();
        if (stepCount == 0)
          stageCode = 131072;
        else
          stageCode = 1;
      }
  }

  /**
   * Runs a whole load for state in one call. loadStep returns the last step it handled, so image
   * steps resume one past the image just loaded. Example: with images 3 and 9 missing, steps 0..5
   * run, step 6 returns 9, step 10 returns 15, step 16 returns 70, and then 71..75 run.
   */
  public static void runSteps(int state)
  {
    int step = 0;
    while (step <= 75)
      step = loadStep(state, step) + 1;
  }

  /**
   * Stops sound, waits half a second, stores where loading should lead, and enters the loading
   * screen (gameState 3).
   */
  public static void showLoading(int targetState, int nextGameState, int nextScreen)
  {
    try
    {
      stopAllPlayers();
      collectGarbage();
      Thread.sleep(500L);
    }
    catch (Exception ex) {
    }
    loadTargetState = targetState;
    loadNextGameState = nextGameState;
    loadNextScreen = nextScreen;
    Widget.enterScreenReset(2);
    setGameState(3);
  }

  // Step 0 switches the load state, 1..5 run state actions, 71..75 image actions,
  // anything else loads the next missing image needed by the state.
  public static int loadStep(int state, int step)
  {
    System.out.println(new StringBuffer().append("Loading step : ").append(state).append(" ").append(step).append(" freeMemory: ").append(Runtime.getRuntime().freeMemory()).toString());
    int currentStep = step;

    // The first call ever only records the state; later calls release the old state's resources
    // through applyStateChange.
    if (0 == step) {
      if (loadState != -1) {
        loadState = state;
        applyStateChange();
      } else {
        loadState = state;
      }
    } else if ((step <= 5) && (step >= 1))
      runStateActions((loadState << 16) + step);
    else if ((step > 75) || (step < 71)) {
      // Image ids are the step minus 6. The scan starts at that id and loads only the first image
      // the state still needs. A failed load is retried until it succeeds, with a collection after
      // each try.
      int id = step - 6;
      do {
        if ((imageCache[id] == null) && ((imageMasks[id] & state) != 0))
        {
          while (imageCache[id] == null) {
            try {
              loadImage(id);
              collectGarbage();
            } catch (Exception e) {
              collectGarbage();
              System.out.println("Loading image error ,try again!");
            }
          }

          System.out.println(new StringBuffer().append("Loading image : ").append(id).toString());
          currentStep = id + 6;
          loadedCount += 1;
          collectGarbage();
          return currentStep;
        }
        id++;
      } while (id < imageCache.length);
      // No image left to load, so the package is closed and 70 is returned, making the next step
      // 71.
      closePackage();
      return 70;
    } else {
      runImageActions((loadState << 16) + step);
    }
    collectGarbage();
    return currentStep;
  }

  /**
   * Skips hidden frames. Otherwise it dispatches on gameState and draws the debug overlay on top.
   * State 0 runs the whole first load in this frame and then moves to state 1.
   */
  private static void updateGame()
  {
    if (hidden)
    {
      return;
    }
    if (hideCountdown > 0)
    {
      Widget.markAllDirty();
      dirtyFlags = -1;
      GameState.needsRedraw = true;
      hideCountdown -= 1;
    }

    if (gameState == 0) {
      System.out.println(new StringBuffer().append("total mem : ").append(Runtime.getRuntime().totalMemory()).toString());
      runSteps(1);
      setGameState(1);
    }
    else if (gameState == 3) {
      Widget.renderFrame();
    }
    else if (gameState == 1) {
      Widget.renderFrame();
    }
    else if (gameState == 2) {
      GameState.updateFrame();
    }

    drawDebugOverlay();
  }

  /**
   * Resets HUD state for a new level. All parts are marked dirty. The stored score is used, or
   * config 17 when there is none outside tier 2, trimmed to 16 bits. The bar starts full for kind
   * 2 and empty otherwise. Kinds 3 and 4 hide the kind name and other kinds hide the timer. Tier 2
   * shows only the score, the stored score and the timer.
   */
  public static void setupLevelHud()
  {
    dirtyFlags = -1;
    hudFlags = -1;
    // Starting point of the timer refresh schedule kept in drawHud.
    lastTimerValue = -500;
    timerChars = new char[4];
    timerNewChars = new char[4];
    // The kind's name string: 141 plus the stage kind.
    kindNameId = (141 + GameState.levelKind);
    // Example: world index 1 and stage index 2 give string 194 followed by " 2-3".
    levelTitle = new StringBuffer().append(getString(194)).append(" ").append(GameState.worldIndex + 1).append("-").append(GameState.stageIndex + 1).toString();
    redrawAll = false;
    countdownMode = false;
    scoreValue = GameState.readStat(GameState.levelIndex, 4);

    if ((scoreValue <= 0) && (GameState.difficultyTier() != 2))
      scoreValue = GameState.getConfig(17);
    // Only the low 16 bits are kept, so the shown value is in 0..65535.
    scoreValue &= 65535;

    barY = 12;
    progressMax = GameState.goalScore;

    if (GameState.levelKind == 2)
      barTo = (barFrom = progressMax);
    else
      barFrom = (barTo = 0);
    if (GameState.levelKind == 5)
      barOffset = 0;
    else {
      barOffset = 10;
    }
    if ((GameState.levelKind == 5) || (GameState.levelKind == 4))
    {
      Effect.create(6, 2, 8, barY, 19, 3);
    }

    if (GameState.levelKind == 2)
      barColorA = 16711680;
    else {
      barColorA = 8126463;
    }
    barColorB = 4435119;

    if ((GameState.levelKind == 3) || (GameState.levelKind == 4))
      hudFlags &= -9;
    else {
      hudFlags &= -17;
    }
    if (GameState.levelKind == 1) {
      Font.setStyle(8960);

      if (GameState.getConfig(5) > 1) {
        digitWidth = (Font.measure(stringData, stringOffsets[134], stringOffsets[135]) + 2);
      }
      else {
        digitWidth = (Font.measure(stringData, stringOffsets[133], stringOffsets[134]) + 2);
      }
    }
    if (GameState.difficultyTier() == 2)
      hudFlags = 19;
  }

  /**
   * Repaints only the HUD parts whose dirty bit is set and which hudFlags enables; kind-1 levels
   * use drawMovesHud instead. dirtyFlags -1 first clears the 128x48 band and draws the fixed label
   * and the divider at y 47.
   */
  public static void drawHud()
  {
    if (GameState.levelKind == 1)
    {
      drawMovesHud();
    }
    else {
      if (dirtyFlags == -1)
      {
        graphics.setClip(0, 0, 128, 48);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 48);
        Font.setStyle(772);
        if ((hudFlags & 0x2) != 0)
        {
          Font.drawText(stringData, 69, 101, 3);
        }
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 128, 160);
        graphics.fillRect(0, 47, 130, 1);
      }

      if (((dirtyFlags & 0x1) != 0) && ((hudFlags & 0x1) != 0))
      {
        graphics.setClip(2, 3, 49, 6);
        graphics.setColor(0);
        graphics.fillRect(2, 3, 49, 6);
        Font.setStyle(260);
        // The low 16 bits of drawText's result are used as the x where the digits start, one pixel
        // further on.
        int scoreX = (Font.drawText(stringData, 10, 2, 3) & 0xFFFF) + 1;

        // Padded to at least six digits, so 420 shows as 000420.
        writeDigits(GameState.totalScore, 6);
        Font.setStyle(256);
        Font.drawText(numberBuffer, -1, scoreX, 3);
        dirtyFlags &= -2;
      }

      if (((dirtyFlags & 0x2) != 0) && ((hudFlags & 0x2) != 0))
      {
        graphics.setClip(101, 3, 49, 6);
        graphics.setColor(0);
        graphics.fillRect(101, 3, 49, 6);
        writeDigits(scoreValue, 6);
        Font.setStyle(256);
        Font.drawText(numberBuffer, -1, 101, 3);
        dirtyFlags &= -3;
      }

      if (((dirtyFlags & 0x20) != 0) && ((hudFlags & 0x8) != 0))
      {
        Font.setStyle(260);
        Font.drawText(stringData, kindNameId, 2, 37);
        dirtyFlags &= -33;
      }
      if (((dirtyFlags & 0x40) != 0) && ((hudFlags & 0x4) != 0))
      {
        Font.setStyle(772);
        Font.drawText(toBytes(levelTitle), -1, 126, 37);
        dirtyFlags &= -65;
      }

      if ((hudFlags & 0x10) != 0)
      {
        if ((dirtyFlags & 0x80) != 0)
        {
          // -2000 makes the digits redraw within this same call.
          lastTimerValue = -2000;
          int y = 37;
          if (GameState.difficultyTier() == 2)
            y = 26;
          String endText;
          if (countdownMode)
          {
            endText = new StringBuffer().append("29 ").append(getString(161)).toString();
            graphics.setColor(0);
            graphics.setClip(0, 37, 84, 7);
            graphics.fillRect(0, 37, 84, 7);
            Font.setStyle(772);
            Font.drawText(stringData, 9, 40, 37);
            Font.setStyle(8448);
            Font.setForeground(16724364);
            Font.drawText(toBytes(endText), -1, 45, 36);
          }
          else {
            graphics.setClip(60, y, 20, 7);
            graphics.setColor(0);
            graphics.fillRect(60, y, 20, 7);
            Font.setStyle(772);
            Font.drawText(stringData, 9, 60, y);
            Font.setStyle(256);
            Font.drawText(toBytes(":"), -1, 72, y);
          }

          dirtyFlags &= -129;
          // Blanking the remembered characters makes every digit differ, so all are repainted
          // below.
          for (int i = 0; i < 4; i++)
          {
            timerChars[i] = 32;
          }
        }

        if (GameState.stats[0] - lastTimerValue >= 1000)
        {
          // Time left is the limit in seconds times 1000 minus elapsed ms. Tier 2 shows elapsed
          // time instead.
          int timeRemaining = GameState.timeLimit * 1000 - GameState.stats[0];

          int y = 37;
          int x = 64;
          if (GameState.difficultyTier() == 2)
          {
            timeRemaining = GameState.stats[0];
            y = 26;
          }

          // The switch to countdown happens once per level, when 30 s or less remain.
          if ((timeRemaining <= 30000) && (GameState.difficultyTier() != 2) && (!countdownMode))
          {
            countdownMode = true;
            String message = new StringBuffer().append("29 ").append(getString(161)).toString();
            graphics.setColor(0);
            graphics.setClip(0, 37, 84, 7);
            graphics.fillRect(0, 37, 84, 7);
            Font.setStyle(772);
            Font.drawText(stringData, 9, 40, 37);
            Font.setStyle(8448);
            Font.setForeground(16724364);
            Font.drawText(toBytes(message), -1, 45, 36);
          }
          int zw = 4;
          int zh = 6;
          byte[] digitOffsets = digitOffsetsA;

          int charCount = 4;

          if (countdownMode)
          {
            y = 36;
            x = 45;

            digitOffsets = digitOffsetsB;

            zw = 8;
            zh = 8;

            charCount = 2;
            Font.setStyle(8448);
            Font.setForeground(16724364);
          }
          else
          {
            Font.setStyle(256);
          }

          // Example: 95000 ms gives 95 s, so 1 min and 35 s, shown as "0135" in mm:ss mode. In
          // countdown mode, 7000 ms gives "07" before the seconds word.
          int sec = timeRemaining / 1000;
          int min = sec / 60;
          sec -= min * 60;

          String stringTime;
          if (countdownMode)
          {
            stringTime = new StringBuffer().append(sec).append(" ").append(getString(161)).toString();

            if (sec < 10)
            {
              stringTime = new StringBuffer().append("0").append(stringTime).toString();
            }
          }
          else
          {
            stringTime = new StringBuffer().append("").append(min).toString();

            if (min < 10)
            {
              stringTime = new StringBuffer().append("0").append(stringTime).toString();
            }
            if (sec < 10)
            {
              stringTime = new StringBuffer().append(stringTime).append("0").append(sec).toString();
            }
            else
            {
              stringTime = new StringBuffer().append(stringTime).append(sec).toString();
            }
          }

          // redraw only the digits that changed
          for (int i = 0; i < charCount; i++)
          {
            timerNewChars[i] = stringTime.charAt(i);

            if (timerNewChars[i] != timerChars[i])
            {
              graphics.setColor(0);
              graphics.setClip(x + digitOffsets[i], y, zw, zh);
              graphics.fillRect(x + digitOffsets[i], y, zw, zh);
              Font.drawText(toBytes(new StringBuffer().append("").append(timerNewChars[i]).toString()), -1, x + digitOffsets[i], y);

              timerChars[i] = timerNewChars[i];
            }

          }

          // After a forced redraw the value becomes -500 and then rises by 1000 per redraw. Digits
          // therefore refresh when stats[0] reaches 500, 1500, 2500 ms and so on, and a lagging
          // value catches up by one redraw per frame.
          if (lastTimerValue < -500)
            lastTimerValue = -500;
          else
            lastTimerValue += 1000;
        }
      }

      // Stripes above and below the bar, in a colour chosen by tier and kind.
      if (((dirtyFlags & 0x4) != 0) || (redrawAll))
      {
        if (GameState.difficultyTier() == 2)
        {
          graphics.setColor(4900599);

          graphics.setClip(0, 14, 128, 9);
          graphics.fillRect(0, 14, 128, 9);

          graphics.setClip(0, 35, 128, 9);
          graphics.fillRect(0, 35, 128, 9);
        }
        else if ((GameState.difficultyTier() == 0) && (GameState.levelKind == 2))
        {
          graphics.setColor(21327);
          graphics.setClip(0, 13, 128, 6);
          graphics.fillRect(0, 13, 128, 6);
          graphics.setClip(0, 28, 128, 6);
          graphics.fillRect(0, 28, 128, 6);
        }
        else
        {
          graphics.setColor(8363207);
          graphics.setClip(0, 13, 128, 6);
          graphics.fillRect(0, 13, 128, 6);
          graphics.setClip(0, 28, 128, 6);
          graphics.fillRect(0, 28, 128, 6);
        }

        dirtyFlags &= -5;
      }

      // The bar repaints when dirty, or while its drawn end (barTo) has not reached the real value
      // (barFrom).
      if (((hudFlags & 0x20) != 0) && (((dirtyFlags & 0x8) != 0) || (barTo != barFrom)))
      {
        // The number shown is what is left to reach the goal, never below 0. An overshoot also
        // caps barFrom at the goal.
        int deltaProgress = progressMax - barFrom;
        if (deltaProgress < 0)
        {
          deltaProgress = 0;
          barFrom = progressMax;
        }

        // the displayed bar moves two units per frame toward the real value
        int dir = 1;
        if (GameState.levelKind == 2)
          dir = -1;
        // Kind 2 counts down, so the step's sign flips, and the step never passes the target.
        // Example: barTo 10 and barFrom 13 go to 12, then 13.
        if ((barFrom - barTo) * dir > 0)
        {
          barTo += (dir << 1);
          if ((barFrom - barTo) * dir <= 0)
            barTo = barFrom;
        }

        int lowProgress = barTo;
        int highProgress = barFrom;
        if (GameState.levelKind == 2)
        {
          lowProgress = barFrom;
          highProgress = barTo;
        }

        // Values map onto a 124-pixel track starting at x 2, and progressMax must not be 0.
        // Example: goal 200 and value 50 give 2 + 50 * 124 / 200 = 33.
        barX1 = (2 + lowProgress * 124 / progressMax);
        barX2 = (2 + highProgress * 124 / progressMax);

        if (GameState.levelKind == 2)
        {
          // In kind 2 any non-zero value gets at least one pixel.
          if ((lowProgress > 0) && (barX1 == 2))
            barX1 = 3;
          if ((highProgress > 0) && (barX2 == 2))
            barX2 = 3;
        }

        barY = (barX2 + barOffset);

        if (GameState.levelResult != 1)
        {
          graphics.setClip(2, 19, 124, 9);
          graphics.setColor(0);
          graphics.fillRect(2, 19, 124, 9);
        }

        // Colour A fills up to barX1 and colour B from barX1 to barX2. An animOffset of 2 or more
        // moves where the first segment starts.
        graphics.setClip(2, 20, barX1 - 2, 7);
        graphics.setColor(barColorA);

        int startX = 2;
        int len = barX1 - 2;
        if (2 <= GameState.animOffset)
        {
          startX = GameState.animOffset;
          len = barX1 - GameState.animOffset;
        }
        graphics.fillRect(startX, 20, len, 7);

        graphics.setClip(barX1, 20, barX2 - barX1, 7);
        graphics.setColor(barColorB);
        graphics.fillRect(barX1, 20, barX2 - barX1, 7);

        String progressText = new StringBuffer().append("").append(deltaProgress).toString();
        Font.setStyle(256);

        // The remaining amount is drawn only while levelResult is 0 and the level is not a boss
        // level.
        if ((GameState.levelResult == 0) && (!bossLevel)) {
          Font.drawText(toBytes(progressText), -1, 58, 20);
        }

        dirtyFlags &= -9;
      }
    }
  }

  /**
   * HUD for kind-1 levels: a centred row of moveLimit slots, each 11 pixels wide. Example: label
   * width 30 and 3 moves give labelX = (128 - 63) >> 1 = 32, with slots from x 62.
   */
  private static void drawMovesHud()
  {
    int moveLimit = GameState.getConfig(5);
    int labelX = 128 - (digitWidth + 11 * moveLimit) >> 1;
    int startX = labelX + digitWidth;
    int movesUsed = GameState.stats[3];

    if (flashTimer > 0)
    {
      flashTimer -= 1;
    }

    if (dirtyFlags == -1)
    {
      graphics.setClip(0, 0, 128, 160);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 48);
      graphics.setColor(8105430);
      graphics.setClip(0, 3, 128, 8);
      graphics.fillRect(0, 3, 128, 8);
      graphics.setClip(0, 26, 128, 8);
      graphics.fillRect(0, 26, 128, 8);

      if (hudFlags != 0)
      {
        Font.setStyle(260);
        Font.drawText(stringData, 142, 2, 37);
        Font.setStyle(772);

        String levelDescription;
        if (GameState.difficultyTier() == 1)
        {
          int l = GameState.levelIndex - 24;
          levelDescription = new StringBuffer().append(getString(194)).append(" ").append(l / 5 + 1).append("-").append(l % 5 + 1).toString();
        }
        else
        {
          levelDescription = new StringBuffer().append(getString(194)).append(" ").append(GameState.worldIndex + 1).append("-").append(GameState.stageIndex + 1).toString();
        }

        Font.drawText(toBytes(levelDescription), -1, 126, 37);
        Font.setStyle(8448);

        String moveLabel = getString(133);
        if (moveLimit > 1)
        {
          moveLabel = getString(134);
        }

        Font.drawText(toBytes(moveLabel), -1, labelX, 14);
        Font.fillArea(startX, 13, 11 * moveLimit, 10);
        Font.fonts[6].drawSprite(20, startX, 13);

        // The second fill spans the slots of moves left, plus one while flashTimer runs.
        if (flashTimer > 0)
        {
          Font.fillArea(startX, 13, 11 * (moveLimit - movesUsed + 1), 10);
        }
        else
        {
          Font.fillArea(startX, 13, 11 * (moveLimit - movesUsed), 10);
        }

        Font.fonts[6].drawSprite(19, startX, 13);
      }

      graphics.setColor(14671839);
      graphics.setClip(0, 47, 128, 48);
      graphics.drawLine(0, 47, 128, 47);

      dirtyFlags &= 0;
    }

    // A change in moves used spawns an effect at the slot given up, using lastStat before it
    // updates, and starts a 16-frame flash. Example: limit 3 and lastStat 0 give x = startX + 22.
    if (movesUsed != lastStat)
    {
      Effect.spawnRect(6, 3, startX + 11 * (moveLimit - lastStat - 1), 13, 0, 0, 128, 160, 1);

      flashTimer = 16;

      lastStat = movesUsed;
    }
  }

  // The top byte of a status code is its priority/type, the rest is a string id.
  public static void setStatus(int newStatus)
  {
    // A new status replaces the current one only if its type byte is not lower; 0 always clears.
    // Type bytes are compared as signed ints, so 0x80 and above rank below 0. Type 0x55000000
    // (1426063360) lasts 1400 ms and all others 1000.
    if ((newStatus == 0) || ((statusCode & 0xFF000000) <= (newStatus & 0xFF000000)))
    {
      statusCode = newStatus;
      if (1426063360 == (newStatus & 0xFF000000))
        statusDuration = 1400;
      else
        statusDuration = 1000;
    }
  }

  /**
   * Draws the current popup. Kind-1 levels drop any status whose type has neither bit 0x10000000
   * nor 0x20000000. Types 0x60000000 and 0x70000000 show the string with a marker by a column,
   * 0x45000000 adds a blinking red pill behind the text and then clears itself, and 0x15000000
   * draws nothing. Other types draw the text at y 51, or at y 90 for 0x55000000.
   */
  public static void drawStatusPopup()
  {
    if (((statusCode & 0x30000000) == 0) && (GameState.levelKind == 1))
    {
      statusCode = 0;
      return;
    }
    int type = statusCode & 0xFF000000;

    if (type == 0) return;

    // Type 0x60000000 ends once more than 40 events have happened or 13 s have passed, recording
    // the second bonus and saving.
    if ((type == 1610612736) && ((GameState.eventCount > 40) || (GameState.stats[0] >= 13000)))
    {
      GameState.secondBonus = true;
      GameState.progressBits |= 2;
      saveGame(true);
      setStatus(0);
      return;
    }

    statusArg = (statusCode & 0xFFFFFF);
    Font.setStyle(4608);
    int y = type == 1426063360 ? 90 : 51;

    if (type == 1157627904)
    {
      // The pill is drawn on three of every four frames, and never for string 84.
      if ((frameTick % 4 >= 1) && (statusArg != 84))
      {
        Font.setStyle(512);

        int w = Font.measure(stringData, stringOffsets[statusArg], stringOffsets[(statusArg + 1)]) + 5;

        graphics.setColor(16711680);
        graphics.setClip(0, 0, 128, 160);
        graphics.fillRoundRect(128 - w >> 1, y, w, 11, 3, 3);
      }
      statusCode = 0;
    }

    if ((type == 1610612736) || (type == 1879048192))
    {
      Font.setStyle(512);

      if (type == 1610612736)
      {
        Font.drawText(stringData, statusArg, 64, 64);
        // The column is clamped to 1..columnCount-2. Example: column 0 with boardLeft 4 gives x =
        // 10 + 4 - 5 = 9.
        int column = GameState.cursorColumn;
        if (column == 0)
          column = 1;
        if (column == GameState.columnCount - 1)
          column = GameState.columnCount - 2;
        y = column * 10 + GameState.boardLeft - 5;
        Font.fonts[6].drawAt(18, y, 86);
      }
      else if (bonusFlash < 3)
      {
        if (frameTick % 8 >= 3)
        {
          Font.drawText(stringData, statusArg, 64, 64);
          y = GameState.focusColumn * 10 + GameState.boardLeft - 5;
          Font.fonts[6].drawAt(18, y, 86);

          if (frameTick % 8 == 7)
          {
            bonusFlash += 1;
            return;
          }
        }
      }
      else
      {
        GameState.secondBonus = true;
        GameState.progressBits |= 2;
        saveGame(true);
        setStatus(0);
        return;
      }
    }
    else if (type != 352321536)
    {
      // String 84 is drawn in white with its own style, and only when levelResult is not 1.
      if (statusArg == 84)
      {
        if (GameState.levelResult != 1)
        {
          graphics.setClip(0, 0, 128, 160);
          Font.setStyle(536879616);
          Font.setForeground(16777215);
          Font.drawText(stringData, statusArg, 64, y);
        }
      }
      else
        Font.drawText(stringData, statusArg, 64, y);
    }
  }

  /**
   * Refreshes each flagged effect sprite while it is shifted by a small vertical bob, then moves
   * it back, so the stored position does not change. When levelResult is 1 only sprite 0 is
   * handled, and sprite 0 also carries the bonus sprite.
   */
  public static void animateEffects()
  {
    for (int i = 0; i < Effect.spriteCount; i++)
    {
      if ((i > 0) && (GameState.levelResult == 1))
      {
        continue;
      }
      // vertical bob offset taken from nibbles of a packed table
      int _dy = 8449 >> (frameTick / 3 % 4 << 2) & 0xF;
      // The phase takes four steps and moves to the next nibble every 3 frames; each nibble is
      // lowered by one.
      _dy--;

      Effect sprite = Effect.sprites[i];
      int posX = sprite.getX();
      int posY = sprite.getY() + _dy;
      sprite.moveTo(posX, posY);

      if (Effect.spriteFlags[i])
      {
        sprite.refresh();

        if ((0 == i) && (Effect.bonusSprite != null))
        {
          if (Effect.bonusSprite.active)
          {
            Effect.bonusSprite.moveTo(posX, posY);
            Effect.bonusSprite.refresh();
          }
        }
      }
      sprite.moveTo(posX, posY - _dy);
    }
  }

  /**
   * A 10x10 cell of the gem strip, with the strip shifted so the wanted cell lands at clipX. The
   * clip never starts above y 48, so the cell stays out of the HUD band.
   */
  public static void drawGemCell(int clipX, int y, int x)
  {
    graphics.setClip(clipX, Math.max(y, 48), 10, 10);
    graphics.drawImage(iconImages[0], x, y, 20);
  }

  public static void setGameState(int newState)
  {
    gameState = newState;
  }

  /**
   * Opens the clip to the full screen before filling. fillRectClip instead clips to the rectangle
   * itself.
   */
  public static void drawBox(int x, int y, int w, int h, int clr)
  {
    setClipRect(0, 0, 128, 160);
    graphics.setColor(clr);
    graphics.fillRect(x, y, w, h);
  }

  public static void fillRectClip(int x, int y, int w, int h, int clr)
  {
    setClipRect(x, y, w, h);
    graphics.setColor(clr);
    graphics.fillRect(x, y, w, h);
  }

  /**
   * Outlines the box in the current colour, leaving out the four corner pixels.
   */
  public static void drawFrame(int fx, int fy, int fw, int fh)
  {
    int x = fx + fw - 1;
    int y = fy + fh - 1;
    graphics.drawLine(fx + 1, fy, x - 1, fy);
    graphics.drawLine(fx + 1, y, x - 1, y);
    graphics.drawLine(fx, fy + 1, fx, y - 1);
    graphics.drawLine(x, fy + 1, x, y - 1);
  }

  public static final void setClipRect(int x, int y, int w, int h)
  {
    graphics.setClip(x, y, w, h);
  }

  /**
   * Bit for a key code, taken from its position in keyCodeMap; unknown codes give 0 and are
   * ignored. Example: code 48 is index 5, so bit 32.
   */
  private static int findBitForKey(int keycode)
  {
    for (int i = 0; i < 19; i++) {
      if (keyCodeMap[i] == keycode) {
        return 1 << i;
      }
    }
    return 0;
  }

  // true on first press, then auto-repeats after a hold delay
  public static boolean isTriggered(int mask)
  {
    if ((heldBits & mask) != 0)
    {
      if ((triggerBits & mask) != 0)
      {
        // Masks containing bit 4 or 10 never repeat, except the all-keys mask -1. For other masks,
        // repeating starts after more than 450 ms of holding and then fires every call; a call
        // under 200 ms after the press resets the repeat state.
        if ((timeMillis - lastTrigger >= 200L) && ((mask == -1) || ((mask & 0x410) == 0)))
        {
          if (holdState)
          {
            return true;
          }

          if (timeMillis - lastTrigger > 450L)
          {
            holdState = true;
            return true;
          }
        }
        else
        {
          holdState = false;
        }

      }
      else
      {
        // A fresh press, held now but not carried over from the previous frame, fires once and
        // restarts the repeat delay.
        holdState = false;
        lastTrigger = timeMillis;
        return true;
      }
    }
    return false;
  }

  /**
   * Forgets every held, queued and released key.
   */
  public static void resetInput()
  {
    lastHeld = (heldBits = 0);
    pressedMask = (triggerBits = releasedMask = 0);
  }

  /**
   * Runs on the event thread. Keys are ignored while hidden and are otherwise queued for the next
   * frame.
   */
  public synchronized final void keyPressed(int keycode) { if (hidden) {
      return;
    }
    handleKeyDown(keycode);
  }

  /**
   * Every press also feeds the debug sequence buffer. A press of any key in 0x2A8F (the codes -4,
   * -1, -3, -2 and the digits 2, 4, 6, 8) drops all of those from heldBits, so only the newest one
   * stays held.
   */
  private static void handleKeyDown(int keycode)
  {
    handleKey(keycode);
    int bit = findBitForKey(keycode);
    if ((bit & 0x2A8F) != 0)
      heldBits &= ~0x2A8F;

    pressedMask |= bit;
  }

  /**
   * New presses join heldBits. triggerBits keeps only keys that were held before they were added,
   * which lets isTriggered spot fresh presses.
   */
  private static void commitInput()
  {
    heldBits |= pressedMask;
    pressedMask = 0;
    triggerBits = (lastHeld & heldBits);
  }

  public synchronized final void keyReleased(int keycode)
  {
    handleKeyUp(keycode);
  }

  /**
   * Queued only; updateHeld applies it on the next frame.
   */
  private static void handleKeyUp(int keycode)
  {
    releasedMask |= findBitForKey(keycode);
  }

  /**
   * Applies queued releases, except for keys pressed again since the last frame. Those stay queued
   * and are released a frame later, so a quick tap is held for exactly one frame.
   */
  private static void updateHeld()
  {
    int toRelease = releasedMask & (pressedMask ^ 0xFFFFFFFF);
    heldBits &= (toRelease ^ 0xFFFFFFFF);
    releasedMask &= (toRelease ^ 0xFFFFFFFF);
    lastHeld = heldBits;
  }

  /**
   * Keeps the low 8 bits of each char, so characters above 255 are truncated.
   */
  public static byte[] toBytes(String str)
  {
    char[] s = str.toCharArray();
    byte[] buf = new byte[s.length];
    for (int i = 0; i < s.length; i++)
      buf[i] = (byte)s[i];
    return buf;
  }

  /**
   * True when value lies between min and max inclusive, in either order. Example: inRange(5, 9, 2)
   * is true.
   */
  public static boolean inRange(int value, int min, int max)
  {
    if (((value <= min) && (value >= max)) || ((value <= max) && (value >= min)))
    {
      return true;
    }
    return false;
  }

  /**
   * Returns a value in min..max inclusive, from a random int made non-negative and taken modulo
   * the span.
   */
  public static int randomRange(int min, int max)
  {
    int r = random.nextInt();
    if (r < 0) r = -r;

    return min + r % (max - min + 1);
  }

  // weights holds cumulative sums; returns the index of the chosen entry
  public static int pickWeighted(short[] weights, int n)
  {
    // The roll is 1..total, and the first index whose cumulative weight reaches it wins. Example:
    // weights {2, 5, 9} with n 3: a roll of 5 gives index 1 and a roll of 6 gives index 2.
    int total = weights[(n - 1)];
    int roll = randomRange(0, total - 1) + 1;
    int idx = 0;

    while (roll > weights[(idx++)]);
    return idx - 1;
  }

  // writes val right-aligned into numberBuffer, zero-padded to at least padding digits
  private static void writeDigits(int val, int padding)
  {
    // For a non-negative val, digits go from index 15 leftward while fewer than padding are
    // written or value remains. Example: 42 with padding 6 fills indexes 10..15 with "000042", and
    // numBufPos ends at 10.
    numBufPos = 15;

    int minLength = numBufPos - padding;

    while ((numBufPos > minLength) || (0 != val))
    {
      numberBuffer[numBufPos] = (byte)(48 + val % 10);
      val /= 10;

      numBufPos -= 1;
    }

    numBufPos += 1;
  }

  public static void collectGarbage()
  {
    System.gc();
    Thread.yield();
  }

  public static long currentTime()
  {
    return System.currentTimeMillis();
  }

  public static int isqrt(long n)
  {
    // Zero and negative input give 0.
    if (n <= 0L) return 0;

    long x = n;
    long rslt = 0L;

    while (x > 15L)
    {
      x >>= 4;
      rslt += 4L;
    }

    // initial guess: shift by about half the bit length, corrected per leading nibble
    rslt = n >> (int) (rslt + (4919131752702878224L >> (int) (x * 4L) & 7L) >> 1);

    while (true)
    {
      // Each step averages the guess with n / guess, and it stops once two successive estimates
      // differ by at most 1.
      long r2 = rslt + n / rslt >> 1;

      if ((rslt - r2 <= 1L) && (r2 - rslt <= 1L))
      {
        return (int)r2;
      }
      rslt = r2;
    }
  }

  /**
   * Replaces the title pair only when either string changed.
   */
  public static void setTitleStrings(int titleId, int subtitleId)
  {
    String tmpTitle = getString(titleId);
    String tmpSub = getString(subtitleId);

    if ((!tmpTitle.equals(curTitle)) || (!tmpSub.equals(curSubtitle)))
    {
      curTitle = tmpTitle;
      curSubtitle = tmpSub;
    }
  }

  /**
   * Assembles nbytes bytes into a long, most significant byte first when bigendian. Example:
   * {0x01, 0x02} gives 258 big-endian and 513 little-endian.
   */
  public static long readUnsigned(byte[] buf, int offset, int nbytes, boolean bigendian)
  {
    long l = 0L;
    for (int i = 0; i < nbytes; i++)
    {
      l = l << 8 | buf[(offset + (bigendian ? i : nbytes - i - 1))] & 0xFF;
    }
    return l;
  }

  /**
   * Reads 65 five-byte records from the image table resource: two bytes of imageInfo, two of state
   * mask and one flag byte. Slot 65 gets a 1x1 image and mask -1, so the loader finds it cached
   * and skips it. Read errors are swallowed.
   */
  private static void loadImageTable()
  {
    iconImages = new Image[2];
    buttonImages = new Image[2];

    imageInfo = new short[66];
    imageMasks = new short[66];
    imageFlags = new byte[66];
    tableBuffer = new byte[325]; 

    imageCache = new Image[66];

    String path = "/10";
    DataInputStream tableStream = new DataInputStream(path.getClass().getResourceAsStream(path));

    try
    {
      tableStream.read(tableBuffer, 0, 325);
      for (int i = 0; i < 65; i++)
      {
        imageInfo[i] = (short)(tableBuffer[(i * 5)] << 8 & 0xFF00 | tableBuffer[(i * 5 + 1)] & 0xFF);
        imageMasks[i] = (short)(tableBuffer[(i * 5 + 2)] << 8 | tableBuffer[(i * 5 + 3)] & 0xFF);
        imageFlags[i] = tableBuffer[(i * 5 + 4)];
      }

      tableBuffer = null;

      imageMasks[65] = -1;
      imageCache[65] = Image.createImage(1, 1);
      imageInfo[65] = -1;
      tableStream.close();
    }
    catch (Exception e)
    {
    }
  }

  // imageInfo packs package number, entry index and palette slot (15 = plain PNG)
  public static boolean loadImage(int id)
  {
    if (imageCache[id] != null)
      return false;
    // Bits 9..15 give the package, 4..8 the entry and 0..3 the palette slot. Example: 0x0A35 is
    // package 5, entry 3, slot 5.
    int packageNum = imageInfo[id] >> 9 & 0x7F;
    int index = imageInfo[id] >> 4 & 0x1F;
    int paletteSlot = imageInfo[id] & 0xF;
    // A different package or entry invalidates the cached header and palettes.
    if (curImageKey != (packageNum << 9) + (index << 4))
    {
      resetImageLoader();
    }
    InputStream ims = null;
    try
    {
      // Entry 31 means the image is a whole resource file named after the package number, not an
      // entry inside a package.
      if (index == 31)
      {
        if ((paletteSlot != 15) && (paletteChunks == null))
        {
          Object o = String.valueOf(packageNum);
          ims = o.getClass().getResourceAsStream("/".concat((String)o));
        }
      }
      else
      {
        openPackage(packageNum, index);
        if (paletteSlot == 15)
        {
          imageBytes = new byte[entryLength];
          packageStream.read(imageBytes);
        }
        else if (curImageKey != packageNum)
        {
          ims = packageStream;
        }
      }
      if (paletteSlot == 15)
      {
        if (index == 31)
          imageCache[id] = Image.createImage("/".concat(String.valueOf(packageNum)));
        else
          imageCache[id] = Image.createImage(imageBytes, 0, imageBytes.length);
      }
      else
      {
        // Header, pixel data and palettes are read only for the first image of an entry; later
        // images from the same entry just splice in another palette.
        if (paletteChunks == null)
        {
          // Three little-endian 16-bit sizes come first.
          headerSize = ((short)((ims.read() & 0xFF) + ((ims.read() & 0xFF) << 8)));
          pixelDataSize = ((short)((ims.read() & 0xFF) + ((ims.read() & 0xFF) << 8)));
          paletteSize = ((short)((ims.read() & 0xFF) + ((ims.read() & 0xFF) << 8)));

          // Bytes of the entry used before the palettes: 6 size bytes, two 2-byte skips, the
          // header and the pixel data.
          headerTotal = (2 + (headerSize + pixelDataSize + 8));

          // Buffer layout is the header, then the palette slot, then the pixel data. The data is
          // read straight into its final place after the palette gap.
          imageBytes = new byte[headerSize + pixelDataSize + paletteSize];
          ims.skip(2L);
          ims.read(imageBytes, 0, headerSize);
          ims.read(imageBytes, headerSize + paletteSize, pixelDataSize);

          // What remains of the entry after the header is the block of palette chunks, each
          // paletteSize long, indexed by slot.
          paletteChunks = new byte[entryLength - headerTotal];
          ims.skip(2L);
          ims.read(paletteChunks);
          if (index == 31) {
            ims.close();
          }
        }
        // splice the selected palette chunk between header and data
        System.arraycopy(paletteChunks, paletteSlot * paletteSize, imageBytes, headerSize, paletteSize);

        imageCache[id] = Image.createImage(imageBytes, 0, imageBytes.length);
      }

      curImageKey = (packageNum << 9) + (index << 4);
    }
    catch (Exception ex)
    {
      // On error the streams are closed and the package is released; loadStep retries until the
      // image exists.
      System.out.println(new StringBuffer().append("load image error : ").append(id).append(" ").append(ex.getMessage()).append(" ").append(imageBytes).append(" ").append(packageStream).toString());

      try {
        ims.close();
      } catch (Exception e) {
      }
      closePackage();
    }

    System.out.println(new StringBuffer().append("load image: ").append(id).append(" freeMemory: ").append(Runtime.getRuntime().freeMemory()).toString());

    // True whenever a load was attempted, failed or not; false only if the image was already
    // cached.
    return true;
  }

  private static void resetImageLoader()
  {
    curImageKey = -1;
    paletteChunks = null;
    imageBytes = null;
    headerSize = 0;
    pixelDataSize = 0;
    paletteSize = 0;
    headerTotal = 0;
  }

  private static void unloadImage(int id)
  {
    imageCache[id] = null;
  }

  // positions packageStream at the given entry; entries can only be read forward
  private static void openPackage(int packageNum, int index)
  {
    try
    {
      // Already at this entry, so nothing is done.
      if ((curPackageNum == packageNum) && (index == curEntry))
      {
        return;
      }
      // Another package, or an earlier entry of this one, needs a fresh stream, because the stream
      // can only skip forward.
      if ((curPackageNum != 1000) && ((curPackageNum != packageNum) || (index < curEntry)))
      {
        System.out.println(new StringBuffer().append("Switch package: ").append(curPackageNum).append(" --> ").append(packageNum).toString());
        closePackage();
      }
      String path = new StringBuffer().append("/").append(packageNum).toString();
      if (packageStream == null)
      {
        // Package layout: a big-endian count n, then n big-endian 2-byte end offsets measured from
        // the data start at 2 + 2n. Example: n 3 with ends 10, 25, 40 gives offsets 8, 18, 33, 48.
        packageStream = path.getClass().getResourceAsStream(path);
        byte[] b = new byte[2];
        packageStream.read(b);

        int n = (int)readUnsigned(b, 0, 2, true);
        packageOffsets = new int[n + 1];

        byte[] buf = new byte[n << 1];
        packageStream.read(buf);

        packageOffsets[0] = (2 + (n << 1));
        for (int i = 0; i < n; i++)
        {
          packageOffsets[(i + 1)] = ((int)readUnsigned(buf, i << 1, 2, true) + packageOffsets[0]);
        }
        curEntry = -1;
        curPackageNum = packageNum;
      }

      // Skips from the end of curEntry (or the data start when curEntry is -1) to the wanted
      // entry, so the previous entry must have been read to its end.
      packageStream.skip(packageOffsets[index] - packageOffsets[(curEntry + 1)]);
      entryLength = (packageOffsets[(index + 1)] - packageOffsets[index]);
      curEntry = index;
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Marks no package open (1000) and drops the entry state, then closes the stream. With no stream
   * open, the close throws after the fields are reset, and the rest is skipped.
   */
  public static void closePackage()
  {
    try
    {
      entryLength = 0;
      curPackageNum = 1000;
      curEntry = 0;
      packageOffsets = null;
      packageStream.close();
      packageStream = null;
      resetImageLoader();
      collectGarbage();
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Writes the low numberBytes bytes of value, most significant first. Example: 258 with 2 bytes
   * writes 0x01, 0x02.
   */
  public static void writeLong(byte[] buffer, int position, long value, int numberBytes)
  {
    for (int i = 0; i < numberBytes; i++)
    {
      buffer[(position++)] = (byte)(value >> (numberBytes - i - 1 << 3) & 0xFF);
    }
  }

  /**
   * Creates slots for up to ten pools, once; later calls do nothing until freeHeaps.
   */
  public static void initHeaps()
  {
    if (!heapsReady)
    {
      heapCount = new byte[10];
      heapData = new byte[10][];
      heapPos = new byte[10][];
      heapCursor = new byte[10];
      heapsReady = true;
    }
  }

  public static void freeHeaps()
  {
    heapCount = null;
    heapData = null;
    heapPos = null;
    heapCursor = null;
    heapsReady = false;
    heapNext = 0;
  }

  /**
   * Hands out the next pool id with size elements, all free. Ids are not reused before freeHeaps,
   * so at most ten pools fit between calls to it.
   */
  public static int allocHeap(int size)
  {
    heapData[heapNext] = new byte[size];
    resetHeap(heapNext);
    return heapNext++;
  }

  /**
   * Takes the element at position heapCount and records its position. The count stops at size - 1.
   * Example: a size-4 pool pops 0, 1, 2, 3 with counts 1, 2, 3, 3, and a fifth pop returns 3
   * again.
   */
  public static int popHeap(int heapId)
  {
    int index = heapCount[heapId];
    byte top = heapData[heapId][index];

    heapPos[heapId][top] = (byte)index;

    if (heapCount[heapId] + 1 < heapData[heapId].length)
    {
      heapCount[heapId] += 1;
    }
    return top;
  }

  public static int heapSize(int heapId)
  {
    return heapCount[heapId];
  }

  /**
   * Frees element by swapping it with the last taken one, which keeps taken elements packed at the
   * front. If the cursor is on its slot, the cursor steps back so nextFromHeap does not skip the
   * element moved in. Returns -1 when the position lies past the taken count. Example: taken {0,
   * 1, 2}, removing 0 leaves data {2, 1, 0} with count 2.
   */
  public static int removeFromHeap(int heapId, int element)
  {
    int index = heapPos[heapId][element];

    if (index == heapCursor[heapId])
      heapCursor[heapId] -= 1;
    byte[] data = heapData[heapId];
    if (heapCount[heapId] < index)
    {
      return -1;
    }

    heapCount[heapId] -= 1;
    byte top = (byte)heapCount[heapId];

    data[index] = data[top];
    heapPos[heapId][data[index]] = (byte)index;
    data[top] = (byte)element;
    return 0;
  }

  /**
   * Iterates the taken elements, with -1 marking the end; start with firstFromHeap. Example: taken
   * {4, 7}: after firstFromHeap returns 4, calls give 7, -1, then 4 again.
   */
  public static int nextFromHeap(int heapId)
  {
    if (heapCursor[heapId] < 0)
      firstFromHeap(heapId);
    else
      heapCursor[heapId] += 1;
    if ((heapCursor[heapId] >= heapCount[heapId]) || (heapCursor[heapId] < 0))
    {
      heapCursor[heapId] = -1;
      return heapCursor[heapId];
    }
    return heapData[heapId][heapCursor[heapId]];
  }

  public static int firstFromHeap(int heapId)
  {
    if (heapCount[heapId] == 0)
    {
      heapCursor[heapId] = -1;
      return -1;
    }
    heapCursor[heapId] = 0;
    return heapData[heapId][0];
  }

  /**
   * Refills the pool with 0..n-1, all free. Elements and positions are bytes, so n must stay at or
   * below 128.
   */
  public static void resetHeap(int heapId)
  {
    int n = heapData[heapId].length;
    for (int i = 0; i < n; i++)
      heapData[heapId][i] = (byte)i;
    heapPos[heapId] = new byte[n];
    heapCount[heapId] = 0;
  }

  /**
   * Reads the level table resource. Records are read in order, and any error is swallowed, leaving
   * the tables partly filled.
   */
  private static void loadTable()
  {
    try
    {
      String _path = "/".concat(String.valueOf(22));
      DataInputStream es = new DataInputStream(_path.getClass().getResourceAsStream(_path));

      // sizes are stored as running offsets
      short[] sizes = new short[es.readUnsignedShort()];
      short total = 0;
      for (int j = 0; j < sizes.length; j++) {
        sizes[j] = (short)(es.readUnsignedShort() - total);
        total += sizes[j];
      }

      GameState.speedTables = new short[sizes.length][];
      GameState.levelConfigs = new byte[sizes.length][];
      GameState.levelWidths = new short[sizes.length];
      GameState.levelColumns = new byte[sizes.length][];
      GameState.colorWeights = new short[sizes.length][];

      for (int i = 0; i < sizes.length; i++) {
        short[] objects = new short[20];
        byte[] attrs = new byte[7];

        attrs[2] = es.readByte();
        attrs[3] = es.readByte();
        attrs[4] = es.readByte();
        attrs[5] = es.readByte();

        // Shorts are stored in file order 1, 3, 4, 0, 2, 5..11, 18, 12, 15, 13, 14, 16, 17, 19,
        // not by index.
        objects[1] = es.readShort();
        objects[3] = es.readShort();
        objects[4] = es.readShort();
        objects[0] = es.readShort();
        objects[2] = es.readShort();
        objects[5] = es.readShort();
        objects[6] = es.readShort();
        objects[7] = es.readShort();
        objects[8] = es.readShort();
        objects[9] = es.readShort();
        objects[10] = es.readShort();
        objects[11] = es.readShort();
        objects[18] = es.readShort();
        objects[12] = es.readShort();
        objects[15] = es.readShort();
        objects[13] = es.readShort();
        objects[14] = es.readShort();
        objects[16] = es.readShort();
        objects[17] = es.readShort();
        objects[19] = es.readShort();

        attrs[0] = es.readByte();
        GameState.levelWidths[i] = es.readShort();
        attrs[1] = es.readByte();
        attrs[6] = es.readByte();

        // attrs[6] is the pair count. Each pair is a column byte and a weight byte widened to
        // short.
        byte[] stripColumns = new byte[attrs[6]];
        short[] kindWeights = new short[attrs[6]];

        for (int x = 0; x < attrs[6]; x++) {
          stripColumns[x] = es.readByte();
          kindWeights[x] = es.readByte();
        }
        GameState.speedTables[i] = objects;
        GameState.levelConfigs[i] = attrs;
        GameState.levelColumns[i] = stripColumns;
        GameState.colorWeights[i] = kindWeights;
      }
      es.close();
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Restarts the hint timer and animation and clears the offsets of gems still shown. It does
   * nothing when hints are off, in kind-1 levels or in game mode 1.
   */
  public static void restartSwapHint()
  {
    if ((!hintsEnabled) || (GameState.levelKind == 1) || (gameMode == 1))
    {
      return;
    }
    if (swapGems == null)
      swapGems = new Gem[2];

    swapStart = timeMillis;
    swapRound = 0;
    swapStep = 0;

    if (swapGems[0] != null)
      clearSwapGems();
  }

  /**
   * Needs swapGems to exist, which restartSwapHint ensures.
   */
  public static void setSwapGems(Gem g1, Gem g2)
  {
    swapGems[0] = g1;
    swapGems[1] = g2;
  }

  private static void clearSwapGems()
  {
    if (swapGems[0] != null)
    {
      swapGems[0].offsetX = 0;
      swapGems[0].offsetY = 0;
    }

    if (swapGems[1] != null)
    {
      swapGems[1].offsetX = 0;
      swapGems[1].offsetY = 0;
    }

    swapGems[0] = null;
    swapGems[1] = null;
  }

  // nudges the two hinted gems toward each other and back, two rounds
  public static void updateSwapHint()
  {
    if ((!hintsEnabled) || (GameState.levelKind == 1) || (gameMode == 1))
    {
      return;
    }
    if ((swapGems == null) || (swapGems[0] == null))
    {
      return;
    }
    // Ends after two rounds, or as soon as either gem is the active gem.
    if ((swapRound == 2) || (GameState.activeGem == swapGems[0]) || (GameState.activeGem == swapGems[1]))
    {
      clearSwapGems();
      return;
    }

    boolean inSameRow = swapGems[0].row == swapGems[1].row;

    // Each round moves out and back over steps 0..15, peaking at step 8, then rests during steps
    // 16..20. Example at step 4: in a row offX = 30 * 4 / 32 = 3; in a column offY = -20 * 4 / 24
    // = -3.
    if (swapStep < 16)
    {
      int t = swapStep < 8 ? swapStep : 16 - swapStep;

      int offX = inSameRow ? 30 * t / 32 : 0;
      int offY = inSameRow ? 0 : -20 * t / 24;

      swapGems[0].offsetX = offX;
      swapGems[0].offsetY = offY;
      swapGems[1].offsetX = -offX;
      swapGems[1].offsetY = -offY;

      // Both cell backgrounds are painted before either gem, so neither sprite is painted over by
      // the other cell's background.
      GameState.drawCellBackground(swapGems[1]);
      GameState.drawCellBackground(swapGems[0]);

      swapGems[1].getGroup().drawGemSprite(swapGems[1], swapGems[1].getScrollOffset(), false);
      swapGems[0].getGroup().drawGemSprite(swapGems[0], swapGems[0].getScrollOffset(), false);
    }

    swapStep += 1;
    if (swapStep > 20)
    {
      swapStep = 0;
      swapRound += 1;
    }
  }

  /**
   * Sizes the box for string tid: one 10-pixel line per marker plus one, plus 9 pixels of margin.
   * The prompt sits 2 pixels below the box, which starts at y 68. Example: two markers give height
   * 39 and textY 109. Id -1 gives zero height, and mode 0 asks for a game redraw.
   */
  public static void setTextId(int tid, int mode)
  {
    textIdx = tid;

    if (tid == -1)
    {
      textHeight = 0;
    }
    else
    {
      int s = stringOffsets[tid];
      int e = stringOffsets[(tid + 1)];

      // '^' marks a line break
      int l = 1;
      for (int i = 0; i < e - s; i++)
      {
        if (stringData[(s + i)] == 94)
          l++;
      }
      textHeight = (6 + l * 10 + 3);
      textY = (68 + textHeight + 2);
    }

    textMode = mode;
    if (textMode == 0)
      GameState.needsRedraw = true;
  }

  /**
   * While a script runs and textMode is not 0, draws a 13-pixel header bar at y 55, the body from
   * y 68, string 104, the marked-up text, and a prompt shown on 3 of every 10 frames. Each shown
   * prompt requests another redraw. The corner label is drawn whenever a script runs: string 47 in
   * replays, 16 otherwise.
   */
  public static void drawMenuOverlay()
  {
    if (GameState.inScript)
    {
      if (textMode != 0)
      {
        fillRectClip(0, 55, 128, 13, 9033873);
        fillRectClip(0, 68, 128, textHeight, 12252090);
        graphics.setClip(0, 0, 128, 160);
        Font.setStyle(512);
        Font.padding = 11;
        Font.drawText(stringData, 104, 64, 58);
        Font.drawMarkupText(stringData, textIdx, 64, 74);

        if (frameTick % 10 < 3)
        {
          Font.drawText(stringData, 116, 64, textY);
          GameState.needsRedraw = true;
        }

        if (textIdx == 106)
        {
          Font.setStyle(1073750529);
          Font.drawText(stringData, 105, 64, 73);
          Font.colorIndex = 0;
        }
      }

      Font.setStyle(768);
      Font.drawText(stringData, GameState.isReplay ? 47 : 16, 127, 152);
    }
  }

  private static void createAllPlayers() {
    for (int i = 0; i < 8; i++)
      loadPlayer(i);
  }

  // creates the player for a slot from package 2, detecting the format from its header
  public static void loadPlayer(int slot)
  {
    if (players[slot] == null) {
      try {
        openPackage(2, slot);
        byte[] data = new byte[entryLength];
        packageStream.read(data);
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        int type = -1;
        byte[] header = new byte[4];
        is.reset();
        is.read(header, 0, 4);
        // If header byte 0 differs from the first signature byte, type is the first index whose
        // signature byte equals it. Otherwise header byte 1 chooses index 0 or 4 by comparing it
        // with the other table. With no match the slot stays null.
        for (int i = 0; i < midiHeader.length; i++)
        {
          if (header[0] != midiHeader[0])
          {
            if (header[0] == midiHeader[i])
            {
              type = i;
              break;
            }
          }
          else {
            if (header[1] == mp3Header[0])
              type = i;
            else if (header[1] == mp3Header[4])
              type = 4;
            break;
          }
        }
        if (type != -1)
        {
          is.reset();
          players[slot] = Manager.createPlayer(is, mimeTypes[type]);
        }

        is.close();
        players[slot].realize();
      } catch (Exception ex) {
      }
      // The package is closed after each slot, so the next slot reopens it.
      closePackage();
    }
  }

  /**
   * Stops every slot, then starts slot id, realizing it (state 100) and prefetching it (state 200)
   * first when needed. A negative id or muted sound does nothing, and slot 0 is not restarted
   * while it is current. playingSound is set even if the slot is empty or the start fails.
   */
  public static void playSound(int id)
  {
    if ((id < 0) || (soundLevel == 0) || ((playingSound == id) && (id == 0)))
    {
      return;
    }
    try
    {
      if (players[id] != null)
      {
        stopAllPlayers();
        if (players[id].getState() == 100)
        {
          players[id].realize();
        }
        if (players[id].getState() == 200)
        {
          players[id].prefetch();
        }
        if ((1 << id & 0) != 0)
        {
          players[id].setLoopCount(10);
        }
        players[id].start();
      }
    }
    catch (Exception ex)
    {
    }
    finally {
      playingSound = id;
    }
  }

  /**
   * A started player (400) is stopped, which leaves it prefetched, so the second check deallocates
   * it (300). Pending and current sound are cleared either way.
   */
  private static void stopPlayer(int id)
  {
    if ((id < 0) || (players == null) || (players[id] == null))
    {
      return;
    }
    try
    {
      try
      {
        if (players[id].getState() == 400)
        {
          players[id].stop();
        }
        if (players[id].getState() == 300)
        {
          players[id].deallocate();
        }
      }
      catch (Exception ex) {
      }
    }
    finally {
      pendingSound = -1;
      playingSound = -1;
    }
  }

  /**
   * Through stopPlayer this also clears playingSound and pendingSound.
   */
  public static void stopAllPlayers()
  {
    for (int i = 0; i < 8; i++)
      stopPlayer(i);
  }

  public static void stopCurrentPlayer()
  {
    stopPlayer(playingSound);
  }

  /**
   * Records once per interrupt the combined state and which of sounds 0..3 was playing, with sound
   * 0 for screen 6. It then stops everything and arms the resume that onFrame performs more than 8
   * frames later. stopAllPlayers leaves playingSound at -1, so the later stopCurrentPlayer returns
   * early and pendingSound survives.
   */
  private static void saveInterruptState()
  {
    if (soundSnapshot == -1) {
      stateSnapshot = ((gameState << 16) + GameState.gameState);

      System.out.println(new StringBuffer().append("s_gameStateWhenSoundInterrupted = ").append(stateSnapshot).toString());

      if ((playingSound == 0) || (playingSound == 2) || (playingSound == 1) || (playingSound == 3))
      {
        soundSnapshot = playingSound;
      }

      if (Widget.currentScreen == 6)
        soundSnapshot = 0;
      stopAllPlayers();

      pendingSound = soundSnapshot;
      interruptPending = true;
      interruptTick = frameTick;
      stopCurrentPlayer();
      System.out.println(new StringBuffer().append("s_soundInterrupted = ").append(soundSnapshot).toString());
    }
  }

  /**
   * Opens the game data resource, or closes and drops it; errors are swallowed.
   */
  private static void openDataStream(boolean open)
  {
    try
    {
      if (open)
        dataStream = new DataInputStream(new Object().getClass().getResourceAsStream("/20"));
      else {
        dataStream.close();
        dataStream = null;
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Reads exactly count bytes; returns null on any failure, including running out of data.
   */
  private static byte[] readBytes(int count)
  {
    try
    {
      byte[] b = new byte[count];
      dataStream.readFully(b);

      return b;
    }
    catch (Exception e) {
    }
    return null;
  }

  /**
   * Reads count big-endian shorts; returns null on failure.
   */
  public static short[] readShorts(int count)
  {
    try
    {
      short[] s = new short[count];
      for (int i = 0; i < count; i++)
      {
        s[i] = dataStream.readShort();
      }
      return s;
    }
    catch (Exception e) {
    }
    return null;
  }

  /**
   * Reads count big-endian ints; returns null on failure.
   */
  public static int[] readInts(int count)
  {
    try
    {
      int[] s = new int[count];
      for (int i = 0; i < count; i++)
      {
        s[i] = dataStream.readInt();
      }
      return s;
    }
    catch (Exception e) {
    }
    return null;
  }

  /**
   * The resource is one unmarked sequence, so these reads must keep this order and these sizes.
   * The four shorts after heroSpeeds are read only to skip them.
   */
  private static void loadGameData()
  {
    openDataStream(true);

    tableData = readBytes(2796);
    GameState.levelStepTable = readBytes(1092);

    GameState.weightTable = readShorts(9);
    Effect.heroInfo = readBytes(4);
    Effect.heroRoundX = readShorts(32);
    Effect.heroSpeeds = readBytes(4);
    readShorts(4);
    Widget.outlineArcs = readShorts(51);
    Widget.fillArcs = readShorts(27);
    Widget.lines = readShorts(52);
    GameState.levelStepTable2 = readShorts(728);

    openDataStream(false);
  }

}
