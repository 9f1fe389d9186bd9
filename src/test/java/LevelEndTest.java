import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A level's end: the result, the next stage, the ending, a loss and retry, and records. */
public class LevelEndTest extends GameTest {
    private boolean shown(int screen, int widget) throws Exception {
        return (game.attrs(screen, widget)[6] & 1) == 1;
    }

    private void playLevel0() throws Exception {
        game.toMap();
        game.tap(GameHost.FIRE);
        game.intoPlay();
    }

    /** A won story level shows time, points and rank, saves its record and the unlock; Confirm plays the next stage. */
    @Test
    public void winShowsTheResultAndConfirmPlaysTheNextStage() throws Exception {
        playLevel0();
        game.type("#946");
        game.waitScreen(21, 30000);
        assertTrue(game.text(21, 13), game.text(21, 13).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals(String.valueOf(game.i("GameState", "totalScore")), game.text(21, 14));
        int rank = game.attrs(21, 10)[10] & 0xff;
        assertTrue("rank icon " + rank, rank >= 27 && rank <= 29);
        assertEquals("one play recorded", 1, game.record(2)[0]);
        assertEquals("level 1 unlocked", 1, game.record(1)[10]);
        game.tap(GameHost.FIRE);
        game.waitFor("the next stage", 10000, new GameHost.Check() {
            public boolean ok() {
                return game.i("GameState", "levelIndex") == 1 && game.i("GameState", "gameState") == 2;
            }
        });
    }

    /** A full column loses the level: Retry is asked, and Yes plays the level again. */
    @Test
    public void lossAsksRetryAndYesRestarts() throws Exception {
        playLevel0();
        game.dropUntilLost();
        game.waitFor("Retry?", 30000, new GameHost.Check() {
            public boolean ok() {
                return game.screen() == 17 && game.i("Widget", "menuType") == 3;
            }
        });
        game.tap(GameHost.FIRE);
        game.waitFor("the restart", 10000, new GameHost.Check() {
            public boolean ok() {
                return game.i("GameState", "gameState") == 2 && game.i("GameState", "levelResult") == 0;
            }
        });
        assertEquals(0, game.i("GameState", "levelIndex"));
    }

    /** Endless shows "new record" only when the old best is strictly beaten. */
    @Test
    public void newRecordOnlyWhenTheBestIsBeaten() throws Exception {
        for (int round = 0; round < 2; round++) {
            if (round == 0) {
                game.choose(1);
            } else {
                game.tap(GameHost.FIRE);
            }
            game.waitScreen(8, 10000);
            game.tap(GameHost.FIRE);
            game.intoPlay();
            game.set("GameState", "totalScore", Integer.valueOf(5000));
            game.dropUntilLost();
            game.waitScreen(21, 30000);
            assertEquals("round " + round, round == 0, shown(21, 18));
            assertEquals(5000, game.call("GameState", "readStat", Integer.valueOf(51), Integer.valueOf(4)));
        }
    }

    /** Clearing level 23 completes the story: every tip bit, the ending texts and screen 24. */
    @Test
    public void clearingLevel23ReachesTheEnding() throws Exception {
        game.type("#473");
        game.toMap();
        for (int i = 0; i < 7; i++) {
            game.tap(GameHost.RIGHT);
        }
        game.tap(GameHost.FIRE);
        game.intoPlay();
        assertEquals(23, game.i("GameState", "levelIndex"));
        game.type("#946");
        game.waitScreen(21, 60000);
        assertEquals(2, game.record(1)[7] & 2);
        assertEquals(4814, game.i("GameState", "progressBits") & 4814);
        game.tap(GameHost.FIRE);
        assertTrue(game.b("Widget", "demoMode"));
        game.tap(GameHost.FIRE);
        assertEquals(game.call("GameCanvas", "getString", Integer.valueOf(197)), game.text(21, 19));
        game.tap(GameHost.FIRE);
        game.waitScreen(24, 3000);
        game.tap(GameHost.SOFT_RIGHT);
        game.waitScreen(6, 10000);
    }
}
