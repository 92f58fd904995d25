package game;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.Loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(Emulator.class)
public class TrialTest {

    /** J12: without a purchase, starting level 6 resets the saved progress and returns to the main menu. */
    @Test
    public void levelSixWithoutPurchaseResetsProgressAndLeaves() {
        Play.toRoleSelect();
        // Progress as the save holds it after five clears of role 0, role 1 opened.
        GameUtil.canvas.records[0][1] = 6;
        GameUtil.canvas.records[0][2] = 1;
        GameUtil.canvas.score = 12345L;
        GameUtil.canvas.saveRecords();
        Play.ok(1, 100);
        assertEquals(6, GameUtil.engine.getLevel());
        Play.press(Play.OK);
        Play.untilNoEngine(30);
        assertNull(GameUtil.engine);
        Play.untilState(3, 300);
        Play.untilMode(1, 20);
        assertEquals(1, GameUtil.canvas.records[0][0]);
        assertEquals(0, GameUtil.canvas.records[0][1]);
        assertEquals(0, GameUtil.canvas.records[0][2]);
        byte[][] saved = Loader.loadRecords();
        assertEquals(0, saved[0][1]);
        assertEquals(0, saved[0][2]);
        for (int i = 0; i < 8; i++) {
            assertEquals(0, saved[1][i]);
        }
    }
}
