import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

/** Pause, resume and interruptions in a level; the pause menu's dialogs and options. */
public class PauseTest extends GameTest {
    @Before
    public void intoLevel0() throws Exception {
        game.toMap();
        game.tap(GameHost.FIRE);
        game.intoPlay();
    }

    private int time() {
        return ((int[]) game.get("GameState", "stats"))[0];
    }

    private void pause() throws Exception {
        game.tap(GameHost.SOFT_LEFT);
        game.waitScreen(22, 3000);
        assertEquals(16, game.i("GameState", "gameState"));
    }

    /** A pause keeps the level's time and board; Resume continues them without the pause. */
    @Test
    public void pauseKeepsTheLevelAndResumeContinuesIt() throws Exception {
        game.frames(10);
        pause();
        int time = time();
        int gems = game.i("GameState", "gemCount");
        Thread.sleep(1500);
        assertEquals(time, time());
        game.choose(0);
        assertEquals(4, game.i("GameState", "gameState"));
        assertEquals(gems, game.i("GameState", "gemCount"));
        assertTrue("the pause is not counted", time() - time < 500);
        game.frames(10);
        assertTrue("time runs again", time() > time);
    }

    /** Hiding the canvas in play, as an incoming call does, opens the pause screen. */
    @Test
    public void hidingTheCanvasPauses() throws Exception {
        Displayable canvas = game.display().getCurrent();
        game.display().setCurrent(new Form("call"));
        Thread.sleep(500);
        game.display().setCurrent(canvas);
        game.waitScreen(22, 3000);
        assertEquals(16, game.i("GameState", "gameState"));
        game.tap(GameHost.SOFT_RIGHT);
        game.frames(2);
        assertEquals("Back resumes", 4, game.i("GameState", "gameState"));
    }

    /** Restart asks first: No returns to the pause menu, Yes starts the level again. */
    @Test
    public void restartAndMainMenuDialogs() throws Exception {
        pause();
        game.choose(3);
        game.waitScreen(17, 3000);
        game.choose(1);
        game.waitScreen(22, 3000);
        game.choose(3);
        game.waitScreen(17, 3000);
        game.choose(0, GameHost.UP);
        game.waitFor("the restart", 5000, new GameHost.Check() {
            public boolean ok() {
                return game.i("GameState", "gameState") == 2;
            }
        });
        game.intoPlay();
        pause();
        game.choose(5);
        game.waitScreen(17, 3000);
        game.choose(0, GameHost.UP);
        game.waitScreen(6, 10000);
    }

    /** Quit asks first, and Yes goes to the world map. */
    @Test
    public void quitGoesToTheMap() throws Exception {
        pause();
        game.choose(4);
        game.waitScreen(17, 3000);
        game.choose(0, GameHost.UP);
        game.waitScreen(11, 10000);
    }

    /** Exit from the pause menu asks first, and Yes ends the game. */
    @Test
    public void exitFromThePauseMenu() throws Exception {
        pause();
        game.choose(6);
        game.waitScreen(17, 3000);
        game.move(0, GameHost.UP);
        game.confirmEnd();
    }

    /** In-game options change the sound and tutorial at once; how-to-play and Back return. */
    @Test
    public void inGameOptionsAndHelp() throws Exception {
        pause();
        game.choose(2);
        game.waitScreen(23, 3000);
        int sound = game.i("GameCanvas", "soundLevel");
        game.choose(0);
        game.tap(GameHost.RIGHT);
        assertEquals(1 - sound, game.i("GameCanvas", "soundLevel"));
        game.choose(2);
        game.tap(GameHost.LEFT);
        assertEquals(0, game.record(1)[15] & 1);
        game.tap(GameHost.SOFT_RIGHT);
        game.waitScreen(22, 3000);
        game.choose(1);
        game.waitScreen(16, 3000);
        game.tap(GameHost.SOFT_RIGHT);
        game.waitScreen(22, 3000);
    }
}
