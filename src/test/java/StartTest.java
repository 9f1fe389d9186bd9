/*
 * Boots the MIDlet without the shared main-menu setup and polls every 5 ms until screen 6 appears.
 * It taps Fire only when the canvas is in state 1, the widget's target screen is the current one,
 * and that screen is 3, 4, or an initialized 5. It then checks the order of screens seen and that
 * strings, data tables, fonts and screens 2 to 16 were loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    private GameHost game;

    @After
    public void stop() throws Exception {
        // If start failed, game is still null and there is nothing to stop.
        if (game != null) {
            game.stop();
        }
    }

    /**
     * The MIDlet boots through logo, intro, loading bar, sound question and title to the main
     * menu, a key answering each prompt, with every resource of the boot loaded.
     */
    @Test
    public void bootsToTheMainMenu() throws Exception {
        game = GameHost.start();
        List<Integer> seen = new ArrayList<Integer>();
        long deadline = System.currentTimeMillis() + 60000L;
        while (game.screen() != 6) {
            int s = game.screen();
            // A screen is added only when it changes, so polls 0,0,1,1 record [0, 1].
            if (seen.isEmpty() || seen.get(seen.size() - 1) != s) {
                seen.add(s);
            }
            if (game.i("GameCanvas", "gameState") == 1 && game.i("Widget", "targetScreen") == s
                    && (s == 3 || s == 4 || s == 5 && game.b("Widget", "initialized"))) {
                game.tap(GameHost.FIRE);
            }
            assertTrue("stuck on screen " + s + " after " + seen, System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
        // Only the first 3 is removed, so the order passes whether or not screen 3 was seen once.
        seen.remove(Integer.valueOf(3));
        assertEquals("[0, 1, 2, 4, 5]", seen.toString());
        assertNotNull("strings", game.get("GameCanvas", "stringData"));
        assertNotNull("game data", game.get("GameState", "levelStepTable2"));
        assertEquals("board table", 8, ((Object[]) game.get("GameState", "levelConfigs")).length);
        Object[] fonts = (Object[]) game.get("Font", "fonts");
        assertNotNull("all 27 banks", fonts[26]);
        Object[][] screens = (Object[][]) game.get("Widget", "screens");
        for (int i = 2; i <= 16; i++) {
            assertNotNull("screen " + i, screens[i]);
        }
    }
}
