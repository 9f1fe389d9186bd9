import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Challenge levels 24-43, endless levels 44-51 and the variant chosen after the story. */
public class ModesTest extends GameTest {
    private boolean rowShown(int widget) throws Exception {
        return game.attrs(6, widget)[2] != 0;
    }

    /** Saves progress through the game's own save, then starts the MIDlet again on that store. */
    private void restartWith(String field, int value) throws Exception {
        game.set("GameState", field, Integer.valueOf(value));
        game.call("GameCanvas", "saveGame", Boolean.TRUE);
        game = GameHost.start(game);
        game.toMainMenu();
    }

    /** Challenge is hidden until the saved story level reaches 3, then badged until entered. */
    @Test
    public void challengeUnlocksAtStoryLevel3() throws Exception {
        assertTrue(!rowShown(19));
        restartWith("unlockedLevel", 3);
        assertTrue(rowShown(19));
        assertEquals(1, game.i("Widget", "trialState"));
        game.choose(2);
        game.waitScreen(12, 3000);
        assertEquals(2, game.i("Widget", "trialState"));
        assertEquals(2, game.record(1)[6]);
    }

    /** Challenge levels chain without a result screen, saving the level reached; after 43 the main menu. */
    @Test
    public void challengeLevelsChainToTheEnd() throws Exception {
        restartWith("unlockedLevel", 3);
        game.choose(2);
        game.waitScreen(12, 3000);
        game.choose(3);
        for (int level = 39; level <= 43; level++) {
            game.intoPlay();
            assertEquals(level, game.i("GameState", "levelIndex"));
            if (level < 43) {
                game.winInto(level + 1);
                assertEquals("the level reached is saved", level + 1, game.record(1)[13]);
            } else {
                game.type("#946");
            }
        }
        game.waitScreen(6, 30000);
        assertEquals(1, game.i("GameState", "progressFlags") & 1);
    }

    /** Endless: the list shows each level's record; the level is played until lost, then its result. */
    @Test
    public void endlessIsPlayedUntilLost() throws Exception {
        game.choose(1);
        game.waitScreen(8, 3000);
        game.tap(GameHost.FIRE);
        game.intoPlay();
        assertEquals(44, game.i("GameState", "levelIndex"));
        game.dropUntilLost();
        game.waitScreen(21, 30000);
        assertEquals("one play stored", 1, game.record(2)[44 * 8]);
        game.tap(GameHost.FIRE);
        game.waitScreen(8, 10000);
        game.tap(GameHost.SOFT_RIGHT);
        game.waitScreen(6, 3000);
        assertEquals("Endless highlighted", 1, game.selected());
    }

    /** After the story, Story asks the variant; in variant 1 key 3 grabs a gem and every swap is kept. */
    @Test
    public void variantOneKeepsEverySwap() throws Exception {
        restartWith("progressFlags", 2);
        game.choose(0);
        game.waitScreen(9, 3000);
        game.choose(1);
        game.waitScreen(11, 3000);
        game.tap(GameHost.FIRE);
        game.choose(0);
        game.intoPlay();
        assertEquals(1, game.i("GameCanvas", "gameMode"));
        Object[][] grid = (Object[][]) game.get("Gem", "grid");
        int before = grid[11][0].getClass().getField("flags").getInt(grid[11][0]);
        int cursor = game.i("GameState", "cursorColumn");
        for (int i = 0; i < cursor; i++) {
            game.tap(GameHost.LEFT);
        }
        game.tap(GameHost.DOWN);
        game.tap(GameHost.DOWN);
        game.tap('3');
        game.frames(10);
        Object moved = ((Object[][]) game.get("Gem", "grid"))[10][0];
        assertEquals("the gem was swapped up and kept", before, moved.getClass().getField("flags").getInt(moved));
    }
}
