package game;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.ItemShop;
import unnamed.ShopMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(Emulator.class)
public class PaidPathTest {

    /** A paid billing answer written here; the test switches what is bought and active. */
    private static class Paid extends ShopMenu {
        boolean bought = true;
        boolean active = true;
        boolean revive = false;
        Vector unlocked = new Vector();

        Paid() {
            super(null, null, -6, -7, 176, 208);
        }

        public boolean isBought(int id) {
            return bought;
        }

        public boolean isActive(int id) {
            return id == 1 ? revive : active;
        }

        public boolean isUnlocked(int id) {
            return unlocked.contains(new Integer(id));
        }

        public void purchase(int id) {
            unlocked.addElement(new Integer(id));
        }
    }

    private static void serve() {
        Play.untilStage(20, 300);
        Play.frames(14);
        Play.press(Play.FIVE);
        Play.untilStage(21, 20);
    }

    /** The last ball gone with one life left, set while paused. */
    private static void loseLastLife() {
        Play.press(Play.BACK);
        Play.untilStage(31, 20);
        GameUtil.engine.lives = 1;
        GameUtil.engine.balls.removeAllElements();
        Play.press(Play.BACK);
        Play.untilStage(23, 60);
    }

    private static boolean shopOpen() {
        return ((Boolean) Play.get(ItemShop.class, "active")).booleanValue();
    }

    @Test
    public void shopBuysAndUsesItemsAndALossOffersRetryOrGivesUp() {
        Play.canvas();
        Paid paid = new Paid();
        ItemShop.menu = paid;
        Play.toMainMenu();
        Play.untilState(3, 300);
        Play.press(Play.OK);
        Play.untilMode(37, 100);
        Play.press(Play.OK);
        Play.untilMode(27, 100);
        Play.press(Play.OK);
        Play.untilStage(3, 200);
        Play.press(Play.OK);
        Play.untilStage(1, 100);
        Play.press(Play.OK);
        Play.untilStage(26, 300);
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
        loseLastLife();
        Play.untilStage(28, 150);
        Play.press(Play.DOWN);
        assertEquals(1, ((Number) Play.get(GameUtil.engine, "pauseFlag")).intValue());
        Play.press(Play.UP);
        Play.press(Play.FIVE);
        Play.untilStage(1, 20);
        Play.press(Play.OK);
        Play.untilStage(26, 300);
        assertEquals(3, GameUtil.engine.lives);
        Play.press(Play.OK);
        serve();

        // bought without revive: a loss gives up the role's level at once
        paid.bought = true;
        loseLastLife();
        Play.untilStage(8, 150);
        assertEquals(0, GameUtil.canvas.records[0][1]);
    }
}
