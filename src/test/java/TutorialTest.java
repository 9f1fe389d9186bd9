import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The first-run tutorial: played through, skipped, replayed from Help and quit. */
public class TutorialTest extends GameTest {
    /** From the first story level: the tutorial offer answered Yes, to the script's first panel. */
    private void startTutorial() throws Exception {
        game.toMap();
        game.tap(GameHost.FIRE);
        game.waitFor("the tutorial offer", 10000, new GameHost.Check() {
            public boolean ok() {
                return game.screen() == 17 && game.i("Widget", "menuType") == 4;
            }
        });
        game.tap(GameHost.FIRE);
        waitForScript();
    }

    /** Help, item 1: the tutorial replayed on level 0, to its first panel. */
    private void startReplay() throws Exception {
        game.choose(5);
        game.waitScreen(15, 3000);
        game.choose(1);
        waitForScript();
    }

    private void waitForScript() throws Exception {
        game.waitFor("the tutorial script", 60000, new GameHost.Check() {
            public boolean ok() throws Exception {
                if (game.i("GameState", "gameState") == 2 && game.i("GameState", "menuTimer") >= 372) {
                    game.tap(GameHost.FIRE);
                }
                return game.b("GameState", "inScript") && game.i("GameState", "gameState") == 4;
            }
        });
    }

    /** Answers the script as a player follows its panels: the key asked for, or the cell shown. */
    private void followScript() throws Exception {
        long deadline = System.currentTimeMillis() + 90000L;
        while (game.b("GameState", "inScript")) {
            assertTrue("the tutorial did not end", System.currentTimeMillis() < deadline);
            byte[] script = (byte[]) game.get("GameState", "scriptBytes");
            int pos = game.i("GameState", "scriptPos");
            int[] keys = (int[]) game.get("GameState", "keyMaskA");
            while (script != null && pos < script.length) {
                int op = script[pos] & 0x1f;
                if (op == 10) {
                    int mask = keys[script[pos + 1]];
                    game.tap(mask == 8200 ? GameHost.DOWN : mask == 1040 ? GameHost.FIRE : mask == 516 ? GameHost.LEFT : GameHost.RIGHT);
                    break;
                }
                if (op == 9) {
                    int column = script[pos + 1] >> 4 & 0xf;
                    int n = script[pos + 1] & 0xf;
                    int row = (Integer) game.call("GameState", "nthGemRow", Integer.valueOf(column), Integer.valueOf(n));
                    int dx = column - game.i("GameState", "cursorColumn");
                    int dy = row - game.i("GameState", "cursorRow");
                    game.tap(dx < 0 ? GameHost.LEFT : dx > 0 ? GameHost.RIGHT : dy < 0 ? GameHost.UP : GameHost.DOWN);
                    break;
                }
                if (op == 1 || op == 31) {
                    break;
                }
                pos += op == 3 ? 4 : op == 7 || op == 11 ? 3 : 2;
            }
            Thread.sleep(20);
        }
    }

    /** Played to its end, the tutorial sets progress bit 0, saves it, and is not offered again. */
    @Test
    public void tutorialRunsToItsEnd() throws Exception {
        startTutorial();
        followScript();
        game.frames(2);
        assertEquals(4, game.i("GameState", "gameState"));
        assertEquals(1, game.i("GameState", "progressBits") & 1);
        assertEquals(1, game.record(1)[15] & 1);
        assertFalse(game.b("GameState", "tutorialPending"));
    }

    /** The right soft key skips the tutorial on a first run, and that is saved as done. */
    @Test
    public void skipSetsTheBit() throws Exception {
        startTutorial();
        game.tap(GameHost.SOFT_RIGHT);
        game.frames(2);
        assertFalse(game.b("GameState", "inScript"));
        assertEquals(1, game.record(1)[15] & 1);
    }

    /** Help item 1 replays the tutorial on level 0, the pause key does nothing, and the end returns to Help. */
    @Test
    public void replayFromHelpReturnsToHelp() throws Exception {
        startReplay();
        assertTrue(game.b("GameState", "isReplay"));
        game.tap(GameHost.SOFT_LEFT);
        assertEquals("no pause in a replay", 4, game.i("GameState", "gameState"));
        followScript();
        game.waitScreen(15, 10000);
    }

    /** In a replay the right soft key asks to quit: No goes on, Yes stops it and returns to Help. */
    @Test
    public void quitStopsTheReplay() throws Exception {
        startReplay();
        game.tap(GameHost.SOFT_RIGHT);
        game.waitScreen(17, 3000);
        assertEquals(12, game.i("Widget", "menuType"));
        game.choose(1);
        game.frames(2);
        assertTrue(game.b("GameState", "inScript"));
        game.tap(GameHost.SOFT_RIGHT);
        game.waitScreen(17, 3000);
        game.choose(0, GameHost.UP);
        game.waitScreen(15, 10000);
        assertFalse(game.b("GameState", "inScript"));
    }
}
