import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The record store "METEOS" across runs of the MIDlet, and the debug key codes. */
public class SaveTest extends GameTest {
    /** Settings and progress written in one run are read back in the next. */
    @Test
    public void settingsAndProgressSurviveARestart() throws Exception {
        game.type("#473");
        game.choose(4);
        game.waitScreen(7, 3000);
        game.choose(0);
        game.tap(GameHost.RIGHT);
        int lives = game.i("GameState", "lives");
        game.choose(2);
        game.tap(GameHost.RIGHT);
        game.choose(4);
        game.waitScreen(3, 3000);
        game.choose(2);

        game = GameHost.start(game);
        game.toMainMenu();
        assertEquals(lives, game.i("GameState", "lives"));
        assertEquals(false, game.b("GameCanvas", "hintsEnabled"));
        assertEquals(23, game.i("GameState", "unlockedLevel"));
        assertEquals(43, game.i("GameState", "maxLevel"));
        assertEquals(1, game.i("Widget", "trialState"));
        assertEquals(2, game.i("Widget", "locale"));
    }

    /** Every bit of the progress bits survives a save and a load. */
    @Test
    public void progressBitsRoundTrip() throws Exception {
        game.set("GameState", "progressBits", Integer.valueOf(0xC3A5));
        game.call("GameCanvas", "saveGame", Boolean.TRUE);
        game = GameHost.start(game);
        game.toMainMenu();
        assertEquals(0xC3A5, game.i("GameState", "progressBits"));
    }

    /** #473 unlocks every story and challenge level and saves it; typed again it does the same. */
    @Test
    public void code473UnlocksAndSaves() throws Exception {
        game.type("#473");
        assertEquals(23, game.i("GameState", "unlockedLevel"));
        byte[] saved = game.record(1);
        assertEquals(23, saved[10]);
        assertEquals(43, saved[13]);
        assertEquals(1, saved[6]);
        assertEquals("the toggles are cleared", 0, game.i("GameCanvas", "pressedKeys"));
    }

    /** #946 wins the level being played at once. */
    @Test
    public void code946WinsTheLevel() throws Exception {
        game.toMap();
        game.tap(GameHost.FIRE);
        game.intoPlay();
        game.type("#946");
        assertEquals(8, game.i("GameState", "gameState"));
        assertEquals(1, game.i("GameState", "levelResult"));
        game.waitScreen(21, 30000);
    }

    /** #3*7 turns the frame rate overlay on and a second entry turns it off; #6*6 the memory. */
    @Test
    public void overlayCodesToggle() throws Exception {
        game.type("#3*7");
        assertEquals(4, game.i("GameCanvas", "pressedKeys"));
        game.type("#6*6");
        assertEquals(12, game.i("GameCanvas", "pressedKeys"));
        game.type("#7*7");
        assertEquals(1, game.i("GameCanvas", "tagIndex"));
        game.type("#3*7");
        assertEquals(8, game.i("GameCanvas", "pressedKeys"));
    }
}
