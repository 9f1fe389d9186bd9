import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Story mode: difficulty, world map, stage list, unlocks and a level's intro. */
public class StoryTest extends GameTest {
    private void level1Briefing() throws Exception {
        game.waitFor("level 1's briefing", 60000, new GameHost.Check() {
            public boolean ok() {
                return game.i("GameState", "levelIndex") == 1 && game.screen() == 18;
            }
        });
    }

    /** Play begins at once after the briefing's Confirm, with no card between. */
    private void playStarts() throws Exception {
        game.waitFor("play", 3000, new GameHost.Check() {
            public boolean ok() {
                return game.i("GameState", "gameState") == 4;
            }
        });
    }

    /** The first time, Story asks the difficulty; the choice is saved and not asked again. */
    @Test
    public void difficultyIsChosenOnceAndSaved() throws Exception {
        game.choose(0);
        game.waitScreen(10, 3000);
        game.choose(2);
        game.waitScreen(11, 3000);
        assertEquals(2, game.i("GameState", "lives"));
        assertEquals(2, game.record(1)[8]);
        assertEquals("difficulty chosen", 1, game.record(1)[17]);
        game.tap(GameHost.SOFT_RIGHT);
        game.waitScreen(6, 3000);
        game.choose(0);
        game.waitScreen(11, 3000);
    }

    /** A locked world refuses the cursor; Confirm on the frontier world plays its frontier stage. */
    @Test
    public void mapRefusesLockedWorldsAndPlaysTheFrontier() throws Exception {
        game.toMap();
        game.tap(GameHost.RIGHT);
        game.tap(GameHost.DOWN);
        assertEquals(0, game.selected());
        game.tap(GameHost.FIRE);
        game.intoPlay();
        assertEquals(0, game.i("GameState", "levelIndex"));
        game.type("#946");
        game.waitScreen(21, 30000);
        assertEquals("the unlock is saved", 1, game.record(1)[10]);
        game.tap(GameHost.SOFT_RIGHT);
        game.waitScreen(11, 10000);
        game.tap(GameHost.RIGHT);
        assertEquals("world 2 is still locked", 0, game.selected());
        game.tap(GameHost.FIRE);
        game.intoPlay();
        assertEquals("the next stage is playable", 1, game.i("GameState", "levelIndex"));
    }

    /** On an unlocked world Confirm opens its stage list, and the stage chosen is loaded. */
    @Test
    public void stageListLoadsTheChosenStage() throws Exception {
        game.type("#473");
        game.toMap();
        game.tap(GameHost.RIGHT);
        assertEquals(1, game.selected());
        for (int w = 20; w <= 28; w++) {
            // each stage row's two texts are shown; the gap after them stays off
            assertEquals("widget " + w, (w - 20) % 3 == 2 ? 0 : 1, game.attrs(11, w)[6] & 1);
        }
        game.tap(GameHost.FIRE);
        assertEquals("the stage list", 9, ((byte[]) game.get("Widget", "activeIndices"))[11]);
        game.choose(2);
        game.intoPlay();
        assertEquals(5, game.i("GameState", "levelIndex"));
    }

    /** The briefing names the level's kind and fills its goal text with the level's numbers. */
    @Test
    public void briefingShowsTheKindAndGoal() throws Exception {
        game.toMap();
        game.tap(GameHost.FIRE);
        game.waitScreen(17, 10000);
        game.choose(1);
        game.waitScreen(18, 60000);
        int kind = game.i("GameState", "levelKind");
        assertEquals(game.call("GameCanvas", "getString", Integer.valueOf(148 + kind)), game.text(18, 5));
        String goal = game.text(18, 8);
        assertTrue(goal, goal.indexOf(String.valueOf(game.i("GameState", "goalScore"))) >= 0);
    }

    /** A tip card shows once before its level, and its bit keeps it away after a restart. */
    @Test
    public void tipCardShowsOnlyOnce() throws Exception {
        game.toMap();
        game.tap(GameHost.FIRE);
        game.intoPlay();
        game.type("#946");
        game.waitScreen(21, 30000);
        game.tap(GameHost.FIRE);
        level1Briefing();
        game.tap(GameHost.FIRE);
        game.waitScreen(19, 3000);
        assertEquals(2, game.record(1)[15] & 2);
        game.intoPlay();

        game = GameHost.start(game);
        game.toMainMenu();
        game.toMap();
        game.tap(GameHost.FIRE);
        level1Briefing();
        game.tap(GameHost.FIRE);
        playStarts();
        assertTrue("no tip card the second time", game.screen() != 19);
    }

    /** Level 3 shows its card (screen 20) and then its tip once; a restart of the level shows neither. */
    @Test
    public void levelThreeCardShowsOnce() throws Exception {
        game.type("#473");
        game.toMap();
        game.tap(GameHost.RIGHT);
        game.tap(GameHost.FIRE);
        game.choose(0);
        game.waitScreen(18, 60000);
        game.tap(GameHost.FIRE);
        game.waitScreen(20, 3000);
        game.tap(GameHost.FIRE);
        game.waitScreen(19, 3000);
        assertEquals(8, game.record(1)[15] & 8);
        game.intoPlay();
        game.tap(GameHost.SOFT_LEFT);
        game.waitScreen(22, 3000);
        game.choose(3);
        game.waitScreen(17, 3000);
        game.choose(0, GameHost.UP);
        game.waitScreen(18, 60000);
        game.tap(GameHost.FIRE);
        playStarts();
    }
}
