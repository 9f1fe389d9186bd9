import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Options, language, reset, help, credits, more games and exit, from the main menu. */
public class FrontEndTest extends GameTest {
    private void options() throws Exception {
        game.choose(4);
        game.waitScreen(7, 3000);
    }

    /** Left and right change sound, hints and tutorial at once, and each is saved. */
    @Test
    public void optionsChangeAndSaveAtOnce() throws Exception {
        options();
        game.choose(1);
        int sound = game.i("GameCanvas", "soundLevel");
        game.tap(GameHost.RIGHT);
        assertEquals(1 - sound, game.i("GameCanvas", "soundLevel"));
        assertEquals(1 - sound, game.record(1)[2]);

        game.choose(3);
        game.tap(GameHost.RIGHT);
        game.tap(GameHost.LEFT);
        assertEquals("tutorial on clears progress bit 0", 0, game.record(1)[15] & 1);
        assertTrue(game.b("GameState", "tutorialPending"));

        game.choose(2);
        game.tap(GameHost.RIGHT);
        assertEquals("hints off marks every tip seen", 4814, game.i("GameState", "progressBits") & 4814);
        assertEquals("hints off is saved", 1, game.record(1)[9]);
        game.tap(GameHost.LEFT);
        assertEquals(0, game.i("GameState", "progressBits") & 4814);
        assertEquals(0, game.record(1)[9]);
    }

    /** With the sound off nothing plays; on, the menu click plays. */
    @Test
    public void soundOffPlaysNothing() throws Exception {
        game.set("GameCanvas", "playingSound", Integer.valueOf(-1));
        options();
        assertEquals(-1, game.i("GameCanvas", "playingSound"));
        game.choose(1);
        game.tap(GameHost.RIGHT);
        game.tap(GameHost.SOFT_RIGHT);
        game.waitScreen(6, 3000);
        game.choose(4);
        assertEquals("the click sound", 4, game.i("GameCanvas", "playingSound"));
    }

    /** Language: Confirm sets the locale, reloads the strings, saves it and returns to Options. */
    @Test
    public void languageIsSetReloadedAndSaved() throws Exception {
        options();
        Object strings = game.get("GameCanvas", "stringData");
        game.choose(4);
        game.waitScreen(3, 3000);
        game.choose(1);
        game.waitScreen(7, 3000);
        assertEquals(1, game.i("Widget", "locale"));
        assertEquals(1, game.record(1)[0]);
        assertNotSame(strings, game.get("GameCanvas", "stringData"));
    }

    /** Reset data asks first; No keeps the progress, Yes deletes the store and its progress. */
    @Test
    public void resetDataDeletesTheProgress() throws Exception {
        game.type("#473");
        assertEquals(23, game.record(1)[10]);
        options();
        game.choose(5);
        game.waitScreen(4, 3000);
        game.tap(GameHost.FIRE);
        game.waitScreen(7, 3000);
        assertEquals("No keeps it", 23, game.i("GameState", "unlockedLevel"));
        game.choose(5);
        game.waitScreen(4, 3000);
        game.choose(0, GameHost.UP);
        game.waitScreen(7, 3000);
        assertEquals(0, game.i("GameState", "unlockedLevel"));
        game = GameHost.start(game);
        game.toMainMenu();
        assertEquals("gone after the next start", 0, game.i("GameState", "unlockedLevel"));
        assertEquals(0, game.record(1)[10]);
    }

    /** How to play: Confirm turns the pages and wraps, page 2 hidden before the story ends. */
    @Test
    public void helpPagesTurnAndWrap() throws Exception {
        game.choose(5);
        game.waitScreen(15, 3000);
        game.choose(0);
        game.waitScreen(16, 3000);
        StringBuilder pages = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            game.tap(GameHost.FIRE);
            pages.append(game.i("Widget", "scrollIndex"));
        }
        assertEquals("1345670", pages.toString());
        game.tap(GameHost.SOFT_RIGHT);
        game.waitScreen(15, 3000);
        game.tap(GameHost.SOFT_RIGHT);
        game.waitScreen(6, 3000);
    }

    /** Credits: string 36 in lines with the MIDlet version written in, scrolling a pixel a frame. */
    @Test
    public void creditsScrollWithTheVersion() throws Exception {
        game.choose(6);
        game.waitScreen(13, 3000);
        StringBuilder text = new StringBuilder();
        for (byte[] line : (byte[][]) game.get("Widget", "creditLines")) {
            if (line != null) {
                text.append(new String(line, "ISO-8859-1")).append('\n');
            }
        }
        assertTrue(text.toString(), text.indexOf("1.0.0") >= 0);
        int before = game.i("Widget", "scrollOffset");
        game.frames(5);
        int moved = game.i("Widget", "scrollOffset") - before;
        assertTrue("moved " + moved, moved >= 4 && moved <= 7);
        game.tap(GameHost.SOFT_RIGHT);
        game.waitScreen(6, 3000);
    }

    /** More games: visiting is saved; No clears the URL, Yes ends the game to open it. */
    @Test
    public void moreGamesOpensTheUrlOnExit() throws Exception {
        game.choose(3);
        game.waitScreen(14, 10000);
        assertEquals(1, game.i("Widget", "rmsSaved"));
        assertEquals(1, game.record(1)[4]);
        game.tap(GameHost.FIRE);
        game.waitScreen(4, 3000);
        assertEquals("http://localhost/game1", game.get("GloftMTOS", "url"));
        game.tap(GameHost.FIRE);
        game.waitScreen(14, 3000);
        assertEquals("", game.get("GloftMTOS", "url"));
        game.tap(GameHost.FIRE);
        game.waitScreen(4, 3000);
        game.move(0, GameHost.UP);
        game.confirmEnd();
        assertTrue(game.b("GloftMTOS", "openUrlOnDestroy"));
        assertEquals("http://localhost/game1", game.get("GloftMTOS", "url"));
    }

    /** Exit asks first: No returns to the menu, Yes ends the run loop. */
    @Test
    public void exitAsksAndEnds() throws Exception {
        game.choose(7);
        game.waitScreen(4, 3000);
        game.tap(GameHost.FIRE);
        game.waitScreen(6, 3000);
        assertTrue(game.b("GameCanvas", "running"));
        game.choose(7);
        game.waitScreen(4, 3000);
        game.move(0, GameHost.UP);
        game.confirmEnd();
        assertFalse(game.b("GloftMTOS", "openUrlOnDestroy"));
    }
}
