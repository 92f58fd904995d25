package game;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.ItemShop;
import unnamed.Loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(Emulator.class)
public class EndingTest {

    /** J24: clearing role 0's last level adds the boss bonus under the score cap, completes the role, opens role 1, shows the ending. */
    @Test
    public void lastLevelClearedShowsEndingAndOpensNextRole() {
        Play.canvas();
        ItemShop.menu = new PaidShop();
        Play.toRoleSelect();
        GameUtil.canvas.records[0][1] = 10;
        Play.ok(1, 100);
        GameStage gs = GameUtil.engine;
        assertEquals(10, gs.getLevel());
        Play.ok(26, 300);
        assertTrue(Play.get(gs, "specialLevel") instanceof TigerBossLevel);
        Play.ok(20, 50);
        Play.serveAndPause();
        Play.frames(10);

        // The boss is down to nothing: the next play frame wins the level.
        ((State) Play.get(gs, "specialLevel")).state = 0;
        GameUtil.canvas.score = 99999999L - 100;
        Play.press(Play.BACK);
        Play.untilStage(24, 30);
        Play.untilStage(29, 100);
        Play.frames(2);
        assertEquals(99999999L, GameUtil.canvas.score);
        assertEquals(2, GameUtil.canvas.records[0][0]);
        assertEquals(0, GameUtil.canvas.records[0][1]);
        assertEquals(1, GameUtil.canvas.records[0][2]);
        assertEquals(2, Loader.loadRecords()[0][0]);

        // Tally, level end, story picture, ending text, role complete, then role select.
        Play.untilStage(27, 50);
        Play.ok(5, 20);
        Play.ok(6, 20);
        Play.ok(7, 20);
        Play.ok(14, 20);
        Play.press(Play.OK);
        Play.untilNoEngine(30);
        Play.untilState(3, 300);
        Play.untilMode(27, 20);
        assertTrue(GameUtil.canvas.isSlotComplete(0));
        assertTrue(GameUtil.canvas.isSlotFilled(1));
    }
}
