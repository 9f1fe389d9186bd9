import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Playing a level: controls, swaps, matches and launches, drops, hints, and each level kind's end. */
public class PlayTest extends GameTest {
    /** Story level 0 on easy, the tutorial declined. Its bottom rows are RBRB / GRBGBRGB / RGBRGGBR. */
    private void playLevel0() throws Exception {
        game.toMap(0);
        game.tap(GameHost.FIRE);
        game.intoPlay();
    }

    /** A story level of another world (all unlocked through #473), on easy. */
    private void playStory(int level) throws Exception {
        game.type("#473");
        game.toMap(0);
        for (int i = 0; i < level / 3; i++) {
            game.tap(GameHost.RIGHT);
        }
        game.tap(GameHost.FIRE);
        if (level / 3 < 7) {
            game.choose(level % 3);
        }
        game.intoPlay();
        assertEquals(level, game.i("GameState", "levelIndex"));
    }

    private int flags(int row, int col) throws Exception {
        Object gem = ((Object[][]) game.get("Gem", "grid"))[row][col];
        return gem == null ? -1 : gem.getClass().getField("flags").getInt(gem);
    }

    private int stat(int i) {
        return ((int[]) game.get("GameState", "stats"))[i];
    }

    private GameHost.Check ended(final int result) {
        return new GameHost.Check() {
            public boolean ok() {
                return game.i("GameState", "levelResult") == result;
            }
        };
    }

    /** Arrows move the cursor, a single press wraps at the edge, a held one repeats and stops there; Fire grabs and drops. */
    @Test
    public void cursorMovesAndGrabs() throws Exception {
        playLevel0();
        assertEquals(4, game.i("GameState", "cursorColumn"));
        game.tap(GameHost.RIGHT);
        assertEquals(5, game.i("GameState", "cursorColumn"));
        game.moveCursor(7, 9);
        game.tap(GameHost.RIGHT);
        assertEquals("a single press wraps", 0, game.i("GameState", "cursorColumn"));
        game.hold(GameHost.RIGHT, 30);
        assertEquals("a held key repeats and stops at the edge", 7, game.i("GameState", "cursorColumn"));
        game.hold(GameHost.UP, 30);
        assertEquals(1, game.i("GameState", "cursorRow"));
        game.moveCursor(0, 11);
        game.tap(GameHost.FIRE);
        assertTrue(game.b("GameState", "selectMode"));
        game.tap(GameHost.FIRE);
        assertTrue(!game.b("GameState", "selectMode"));
    }

    /** A swap without a match slides back and costs no move; one that lines up three is kept, launches and scores. */
    @Test
    public void swapsMatchAndLaunch() throws Exception {
        playLevel0();
        int red = flags(11, 0);
        game.moveCursor(0, 11);
        game.tap(GameHost.FIRE);
        game.tap(GameHost.RIGHT);
        game.frames(15);
        assertEquals("slid back", red, flags(11, 0));
        assertEquals(0, stat(3));

        int effects = (Integer) game.call("GameCanvas", "heapSize", Integer.valueOf(game.i("Effect", "poolIndex")));
        game.moveCursor(3, 11);
        game.tap(GameHost.FIRE);
        game.tap(GameHost.UP);
        assertEquals("kept", 1, stat(3));
        assertTrue("the green run is matched", (flags(11, 4) & 0x1000000) != 0);
        game.waitFor("a launch", 3000, new GameHost.Check() {
            public boolean ok() throws Exception {
                for (Object state : (Object[]) game.get("GameState", "states")) {
                    if (state.getClass().getField("isActive").getBoolean(state) && state.getClass().getField("velocity").getInt(state) < 0) {
                        return true;
                    }
                }
                return false;
            }
        });
        game.waitFor("the cleared gems", 10000, new GameHost.Check() {
            public boolean ok() {
                return stat(2) >= 3;
            }
        });
        assertTrue(game.i("GameState", "totalScore") > 0);
        assertEquals("the HUD counts them", stat(2), game.i("GameCanvas", "barFrom"));
        game.waitFor("the effects to end and be released", 10000, new GameHost.Check() {
            public boolean ok() {
                return (Integer) game.call("GameCanvas", "heapSize", Integer.valueOf(game.i("Effect", "poolIndex"))) <= effects;
            }
        });
    }

    /** 0 drops three gems around the cursor, shows the status and shortens the next gap; held, it hurries. */
    @Test
    public void zeroDropsThreeGems() throws Exception {
        playLevel0();
        int gems = game.i("GameState", "gemCount");
        game.tap('0');
        assertEquals(gems + 3, game.i("GameState", "gemCount"));
        game.press('0');
        game.frames(80);
        assertTrue(game.b("GameState", "isHurry"));
        assertEquals(400, game.i("GameState", "spawnDelay"));
        game.release('0');
        game.frames(3);
        assertEquals(1000, game.i("GameState", "spawnDelay"));
    }

    /** After 20 s without a move, the game finds a matching swap and nudges that pair. */
    @Test
    public void hintAfterTwentyIdleSeconds() throws Exception {
        playLevel0();
        game.frames(200);
        assertTrue(((Object[]) game.get("GameCanvas", "swapGems"))[0] == null);
        game.waitFor("the hint", 30000, new GameHost.Check() {
            public boolean ok() {
                Object[] pair = (Object[]) game.get("GameCanvas", "swapGems");
                return pair != null && pair[0] != null;
            }
        });
        assertNotNull(((Object[]) game.get("GameCanvas", "swapGems"))[1]);
    }

    /** Kind 0: clearing the goal's number of gems wins. */
    @Test
    public void kind0IsWonByClearingTheGoal() throws Exception {
        playLevel0();
        game.playUntil("the win", 120000, -1, ended(1));
        assertTrue(stat(2) >= game.i("GameState", "goalScore"));
    }

    /** Kind 1: the puzzle is won by clearing the board within its moves. */
    @Test
    public void kind1IsWonByClearingTheBoard() throws Exception {
        playStory(3);
        game.playUntil("the win", 60000, -1, ended(1));
        assertTrue(stat(3) <= (Integer) game.call("GameState", "getConfig", Integer.valueOf(5)));
    }

    /** Kind 2: gems launched into the hero take its hit points to 0. */
    @Test
    public void kind2IsWonByDefeatingTheHero() throws Exception {
        playStory(5);
        assertEquals(game.i("GameState", "goalScore"), game.i("Effect", "holdTimer"));
        game.playUntil("the win", 240000, -1, ended(1));
        assertTrue(game.i("Effect", "holdTimer") <= 0);
    }

    /** Kind 3: the goal is cleared within the time limit. */
    @Test
    public void kind3IsWonInTime() throws Exception {
        playStory(2);
        game.playUntil("the win", 120000, -1, ended(1));
        assertTrue(stat(0) <= game.i("GameState", "timeLimit") * 1000);
    }

    /** Kind 4, the last level of the first challenge block, has no win test: its clock runs out, the last 30 s shown large. */
    @Test
    public void kind4EndsWhenTheTimeRunsOut() throws Exception {
        game.type("#473");
        game = GameHost.start(game);
        game.toMainMenu();
        game.choose(2);
        game.waitScreen(12, 3000);
        game.choose(0);
        for (int level = 24; level < 28; level++) {
            game.intoPlay();
            game.winInto(level + 1);
        }
        game.intoPlay();
        assertEquals(28, game.i("GameState", "levelIndex"));
        assertEquals(4, game.i("GameState", "levelKind"));
        game.waitFor("the countdown", 60000, new GameHost.Check() {
            public boolean ok() {
                return game.b("GameCanvas", "countdownMode");
            }
        });
        game.waitFor("the time to run out", 60000, ended(2));
        assertTrue(stat(0) > game.i("GameState", "timeLimit") * 1000);
    }

    /** Kind 5: only gems of the target colour count toward the goal. */
    @Test
    public void kind5CountsTheTargetColour() throws Exception {
        playStory(7);
        final int target = (Integer) game.call("GameState", "getConfig", Integer.valueOf(4));
        game.playUntil("the win", 180000, target, ended(1));
        assertTrue(stat(2) >= game.i("GameState", "goalScore"));
    }
}
