import org.junit.After;
import org.junit.Before;

/** A test that starts the game through its own MIDlet and plays from the main menu. */
public abstract class GameTest {
    protected GameHost game;

    @Before
    public void toMainMenu() throws Exception {
        game = GameHost.start();
        game.toMainMenu();
    }

    @After
    public void stop() throws Exception {
        game.stop();
    }
}
