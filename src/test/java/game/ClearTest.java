package game;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.Grid;
import unnamed.Loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(Emulator.class)
public class ClearTest {

    /** J11: clearing level 5 gives sparkles, time and life bonus, tally, saves progress and score, shows the story picture, then level 6. */
    @Test
    public void clearingLevelFiveScoresSavesAndShowsTheStory() {
        Play.toRoleSelect();
        GameUtil.canvas.records[0][1] = 5;
        Play.ok(1, 100);
        GameStage gs = GameUtil.engine;
        assertEquals(5, gs.getLevel());
        Play.ok(26, 300);
        Play.ok(20, 50);
        Play.serveAndPause();
        Play.frames(10);

        // Empty the board with the grid's own rebuild, then resume: the next frame clears.
        Grid grid = (Grid) Play.get(gs, "grid");
        grid.setTiles(new byte[grid.size()]);
        long start = 99990000L;
        GameUtil.canvas.score = start;
        int bonus = Play.bonus();
        Play.press(Play.BACK);
        Play.untilStage(24, 30);
        Play.frames(2);
        assertTrue(gs.effects.size() > 0);
        Play.untilStage(29, 100);
        Play.frames(2);
        assertEquals(gs.timeLeft * 30, gs.timeBonus);
        assertTrue(gs.timeBonus > 0);
        assertEquals(3000, gs.levelBonus);
        assertEquals(start + gs.timeBonus + gs.levelBonus + bonus, GameUtil.canvas.score);
        assertEquals(6, GameUtil.canvas.records[0][1]);
        byte[][] saved = Loader.loadRecords();
        assertEquals(6, saved[0][1]);
        long score = 0;
        for (int i = 0; i < 8; i++) {
            score = score << 8 | (saved[1][i] & 0xff);
        }
        assertEquals(GameUtil.canvas.score, score);

        // Tally, level end text, story picture (level 5 has one), then the next level's intro.
        Play.untilStage(27, 50);
        Play.ok(5, 20);
        Play.ok(6, 20);
        Play.ok(1, 20);
        assertEquals(6, gs.getLevel());
    }
}
