package game;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.ItemShop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(Emulator.class)
public class PaidPathTest {

    private static void serve() {
        Play.untilStage(20, 300);
        Play.frames(14);
        Play.press(Play.FIVE);
        Play.untilStage(21, 20);
    }

    private static boolean shopOpen() {
        return ((Boolean) Play.get(ItemShop.class, "active")).booleanValue();
    }

    @Test
    public void shopBuysAndUsesItemsAndALossOffersRetryOrGivesUp() {
        Play.canvas();
        PaidShop paid = new PaidShop();
        paid.revive = false;
        paid.unlocked = new Vector();
        ItemShop.menu = paid;
        Play.toRoleSelect();
        Play.ok(3, 200);
        Play.ok(1, 100);
        Play.ok(26, 300);
        Play.press(Play.OK);
        serve();

        // pause menu, fifth row: the shop in buy mode; OK buys the first item (id 2, shoot)
        Play.press(Play.BACK);
        Play.untilStage(31, 20);
        Play.frames(10);
        for (int i = 0; i < 5; i++) {
            Play.press(Play.DOWN);
        }
        assertEquals(4, ((Number) Play.get(GameUtil.engine, "menuIndex")).intValue());
        Play.press(Play.FIVE);
        assertTrue(shopOpen());
        Play.press(Play.FIVE);
        assertTrue(paid.isUnlocked(2));
        Play.press(Play.BACK);
        assertFalse(shopOpen());
        assertEquals(31, Play.stage());
        Play.press(Play.BACK);
        Play.untilStage(21, 20);

        // in play the left soft key opens it in use mode: a locked item only hints, an owned one
        // is spawned at the paddle and caught
        Play.press(Play.OK);
        assertTrue(shopOpen());
        Play.press(Play.DOWN);
        Play.press(Play.FIVE);
        assertTrue(((Boolean) Play.get(ItemShop.class, "hintShown")).booleanValue());
        Play.press(Play.BACK);
        assertTrue(shopOpen());
        Play.press(Play.UP);
        assertFalse(GameStage.player.shooting);
        Play.press(Play.FIVE);
        assertFalse(shopOpen());
        Play.frames(3);
        assertTrue(GameStage.player.shooting);

        // active but not bought: a loss shows the retry menu; up/down toggle, OK retries the level
        paid.bought = false;
        Play.loseLastLife(60);
        Play.untilStage(28, 150);
        Play.press(Play.DOWN);
        assertEquals(1, ((Number) Play.get(GameUtil.engine, "pauseFlag")).intValue());
        Play.press(Play.UP);
        Play.press(Play.FIVE);
        Play.untilStage(1, 20);
        Play.ok(26, 300);
        assertEquals(3, GameUtil.engine.lives);
        Play.press(Play.OK);
        serve();

        // bought without revive: a loss gives up the role's level at once
        paid.bought = true;
        Play.loseLastLife(60);
        Play.untilStage(8, 150);
        assertEquals(0, GameUtil.canvas.records[0][1]);
    }
}
