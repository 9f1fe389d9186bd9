import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the game through its own MIDlet in MicroEmulator, headless and in this JVM, from the
 * built JAR (system property game.jar), under the emulator's MIDlet class loader, so the game
 * reads its resources the way the JAR serves them. Keys go in through the host's display, and
 * the game's static state is read by reflection through the MIDlet's class loader.
 */
final class GameHost {
    static final int RIGHT = -4, UP = -1, LEFT = -3, DOWN = -2, FIRE = -5, STAR = 42, POUND = 35;
    static final int SOFT_RIGHT = -7, SOFT_LEFT = -6;

    final Common common;
    final ClassLoader loader;
    final Object midlet;

    private GameHost(Common common, Object midlet) {
        this.common = common;
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
    }

    /** A fresh start with an empty record store. */
    static GameHost start() throws Exception {
        return start(null);
    }

    /** A fresh start of the MIDlet that keeps the record store of an earlier run, as a phone does. */
    static GameHost start(GameHost previous) throws Exception {
        if (previous != null) {
            previous.stop();
        }
        Headless headless = new Headless();
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common common = (Common) f.get(headless);
        List<String> params = new ArrayList<String>();
        params.add("--rms");
        params.add("memory");
        params.add(System.getProperty("game.jar", "target/gloftmtos.jar"));
        common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (previous != null) {
            RecordStoreManager rms = previous.common.getRecordStoreManager();
            common.setRecordStoreManager(rms);
        }
        common.initMIDlet(true);
        Object midlet = null;
        for (int i = 0; i < 200 && midlet == null; i++) {
            Thread.sleep(25);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        if (midlet == null) {
            throw new IllegalStateException("the MIDlet did not start");
        }
        return new GameHost(common, midlet);
    }

    /** Ends the game's loop, as the game's own exit does, and waits for the MIDlet to go. */
    void stop() throws Exception {
        set("GameCanvas", "running", Boolean.FALSE);
        Thread.sleep(200);
    }

    Class<?> cls(String name) {
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    Object get(String cls, String field) {
        try {
            Field f = cls(cls).getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new IllegalArgumentException(cls + "." + field, e);
        }
    }

    int i(String cls, String field) {
        return ((Number) get(cls, field)).intValue();
    }

    boolean b(String cls, String field) {
        return ((Boolean) get(cls, field)).booleanValue();
    }

    void set(String cls, String field, Object value) {
        try {
            Field f = cls(cls).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new IllegalArgumentException(cls + "." + field, e);
        }
    }

    Object call(String cls, String method, Object... args) {
        try {
            for (Method m : cls(cls).getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(cls + "." + method, e);
        }
        throw new IllegalArgumentException(cls + "." + method);
    }

    int screen() {
        return i("Widget", "currentScreen");
    }

    int frame() {
        return i("GameCanvas", "frameTick");
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) midlet).getDisplayAccess();
    }

    /** Waits until the game has run n more frames. */
    void frames(int n) throws InterruptedException {
        int until = frame() + n;
        long deadline = System.currentTimeMillis() + 2000L + n * 200L;
        while (frame() < until) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the game stopped running frames");
            }
            Thread.sleep(5);
        }
    }

    void press(int key) {
        display().keyPressed(key);
    }

    void release(int key) {
        display().keyReleased(key);
    }

    /** One press and release, as a player taps a key. */
    void tap(int key) throws InterruptedException {
        press(key);
        frames(2);
        release(key);
        frames(2);
    }

    /** Holds a key down for the given number of frames. */
    void hold(int key, int n) throws InterruptedException {
        press(key);
        frames(n);
        release(key);
        frames(2);
    }

    /** Taps the keys of a digit code such as "#473". */
    void type(String keys) throws InterruptedException {
        for (char c : keys.toCharArray()) {
            tap(c);
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** Waits for a condition while the game runs; fails with the message after the timeout. */
    void waitFor(String what, long millis, Check check) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + screen() + ", gameState "
                        + i("GameCanvas", "gameState") + ", level state " + i("GameState", "gameState") + ")");
            }
            Thread.sleep(10);
        }
    }

    /**
     * From the game's start to its main menu as a player gets there: Confirm answers the language
     * screen and the sound question (its default answer), and a key leaves the title.
     */
    void toMainMenu() throws Exception {
        long deadline = System.currentTimeMillis() + 60000L;
        while (screen() != 6 || i("Widget", "targetScreen") != 6) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the main menu was not reached (screen " + screen() + ")");
            }
            int s = screen();
            if (i("GameCanvas", "gameState") == 1 && i("Widget", "targetScreen") == s
                    && (s == 3 || s == 4 || s == 5 && b("Widget", "initialized"))) {
                tap(FIRE);
            }
            Thread.sleep(20);
        }
    }

    /** The attributes of a widget of a loaded screen. */
    short[] attrs(int screen, int widget) throws Exception {
        Object w = ((Object[][]) get("Widget", "screens"))[screen][widget];
        return (short[]) w.getClass().getDeclaredField("attrs").get(w);
    }

    /** The runtime text a widget shows. */
    String text(int screen, int widget) throws Exception {
        return new String(((byte[][]) get("Widget", "texts"))[attrs(screen, widget)[9]], "ISO-8859-1");
    }

    /** A record of the game's store "METEOS", as saved. */
    byte[] record(int id) throws Exception {
        frames(1);
        javax.microedition.rms.RecordStore rs = common.getRecordStoreManager().openRecordStore("METEOS", false);
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Confirms a dialog whose answer ends the game, and waits for the MIDlet to be destroyed. */
    void confirmEnd() throws Exception {
        press(FIRE);
        waitFor("the MIDlet to be destroyed", 3000, new Check() {
            public boolean ok() {
                return !b("GameCanvas", "running") && MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
    }

    /** The selected row of the current screen's list. */
    int selected() {
        Object[][] screens = (Object[][]) get("Widget", "screens");
        byte[] active = (byte[]) get("Widget", "activeIndices");
        Object list = screens[screen()][active[screen()]];
        try {
            Field f = list.getClass().getDeclaredField("attrs");
            return ((short[]) f.get(list))[11] & 0xff;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Moves the current screen's list to the row with the given key, then confirms it. */
    void choose(int row, int key) throws Exception {
        move(row, key);
        tap(FIRE);
    }

    /** Moves the current screen's list to the row with the given key. */
    void move(int row, int key) throws Exception {
        for (int n = 0; selected() != row; n++) {
            if (n > 12) {
                throw new AssertionError("row " + row + " not reached on screen " + screen());
            }
            tap(key);
        }
    }

    void choose(int row) throws Exception {
        choose(row, DOWN);
    }

    /** Main menu, Story, the difficulty (its default) the first time, to the world map. */
    void toMap() throws Exception {
        toMap(1);
    }

    /** Main menu, Story, the difficulty given (0 easy, 1 normal, 2 hard) the first time, to the world map. */
    void toMap(int difficulty) throws Exception {
        choose(0);
        waitFor("the difficulty or the map", 3000, new Check() {
            public boolean ok() {
                return screen() == 10 || screen() == 11;
            }
        });
        if (screen() == 10) {
            choose(difficulty, difficulty < selected() ? UP : DOWN);
        }
        waitScreen(11, 3000);
    }

    /**
     * From a level being loaded to play, as a player gets there: the tutorial offer answered No,
     * the intro, briefing and tip cards confirmed.
     */
    void intoPlay() throws Exception {
        long deadline = System.currentTimeMillis() + 60000L;
        while (i("GameCanvas", "gameState") != 2 || i("GameState", "gameState") != 4) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("play did not start (screen " + screen() + ")");
            }
            int timer = i("GameState", "menuTimer");
            if (i("GameCanvas", "gameState") == 2 && i("GameState", "gameState") == 2) {
                if (screen() == 17 && i("Widget", "menuType") == 4) {
                    choose(1);
                } else if (timer == 119 || timer >= 372) {
                    tap(FIRE);
                }
            }
            Thread.sleep(20);
        }
    }

    /** The colour of the gem resting on the floor at a cell, or -1 for none, a wall or a moving gem. */
    private int colourAt(Object[][] grid, Object floor, Object[] states, int row, int col) throws Exception {
        if (row < 0 || row > 11 || col < 0 || col >= grid[0].length || grid[row][col] == null) {
            return -1;
        }
        Object gem = grid[row][col];
        Class<?> c = gem.getClass();
        int flags = c.getField("flags").getInt(gem);
        if ((flags & 0x3000000) != 0 || states[c.getField("groupIndex").getInt(gem)] != floor
                || c.getField("offsetX").getInt(gem) != 0 || c.getField("offsetY").getInt(gem) != 0) {
            return -1;
        }
        return flags & 0xff;
    }

    private static boolean run(int[][] b, int row, int col) {
        int v = b[row][col];
        if (v < 0) {
            return false;
        }
        int h = 1;
        for (int x = col - 1; x >= 0 && b[row][x] == v; x--) {
            h++;
        }
        for (int x = col + 1; x < b[row].length && b[row][x] == v; x++) {
            h++;
        }
        int w = 1;
        for (int y = row - 1; y >= 0 && b[y][col] == v; y--) {
            w++;
        }
        for (int y = row + 1; y < 12 && b[y][col] == v; y++) {
            w++;
        }
        return h >= 3 || w >= 3;
    }

    /**
     * A player's move: finds two neighbouring gems on the floor whose swap lines up three of one
     * colour (preferring the colour given, or any with -1), moves the cursor there, grabs the
     * first and swaps it. Returns false when the board offers no such swap.
     */
    boolean swapForMatch(int colour) throws Exception {
        Object[][] grid = (Object[][]) get("Gem", "grid");
        Object floor = get("GameState", "floorGrid");
        Object[] states = (Object[]) get("GameState", "states");
        if (grid == null || floor == null) {
            return false;
        }
        int cols = grid[0].length;
        int[][] b = new int[12][cols];
        for (int r = 0; r < 12; r++) {
            for (int c = 0; c < cols; c++) {
                b[r][c] = colourAt(grid, floor, states, r, c);
            }
        }
        int[] best = null;
        for (int r = 11; r >= 1 && best == null; r--) {
            for (int c = 0; c < cols && best == null; c++) {
                for (int d = 0; d < 2; d++) {
                    int r2 = d == 0 ? r : r - 1;
                    int c2 = d == 0 ? c + 1 : c;
                    if (c2 >= cols || b[r][c] < 0 || b[r2][c2] < 0 || b[r][c] == b[r2][c2]) {
                        continue;
                    }
                    int t = b[r][c];
                    b[r][c] = b[r2][c2];
                    b[r2][c2] = t;
                    boolean match = (run(b, r, c) && (colour < 0 || b[r][c] == colour)) || (run(b, r2, c2) && (colour < 0 || b[r2][c2] == colour));
                    b[r2][c2] = b[r][c];
                    b[r][c] = t;
                    if (match) {
                        best = new int[] { r, c, d };
                        break;
                    }
                }
            }
        }
        if (best == null) {
            return false;
        }
        if (!moveCursor(best[1], best[0])) {
            return true;
        }
        tap(FIRE);
        tap(best[2] == 0 ? RIGHT : UP);
        frames(12);
        return true;
    }

    /** Taps the arrows until the level's cursor is on the cell; false when the level ends on the way. */
    boolean moveCursor(int col, int row) throws Exception {
        for (int n = 0; n < 30; n++) {
            if (i("GameState", "levelResult") != 0) {
                return false;
            }
            int dc = col - i("GameState", "cursorColumn");
            int dr = row - i("GameState", "cursorRow");
            if (dc == 0 && dr == 0) {
                return true;
            }
            tap(dc < 0 ? LEFT : dc > 0 ? RIGHT : dr < 0 ? UP : DOWN);
        }
        throw new AssertionError("the cursor did not reach " + col + "," + row);
    }

    /** Wins the level in play with the debug code #946 and waits for the next level to load. */
    void winInto(final int next) throws Exception {
        type("#946");
        waitFor("level " + next, 30000, new Check() {
            public boolean ok() {
                return i("GameState", "levelIndex") == next && i("GameState", "gameState") == 2;
            }
        });
    }

    /** Holds 0, dropping gems around the cursor, until a full column loses the level. */
    void dropUntilLost() throws Exception {
        press('0');
        waitFor("the loss", 60000, new Check() {
            public boolean ok() {
                return i("GameState", "levelResult") == 2;
            }
        });
        release('0');
    }

    /** Plays matches (of the colour given, or any with -1) until the check holds, retrying a lost level. */
    void playUntil(String what, long millis, int colour, Check done) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (!done.ok()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out playing for " + what);
            }
            if (i("GameState", "levelResult") == 2 && screen() == 17 && i("Widget", "menuType") == 3) {
                // lost: Retry? Yes, as a player does, and play on
                tap(FIRE);
                intoPlay();
            }
            if (i("GameState", "gameState") == 4 && !swapForMatch(colour) && !swapForMatch(-1)) {
                byte[] heights = (byte[]) get("GameState", "columnHeights");
                int low = 12;
                for (int c = 0; c < heights.length; c++) {
                    low = Math.min(low, heights[c]);
                }
                if (low > 6 && i("GameState", "levelKind") != 1) {
                    tap('0');
                }
                frames(5);
            }
        }
    }

    void waitScreen(final int screen, long millis) throws Exception {
        waitFor("screen " + screen, millis, new Check() {
            public boolean ok() {
                return screen() == screen && i("Widget", "targetScreen") == screen;
            }
        });
        frames(1);
    }
}
