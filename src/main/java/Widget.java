/*
 * Runs a screen-based menu interface built from widgets read out of the resource "/21". Each
 * screen is an array of Widget objects whose packed short attributes hold position, size, colours,
 * child ranges, selection and key targets. renderFrame drives every frame: it applies a requested
 * screen switch, ticks timer widgets, redraws only the dirty rectangles gathered through setAttr,
 * and then routes input to list movement and the per-screen key handler. Behaviour is chosen by
 * codes from cfgCode (screen << 8 plus widget index) in handleScreenEnter, handleEvent, handleKey,
 * drawCustom and the timer handlers. Those handlers communicate through static fields:
 * currentScreen and targetScreen, activeWidget, and the scratch values pendingValue and
 * pendingScreen.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Widget {
    /**
     * Widget indices on screen 16. Entering that screen (code 4096) gives each of them state
     * 1073741824 (1 << 30), which drawText treats as styled text because it is at least 1 << 28.
     */
    public static final byte[] stepTable = { (byte) 17, (byte) 19, (byte) 22, (byte) 25, (byte) 28, (byte) 32, (byte) 36, (byte) 40 };

    /**
     * Set by the results screen (code 5376). While true, the back-key path in handleKey that jumps
     * straight to the next stage is blocked.
     */
    public static boolean inLevel = false;
    public static int scrollX;
    public static int scrollIndex;
    public static int scrollCount;
    /**
     * Index into localeCodes. The value 6 is one past the last code and means no language is
     * chosen yet; handleTimerEnd uses it to choose between auto-detection, language screen 3 and
     * screen 1. Screen 3 shows locale % 6, so 6 appears there as entry 0.
     */
    public static int locale = 6;
    /**
     * Image index that renderFrame loads at the start of the next frame before resetting it to -1.
     * Only values above 0 trigger a load.
     */
    public static int pendingJump = -1;

    /**
     * Compared with the first two letters, upper-cased, of the microedition.locale system
     * property. The index of a match becomes locale.
     */
    public static String[] localeCodes = { "EN", "FR", "DE", "IT", "ES", "PT" };
    public static int selectedIndex;
    public static boolean demoMode;
    /**
     * Indexed by screen, then by widget. A row is null until loadScreens reads it, and becomes
     * null again after unloadScreens.
     */
    public static Widget[][] screens;
    /**
     * For each screen, the index of the widget that receives input in renderFrame and whose
     * selection is saved and restored. loadScreens sets it to the first kind-7 widget, but because
     * 0 counts as unset, a kind-7 widget at index 0 is replaced by the next one. Handlers also
     * assign it directly.
     */
    public static byte[] activeIndices;
    /**
     * Low byte of attrs[0]. The code draws 2 with drawShape, 3 with drawText, 4 with drawIcon, 5
     * with drawFill plus children, and 7 with drawList. Kind 6 is ticked as a timer and never
     * drawn, and kind 8 is not drawn and ends child loops.
     */
    public byte kind;
    /**
     * High byte of attrs[0]. absoluteAttr and computeBounds read the same byte as the parent
     * index, and 255 (read as -1) ends the parent chain.
     */
    public byte subtype;
    public byte index;
    public byte screenId;
    /**
     * Packed fields read through getAttr and setAttr. attrs[2..5] are x, y, width and height
     * relative to the parent. attrs[6] holds the enabled bit (bit 0) and the dirty slot (high
     * byte). attrs[7] and attrs[8] are colour indices, and attrs[9] is a text slot, shape type or
     * child range, depending on kind.
     */
    public short[] attrs;
    /**
     * Seeded from attrs[1]; its meaning depends on use. It is the counter for a timer, the Effect
     * id for an icon, the reveal position or style bits for text, and the back-link screen for
     * widget 0 of each screen.
     */
    public int state;
    /**
     * Colours indexed by attrs[7] and attrs[8]. loadScreens forces entry 0 to 1, and the draw
     * helpers treat colour 1 as paint nothing.
     */
    public static int[] frameTable;
    /**
     * Key masks addressed by the high byte of attrs[8..12] in findSlot, findKeyTarget and setSlot.
     */
    private static int[] flagMasks;
    /**
     * currentScreen is what renderFrame draws; targetScreen is what enterScreen and
     * enterScreenReset request, and it takes effect at the next renderFrame. Setting currentScreen
     * to any other value, as handleKey does with -1 and handleMenu with 0, forces renderFrame to
     * enter targetScreen again.
     */
    public static int currentScreen;
    public static int targetScreen;
    public static Widget[] currentWidgets;
    /**
     * Absolute rectangle of the widget being drawn, set by clipToView and read by every draw
     * helper. clipRight and clipBottom are its exclusive right and bottom edges.
     */
    public static int drawX;
    public static int drawY;
    public static int drawW;
    public static int drawH;
    public static int clipRight;
    public static int clipBottom;
    /**
     * Colours of the widget being drawn, looked up in frameTable by drawWidget.
     */
    public static int fillColor;
    public static int lineColor;
    /**
     * Scratch arguments for handlers. select stores the old selection in pendingScreen and the new
     * one in pendingValue. tickTimer stores the counter and its limit, and drawWidget stores the
     * widget index and screen id.
     */
    public static int pendingValue;
    public static int pendingScreen;
    /**
     * The widget whose handler is running. updateSelection, the timer handlers and several key
     * cases act on it.
     */
    public static Widget activeWidget;
    /**
     * Shapes for drawBackground. outlineArcs and fillArcs hold three values per circle (x, y,
     * diameter); lines holds four values per segment.
     */
    public static short[] outlineArcs;
    public static short[] fillArcs;
    public static short[] lines;
    /**
     * Runtime text for text widgets whose type field is 1, indexed by the widget's attrs[9] and
     * filled by setText.
     */
    public static byte[][] texts = new byte[23][];
    /**
     * One byte per screen 0..24, written by saveSelections and read by restoreSelections.
     */
    public static byte[] savedSelections;
    /**
     * Clip stack of 8 levels, 6 ints each: left, top, exclusive right, exclusive bottom, and the
     * origin x and y that children offset from. Level 0's origin is never written and stays 0, so
     * top-level positions are screen coordinates.
     */
    public static int[] clipRects = new int[48];
    public static int clipIndex;
    /**
     * When true, renderFrame skips drawing for one frame; it is cleared at the end of every
     * renderFrame.
     */
    public static boolean skipRedraw;
    /**
     * frameTick of the last drawn frame. Once it equals the current tick, drawWidget does nothing.
     */
    public static int lastFrame;
    /**
     * frameTick at which this icon last advanced its animation.
     */
    public int lastSeen;
    /**
     * Dirty rectangles stored as x, y, w, h quadruples in 8 slots. cur* are drawn this frame and
     * next* collect changes for the following one; swapDirtyRects exchanges the two arrays.
     */
    public static int[] curRects = new int[32];
    public static int curCount;
    public static int[] nextRects = new int[32];
    public static int nextCount;
    /**
     * Output of computeBounds: x, y, width and height in screen coordinates.
     */
    public static int[] bounds = new int[4];
    /**
     * Set when the screen 5 timer ends (code 1282). Until then, key code 1280 on screen 5 does
     * nothing.
     */
    static boolean initialized;
    /**
     * Seven link strings set by setUrls. An entry of "" is hidden, and "no" can remain only in
     * entries 0 to 2.
     */
    public static String[] urls;
    /**
     * True when setUrls finds at least one usable entry. It chooses the loading target of key code
     * 6144.
     */
    public static boolean urlsLoaded;
    /**
     * First visible entry of screen 14's widget 2, as returned by layoutRow. It is selected when
     * screen 14 loads and when the main menu opens the links.
     */
    public static int pendingMenu;
    /**
     * 0 until screen 14 is first entered, which saves once and sets it to 1. Screen 6 enables its
     * widget 37 only while it is 0.
     */
    public static int rmsSaved;
    /**
     * When non-null, updateSelection removes its effect and sets its attrs[9]. startMenu clears it
     * before selecting the default entry.
     */
    public static Widget menuWidget;
    /**
     * Starts at 0. advanceLevel sets it to 1 after a level of kind 1, and entering screen 12 sets
     * it to 2. Screen 6 shows widget 32 only at 1, and main menu entry 2 requires a value above 0.
     */
    public static int trialState;

    /**
     * Three ints per menu type for startMenu: the in-game element value, the title text slot and
     * the initially selected entry. The 42 entries cover types 0 to 13. Char literals here are
     * just their int codes.
     */
    public static int[] menuTable;
    /**
     * Type passed to the last startMenu call; handleMenu and renderFrame branch on it.
     */
    public static int menuType;
    /**
     * Credits scroller: an offscreen buffer and its graphics, the pixel scroll offset, the lines
     * split from string 36, the index of the last rendered line, and the line count.
     */
    public static Image offscreenImage;
    public static Graphics offscreenGraphics;
    public static int scrollOffset;
    public static byte[][] creditLines;
    public static int creditIndex;
    public static int creditCount;

    static {
        byte[] menuFills = { (byte) 31, (byte) 43, (byte) 55, (byte) 53, (byte) 55, (byte) 54, (byte) 55, (byte) 55 };
        menuTable = new int[] { 52, 'U', 1, 0, '#', 1, '/', '\"', 1, 0, 'W', 0, 'h', 'V', 0, '8', '9', 1, 0, '!', 0, 0, 130, 0, 0, 167, 1, 0, 169, 1, 0, 168, 1, 0, '!', 0, 0, 203, 1, '3', 202, 1 };
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static int min(int a, int b) {
        return a > b ? b : a;
    }

    /**
     * Counts the positions from 0 through limit that are set in mask 0x1249249 and returns that
     * count minus one, or -1 when none are set. Callers use it to turn a level number into the
     * zero-based group containing it.
     */
    public static byte countMaskBits(int limit) {
        int count = -1;
        for (int i = 0; i <= limit; i++) {
            if ((1 << i & 0x1249249) != 0) {
                count += 1;
            }
        }
        return (byte) count;
    }

    /**
     * Walks down from value until it reaches a position set in mask 0x1249249 and returns the
     * distance, which is 0 when value itself is set. handleKey uses it as the stage offset of
     * unlockedLevel within its group, so a set position must exist at or below value.
     */
    public static byte findBit(int value) {
        int offset = 0;
        while ((1 << value - offset & 0x1249249) == 0) {
            offset += 1;
        }
        return (byte) offset;
    }

    /**
     * Returns the position of the (level+1)-th set bit of mask 0x1249249, counting from position
     * 0, which is where group level begins; level 0 is answered directly. The loop decrements
     * level at each set bit and stops once level turns negative. For level above 0,
     * countMaskBits(slotFor(level)) gives level back.
     */
    private static int slotFor(int level) {
        if (level == 0) {
            return 0;
        }
        int bit = -1;
        while (level >= 0) {
            bit += 1;
            if ((1 << bit & 0x1249249) != 0) {
                level -= 1;
            }
        }
        return bit;
    }

    /**
     * Records the group and stage in GameState and loads the level at the group's first position
     * plus the stage.
     */
    private static void loadStage(int group, int step) {
        GameState.worldIndex = group;
        GameState.stageIndex = step;
        GameState.loadLevel(slotFor(group) + step);
    }

    /**
     * Paints the current draw rectangle in one colour, then draws outlined circles, filled circles
     * and segments in a second colour. Each arc consumes three entries: drawArc's width and height
     * both read the third value because idx is not advanced between them.
     */
    private static void drawBackground() {
        GameCanvas.graphics.setColor(11752873);
        GameCanvas.graphics.fillRect(drawX, drawY, drawW, drawH);
        GameCanvas.graphics.setColor(15095450);
        // each shape is packed as consecutive coordinates
        int count = outlineArcs.length;
        int idx = 0;
        while (idx < count) {
            GameCanvas.graphics.drawArc(outlineArcs[idx++], outlineArcs[idx++], outlineArcs[idx], outlineArcs[idx++], 0, 360);
        }
        count = fillArcs.length;
        idx = 0;
        while (idx < count) {
            GameCanvas.graphics.fillArc(fillArcs[idx++], fillArcs[idx++], fillArcs[idx], fillArcs[idx++], 0, 360);
        }
        count = lines.length;
        idx = 0;
        while (idx < count) {
            GameCanvas.graphics.drawLine(lines[idx++], lines[idx++], lines[idx++], lines[idx++]);
        }
    }

    private static Widget getTargetWidget(int widgetIndex) {
        return screens[targetScreen][widgetIndex];
    }

    /**
     * Stores the text in the runtime slot named by attrs[9], so it shows only on a text widget
     * whose type field (low nibble of attrs[12]) is 1. refreshBounds then dirties the widget.
     */
    private void setText(String text) {
        short slot = this.attrs[9];
        texts[slot] = GameCanvas.toBytes(text);
        refreshBounds();
    }

    // offset packs: low byte = attribute index, bits 8-23 = mask, bits 24-31 = shift
    private int getAttr(int offset) {
        int idx = offset & 255;
        int mask = (offset >> 8) & 65535;
        short value = this.attrs[idx];
        if (mask == 0) {
            return value;
        }
        return (value & mask) >> ((offset >> 24) & 255);
    }

    /**
     * Writes a field addressed as in getAttr while keeping the dirty rectangles and the cached
     * line count in step. For drawn kinds, a real change dirties the widget's area after the
     * write. For the plain offsets 2 to 5 (x, y, width, height) it also dirties before the write,
     * so both the old and the new position are redrawn next frame.
     */
    private void setAttr(int offset, int value) {
        int oldValue = getAttr(offset);
        int idx = offset & 255;
        int mask = (offset >> 8) & 65535;
        boolean tracked = false;
        if (isDrawnKind(this.kind) && oldValue != value) {
            tracked = true;
        }
        if (tracked) {
            if (offset == 2 || offset == 3 || offset == 4 || offset == 5) {
                expandBounds();
            }
        }
        if (mask == 0) {
            this.attrs[idx] = (short) value;
        } else {
            int shift = (offset >> 24) & 255;
            // Clears the field, then ORs in the shifted value cut to the mask. Example:
            // setAttr(150929411, 75) on attrs[3] = 0x0102 clears 0xFF00 to give 0x0002, then ORs
            // 75 << 8 = 0x4B00 to give 0x4B02.
            this.attrs[idx] &= ~mask;
            this.attrs[idx] |= value << shift & mask;
        }
        if (tracked) {
            expandBounds();
        }
        // For text widgets, a new text slot (offset 9) or a new Font item field (top nibble of
        // attrs[10]) refreshes the line count cached in attrs[1].
        if (this.kind == 3 && (offset == 9 || offset == 217055242)) {
            countLines();
        }
    }

    private static void setWidgetAttr(int widgetId, int offset, int value) {
        currentWidgets[widgetId].setAttr(offset, value);
    }

    /**
     * Example: startMenu's 4361 is 17 * 256 + 9, which is widget 9 of screen 17.
     */
    private static void setScreenAttr(int code, int offset, int value) {
        // code packs the screen in the high byte and the widget index in the low byte,
        // matching cfgCode.
        screens[code >> 8][code & 255].setAttr(offset, value);
    }

    /**
     * Bit 0 of attrs[6] is the enabled bit tested by isEnabled and drawWidget. A disabled widget
     * and all its children are skipped when drawing.
     */
    private static void setFlag(int widgetId, boolean enabled) {
        currentWidgets[widgetId].setAttr(262, enabled ? 1 : 0);
    }

    /**
     * Kinds 6 and 8 are never drawn, so changes to them skip dirty tracking in setAttr.
     */
    private static boolean isDrawnKind(int kind) {
        if (kind != 6 && kind != 8) {
            return true;
        }
        return false;
    }

    /**
     * Clears screens start through end, inclusive. Icon widgets (kind 4) hold an Effect id in
     * state, which is removed so the effect does not outlive its widget.
     */
    public static void unloadScreens(int start, int end) {
        if (screens != null) {
            for (int i = start; i <= end; i++) {
                if (screens[i] != null) {
                    for (int j = 0; j < screens[i].length; j++) {
                        if (screens[i][j] != null) {
                            if (screens[i][j].kind == 4) {
                                Effect.remove(screens[i][j].state);
                            }
                            screens[i][j] = null;
                        }
                    }
                }
                screens[i] = null;
            }
        }
    }

    /**
     * The resource holds an int header, a byte count followed by that many colour ints, a byte
     * count followed by that many key-mask ints, a short screen count, and then a short byte size
     * and a body for each screen. Only screens in start..end that are not yet loaded are parsed;
     * the rest are skipped by size. The tables and the screens array are read only on the first
     * call, and any exception ends the load without markAllDirty.
     */
    public static void loadScreens(int start, int end) {
        DataInputStream stream = new DataInputStream(new Object().getClass().getResourceAsStream("/21"));
        // Published for the GameCanvas read helpers used below and cleared after the stream is
        // closed.
        GameCanvas.dataStream = stream;
        try {
            stream.readInt();
            byte frameCount = stream.readByte();
            if (null == frameTable) {
                frameTable = GameCanvas.readInts(frameCount);
            } else {
                stream.skip(frameCount << 2);
            }
            // Forces colour index 0 to the value 1, which drawFill and drawShape treat as no
            // colour.
            frameTable[0] = 1;
            byte maskCount = stream.readByte();
            if (null == flagMasks) {
                flagMasks = GameCanvas.readInts(maskCount);
            } else {
                stream.skip(maskCount << 2);
            }
            short screenCount = stream.readShort();
            if (null == screens) {
                screens = new Widget[screenCount][];
                activeIndices = new byte[screenCount];
            }
            for (int s = 0; s < screenCount; s++) {
                short size = stream.readShort();
                // A screen body is a widget-count byte, then for each widget a length byte and
                // that many shorts.
                if (s >= start && s <= end && screens[s] == null) {
                    byte count = stream.readByte();
                    screens[s] = new Widget[count];
                    for (int i = 0; i < count; i++) {
                        Widget widget = new Widget();
                        screens[s][i] = widget;
                        widget.screenId = (byte) s;
                        widget.index = (byte) i;
                        // attrs[0] packs subtype (high byte) and kind (low byte); attrs[1] seeds
                        // state.
                        short[] data = widget.attrs = GameCanvas.readShorts(stream.readByte());
                        widget.subtype = (byte) (data[0] >> 8);
                        widget.kind = (byte) (data[0] & 0xff);
                        widget.state = data[1];
                        if (widget.kind == 7 && activeIndices[s] == 0) {
                            activeIndices[s] = (byte) i;
                        }
                    }
                    // Loading screen 14 also resolves the link entries and touches screen 6, so
                    // screen 6 must already be loaded or inside the same range. Screens are read
                    // in index order, so within one call screen 6 is ready before 14.
                    if (s == 14) {
                        setUrls();
                        screens[6][19].setAttr(2, trialState > 0 ? 1 : 0);
                        screens[6][3].layoutRow();
                        screens[14][2].select(pendingMenu);
                    }
                } else {
                    stream.skip(size);
                }
            }
            stream.close();
            GameCanvas.dataStream = null;
            markAllDirty();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Records the selected entry of each loaded screen's active widget, for screens 0..24, when
     * that widget is a list (kind 7).
     */
    public static void saveSelections() {
        if (savedSelections == null) {
            savedSelections = new byte[25];
        }
        for (int i = 0; i < 25; i++) {
            Widget list;
            if (screens[i] != null && (list = screens[i][activeIndices[i]]).kind == 7) {
                savedSelections[i] = (byte) list.getSelectedIndex();
            }
        }
    }

    /**
     * Re-applies saved selections, except on screen 11, whose world list handleScreenEnter sets
     * from saveLevel. Each select fires handleEvent, which acts only for the current screen or
     * code 5638.
     */
    public static void restoreSelections() {
        if (savedSelections != null) {
            for (int i = 0; i < 25; i++) {
                Widget list;
                if (11 != i && screens[i] != null && (list = screens[i][activeIndices[i]]).kind == 7) {
                    list.select(savedSelections[i]);
                }
            }
        }
    }

    /**
     * Stores the screen being left in widget 0's state as a back link for returnToPrevious, then
     * requests the switch, which takes effect at the next renderFrame.
     */
    public static void enterScreen(int screenId) {
        screens[screenId][0].state = currentScreen;
        targetScreen = screenId;
        markAllDirty();
    }

    /**
     * Like enterScreen, but the back link is -1, so returnToPrevious does nothing on that screen.
     */
    public static void enterScreenReset(int screenId) {
        screens[screenId][0].state = -1;
        targetScreen = screenId;
        markAllDirty();
    }

    /**
     * Follows the current screen's back link; a link of -1 leaves the screen unchanged.
     */
    private static void returnToPrevious() {
        int prev;
        if ((prev = screens[currentScreen][0].state) != -1) {
            targetScreen = prev;
            markAllDirty();
        }
    }

    /**
     * Ticks one timer widget (kind 6). The limit is the high byte of attrs[3], the chained timer
     * index is its low byte (255 reads as -1, none), and attrs[2] == 1 means running. With limit
     * 75, as screen 2 sets it, handleTimerTick sees counters 0 through 75; on the 76th call the
     * counter returns to 0 and handleTimerEnd runs, and the timer keeps running afterwards.
     */
    private void tickTimer() {
        int max = getAttr(150929411);
        byte target = (byte) getAttr(65283);
        if ((this.attrs[2] == 1 ? 1 : 0) != 0) {
            pendingValue = this.state;
            pendingScreen = max;
            activeWidget = this;
            handleTimerTick(cfgCode(this.screenId, this.index));
            // Counter runs 0..max then resets; each pass reports through the tick handler before
            // the step and the end handler on wrap.
            if (this.state >= max) {
                this.state = 0;
                handleTimerEnd(cfgCode(this.screenId, this.index));
                // Starts the chained timer by setting its running field, attrs[2], to 1.
                if (target > -1) {
                    setWidgetAttr(target, 2, 1);
                    return;
                }
            } else {
                this.state++;
            }
        }
    }

    /**
     * Resets the clip stack to a single level covering one dirty rectangle, with exclusive right
     * and bottom edges.
     */
    private static void setClipRect(int x, int y, int w, int h) {
        clipIndex = 0;
        clipRects[0] = x;
        clipRects[1] = y;
        clipRects[2] = x + w;
        clipRects[3] = y + h;
    }

    /**
     * Pushes a clip level for this widget: attrs[2..5] offset by the parent level's origin and
     * intersected with the parent's clip. Example: parent origin (10, 20) and clip (0, 0)-(40,
     * 160), widget at (5, 5) sized 30x10, gives the draw rect (15, 25)-(45, 35) and clip width 40
     * - 15 = 25. With no overlap nothing is pushed and false is returned; otherwise the caller
     * must pop with clipIndex--.
     */
    private boolean clipToView() {
        int parent = clipIndex * 6;
        drawX = clipRects[parent + 4] + this.attrs[2];
        drawY = clipRects[parent + 5] + this.attrs[3];
        drawW = this.attrs[4];
        drawH = this.attrs[5];
        clipRight = drawX + drawW;
        clipBottom = drawY + drawH;
        boolean overlaps = clipBottom > clipRects[parent + 1] && drawY < clipRects[parent + 3] && clipRight > clipRects[parent + 0] && drawX < clipRects[parent + 2];
        if (!overlaps) {
            return false;
        }
        clipIndex++;
        int base = clipIndex * 6;
        int x0 = Math.max(clipRects[parent + 0], drawX);
        clipRects[base + 0] = x0;
        int y0 = Math.max(clipRects[parent + 1], drawY);
        clipRects[base + 1] = y0;
        int x1 = Math.min(clipRects[parent + 2], clipRight);
        clipRects[base + 2] = x1;
        int y1 = Math.min(clipRects[parent + 3], clipBottom);
        clipRects[base + 3] = y1;
        clipRects[base + 4] = drawX;
        clipRects[base + 5] = drawY;
        int w = x1 - x0;
        int h = y1 - y0;
        GameCanvas.setClipRect(x0, y0, w, h);
        if (this.kind == 4) {
            Font.fillArea(x0, y0, w, h);
        }
        return true;
    }

    /**
     * Runs one frame in a fixed order: apply a pending screen switch, tick timers, redraw the
     * dirty areas, then route input. Handlers therefore run after the redraw, so their attribute
     * changes land in nextRects and appear on the next frame.
     */
    public static void renderFrame() {
        // handleScreenEnter runs once per switch with code screen << 8; for example, screen 6
        // gives 1536.
        if (currentScreen != targetScreen) {
            currentScreen = targetScreen;
            currentWidgets = screens[currentScreen];
            handleScreenEnter(cfgCode(currentScreen, 0));
            markAllDirty();
        }
        if (currentScreen != 6 && currentScreen != 5 && currentScreen != 14 && GameCanvas.urlState == 0) {
            GameCanvas.restartSwapHint();
        }
        // Only values above 0 load an image; -1 and 0 are ignored.
        if (pendingJump > 0) {
            GameCanvas.loadImage(pendingJump);
            pendingJump = -1;
        }
        currentWidgets = screens[currentScreen];
        // Timer widgets are listed as children of the screen's widget 0.
        currentWidgets[0].tickTimers();
        // After the swap, the areas dirtied since the previous swap are the ones drawn now, and
        // handlers get an emptied set to fill for the next frame.
        swapDirtyRects();
        if (!skipRedraw) {
            // Each dirty rectangle redraws the whole tree from widget 0, clipped to that
            // rectangle.
            for (int i = 0; i < curCount; i++) {
                int base = i << 2;
                int w = curRects[base + 2];
                int h = curRects[base + 3];
                // Empty rectangles, including the unused slots reset to inverted bounds by
                // swapDirtyRects, are skipped.
                if (w > 0 && h > 0) {
                    setClipRect(curRects[base + 0], curRects[base + 1], w, h);
                    currentWidgets[0].drawWidget();
                }
            }
            // Remembering the frame makes drawWidget draw each widget at most once per frame even
            // when several dirty rectangles overlap it.
            lastFrame = GameCanvas.frameTick;
        }
        // On screen 13, input is handled only while heldBits has bit 0x20000 set.
        if ((13 != currentScreen || (GameCanvas.heldBits & 0x20000) == 131072) && GameCanvas.isTriggered(-1)) {
            Widget widget;
            // Movement is tried on the active list first. If it finds no move, the selected
            // entry's widget is tried when it is a list; otherwise the first list inside it is
            // tried when it is a container.
            if ((widget = currentWidgets[activeIndices[currentScreen]]).kind == 7 && !widget.moveSelection()) {
                Widget child;
                if ((child = widget.getChildWidget(widget.getSelectedIndex())).kind == 7) {
                    child.moveSelection();
                } else {
                    Widget firstSelect;
                    if (child.kind == 5 && (firstSelect = child.findFirstSelectable()) != null) {
                        firstSelect.moveSelection();
                    }
                }
            }
            activeWidget = widget;
            Widget current = currentWidgets[activeIndices[currentScreen]];
            // Plays sound 4 for the confirm mask on an active list, except on the screens listed
            // here, on screen 4 while menuType is 0, and on screen 7 while its widget 5 is
            // disabled.
            if (GameCanvas.isTriggered(263184) && (current.kind == 7 || currentScreen == 5) && currentScreen != 5
                    && currentScreen != 23 && currentScreen != 14 && (currentScreen != 4 || menuType != 0)
                    && currentScreen != 11 && currentScreen != 8
                    && (currentScreen != 7 || screens[7][5].isEnabled())) {
                GameCanvas.playSound(4);
            }
            // handleKey receives screen << 8 plus the active widget's index, e.g. 1539 for widget
            // 3 of screen 6.
            handleKey(cfgCode(currentScreen, widget.index));
        }
        skipRedraw = false;
    }

    /**
     * Ticks the kind-6 children in the range given by attrs[9]: count in the high byte, first
     * widget index in the low byte.
     */
    private void tickTimers() {
        int count = getAttr(150929417);
        int base = getAttr(65289);
        for (int i = 0; i < count; i++) {
            Widget child;
            if ((child = currentWidgets[base + i]).kind == 6) {
                child.tickTimer();
            }
        }
    }

    private boolean isEnabled() {
        if (getAttr(262) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Draws this widget and, for containers, its children inside the current clip level. Once
     * renderFrame has stamped lastFrame with the current tick, further calls in that tick do
     * nothing.
     */
    private void drawWidget() {
        if (lastFrame != GameCanvas.frameTick) {
            byte kindBefore = this.kind;
            if (isDrawnKind(this.kind) && isEnabled()) {
                // Publish this widget as the current one so the custom draw handlers can read
                // its position.
                pendingValue = this.index;
                pendingScreen = this.screenId;
                activeWidget = this;
                if (clipToView()) {
                    // attrs[7] and attrs[8] index frameTable for the fill and line colours.
                    fillColor = frameTable[this.attrs[7]];
                    lineColor = frameTable[this.attrs[8]];
                    // 33555462 is bit 1 of attrs[6]; when set the widget is drawn by the custom draw
                    // handler instead of by kind.
                    int customDraw = getAttr(33555462);
                    if (customDraw == 1) {
                        drawCustom(cfgCode(pendingScreen, this.index));
                    } else {
                        switch (this.kind) {
                            case 2:
                                drawShape();
                                break;
                            case 3:
                                drawText();
                                break;
                            case 4:
                                drawIcon();
                                break;
                            case 5:
                                drawFill();
                                break;
                            case 7:
                                drawList();
                                break;
                            default:
                                break;
                        }
                    }
                    // Container children come from the attrs[9] range and stop at the first kind-8
                    // widget. Each child pushes its own clip level inside this one.
                    if (kindBefore == 5) {
                        int count = getAttr(150929417);
                        int base = getAttr(65289);
                        Widget child;
                        for (int i = 0; i < count && (child = currentWidgets[base + i]).kind != 8; i++) {
                            child.drawWidget();
                        }
                    }
                    // Pops the level pushed by clipToView.
                    clipIndex--;
                }
            }
        }
    }

    /**
     * A colour of 1 skips that step. The outline uses w-1 by h-1 because MIDP drawRect covers one
     * extra pixel on the right and bottom.
     */
    private static void drawFill() {
        if (fillColor != 1) {
            GameCanvas.graphics.setColor(fillColor);
            GameCanvas.graphics.fillRect(drawX, drawY, drawW, drawH);
        }
        if (lineColor != 1) {
            GameCanvas.graphics.setColor(lineColor);
            GameCanvas.graphics.drawRect(drawX, drawY, drawW - 1, drawH - 1);
        }
    }

    /**
     * Draws an icon over its fill. A fixed frame (low byte of attrs[10]) draws one sprite from the
     * atlas named in the high byte of attrs[9]. The value 255, read as -1, instead animates the
     * cell in the low byte of attrs[9] through an Effect whose id lives in state, with mode 1
     * shifted left by the high byte of attrs[10]. An existing Effect is retargeted when atlas or
     * cell changed, and a new one is created when none exists.
     */
    private void drawIcon() {
        drawFill();
        byte frame = (byte) getAttr(65290);
        int atlas = getAttr(150929417);
        int cell = getAttr(65289);
        if (frame == -1) {
            int mode = 1 << getAttr(150929418);
            if (Effect.exists(this.state)) {
                Effect old = Effect.get(this.state);
                if (atlas != old.effectType || cell != old.state) {
                    old.setFrame(atlas, cell, mode);
                }
            }
            if (!Effect.exists(this.state)) {
                this.state = Effect.create(atlas, cell, mode, 0, 0, 3).id;
            }
        }
        // The offsets are the plain values attrs[12] for x and attrs[11] for y.
        int offX = getAttr(12);
        int offY = getAttr(11);
        if (frame == -1) {
            Effect f = Effect.get(this.state);
            f.moveTo(drawX + offX, drawY + offY);
            f.setBounds(Font.clipLeft, Font.clipTop, Font.clipRight - Font.clipLeft, Font.clipBottom - Font.clipTop);
            refreshBounds();
            // The first draw in a tick advances the animation and saves its frame in attrs[1].
            // Later draws in the same tick, caused by other dirty rectangles, repaint that saved
            // frame with update instead of advancing again.
            if (this.lastSeen != GameCanvas.frameTick) {
                this.attrs[1] = (short) f.frame;
                f.refresh();
                this.lastSeen = GameCanvas.frameTick;
            } else {
                Font.fonts[atlas].update(cell, this.attrs[1], drawX + offX, drawY + offY);
            }
            // A finished effect makes this icon the active widget.
            if (f.finished) {
                activeWidget = this;
                return;
            }
        } else {
            Font.fonts[atlas].drawSprite(frame, drawX + offX, drawY + offY);
        }
    }

    /**
     * Sets a single dirty rectangle covering the whole 128x160 area for the next frame.
     */
    public static void markAllDirty() {
        nextCount = 1;
        nextRects[1] = 0;
        nextRects[0] = 0;
        nextRects[2] = 128;
        nextRects[3] = 160;
    }

    // adds the attribute of every parent in the chain to get an absolute value
    private int absoluteAttr(int offset) {
        int sum = getAttr(offset);
        Widget parent;
        for (byte next = (byte) getAttr(150929408); next >= 0; next = (byte) parent.getAttr(150929408)) {
            parent = screens[this.screenId][next];
            sum += parent.getAttr(offset);
        }
        return sum;
    }

    /**
     * Converts the widget rectangle to screen coordinates, clipping it to each parent's size
     * before adding that parent's position. Example: x -5, y 2, size 20x10 inside a 12x40 parent
     * at (30, 50) gives right min(15, 12) = 12, left 0, width 12, height 10, result (30, 52, 12,
     * 10). A rectangle wholly outside its parent ends with a size of 0 or less, which renderFrame
     * skips.
     */
    private void computeBounds() {
        int x = getAttr(2);
        int y = getAttr(3);
        int w = getAttr(4);
        int h = getAttr(5);
        Widget parent;
        for (byte next = (byte) getAttr(150929408); next >= 0; next = (byte) parent.getAttr(150929408)) {
            parent = screens[this.screenId][next];
            int cw = parent.getAttr(4);
            int ch = parent.getAttr(5);
            int right = Math.min(x + w, cw);
            int bottom = Math.min(y + h, ch);
            int left = Math.max(x, 0);
            int top = Math.max(y, 0);
            w = right - left;
            h = bottom - top;
            x = left + parent.getAttr(2);
            y = top + parent.getAttr(3);
        }
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = w;
        bounds[3] = h;
    }

    /**
     * Merges the widget's screen rectangle into the next-frame dirty slot named by the high byte
     * of attrs[6], which must be 0..7, and raises nextCount to include that slot. Widgets on other
     * screens are ignored. Slots start at x = y = 10000 and w = h = -20000, so the first merge
     * takes the new rectangle: min(5, 10000) = 5 and max(5 + 10, 10000 - 20000) = 15 give x 5 and
     * width 10.
     */
    private void expandBounds() {
        if (this.screenId == currentScreen) {
            int slot = getAttr(150929414);
            if (nextCount < slot + 1) {
                nextCount = slot + 1;
            }
            computeBounds();
            int base = slot << 2;
            int nx = bounds[0];
            int ox = nextRects[base + 0];
            int ny = bounds[1];
            int oy = nextRects[base + 1];
            int nw = bounds[2];
            int ow = nextRects[base + 2];
            int nh = bounds[3];
            int oh = nextRects[base + 3];
            nextRects[base + 0] = Math.min(nx, ox);
            nextRects[base + 1] = Math.min(ny, oy);
            nextRects[base + 2] = Math.max(nx + nw, ox + ow) - nextRects[base + 0];
            nextRects[base + 3] = Math.max(ny + nh, oy + oh) - nextRects[base + 1];
        }
    }

    private void refreshBounds() {
        expandBounds();
    }

    /**
     * Resets all 8 next slots to the starting values described at expandBounds and empties the
     * count.
     */
    private static void swapDirtyRects() {
        curCount = nextCount;
        int[] tmp = curRects;
        curRects = nextRects;
        nextRects = tmp;
        for (int i = 0; i < 8; i++) {
            int base = i << 2;
            nextRects[base + 1] = 10000;
            nextRects[base + 0] = 10000;
            nextRects[base + 3] = -20000;
            nextRects[base + 2] = -20000;
        }
        nextCount = 0;
    }

    // counts the '^' line separators of the text and caches the result with the locale
    private int countLines() {
        int textType = getAttr(3852);
        short slot = this.attrs[9];
        int count = 0;
        if (textType != 1) {
            short s = GameCanvas.stringOffsets[slot];
            short e = GameCanvas.stringOffsets[slot + 1];
            for (int i = s; i < e; i++) {
                if (GameCanvas.stringData[i] == 94) {
                    count++;
                }
            }
        } else if (texts[slot] != null) {
            int len = texts[slot].length;
            for (int i = 0; i < len; i++) {
                if (texts[slot][i] == 94) {
                    count++;
                }
            }
        }
        count++;
        this.attrs[1] = (short) (count + (locale << 12));
        return count;
    }

    /**
     * Loads Font's settings from packed fields: colour from the high byte of attrs[12], item from
     * the top nibble of attrs[10], align from bits 8-11 of attrs[10], plus spacing, size and
     * padding. It then draws the text block placed by the alignment and the vertical anchor.
     */
    private void drawText() {
        drawFill();
        int textType = getAttr(3852);
        int scrollFlag = getAttr(67170316);
        Font.colorIndex = (byte) getAttr(150929420);
        short slot = this.attrs[9];
        int item = Font.itemIndex = getAttr(217055242);
        int align = Font.align = getAttr(135200778);
        Font.spacing = getAttr(65290);
        Font.fontSize = getAttr(65291);
        Font.padding = getAttr(135200779);
        // Scroll mode reveals text gradually. state walks the string range from its start to its
        // end, 4 bytes per draw, and Font.scrollStart gets the position before each step.
        if (scrollFlag == 1) {
            Font.scrollMode = 1;
            if (this.state <= GameCanvas.stringOffsets[slot]) {
                this.state = GameCanvas.stringOffsets[slot];
            }
            Font.scrollStart = this.state;
            this.state += 4;
            if (this.state >= GameCanvas.stringOffsets[slot + 1]) {
                this.state = GameCanvas.stringOffsets[slot + 1];
            }
        }
        int drawStartX = drawX;
        byte fontSize = (byte) getAttr(65293);
        byte spacing = (byte) getAttr(150929421);
        int lineCount = this.attrs[1] & 4095;
        int storedLocale = this.attrs[1] >> 12;
        if (lineCount <= 0 || storedLocale != locale) {
            lineCount = countLines();
        }
        // Example: 3 lines with font size 8, spacing 2 and padding 1 give 3 * 11 - 8 - 2 = 23
        // pixels.
        int totalH = lineCount * (fontSize + spacing + Font.padding) - fontSize - spacing;
        int textY = drawY - spacing;
        int anchor;
        // The anchor is the top nibble of attrs[11]: 2 means bottom, 1 means centre, anything else
        // means top.
        if ((anchor = getAttr(217055243)) == 2) {
            textY = drawY + (drawH - totalH) - spacing;
        } else if (anchor == 1) {
            textY = drawY + (drawH - totalH >> 1) - spacing;
        }
        // From here on, Font.padding holds the full line advance.
        Font.padding = fontSize + spacing + Font.padding;
        if (align == 1) {
            drawStartX += drawW >> 1;
        } else if (align == 2) {
            drawStartX += drawW;
        }
        // A state of at least 1 << 28, such as the 1 << 30 set by screen-enter handlers, applies a
        // style built from align and state; Font.scrollOn is reset to 0 after drawing.
        if (this.state >= 268435456) {
            Font.setStyle(0x2000 | align + 1 << 8 | this.state | 1);
        }
        if (textType != 1) {
            Font.drawText(GameCanvas.stringData, slot, drawStartX, textY + 1);
        } else {
            Font.drawText(texts[slot], -1, drawStartX, textY + 1);
        }
        if (scrollFlag != 0) {
            Font.scrollMode = 0;
            refreshBounds();
        }
        Font.fonts[item].dirty = 0;
        if (this.state >= 268435456) {
            Font.scrollOn = 0;
        }
    }

    /**
     * attrs[9] selects the shape. Types 1 and 2 fill. Types other than 0 and 2, and any type
     * without a line colour, take the first branch: below 7 they fill and draw a top line (5) or a
     * left line (6); 11 and above draw GameCanvas.drawFrame in the line colour (11) or fill
     * colour, with 12 also filling the interior; 7 to 10 draw nothing more. Types 0 and 2 with a
     * line colour draw state + 1 nested rectangles.
     */
    private void drawShape() {
        short shapeType = this.attrs[9];
        if ((1 == shapeType || 2 == shapeType) && fillColor != 1) {
            GameCanvas.graphics.setColor(fillColor);
            GameCanvas.graphics.fillRect(drawX, drawY, drawW, drawH);
        }
        if (0 != shapeType && 2 != shapeType || lineColor == 1) {
            if (shapeType < 7) {
                if (fillColor != 1) {
                    GameCanvas.graphics.setColor(fillColor);
                    GameCanvas.graphics.fillRect(drawX, drawY, drawW, drawH);
                }
                GameCanvas.graphics.setColor(lineColor);
                switch (shapeType) {
                    case 5:
                        GameCanvas.graphics.drawLine(drawX, drawY, drawX + drawW, drawY);
                        return;
                    case 6:
                        GameCanvas.graphics.drawLine(drawX, drawY, drawX, drawY + drawH);
                        break;
                    default:
                        break;
                }
                return;
            }
            if (shapeType >= 11) {
                GameCanvas.graphics.setColor(shapeType == 11 ? lineColor : fillColor);
                GameCanvas.drawFrame(drawX, drawY, drawW, drawH);
                if (shapeType == 12) {
                    GameCanvas.graphics.fillRect(drawX + 1, drawY + 1, drawW - 2, drawH - 2);
                }
            }
        } else {
            GameCanvas.graphics.setColor(lineColor);
            // Example: state 2 draws rectangles inset by 0, 1 and 2 pixels.
            for (int i = 0; i <= this.state; i++) {
                GameCanvas.graphics.drawRect(drawX + i, drawY + i, drawW - 1 - (i << 1), drawH - 1 - (i << 1));
            }
        }
    }

    /**
     * Lays out a row of option entries: count entries (high byte of attrs[10]) starting at the low
     * byte of attrs[10], each naming a mapped widget in its attrs[7]. Entry attrs[4] and mapped
     * attrs[3] are first spaced evenly from entry 0 by the gap between entries 0 and 1; for
     * example, 10 and 20 give 10, 20, 30. Entries with attrs[2] == 0 are hidden: their mapped
     * widget is disabled and every later entry takes its predecessor's values. Returns the first
     * visible entry or -1, and needs at least two entries.
     */
    private int layoutRow() {
        int count = getAttr(150929418);
        int bx = getChild(0).getAttr(4);
        Widget firstMapped = getChildWidget(0);
        int by = firstMapped.getAttr(3);
        int bol = firstMapped.getAttr(5);
        int spacing = getChild(1).getAttr(4) - bx;
        for (int i = 1; i < count; i++) {
            Widget child = getChild(i);
            Widget mapped = getChildWidget(i);
            child.setAttr(4, bx + i * spacing);
            mapped.setAttr(3, by + i * spacing);
        }
        int hiddenCount = 0;
        int firstVisible = -1;
        for (int i = 0; i < count; i++) {
            if (getChild(i).getAttr(2) == 0) {
                getChildWidget(i).setAttr(262, 0);
                hiddenCount++;
                for (int j = count - 1; j >= i + 1; j--) {
                    Widget aChild = getChild(j);
                    Widget bChild = getChild(j - 1);
                    getChildWidget(j).setAttr(3, getChildWidget(j - 1).getAttr(3));
                    aChild.setAttr(4, bChild.getAttr(4));
                }
            } else if (firstVisible < 0) {
                firstVisible = i;
            }
        }
        // On screen 6, visible entries after the first are restacked at the mapped widget's height
        // plus 2, or plus 3 when any entry is hidden, and the row itself moves down 5 pixels when
        // something is hidden.
        if (this.screenId == 6) {
            int paddingRow = 0 == hiddenCount ? 2 : 3;
            int cursor = 1;
            for (int i = 1; i < count; i++) {
                Widget child;
                if ((child = getChild(i)).getAttr(2) != 0) {
                    getChildWidget(i).setAttr(3, by + (bol + paddingRow) * cursor);
                    child.setAttr(4, bx + (bol + paddingRow) * cursor);
                    cursor++;
                }
            }
            if (0 != hiddenCount) {
                setAttr(3, getAttr(3) + 5);
            }
        }
        return firstVisible;
    }

    private int childIndex(int slot) {
        return getAttr(65290) + slot;
    }

    /**
     * Entry slot of this widget, counted from the low byte of attrs[10].
     */
    private Widget getChild(int slot) {
        return screens[this.screenId][childIndex(slot)];
    }

    /**
     * The selection is the low byte of attrs[11].
     */
    private int getSelectedIndex() {
        return getAttr(65291);
    }

    // attributes 8..12 hold a key mask index (high byte) and a target (low byte)
    private int findSlot(int flag) {
        // Scans slots 12 down to 8 and returns the first whose target is set (not 255), whose mask
        // index is non-negative and whose mask shares a bit with flag. A target from slot 12 comes
        // back with bit 65536 set, which moveSelection treats as a screen to enter; targets
        // 128..254 read as negative and give -1.
        for (int i = 12; i >= 8; i--) {
            short val = this.attrs[i];
            byte maskIndex = (byte) (val >> 8);
            if ((byte) (val & 255) != -1 && maskIndex >= 0 && (flag & flagMasks[maskIndex]) != 0) {
                byte target = (byte) (val & 255);
                if (i == 12) {
                    if (target < 0) {
                        return -1;
                    }
                    return target | 65536;
                }
                if (target < 0) {
                    return -1;
                }
                return target;
            }
        }
        return -1;
    }

    /**
     * Same scan as findSlot, but tested with isTriggered. On a match, heldBits keeps only that
     * mask's bits, so later checks in the same frame see only this key.
     */
    private int findKeyTarget() {
        for (int i = 12; i >= 8; i--) {
            short val = this.attrs[i];
            byte maskIndex = (byte) (val >> 8);
            if ((byte) (val & 255) != -1 && maskIndex >= 0 && GameCanvas.isTriggered(flagMasks[maskIndex])) {
                GameCanvas.heldBits &= flagMasks[maskIndex];
                byte target = (byte) (val & 255);
                if (i == 12) {
                    if (target < 0) {
                        return -1;
                    }
                    return target | 65536;
                }
                if (target < 0) {
                    return -1;
                }
                return target;
            }
        }
        return -1;
    }

    /**
     * Replaces the target in the first slot, scanning from 12 down, whose mask value equals flag.
     * flag is compared with the mask itself, not its index, and value must fit in the low byte.
     */
    private void setSlot(int flag, int value) {
        for (int i = 12; i >= 8; i--) {
            byte maskIndex;
            if ((maskIndex = (byte) (this.attrs[i] >> 8)) != -1 && flag == flagMasks[maskIndex]) {
                this.attrs[i] = (short) ((maskIndex << 8) + value);
                return;
            }
        }
    }

    /**
     * Changes the selection (low byte of attrs[11], high byte kept) and fires handleEvent with
     * pendingScreen = old selection and pendingValue = new selection. An index of -1 keeps the
     * selection and re-fires the handler; for example, with selection 3 both values become 3,
     * which refreshes focus and dependent widgets.
     */
    public final void select(int index) {
        pendingScreen = getSelectedIndex();
        this.attrs[11] &= 0xff00;
        pendingValue = index == -1 ? pendingScreen : index;
        this.attrs[11] |= pendingValue;
        activeWidget = this;
        handleEvent(cfgCode(this.screenId, this.index));
        refreshBounds();
    }

    /**
     * The entry slot's attrs[7] names the widget it maps to on the same screen.
     */
    private Widget getChildWidget(int slot) {
        int base = getAttr(65290);
        int mapped = screens[this.screenId][base + slot].getAttr(7);
        return screens[this.screenId][mapped];
    }

    /**
     * Returns the first list (kind 7) among the children in the attrs[9] range, or null.
     */
    private Widget findFirstSelectable() {
        int count = getAttr(150929417);
        int base = getAttr(65289);
        for (int i = 0; i < count; i++) {
            Widget child;
            if ((child = currentWidgets[base + i]).kind == 7) {
                return child;
            }
        }
        return null;
    }

    /**
     * Follows the key targets of the selected entry. While a target stays on this list and lands
     * on an entry whose attrs[2] is not 1, it keeps following from there, stopping early if it
     * returns to the current selection. A target with bit 65536 set enters that screen; otherwise
     * the final target is selected. Returns whether a key matched. Sound 4 plays unless this is
     * the screen's active widget, a confirm key is held, or screen 14 is current.
     */
    private boolean moveSelection() {
        int idx = getSelectedIndex();
        int base = getAttr(65290);
        boolean confirmHeld = (GameCanvas.heldBits & 263184) != 0;
        int target;
        while ((target = currentWidgets[base + idx].findKeyTarget()) >= 0 && target < 65536 && getChild(target).getAttr(2) != 1) {
            idx = target;
            if (target == getSelectedIndex()) {
                break;
            }
        }
        if (target >= 0) {
            if (target >= 65536) {
                enterScreen(target & 65535);
            } else {
                select(target);
            }
            if (this.index != activeIndices[this.screenId] && !confirmHeld && currentScreen != 14) {
                GameCanvas.playSound(4);
            }
            return true;
        }
        return false;
    }

    /**
     * Scrolls and draws the list's children. The selected entry supplies a scroll offset in its
     * attrs[5] and attrs[6], kept in this list's attrs[12] and attrs[13], and every child moves by
     * the change; from 0 to -20, for example, each child's y drops by 20. The child whose index
     * equals the high byte of attrs[11] is placed at the entry's attrs[3] and attrs[4] instead.
     * Positions are written directly, so no dirty tracking occurs.
     */
    private void drawList() {
        drawFill();
        int selIdx = getAttr(65291);
        int base = getAttr(65290);
        Widget sel = currentWidgets[base + selIdx];
        int scrollSlot = getAttr(150929419);
        int count = getAttr(150929417);
        int firstId = getAttr(65289);
        short prevX = this.attrs[12];
        short prevY = this.attrs[13];
        short newX = this.attrs[12] = sel.attrs[5];
        short newY = this.attrs[13] = sel.attrs[6];
        Widget child;
        for (int i = 0; i < count && (child = currentWidgets[firstId + i]).kind != 8; i++) {
            if (scrollSlot == firstId + i) {
                child.attrs[2] = sel.attrs[3];
                child.attrs[3] = sel.attrs[4];
            } else {
                child.attrs[2] += newX - prevX;
                child.attrs[3] += newY - prevY;
            }
            child.drawWidget();
        }
    }

    /**
     * Example: cfgCode(22, 6) = 22 * 256 + 6 = 5638.
     */
    private static int cfgCode(int screen, int slot) {
        return (screen << 8) + slot;
    }

    /**
     * Moves focus on activeWidget from the old entry (pendingScreen) to the new one
     * (pendingValue), both resolved through getChildWidget.
     */
    private static void updateSelection() {
        activeWidget.getChildWidget(pendingScreen).setFocus(false);
        activeWidget.getChildWidget(pendingValue).setFocus(true);
        if (menuWidget != null) {
            Effect.remove(menuWidget.state);
            if (GameCanvas.random == null) {
                GameCanvas.random = new Random(GameCanvas.timeMillis);
            }
            if (currentScreen != 22) {
                menuWidget.setAttr(9, 5377);
            }
        }
    }

    /**
     * Some text widgets on screens 4, 6, 7 and 17 receive fixed values in attrs[10] or attrs[2]. A
     * container walks its children (attrs[9]: first index in the low byte, count in the high byte)
     * and recurses into text, list and container children. Shapes, and icons that are their
     * parent's first child (low byte of the parent's attrs[9]), are enabled while unfocused; other
     * icons are enabled while focused, except while screen 6 is current.
     */
    private void setFocus(boolean focus) {
        if (this.kind == 3) {
            if (this.screenId == 4 || this.screenId == 17) {
                setAttr(10, 259);
                return;
            }
            if (this.screenId == 6 && this.index == 36) {
                setAttr(2, 8);
                return;
            }
            if (this.screenId == 7
                    && (this.index == 39 || this.index == 41 || this.index == 49 || this.index == 50 || this.index == 59
                            || this.index == 60 || this.index == 28 || this.index == 29 || this.index == 30)) {
                setAttr(10, 259);
                return;
            }
            if (this.screenId == 6) {
                setAttr(2, 8);
                return;
            }
        } else if (this.kind == 5) {
            short packed = this.attrs[9];
            int start = packed & 255;
            int count = packed >> 8;
            for (int i = 0; i < count; i++) {
                Widget child;
                if ((child = screens[this.screenId][start + i]).kind != 3 && child.kind != 7 && child.kind != 5) {
                    if (child.kind != 2 && (child.kind != 4 || screens[this.screenId][child.subtype].getAttr(65289) != child.index)) {
                        if (child.kind == 4 && currentScreen != 6) {
                            child.setAttr(262, focus ? 1 : 0);
                        }
                    } else {
                        child.setAttr(262, !focus ? 1 : 0);
                    }
                } else {
                    child.setFocus(focus);
                }
            }
        }
    }

    /**
     * Builds seven link entries for screen 14 from app properties named "URL-" plus the text of
     * string slots 184 to 190. A missing property makes getAppProperty return null, so trim throws
     * and the catch stores "", which then becomes "no". "DEL" clears any entry and "no" clears
     * entries 3 to 6; entries 0 to 2 count toward urlCount unless cleared, and any surviving extra
     * entry adds one more.
     */
    private static void setUrls() {
        urlsLoaded = true;
        urls = new String[7];
        int urlCount = 0;
        for (int i = 0; i < 7; i++) {
            int slot = i + 184;
            String key = "URL-";
            for (int j = GameCanvas.stringOffsets[slot]; j < GameCanvas.stringOffsets[slot + 1]; j++) {
                key = new StringBuffer().append(key).append((char) GameCanvas.stringData[j]).toString();
            }
            try {
                urls[i] = ((MIDlet) GameCanvas.midlet).getAppProperty(key).trim();
            } catch (Exception e) {
                urls[i] = "";
            }
            if (urls[i].equals("")) {
                urls[i] = "no";
            }
            if (urls[i].equals("no") && i >= 3 || urls[i].equals("DEL")) {
                urls[i] = "";
            } else if (i < 3) {
                urlCount++;
            }
        }
        // Each cleared extra entry hides widget 34 to 37. One usable group disables widgets 3 and
        // 4; none hides screen 6's widget 20 and returns before the row layouts.
        Widget[] sw = screens[14];
        boolean extraActive = false;
        if (urls[3].equals("")) {
            sw[34].setAttr(2, 0);
        } else {
            extraActive = true;
        }
        if (urls[4].equals("")) {
            sw[35].setAttr(2, 0);
        } else {
            extraActive = true;
        }
        if (urls[5].equals("")) {
            sw[36].setAttr(2, 0);
        } else {
            extraActive = true;
        }
        if (urls[6].equals("")) {
            sw[37].setAttr(2, 0);
        } else {
            extraActive = true;
        }
        if (extraActive) {
            urlCount++;
        }
        if (urlCount <= 1) {
            sw[3].setAttr(262, 0);
            sw[4].setAttr(262, 0);
        }
        if (urlCount <= 0) {
            screens[6][20].setAttr(2, 0);
            urlsLoaded = false;
            return;
        }
        sw[27].layoutRow();
        if (!extraActive) {
            sw[19].setAttr(2, 0);
        }
        for (int i = 0; i <= 2; i++) {
            if (urls[i].equals("")) {
                sw[16 + i - 0].setAttr(2, 0);
            }
        }
        // The first visible entry becomes the default selection.
        pendingMenu = sw[2].layoutRow();
        for (int i = 0; i < urls.length; i++) {
            System.out.println(new StringBuffer().append("url ").append(i).append(" ").append(urls[i]).toString());
        }
    }

    /**
     * Prepares a screen right after renderFrame switches to it, with code screen << 8 (e.g. 512
     * for screen 2). currentWidgets already points at the new screen.
     */
    private static void handleScreenEnter(int code) {
        switch (code) {
            case 512:
                // Loading screen: timer 2 gets limit 75 and restarts, and the progress bar starts
                // at width 1.
                currentWidgets[2].setAttr(150929411, 75);
                currentWidgets[2].state = 0;
                currentWidgets[3].setAttr(4, 1);
                return;
            case 768: {
                // The back option shows only with a back link (state -1 comes from
                // enterScreenReset); a locale of 6 shows as entry 0.
                setFlag(8, currentWidgets[0].state >= 0);
                Widget opt = currentWidgets[4];
                pendingScreen = opt.getSelectedIndex();
                opt.select(locale % 6);
                pendingValue = locale % 6;
                return;
            }
            case 1024:
            case 4352:
                GameCanvas.resetInput();
                break;
            case 1536: {
                // Example: unlockedLevel 12 gives 1200 / 24 = 50 percent; demo mode always shows
                // 100.
                int gameProgress = GameState.unlockedLevel * 100 / 24;
                if (demoMode) {
                    gameProgress = 100;
                }
                currentWidgets[28].setText(new StringBuffer().append(GameCanvas.getString(39)).append(" ").append(gameProgress).append("%").toString());
                // Coming from a started level, it pauses play, plays sound 0 and clears the flag
                // so this runs once.
                if (GameState.levelStarted) {
                    GameCanvas.pauseGame();
                    GameCanvas.playSound(0);
                    GameState.levelStarted = false;
                }
                setFlag(37, rmsSaved == 0);
                if (trialState == 1) {
                    setFlag(32, true);
                } else {
                    setFlag(32, false);
                }
                // When trialState is 0, entry 19 is hidden once and the row is laid out again.
                if (trialState == 0 && currentWidgets[19].getAttr(2) != 0) {
                    currentWidgets[19].setAttr(2, 0);
                    currentWidgets[3].layoutRow();
                }
                // select(-1) re-fires the handler for the current entry so focus is applied.
                currentWidgets[3].select(-1);
                return;
            }
            case 1792:
                activeIndices[7] = 1;
                currentWidgets[36].select(GameCanvas.soundLevel);
                currentWidgets[24].select(GameState.lives);
                // Shows 1 when every progressMask bit is set in progressBits.
                currentWidgets[46].select((GameState.progressBits & GameState.progressMask) == GameState.progressMask ? 1 : 0);
                currentWidgets[56].select((GameState.progressBits & 1) == 1 ? 1 : 0);
                currentWidgets[1].select(-1);
                if (!demoMode) {
                    currentWidgets[33].setAttr(2, 0);
                    return;
                }
                break;
            case 2048:
                currentWidgets[14].select(-1);
                GameCanvas.resetInput();
                return;
            case 2304:
                currentWidgets[7].select(GameCanvas.levelChoice);
                return;
            case 2560:
                currentWidgets[3].select(GameState.lives);
                return;
            case 2816: {
                int progress = GameState.unlockedLevel * 100 / 24;
                if (demoMode) {
                    progress = 100;
                }
                currentWidgets[6].setText(new StringBuffer().append("").append(progress).append("%").toString());
                // Entries beyond the unlocked group get atlas 23 and frame 14, the others atlas 12
                // + i and frame 0. For example, unlockedLevel inside group 2 unlocks entries 0 to
                // 2; unlockedLevel 23 unlocks all of them.
                activeIndices[11] = 12;
                setFlag(16, false);
                for (int i = 0; i < 8; i++) {
                    if (i > countMaskBits(GameState.unlockedLevel) && GameState.unlockedLevel != 23) {
                        currentWidgets[32 + i].setAttr(150929417, 23);
                        currentWidgets[32 + i].setAttr(65290, 14);
                    } else {
                        currentWidgets[32 + i].setAttr(150929417, 12 + i);
                        currentWidgets[32 + i].setAttr(65290, 0);
                    }
                }
                // With fewer than 7 groups unlocked, the flag-7 targets of widgets 49, 51, 53 and
                // 55 are rewritten.
                if (countMaskBits(GameState.unlockedLevel) < 7) {
                    currentWidgets[49].setSlot(7, 4);
                    currentWidgets[51].setSlot(7, 6);
                    currentWidgets[53].setSlot(7, 0);
                    currentWidgets[55].setSlot(7, 2);
                }
                // The world list starts at the group that contains saveLevel.
                currentWidgets[12].select(countMaskBits(GameState.saveLevel));
                GameState.stageIndex = 0;
                return;
            }
            case 3072:
                trialState = 2;
                GameCanvas.saveGame(true);
                currentWidgets[1].select(-1);
                return;
            case 3328:
                buildCredits();
                return;
            case 3584:
                // Link screen: the first visit sets rmsSaved and saves once.
                GameCanvas.pauseGame();
                if (GameCanvas.players[0] == null) {
                    GameCanvas.loadPlayer(0);
                }
                GameCanvas.playSound(0);
                activeIndices[14] = 2;
                if (rmsSaved == 0) {
                    rmsSaved = 1;
                    GameCanvas.saveGame(true);
                    System.out.println("RMS save");
                }
                currentWidgets[2].select(-1);
                return;
            case 3840:
                currentWidgets[1].select(-1);
                return;
            case 4096:
                // Help pages: widgets 6 to 13 (scrollX 6, scrollCount 8) are the pages and 6 is
                // shown first; widget 4's text slot depends on gameState.
                scrollIndex = 0;
                scrollCount = 8;
                Font.setForeground(16777215);
                for (int i = 0; i < stepTable.length; i++) {
                    currentWidgets[stepTable[i]].state = 1073741824;
                }
                for (int i = 1; i < scrollCount; i++) {
                    setFlag(6 + i, false);
                }
                setFlag(6, true);
                if (GameCanvas.gameState == 2) {
                    currentWidgets[4].setAttr(9, 45);
                } else {
                    currentWidgets[4].setAttr(9, 178);
                }
                if (demoMode) {
                    setFlag(20, true);
                } else {
                    setFlag(20, false);
                }
                scrollX = 6;
                scrollCredits();
                return;
            case 4608: {
                // Level briefing: the title comes from levelKind and a formatted detail line. For
                // kind 3, the time is minutes:seconds, and only a seconds value of 0 gets an
                // appended digit: 120 gives "2:00" and 125 gives "2:5".
                String[] params = new String[2];
                int fmt = 0;
                String title = GameCanvas.getString(148 + GameState.levelKind);
                switch (GameState.levelKind) {
                    case 0:
                        params[0] = new StringBuffer().append("").append(GameState.getConfig(12) * 5).toString();
                        fmt = 147;
                        break;
                    case 1: {
                        int minutes = GameState.getConfig(5);
                        params[0] = new StringBuffer().append("").append(minutes).append(" ").toString();
                        if (minutes == 1) {
                            params[0] = new StringBuffer().append(params[0]).append(GameCanvas.getString(131)).toString();
                        } else {
                            params[0] = new StringBuffer().append(params[0]).append(GameCanvas.getString(129)).toString();
                        }
                        fmt = 127;
                        break;
                    }
                    case 2:
                        if (locale == 2) {
                            params[0] = new StringBuffer().append(" ").append(GameCanvas.getString(GameState.worldIndex + 21)).append("").append(GameCanvas.getString(143)).toString();
                        } else {
                            params[0] = new StringBuffer().append("").append(GameCanvas.getString(143)).append(" ").append(GameCanvas.getString(GameState.worldIndex + 21)).toString();
                        }
                        fmt = 145;
                        break;
                    case 3: {
                        int safeTime = GameState.getConfig(15);
                        params[0] = new StringBuffer().append("").append(GameState.getConfig(12) * 5).toString();
                        params[1] = new StringBuffer().append("").append(safeTime / 60).append(":").append(safeTime % 60).toString();
                        if (safeTime % 60 == 0) {
                            params[1] = new StringBuffer().append(params[1]).append("0").toString();
                        }
                        fmt = 146;
                        break;
                    }
                    default:
                        break;
                }
                String text = GameCanvas.formatString(fmt, params);
                currentWidgets[8].setText(text);
                currentWidgets[5].setText(title);
                return;
            }
            case 4864: {
                // Uses the low 16 bits of config 13. Bits 13 and up pick a string from 153; bit 12
                // selects the layout in widget 11 with string 98 plus the low 4 bits, otherwise
                // widget 4 gets the string given by the low 10 bits.
                int encoded = GameState.getConfig(13) & 65535;
                int world = encoded >> 13;
                if (GameState.levelIndex <= 2) {
                    setFlag(7, false);
                } else {
                    currentWidgets[7].setText(GameCanvas.getString(153 + world));
                }
                if ((encoded & 4096) != 0) {
                    String name = GameCanvas.getString(98 + (encoded & 15));
                    currentWidgets[11].setText(name);
                    currentWidgets[11].state = 9;
                    setFlag(6, true);
                    return;
                }
                String name = GameCanvas.getString(encoded & 1023);
                currentWidgets[4].setText(name);
                currentWidgets[4].state = 9;
                if (GameState.levelIndex == 1 || GameState.levelIndex == 2) {
                    setWidgetAttr(4, 3, currentWidgets[7].getAttr(3) + 5);
                }
                setFlag(4, true);
                return;
            }
            case 5376: {
                // Results screen. The rank compares factor (totalScore, or stats[0] / 1000 from
                // level 44 on) with timeLimit and budget = timeLimit * 3 / 2. With timeLimit 60
                // (budget 90), factor 100 gives 27, 75 gives 28 and 50 gives 29; timed levels set
                // the budget to 0.
                Font.setForeground(16777215);
                setFlag(11, true);
                setFlag(12, true);
                activeIndices[21] = 0;
                currentWidgets[20].state = 1073741824;
                currentWidgets[14].state = 1073741824;
                currentWidgets[18].state = 1073741824;
                boolean secret = GameState.levelKind == 2;
                boolean timed = GameState.levelKind == 1;
                boolean isFinal = GameState.levelIndex == 23;
                setWidgetAttr(2, 2, 1);
                currentWidgets[2].state = 0;
                currentWidgets[19].setText(GameCanvas.getString(140));
                currentWidgets[14].setText(new StringBuffer().append("").append(GameState.stats[1]).toString());
                if (GameState.difficultyTier() == 2) {
                    setFlag(16, false);
                    if (GameState.newBest) {
                        setFlag(18, true);
                    }
                } else if ((1 << GameState.levelIndex + 1 & 0x1249249) != 0) {
                    currentWidgets[16].setText(GameCanvas.getString(196));
                    inLevel = true;
                    setFlag(9, false);
                } else {
                    currentWidgets[16].setText(GameCanvas.getString(195));
                    inLevel = false;
                    setFlag(9, true);
                }
                if (GameState.difficultyTier() == 2 || GameState.difficultyTier() == 1) {
                    inLevel = true;
                    setFlag(9, false);
                }
                if (isFinal) {
                    currentWidgets[19].setText(GameCanvas.getString(171));
                    currentWidgets[16].setText(GameCanvas.getString(-1));
                }
                setFlag(15, true);
                setWidgetAttr(15, 150929417, 21);
                currentWidgets[3].state = 0;
                Widget rankIcon = currentWidgets[10];
                Effect.remove(rankIcon.state);
                int timeLimit = GameState.getConfig(17) & 65535;
                int budgetLimit = timeLimit * 3 >> 1;
                int factor = GameState.levelIndex >= 44 ? GameState.stats[0] / 1000 : GameState.totalScore;
                if (timed) {
                    budgetLimit = 0;
                }
                int rank;
                if (budgetLimit < factor) {
                    rank = 27;
                } else if (factor >= timeLimit) {
                    rank = 28;
                } else {
                    rank = 29;
                }
                rankIcon.setAttr(65290, rank);
                int msgID;
                if (GameState.difficultyTier() != 2) {
                    if (secret) {
                        msgID = 73;
                    } else {
                        msgID = 72;
                    }
                } else {
                    msgID = 172 + (rank - 27);
                }
                currentWidgets[17].setText(GameCanvas.getString(msgID));
                if (GameState.newBest && GameState.difficultyTier() == 2) {
                    setFlag(17, false);
                } else {
                    setFlag(17, true);
                }
                // Example: 5025 ms gives 5 seconds and 2 centiseconds, shown as "00:05:02".
                int totalMs = GameState.stats[0];
                int seconds = totalMs / 1000;
                int minutes = seconds / 60;
                int remSec = seconds % 60;
                int csec = (totalMs - seconds * 1000) / 10;
                currentWidgets[13].setText(new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).append(":").append(remSec < 10 ? "0" : "").append(remSec).append(":").append(csec < 10 ? "0" : "").append(csec).toString());
                return;
            }
            case 5632: {
                // The score message depends on difficultyTier: 0 gives 162, 1 gives 164 and 2
                // gives 163.
                int rank = GameState.difficultyTier();
                int scoreMsg = 0;
                if (rank == 0) {
                    scoreMsg = 162;
                } else if (rank == 1) {
                    scoreMsg = 164;
                } else if (rank == 2) {
                    scoreMsg = 163;
                }
                currentWidgets[34].setAttr(9, scoreMsg);
                currentWidgets[6].select(-1);
                GameCanvas.dirtyFlags = -1;
                GameCanvas.resetInput();
                return;
            }
            case 5888:
                activeIndices[23] = 3;
                currentWidgets[26].select((GameState.progressBits & GameState.progressMask) == GameState.progressMask ? 1 : 0);
                currentWidgets[36].select((GameState.progressBits & 1) == 1 ? 1 : 0);
                currentWidgets[16].select(GameCanvas.soundLevel);
                currentWidgets[3].select(-1);
                GameCanvas.dirtyFlags = -1;
                GameCanvas.resetInput();
                return;
            default:
                break;
        }
    }

    /**
     * Shows only page scrollX + scrollIndex out of the scrollCount pages, placed at (-1, 13).
     */
    private static void scrollCredits() {
        for (int i = 0; i < scrollCount; i++) {
            setFlag(i + scrollX, false);
        }
        setFlag(scrollIndex + scrollX, true);
        setWidgetAttr(scrollIndex + scrollX, 2, -1);
        setWidgetAttr(scrollIndex + scrollX, 3, 13);
    }

    /**
     * Reacts to a selection change made by select. It acts only when the widget's screen is
     * current, except for 5638 (screen 22, widget 6). The listed codes and screen 14 skip
     * updateSelection.
     */
    private void handleEvent(int code) {
        if (currentScreen == this.screenId || code == 5638) {
            if (code != 2828 && code != 1828 && code != 5904 && code != 1838 && code != 5914 && code != 1848 && code != 5924
                    && code != 1816 && currentScreen != 14) {
                updateSelection();
            }
            switch (code) {
                case 1539:
                    break;
                case 1793:
                    if (currentWidgets[1].getSelectedIndex() < 4) {
                        setFlag(5, false);
                        return;
                    }
                    setFlag(5, true);
                    return;
                case 1816:
                    GameState.lives = currentWidgets[24].getSelectedIndex();
                    return;
                case 1828:
                case 5904: {
                    // The sound option is widget 36 on screen 7 and widget 16 on screen 23 (code
                    // 5904).
                    int n = 7 == currentScreen ? 36 : 16;
                    GameCanvas.soundLevel = currentWidgets[n].getSelectedIndex();
                    GameCanvas.resetInput();
                    GameCanvas.saveGame(true);
                    return;
                }
                case 2062: {
                    int sel = currentWidgets[14].getSelectedIndex();
                    // The bar width is 4 times levelConfigs[pendingValue][5]; the stats shown are
                    // those of level 44 plus the selection.
                    byte sv = GameState.levelConfigs[pendingValue][5];
                    int idx = sel + 44;
                    currentWidgets[23].setAttr(4, 4 * sv);
                    currentWidgets[16].setText(String.valueOf(GameState.readStat(idx, 0)));
                    currentWidgets[18].setText(String.valueOf(GameState.readStat(idx, 4)));
                    currentWidgets[20].setText(formatTime(GameState.readStat(idx, 1)));
                    currentWidgets[6].setText(GameCanvas.getString(21 + sel));
                    break;
                }
                case 2311:
                    GameCanvas.levelChoice = pendingValue;
                    setWidgetAttr(6, 9, pendingValue == 0 ? 109 : 110);
                    return;
                case 2825:
                    GameState.stageIndex = pendingValue;
                    setFlag(29, false);
                    setFlag(31, false);
                    // Arrows 29 and 31 appear only when the neighbouring stage's marker (widgets
                    // 17 to 19) is visible.
                    if (pendingValue == 0 && currentWidgets[18].getAttr(2) != 0 || pendingValue == 1 && currentWidgets[19].getAttr(2) != 0) {
                        setFlag(31, true);
                    }
                    if (pendingValue == 1 && currentWidgets[17].getAttr(2) != 0 || pendingValue == 2 && currentWidgets[18].getAttr(2) != 0) {
                        setFlag(29, true);
                    }
                    for (int i = 0; i < 3; i++) {
                        if (i == pendingValue) {
                            currentWidgets[13 + i].setAttr(7, 29);
                            currentWidgets[17 + i].setAttr(2, 1);
                        } else {
                            currentWidgets[13 + i].setAttr(7, 28);
                            currentWidgets[17 + i].setAttr(2, 1);
                        }
                    }
                    GameCanvas.resetInput();
                    return;
                case 2828: {
                    // A group beyond the unlocked one puts the old selection back through setAttr
                    // without firing handlers again.
                    if (pendingValue > countMaskBits(GameState.unlockedLevel)) {
                        activeWidget.setAttr(65291, pendingScreen);
                        return;
                    }
                    GameState.worldIndex = pendingValue;
                    GameState.stageIndex = 0;
                    setFlag(40 + pendingScreen, false);
                    setFlag(40 + pendingValue, true);
                    // size counts positions from the group's first level up to the next position
                    // set in mask 0x1249249. Up to three stage rows are shown.
                    int base = slotFor(GameState.worldIndex);
                    int size;
                    for (size = 1; (1 << base + size & 0x1249249) == 0; size++) {
                    }
                    for (int i = 0; i < 3; i++) {
                        setFlag(20 + i * 3, false);
                        setFlag(21 + i * 3, false);
                    }
                    for (int i = 0; i < size; i++) {
                        int raw = GameState.configValue(base + i, 6);
                        String info = new StringBuffer().append("").append(GameCanvas.getString(141 + raw)).toString();
                        currentWidgets[20 + i * 3].setText(new StringBuffer().append(GameState.worldIndex + 1).append("-").append(i + 1).toString());
                        setFlag(20 + i * 3, true);
                        currentWidgets[21 + i * 3].setText(info);
                        setFlag(21 + i * 3, true);
                        // A stage at base + i is unlocked when it does not pass unlockedLevel:
                        // colour index 28 with its marker shown; otherwise 27 with the marker
                        // hidden.
                        if (base + i <= GameState.unlockedLevel) {
                            currentWidgets[13 + i].setAttr(7, 28);
                            currentWidgets[17 + i].setAttr(2, 1);
                        } else {
                            currentWidgets[13 + i].setAttr(7, 27);
                            currentWidgets[17 + i].setAttr(2, 0);
                        }
                    }
                    // Neighbour arrows: findSlot with flags 4, 2, 8 and 1 gives the adjacent
                    // group, and each arrow is enabled when that group exists and is unlocked.
                    // Their effects are removed so the icons restart.
                    byte maxWorld = countMaskBits(GameState.unlockedLevel);
                    Widget list = currentWidgets[12];
                    Widget entry = list.getChild(list.getSelectedIndex());
                    int slot4 = entry.findSlot(4);
                    setFlag(60, slot4 >= 0 && slot4 <= maxWorld);
                    Effect.remove(currentWidgets[60].state);
                    int slot2 = entry.findSlot(2);
                    setFlag(59, slot2 >= 0 && slot2 <= maxWorld);
                    Effect.remove(currentWidgets[59].state);
                    int slot8 = entry.findSlot(8);
                    setFlag(58, slot8 >= 0 && slot8 <= maxWorld);
                    Effect.remove(currentWidgets[58].state);
                    int slot1 = entry.findSlot(1);
                    setFlag(61, slot1 >= 0 && slot1 <= maxWorld);
                    Effect.remove(currentWidgets[61].state);
                    return;
                }
                case 3073:
                    selectedIndex = pendingValue;
                    // Example: selection 2 loads level 24 + 2 * 5 = 34.
                    GameState.loadLevel(24 + selectedIndex * 5);
                    return;
                case 3586: {
                    Widget[] sw = screens[14];
                    sw[7].setAttr(262, 0);
                    sw[8].setAttr(262, 0);
                    sw[9].setAttr(2, 0);
                    sw[10].setAttr(2, 0);
                    sw[5].setAttr(262, 1);
                    int sel = activeWidget.getSelectedIndex();
                    Widget option;
                    if ((option = activeWidget.getChild(sel)).state >= 0) {
                        String url = urls[option.state];
                        if (!url.equals("") && !url.equals("no")) {
                            // Entries 0 to 2 use widget 9 as their hint and later ones widget 10;
                            // an unusable link among entries 0 to 2 disables widget 5.
                            if (sel <= 2) {
                                sw[9].setAttr(2, 1);
                            } else {
                                sw[10].setAttr(2, 1);
                            }
                        } else if (sel <= 2) {
                            sw[5].setAttr(262, 0);
                        }
                    }
                    sw[1].setAttr(65290, 18);
                    // Preview images 62 to 64: the others are dropped from imageCache and the
                    // chosen one is loaded next frame through pendingJump.
                    if (sel >= 0 && sel <= 2) {
                        for (int i = 0; i < 3; i++) {
                            if (i != sel) {
                                GameCanvas.imageCache[i + 62] = null;
                            }
                        }
                        pendingJump = sel + 62;
                        GameCanvas.closePackage();
                    }
                    GameCanvas.collectGarbage();
                    return;
                }
                case 5638:
                    screens[22][6].refreshBounds();
                    return;
                case 5891:
                    GameCanvas.resetInput();
                    return;
                default:
                    return;
            }
            return;
        }
    }

    /**
     * Example: 83456 ms gives 83 seconds, which is 1 minute and 23 seconds, plus 45 centiseconds:
     * "01:23:45".
     */
    private static String formatTime(int totalTime) {
        int totalSeconds = totalTime / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds - minutes * 60;
        int centiseconds = (totalTime - totalSeconds * 1000) / 10;
        return new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).append(":").append(seconds < 10 ? "0" : "").append(seconds).append(":").append(centiseconds < 10 ? "0" : "").append(centiseconds).toString();
    }

    /**
     * Moves past a completed level. Below level 23, an enabled widget 6 is hidden; otherwise
     * levelIndex advances and unlocks it. Then a kind-1 level with trialState 0 shows the trial
     * prompt, the start of a new group shows loading screen 11, and anything else loads the next
     * stage in place. Progress is always saved.
     */
    private static void advanceLevel() {
        if (GameState.levelIndex < 23) {
            if (currentWidgets[6].isEnabled()) {
                setFlag(6, false);
            } else {
                GameState.levelIndex++;
                if (GameState.unlockedLevel < GameState.levelIndex) {
                    GameState.unlockedLevel = (byte) GameState.levelIndex;
                    if ((1 << GameState.unlockedLevel & 0x1249249) != 0) {
                        GameState.unlockedWorld = countMaskBits(GameState.unlockedLevel);
                    }
                }
            }
            if (GameState.levelKind == 1 && trialState == 0) {
                trialState = 1;
                setFlag(6, true);
                setFlag(5, false);
                Font.setForeground(16777215);
            } else if ((1 << GameState.levelIndex & 0x1249249) != 0) {
                GameCanvas.showLoading(8, 1, 11);
            } else {
                GameState.stageIndex++;
                GameState.loadLevel(slotFor(GameState.worldIndex) + GameState.stageIndex);
                GameState.restartLevel();
            }
        } else if (currentWidgets[6].state == 10) {
            currentWidgets[19].setText(GameCanvas.getString(197));
            currentWidgets[6].state = 20;
            markAllDirty();
        } else if (currentWidgets[6].state == 20) {
            currentWidgets[6].state = 0;
            enterScreenReset(24);
        } else if (demoMode) {
            enterScreenReset(24);
        } else {
            setFlag(6, true);
            setFlag(5, false);
            currentWidgets[6].state = 10;
            demoMode = true;
        }
        GameState.saveLevel = GameState.levelIndex;
        GameCanvas.saveGame(true);
    }

    /**
     * Handles input for the active widget, with code screen << 8 plus its index. newPress tests
     * the confirm mask 263184 and backPress the mask 131072. Cases that break simply do nothing
     * further.
     */
    private static void handleKey(int event) {
        boolean newPress = GameCanvas.isTriggered(263184);
        boolean backPress = GameCanvas.isTriggered(131072);
        switch (event) {
            case 772: {
                // Language list (screen 3): confirm stores the locale, reloads strings and saves,
                // then goes back when a back link above 0 exists, otherwise to screen 1.
                boolean hasPrev = currentWidgets[0].state > 0;
                if (newPress) {
                    locale = currentWidgets[4].getSelectedIndex();
                    GameCanvas.loadStrings();
                    GameCanvas.saveGame(true);
                    if (hasPrev) {
                        returnToPrevious();
                        return;
                    }
                    enterScreenReset(1);
                    return;
                }
                if (backPress && hasPrev) {
                    returnToPrevious();
                    return;
                }
                break;
            }
            // Both confirm dialogs, screen 4 widget 2 in game and screen 17 widget 3 otherwise,
            // are handled by handleMenu.
            case 1026:
            case 4355:
                handleMenu();
                return;
            case 1280:
                // Screen 5 ignores keys until its timer has set initialized; after that it frees
                // image 44 and opens screen 6.
                if (initialized) {
                    GameCanvas.imageCache[44] = null;
                    enterScreenReset(6);
                    GameCanvas.resetInput();
                    GameCanvas.collectGarbage();
                    return;
                }
                break;
            case 1539:
                if (newPress) {
                    Effect.current = -1;
                    // Main menu: entry 0 starts play on screen 9 in demo mode, 10 before
                    // GameState.finished, and 11 after; entries 1 and 2 only set the level index
                    // and mode; 3 opens the links; 7 opens dialog type 2, whose yes stops
                    // GameCanvas.running.
                    int sel = activeWidget.getSelectedIndex();
                    if (7 == sel) {
                        startMenu(2);
                        return;
                    }
                    if (0 == sel) {
                        GameState.levelIndex = 0;
                        GameCanvas.gameMode = 0;
                        if (demoMode) {
                            enterScreen(9);
                            return;
                        }
                        if (!GameState.finished) {
                            enterScreenReset(10);
                            return;
                        }
                        enterScreenReset(11);
                        return;
                    }
                    if (1 == sel) {
                        GameState.levelIndex = 44;
                        GameCanvas.gameMode = 2;
                        return;
                    }
                    if (2 == sel && trialState > 0) {
                        GameCanvas.levelChoice = 0;
                        GameState.levelIndex = 24;
                        return;
                    }
                    if (3 == sel) {
                        screens[14][2].select(pendingMenu);
                        GameCanvas.showLoading(16, 1, 14);
                        return;
                    }
                }
                break;
            case 1793:
                if (backPress) {
                    returnToPrevious();
                } else if (newPress) {
                    if (5 == activeWidget.getSelectedIndex()) {
                        startMenu(5);
                    }
                } else if (GameCanvas.isTriggered(516) || GameCanvas.isTriggered(2049)) {
                    int sel = activeWidget.getSelectedIndex();
                    if (1 == sel) {
                        if (currentWidgets[36].getSelectedIndex() == 0) {
                            GameCanvas.soundLevel = 0;
                        } else {
                            GameCanvas.soundLevel = 1;
                        }
                    } else if (2 == sel) {
                        if (currentWidgets[46].getSelectedIndex() == 0) {
                            // Clears every progress bit except bit 0; the other choice sets the
                            // whole progressMask.
                            GameState.progressBits &= 1;
                            GameCanvas.hintsEnabled = true;
                            GameState.gameCompleted = false;
                        } else {
                            GameCanvas.hintsEnabled = false;
                            GameState.gameCompleted = true;
                            GameState.progressBits |= GameState.progressMask;
                        }
                    } else if (3 == sel) {
                        if (currentWidgets[56].getSelectedIndex() == 0) {
                            GameState.tutorialPending = true;
                            GameState.progressBits &= ~1;
                        } else {
                            GameState.tutorialPending = false;
                            GameState.progressBits |= 1;
                        }
                    }
                    GameCanvas.saveGame(true);
                }
                GameCanvas.resetInput();
                return;
            case 2062:
                if (newPress) {
                    GameState.loadLevel(44 + currentWidgets[14].getSelectedIndex());
                    if (demoMode) {
                        enterScreen(9);
                        return;
                    }
                    // Passes 256 << roundIndex to showLoading.
                    GameCanvas.showLoading(256 << GameState.roundIndex, 2, 18);
                    return;
                }
                if (backPress) {
                    enterScreenReset(6);
                    screens[6][3].select(1);
                    return;
                }
                break;
            case 2311:
                if (newPress) {
                    if (0 == GameState.difficultyTier()) {
                        enterScreenReset(11);
                        return;
                    }
                    GameCanvas.showLoading(256 << GameState.roundIndex, 2, 18);
                    return;
                }
                if (backPress) {
                    if (GameState.difficultyTier() == 2) {
                        returnToPrevious();
                        return;
                    }
                    enterScreenReset(6);
                    return;
                }
                break;
            case 2563:
                if (newPress) {
                    enterScreenReset(11);
                    GameState.lives = currentWidgets[3].getSelectedIndex();
                    GameState.finished = true;
                    GameCanvas.saveGame(true);
                    return;
                }
                if (backPress) {
                    enterScreenReset(6);
                    return;
                }
                break;
            case 2825:
                if (newPress) {
                    GameState.loadLevel(slotFor(GameState.worldIndex) + GameState.stageIndex);
                    GameCanvas.showLoading(256 << GameState.roundIndex, 2, 18);
                    GameCanvas.resetInput();
                    return;
                }
                if (backPress) {
                    setFlag(48, true);
                    setFlag(16, false);
                    activeIndices[11] = 12;
                    for (int i = 0; i < 3; i++) {
                        currentWidgets[13 + i].setAttr(7, 28);
                    }
                }
                break;
            case 2828:
                if (newPress) {
                    // Confirming a group at or past the unlocked one (outside demo mode) loads the
                    // unlocked stage directly; otherwise it opens the stage list by making widget
                    // 9 active.
                    if (GameState.worldIndex >= countMaskBits(GameState.unlockedLevel) && !demoMode) {
                        GameState.loadLevel(slotFor(GameState.worldIndex) + findBit(GameState.unlockedLevel));
                        GameCanvas.showLoading(256 << GameState.roundIndex, 2, 18);
                        return;
                    }
                    setFlag(48, false);
                    setFlag(16, true);
                    activeIndices[11] = 9;
                    currentWidgets[13].setAttr(7, 29);
                    currentWidgets[17].setAttr(2, 1);
                    currentWidgets[9].select(0);
                    currentWidgets[9].refreshBounds();
                    return;
                }
                if (backPress) {
                    enterScreenReset(demoMode ? 9 : 6);
                    return;
                }
                break;
            case 3073:
                if (newPress) {
                    GameCanvas.showLoading(256 << GameState.roundIndex, 2, 18);
                    return;
                }
                if (backPress) {
                    returnToPrevious();
                    return;
                }
                break;
            case 3328:
                if (!newPress && backPress) {
                    clearCredits();
                    returnToPrevious();
                    return;
                }
                break;
            case 3586:
                if (newPress) {
                    String urlStr = "";
                    int sel;
                    // Entry 3 takes its link from list widget 27's selected entry; the others use
                    // the index held in the entry's state.
                    if ((sel = activeWidget.getSelectedIndex()) != 3) {
                        urlStr = urls[activeWidget.getChild(sel).state];
                    } else if (sel == 3) {
                        int listSel = currentWidgets[27].getSelectedIndex();
                        urlStr = urls[currentWidgets[27].getChild(listSel).state];
                    }
                    if (!urlStr.equals("") && !urlStr.equals("no")) {
                        GameCanvas.playSound(4);
                        try {
                            GameCanvas.urlState = 0;
                            // The link is handed to GloftMTOS and confirmed through dialog 13,
                            // whose yes stops running with openUrlOnDestroy set.
                            GloftMTOS.url = urlStr;
                            startMenu(13);
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    }
                    break;
                }
                if (backPress) {
                    GameCanvas.showLoading(8, 1, 6);
                    return;
                }
                break;
            case 3841:
                if (backPress) {
                    returnToPrevious();
                    screens[6][3].select(5);
                    return;
                }
                if (newPress && 1 == activeWidget.getSelectedIndex()) {
                    GameState.tutorialPending = true;
                    GameState.isReplay = true;
                    GameState.loadLevel(0);
                    GameCanvas.showLoading(256 << GameState.roundIndex, 2, 18);
                    return;
                }
                break;
            case 4096:
                if (newPress) {
                    // Pages cycle, e.g. index 7 of 8 wraps to 0; page 2 is skipped outside demo
                    // mode.
                    scrollIndex = (scrollIndex + 1) % scrollCount;
                    if (!demoMode && scrollIndex == 2) {
                        scrollIndex = 3;
                    }
                    scrollCredits();
                    return;
                }
                if (backPress) {
                    returnToPrevious();
                    return;
                }
                break;
            case 4608:
                if (GameCanvas.isTriggered(1040)) {
                    // Setting currentScreen to -1 makes renderFrame enter targetScreen again on
                    // the next frame.
                    currentScreen = -1;
                    return;
                }
                break;
            case 4864:
                if (GameCanvas.isTriggered(1040)) {
                    setFlag(4, false);
                    setFlag(6, false);
                }
                break;
            case 5376:
                // Back on the results screen (tier 0, inLevel false) skips ahead: it unlocks the
                // next level as advanceLevel does, loads the next stage, saves and shows loading
                // screen 11.
                if (!inLevel && backPress && GameState.difficultyTier() == 0) {
                    GameState.levelIndex++;
                    if (GameState.unlockedLevel < GameState.levelIndex) {
                        GameState.unlockedLevel = (byte) GameState.levelIndex;
                        if ((1 << GameState.unlockedLevel & 0x1249249) != 0) {
                            GameState.unlockedWorld = countMaskBits(GameState.unlockedLevel);
                        }
                    }
                    GameState.stageIndex++;
                    loadStage(GameState.worldIndex, GameState.stageIndex);
                    GameState.saveLevel = GameState.levelIndex;
                    GameCanvas.saveGame(true);
                    GameCanvas.showLoading(8, 1, 11);
                }
                if (newPress) {
                    GameCanvas.collectGarbage();
                    if (GameState.difficultyTier() == 0) {
                        advanceLevel();
                        return;
                    }
                    if (GameState.difficultyTier() == 2) {
                        GameCanvas.showLoading(8, 1, 8);
                        return;
                    }
                }
                break;
            case 5638:
                if (newPress) {
                    // Pause menu (screen 22): entry 0 resumes through reloadState; entries 3 to 6
                    // open dialogs, where entry 4 picks type 8 plus difficultyTier.
                    int sel = currentWidgets[6].getSelectedIndex();
                    if (0 == sel) {
                        GameState.reloadState();
                        return;
                    }
                    if (5 == sel) {
                        startMenu(1);
                        return;
                    }
                    if (6 == sel) {
                        startMenu(2);
                        return;
                    }
                    if (3 == sel) {
                        startMenu(6);
                        return;
                    }
                    if (4 == sel) {
                        startMenu(8 + GameState.difficultyTier());
                        return;
                    }
                    break;
                }
                if (backPress) {
                    GameState.reloadState();
                    return;
                }
                break;
            case 5891: {
                if (backPress) {
                    returnToPrevious();
                    return;
                }
                if (!GameCanvas.isTriggered(516) && !GameCanvas.isTriggered(2049)) {
                    break;
                }
                int sel = activeWidget.getSelectedIndex();
                if (2 == sel) {
                    if (currentWidgets[36].getSelectedIndex() == 0) {
                        GameState.tutorialPending = true;
                        // Subtracting progressBits & 1 clears bit 0.
                        GameState.progressBits -= GameState.progressBits & 1;
                    } else {
                        GameState.tutorialPending = false;
                        GameState.progressBits |= 1;
                    }
                } else if (1 == sel) {
                    if (currentWidgets[26].getSelectedIndex() == 0) {
                        GameState.progressBits &= 1;
                        GameCanvas.hintsEnabled = true;
                        GameState.gameCompleted = false;
                    } else {
                        GameCanvas.hintsEnabled = false;
                        GameState.gameCompleted = true;
                        GameState.progressBits |= GameState.progressMask;
                    }
                }
                GameCanvas.resetInput();
                GameCanvas.saveGame(true);
                return;
            }
            case 6144:
                if (newPress) {
                    if (urlsLoaded) {
                        GameCanvas.showLoading(16, 1, 14);
                        return;
                    }
                    GameCanvas.showLoading(8, 1, 6);
                    return;
                }
                if (backPress) {
                    GameCanvas.showLoading(8, 1, 6);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Custom drawing keyed by cfgCode. Anchor 3 is Graphics.HCENTER | VCENTER at (64, 80), the
     * centre of the 128x160 area; anchor 20 is TOP | LEFT.
     */
    private static void drawCustom(int event) {
        switch (event) {
            case 1:
                GameCanvas.graphics.drawImage(GameCanvas.imageCache[43], 64, 80, 3);
                return;
            case 512:
            case 768:
            case 1024:
            case 1536:
            case 1792:
            case 2048:
            case 2304:
            case 2560:
            case 3072:
            case 3840:
            case 4096:
            case 4353:
            case 5376:
            case 5633:
            case 5889:
                // These screens share the drawn background.
                drawBackground();
                return;
            case 1281:
                GameCanvas.graphics.drawImage(GameCanvas.imageCache[44], 64, 80, 3);
                return;
            case 3333:
                drawCredits();
                return;
            case 4874: {
                // Draws a 10x10 icon from image 39 plus the low 4 bits of config 13, at the
                // widget's absolute position.
                int idx = GameState.getConfig(13) & 15;
                GameCanvas.graphics.setClip(activeWidget.absoluteAttr(2), activeWidget.absoluteAttr(3), 10, 10);
                GameCanvas.graphics.drawImage(GameCanvas.imageCache[idx + 39], activeWidget.absoluteAttr(2), activeWidget.absoluteAttr(3), 20);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs when a timer wraps, with the timer's cfgCode.
     */
    private static void handleTimerEnd(int code) {
        switch (code) {
            case 2: {
                GameCanvas.runSteps(4);
                // The device locale is tried only while locale is 6; for example, "fr-FR" gives
                // "FR", which matches index 1. If still unset, language screen 3 opens with no
                // back link; otherwise screen 1.
                String lang = System.getProperty("microedition.locale");
                if (locale == 6 && lang != null && lang.length() >= 2) {
                    String prefix = lang.substring(0, 2).toUpperCase();
                    for (byte i = 0; i < localeCodes.length; i++) {
                        if (prefix.equals(localeCodes[i])) {
                            locale = i;
                            GameCanvas.loadStrings();
                            GameCanvas.saveGame(true);
                            break;
                        }
                    }
                }
                if (locale == 6) {
                    enterScreenReset(3);
                    return;
                }
                GameCanvas.loadStrings();
                enterScreen(1);
                return;
            }
            case 258:
                startMenu(0);
                GameCanvas.showLoading(8, 1, 4);
                return;
            case 514:
                // Loading finished: switch to the queued game state and screen. Game state 1 gets
                // screen 6 as its back link.
                GameCanvas.setGameState(GameCanvas.loadNextGameState);
                enterScreenReset(GameCanvas.loadNextScreen);
                if (GameCanvas.loadNextGameState == 1) {
                    screens[targetScreen][0].state = 6;
                    return;
                }
                break;
            case 1282:
                initialized = true;
                // Inverts the enabled bit each cycle, so widget 3 blinks; the same pattern follows
                // for the other codes.
                setFlag(3, !currentWidgets[3].isEnabled());
                return;
            case 4615:
                setFlag(6, !currentWidgets[6].isEnabled());
                return;
            case 4873:
                setFlag(5, !currentWidgets[5].isEnabled());
                return;
            case 5129:
                setFlag(5, !currentWidgets[5].isEnabled());
                return;
            case 5379:
                // activeWidget is the timer itself (tickTimer set it), so clearing its running
                // field stops it.
                activeWidget.setAttr(2, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Runs on each tick before the counter changes; pendingValue holds the counter.
     */
    private static void handleTimerTick(int code) {
        switch (code) {
            case 2:
                if (pendingValue == 1) {
                    GameCanvas.runSteps(2);
                    return;
                }
                break;
            case 258:
                // At half the limit of timer 2, widget 1 switches to text slot 67.
                if (pendingValue >= currentWidgets[2].getAttr(150929411) / 2) {
                    currentWidgets[1].setAttr(9, 67);
                    return;
                }
                break;
            case 514: {
                Widget bar = currentWidgets[2];
                // Loading progress. With imageLoadCount 4 the divisor is 15: step 3 gives 25 px
                // and 20 percent, step 71 gives done 11, 93 px and 73 percent, and step 75 gives
                // done 15, the full 128 px.
                int step = GameCanvas.loadStep(GameCanvas.loadTargetState, pendingValue);
                bar.state = step;
                int done = step;
                if (step >= 71) {
                    // Steps from 71 up map past the base levels; step 6..70 counts as all base
                    // levels done.
                    done = 6 + GameCanvas.imageLoadCount + done - 71 + 1;
                } else if (done > 5) {
                    done = 6 + GameCanvas.loadedCount;
                }
                int divisor = 11 + GameCanvas.imageLoadCount;
                int barWidth = done * 128 / divisor;
                currentWidgets[3].setAttr(4, barWidth);
                int percent = done * 100 / divisor;
                currentWidgets[1].setText(new StringBuffer().append(GameCanvas.getString(6)).append("  ").append(percent).append('%').toString());
                markAllDirty();
                return;
            }
            case 3593:
                // Visible on 4 of every 6 ticks (frameTick % 6 from 0 to 3).
                setFlag(7, GameCanvas.frameTick % 6 <= 3);
                return;
            case 3594:
                setFlag(8, GameCanvas.frameTick % 6 <= 3);
            case 5378:
                return;
            case 4615:
            case 4873:
            case 5129:
                // Sets endReached one tick before the timer's limit.
                if (activeWidget.state == activeWidget.getAttr(150929411) - 1) {
                    GameState.endReached = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens confirm dialog type. In game (gameState 1) it uses screen 4: title widget 1, list
     * widget 2, and widget 3 whose attrs[9] gets menuTable[base]. Otherwise it uses screen 17:
     * title widget 9, list widget 3, and widget 2 whose x becomes -176 in game mode 1, else 0.
     * Example: type 5 reads menuTable[15..17] and starts on entry 1.
     */
    public static void startMenu(int type) {
        boolean inGame = GameCanvas.gameState == 1;
        int menuW = inGame ? 1025 : 4361;
        int base = 3 * type;
        setScreenAttr(menuW, 9, menuTable[base + 1]);
        Widget w = getMenuWidget();
        // Clearing menuWidget keeps updateSelection from touching an effect during the default
        // select.
        menuWidget = null;
        w.select(menuTable[base + 2]);
        int elemW;
        int attr;
        int val;
        if (inGame) {
            elemW = 1027;
            attr = 9;
            val = menuTable[base];
        } else {
            if (GameCanvas.gameMode == 1) {
                setScreenAttr(4362, 9, menuTable[base + 1]);
                setScreenAttr(4360, 9, type == 7 ? 125 : 132);
            }
            boolean help = type == 3;
            Widget elem = screens[17][11];
            elem.setAttr(150929417, 21);
            // Help (type 3) moves widgets 11 and 7 to y 43 and 76; other types park them at y
            // 1000.
            elem.setAttr(3, help ? 43 : 1000);
            screens[17][7].setAttr(3, help ? 76 : 1000);
            elemW = 4354;
            attr = 2;
            val = GameCanvas.gameMode == 1 ? -176 : 0;
        }
        setScreenAttr(elemW, attr, val);
        // enterScreen stores the current screen as the back link that a no answer returns to.
        enterScreen(inGame ? 4 : 17);
        menuType = type;
    }

    public static Widget getMenuWidget() {
        boolean inGame = GameCanvas.gameState == 1;
        int screen = inGame ? 4 : 17;
        int idx = inGame ? 2 : 3;
        return screens[screen][idx];
    }

    // confirm dialog: selection 0 is "yes"
    private static void handleMenu() {
        // Branches on menuType. Type 7 has no return here, so it falls through the remaining
        // tests, none of which match 7.
        if (GameCanvas.isTriggered(263184)) {
            int sel = getMenuWidget().getSelectedIndex();
            if (0 == sel) {
                GameCanvas.selection = 0;
            }
            if (7 == menuType) {
                if (0 == sel) {
                    GameState.restartLevel();
                } else {
                    GameCanvas.showLoading(8, 1, 6);
                }
            }
            if (1 == menuType) {
                if (0 == sel) {
                    GameCanvas.showLoading(8, 1, 6);
                    getTargetWidget(0).state = 0;
                    return;
                }
                returnToPrevious();
                return;
            }
            if (2 == menuType) {
                if (0 == sel) {
                    GameCanvas.running = false;
                    return;
                }
                returnToPrevious();
                return;
            }
            if (3 == menuType) {
                if (0 == sel) {
                    GameState.restartLevel();
                    return;
                }
                if (GameState.difficultyTier() == 2) {
                    GameState.enterStage(21);
                    return;
                }
                if (GameState.difficultyTier() == 0) {
                    GameCanvas.showLoading(8, 1, 11);
                    return;
                }
                if (GameState.difficultyTier() == 1) {
                    GameCanvas.showLoading(8, 1, 12);
                    return;
                }
            } else {
                if (6 == menuType) {
                    if (0 == sel) {
                        GameState.restartLevel();
                        GameCanvas.saveGame(false);
                        return;
                    }
                    returnToPrevious();
                    return;
                }
                if (11 == menuType) {
                    if (0 == sel) {
                        GameState.restartLevel();
                        GameState.restartPending = true;
                        GameCanvas.saveGame(false);
                    } else {
                        GameState.reloadState();
                    }
                    // Setting currentScreen to 0 forces renderFrame to re-enter targetScreen
                    // unless that is 0.
                    currentScreen = 0;
                    return;
                }
                if (menuType == 0) {
                    GameCanvas.soundLevel = sel == 0 ? 1 : 0;
                    if (sel == 0) {
                        GameCanvas.playSound(0);
                    }
                    enterScreenReset(5);
                    return;
                }
                if (menuType == 4) {
                    if (0 == sel) {
                        GameState.tutorialPending = true;
                        GameState.progressBits -= GameState.progressBits & 1;
                    } else {
                        GameState.tutorialPending = false;
                        GameState.progressBits |= 1;
                    }
                    GameCanvas.saveGame(true);
                    GameCanvas.gameMode = 0;
                    GameCanvas.setGameState(2);
                    GameCanvas.stageCode = 1;
                    GameCanvas.dirtyFlags = -1;
                    return;
                }
                if (menuType == 5) {
                    if (0 == sel) {
                        GameCanvas.savedProgress = 0;
                        GameCanvas.levelChoice = 0;
                        GameCanvas.soundLevel = 0;
                        GameCanvas.saveGame(true);
                        GameCanvas.resetRecordStore();
                    }
                    returnToPrevious();
                    return;
                }
                if (menuType == 8) {
                    if (0 == sel) {
                        GameCanvas.showLoading(8, 1, 11);
                        getTargetWidget(0).state = 2;
                        return;
                    }
                    returnToPrevious();
                    return;
                }
                if (menuType == 10) {
                    if (0 == sel) {
                        GameCanvas.showLoading(8, 1, 8);
                        return;
                    }
                    returnToPrevious();
                    return;
                }
                if (menuType == 12) {
                    if (0 == sel) {
                        GameState.scriptPos = GameState.scriptBytes.length;
                        GameState.stopScript();
                        GameState.scriptDone = true;
                    }
                    GameState.reloadState();
                    return;
                }
                if (menuType == 9) {
                    if (0 == sel) {
                        GameCanvas.showLoading(8, 1, 12);
                        return;
                    }
                    returnToPrevious();
                    return;
                }
                if (13 == menuType) {
                    if (0 == sel) {
                        GloftMTOS.openUrlOnDestroy = true;
                        GameCanvas.running = false;
                        return;
                    }
                    GloftMTOS.openUrlOnDestroy = false;
                    GloftMTOS.url = "";
                    GameCanvas.running = true;
                    returnToPrevious();
                }
            }
        }
    }

    /**
     * Builds the credits buffer with a height that is a multiple of 10; widget height 85 gives 10
     * * (8 + 1) + 10 = 100, i.e. 10 rows. h / 10 / 2 = 5 leading separators are prepended, so the
     * list begins with blank rows.
     */
    private static void buildCredits() {
        Widget w = screens[13][5];
        int width = w.getAttr(4);
        int h = 10 * (w.getAttr(5) / 10 + 1) + 10;
        offscreenImage = Image.createImage(width, h);
        offscreenGraphics = offscreenImage.getGraphics();
        scrollOffset = 0;
        int padLines = h / 10 / 2;
        short start = GameCanvas.stringOffsets[36];
        short end = GameCanvas.stringOffsets[37];
        byte[] nameBuf = new byte[end - start + padLines];
        for (int i = 0; i < padLines; i++) {
            nameBuf[i] = 94;
        }
        System.arraycopy(GameCanvas.stringData, start, nameBuf, padLines, end - start);
        creditCount = 0;
        // creditCount counts the '^' separators. Text before each '^' becomes one entry; empty
        // segments stay null, and text after the last '^' is not kept.
        for (int i = 0; i < nameBuf.length; i++) {
            if (nameBuf[i] == 94) {
                creditCount++;
            }
        }
        creditLines = new byte[creditCount][];
        byte[] lineBuf = new byte[48];
        int lineStart = 0;
        int lineLen = 0;
        int idx = 0;
        // split on '^'; a line opened with '~' gets a closing '~' carried over
        for (int i = 0; i < nameBuf.length; i++) {
            int startTilde = 0;
            if (nameBuf[i] == 94) {
                if (lineLen > 0) {
                    if (lineBuf[0] == 126 && lineBuf[lineLen - 1] != 126) {
                        lineBuf[lineLen] = 126;
                        lineLen++;
                        startTilde = 1;
                    }
                    creditLines[idx] = new byte[lineLen];
                    System.arraycopy(lineBuf, 0, creditLines[idx], 0, lineLen);
                }
                idx++;
                lineLen = startTilde != 0 ? 2 : 0;
                lineStart = i + 1 - lineLen;
            } else {
                lineBuf[i - lineStart] = nameBuf[i];
                lineLen++;
            }
        }
        offscreenGraphics.setColor(11752873);
        offscreenGraphics.setClip(0, 0, width, h);
        offscreenGraphics.fillRect(0, 0, width, h);
        // Pre-renders the first lines that fit; creditIndex marks the last line rendered.
        int visible = Math.min(creditCount, h / 10);
        Graphics save = Font.textGraphics;
        Font.textGraphics = offscreenGraphics;
        int y = 0;
        creditIndex = visible - 1;
        for (int i = 0; i < visible; i++) {
            Font.setStyle(512);
            Font.drawText(creditLines[i], -1, width >> 1, y);
            y += 10;
        }
        Font.textGraphics = save;
    }

    private static void clearCredits() {
        offscreenGraphics = null;
        offscreenImage = null;
        creditLines = null;
    }

    /**
     * Treats the buffer as a circular strip of h rows, drawing it in two pieces from scrollOffset,
     * then scrolls one pixel. Crossing a 10-pixel boundary repaints the row that just scrolled out
     * with the next line, wrapping creditIndex. Example with h 100: going from 9 to 10 gives steps
     * 0 and 1, so row (10 - 10 + 100) % 100 = 0 gets the next line.
     */
    private static void drawCredits() {
        Widget w = screens[13][5];
        int y = w.getAttr(3);
        int x = w.getAttr(2);
        int width = w.getAttr(4);
        int height = w.getAttr(5);
        int h = (height / 10 + 1) * 10 + 10;
        int limit = h / 10;
        int topH = Math.min(h - scrollOffset, height);
        GameCanvas.graphics.setClip(x, y, width, topH);
        GameCanvas.graphics.drawImage(offscreenImage, x, y - scrollOffset, 0);
        GameCanvas.graphics.setClip(x, y + h - scrollOffset, width, height - topH);
        GameCanvas.graphics.drawImage(offscreenImage, x, y + h - scrollOffset, 0);
        int prevStep = scrollOffset / 10;
        scrollOffset++;
        int nowStep = scrollOffset / 10;
        if ((prevStep + 1) % limit == nowStep % limit) {
            int lineY = (scrollOffset - 10 + h) % h;
            creditIndex++;
            creditIndex %= creditCount;
            offscreenGraphics.setClip(0, lineY, width, 10);
            offscreenGraphics.fillRect(0, lineY, width, 10);
            Font.setStyle(512);
            Graphics save = Font.textGraphics;
            Font.textGraphics = offscreenGraphics;
            Font.drawText(creditLines[creditIndex], -1, width >> 1, lineY);
            Font.textGraphics = save;
        }
        scrollOffset %= h;
        // activeWidget is the credits widget (drawWidget set it before drawCustom), so
        // refreshBounds keeps it dirty for the next frame.
        activeWidget.refreshBounds();
    }
}
