/*
 * Boots to the main menu so the data is loaded, then stops the game loop. For each level it calls
 * resetSession, loadLevel and startGame in that order by reflection, then checks the loaded fields
 * and every demo script entry.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Every level 0-51 is started by the game's own level loader from the JAR's data. */
public class DataTest {
    @Test
    public void everyLevelStarts() throws Exception {
        GameHost game = GameHost.start();
        game.toMainMenu();
        game.stop();
        // Waits past the loop's exit so its frames do not overlap the direct calls below.
        Thread.sleep(300);
        for (int level = 0; level < 52; level++) {
            game.call("GameState", "resetSession");
            game.call("GameState", "loadLevel", Integer.valueOf(level));
            game.call("GameState", "startGame");
            String at = "level " + level;
            int kind = game.i("GameState", "levelKind");
            int columns = game.i("GameState", "columnCount");
            assertTrue(at, kind >= 0 && kind <= 6 && game.i("GameState", "goalScore") > 0);
            assertTrue(at, columns >= 3 && columns <= 11);
            assertTrue(at, kind != 1 || (Integer) game.call("GameState", "getConfig", Integer.valueOf(5)) > 0);
            assertTrue(at, kind != 3 && kind != 4 || game.i("GameState", "timeLimit") > 0);
            byte[] rows = (byte[]) game.get("GameState", "demoScript");
            // Each entry begins with a start and an end column and spans end - start + 2 bytes, so
            // bytes 1 and 4 move pos on by 5.
            for (int pos = 0; pos < rows.length; pos += rows[pos + 1] - rows[pos] + 2) {
                assertTrue(at, rows[pos] >= 0 && rows[pos] < rows[pos + 1] && rows[pos + 1] <= columns);
            }
        }
    }
}
