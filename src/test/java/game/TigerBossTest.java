package game;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.Ball;
import unnamed.Bounds;
import unnamed.Enemy2;
import unnamed.ItemShop;
import unnamed.ShopMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(Emulator.class)
public class TigerBossTest {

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
    public void tigerTakesHitsFillsSlotsIsLostAndWonFor20000() {
        startBoss(0);
        GameStage game = GameUtil.engine;
        TigerBossLevel boss = (TigerBossLevel) Play.get(game, "subMode");
        assertEquals(10, boss.state);
        assertEquals(124, boss.timer);
        Play.press(Play.OK);
        Play.untilStage(21, 20);
        Play.frames(30);
        // the counterattack: every 28 frames an empty upper slot fills
        Enemy2[] upper = (Enemy2[]) Play.get(boss, "upperSlots");
        int filled = 0;
        for (int i = 0; i < upper.length; i++) {
            filled += upper[i].getType() != 0 ? 1 : 0;
        }
        assertTrue(filled > 0);

        Play.press(Play.BACK);
        Play.untilStage(31, 20);
        Bounds tiger = (Bounds) Play.get(boss, "tiger");
        Ball ball = ballAt(tiger.x + tiger.width / 2, tiger.y + tiger.height / 2);
        Ball before = ballAt(tiger.x + tiger.width / 2, tiger.y + tiger.height + 10);
        boss.collide(ball, before);
        assertEquals(9, boss.state);

        // lost: the last ball gone with one life left; paid with revive, the round restarts in place
        game.lives = 1;
        game.balls.removeAllElements();
        Play.press(Play.BACK);
        Play.untilStage(23, 20);
        Play.untilStage(20, 100);
        assertEquals(3, game.lives);
        assertEquals(9, boss.state);

        // won: the last hit ends the fight, the clear adds 20000 and the bonuses
        Play.frames(14);
        Play.press(Play.OK);
        Play.untilStage(21, 20);
        Play.press(Play.BACK);
        Play.untilStage(31, 20);
        boss.state = 1;
        boss.collide(ballAt(tiger.x + tiger.width / 2, tiger.y + tiger.height / 2), before);
        long score = GameUtil.canvas.score;
        Play.press(Play.BACK);
        Play.untilStage(27, 100);
        assertEquals(score + 20000 + ((Number) Play.get(game, "bonusScore")).intValue(), GameUtil.canvas.score);
        assertEquals(2, GameUtil.canvas.records[0][0]);
    }
}
