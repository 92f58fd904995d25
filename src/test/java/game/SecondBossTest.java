package game;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.Ball;
import unnamed.ItemShop;
import unnamed.ShopMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(Emulator.class)
public class SecondBossTest {

    /** The paid billing answer, written here: everything bought and active. */
    private static class Paid extends ShopMenu {
        Paid() {
            super(null, null, -6, -7, 176, 208);
        }

        public boolean isBought(int id) {
            return true;
        }

        public boolean isActive(int id) {
            return true;
        }

        public boolean isUnlocked(int id) {
            return true;
        }
    }

    /** Paid, role r open at level 10, started through the menus up to the serve. */
    private static void startBoss(int role) {
        Play.canvas();
        ItemShop.menu = new Paid();
        Play.toMainMenu();
        Play.untilState(3, 300);
        GameUtil.canvas.records[0][role * 2] = 1;
        GameUtil.canvas.records[0][role * 2 + 1] = 10;
        Play.press(Play.OK);
        Play.untilMode(37, 100);
        Play.press(Play.OK);
        Play.untilMode(27, 100);
        for (int i = 0; i < role; i++) {
            Play.press(Play.RIGHT);
        }
        Play.press(Play.OK);
        Play.untilStage(1, 100);
        Play.press(Play.OK);
        Play.untilStage(26, 300);
        Play.press(Play.OK);
        Play.untilStage(20, 100);
        Play.frames(14);
    }

    /** A ball of 6 px centred on the pixel point. */
    private static Ball ballAt(int px, int py) {
        return new Ball(GameUtil.scale(px - 3), GameUtil.scale(py - 3), GameUtil.scale(6), GameUtil.scale(6));
    }

    @Test
    public void secondBossIsLostThenHitCounterattacksAndIsWonFor20000() {
        startBoss(1);
        GameStage game = GameUtil.engine;
        BossStage2 boss = (BossStage2) Play.get(game, "subMode");
        assertEquals(10, boss.state);
        assertEquals(46, boss.timer);
        Play.press(Play.OK);
        Play.untilStage(21, 20);
        Play.frames(5);

        // lost: the last ball gone with one life left; paid with revive, the round restarts in place
        Play.press(Play.BACK);
        Play.untilStage(31, 20);
        game.lives = 1;
        game.balls.removeAllElements();
        Play.press(Play.BACK);
        Play.untilStage(23, 20);
        Play.untilStage(20, 100);
        assertEquals(3, game.lives);
        assertEquals(10, boss.state);

        // a hit on the boss paddle costs it a point and fires a counterattack
        Play.frames(14);
        Play.press(Play.OK);
        Play.untilStage(21, 20);
        Play.press(Play.BACK);
        Play.untilStage(31, 20);
        Ball paddle = (Ball) Play.get(boss, "paddle");
        Ball before = ballAt(paddle.x + 26, 60);
        boss.collide(ballAt(paddle.x + 26, 18), before);
        assertEquals(9, boss.state);
        Vector shots = (Vector) Play.get(boss, "activeShots");
        assertTrue(shots.size() > 0);

        // won: the last hit blows up the chains, then the clear adds 20000 and the bonuses
        shots.removeAllElements();
        boss.state = 1;
        boss.collide(ballAt(paddle.x + 26, 18), before);
        assertEquals(0, boss.state);
        long score = GameUtil.canvas.score;
        Play.press(Play.BACK);
        Play.untilStage(27, 300);
        assertEquals(score + 20000 + ((Number) Play.get(game, "bonusScore")).intValue(), GameUtil.canvas.score);
    }
}
