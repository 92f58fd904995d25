package game;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.Ball;
import unnamed.Bounds;
import unnamed.Enemy2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(Emulator.class)
public class TigerBossTest {

    @Test
    public void tigerTakesHitsFillsSlotsIsLostAndWonFor20000() {
        Play.startBoss(0);
        GameStage game = GameUtil.engine;
        TigerBossLevel boss = (TigerBossLevel) Play.get(game, "specialLevel");
        assertEquals(10, boss.state);
        assertEquals(124, boss.timer);
        Play.ok(21, 20);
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
        Ball ball = Play.ballAt(tiger.x + tiger.width / 2, tiger.y + tiger.height / 2);
        Ball before = Play.ballAt(tiger.x + tiger.width / 2, tiger.y + tiger.height + 10);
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
        Play.serveAndPause();
        boss.state = 1;
        boss.collide(Play.ballAt(tiger.x + tiger.width / 2, tiger.y + tiger.height / 2), before);
        long score = GameUtil.canvas.score;
        Play.press(Play.BACK);
        Play.untilStage(27, 100);
        assertEquals(score + 20000 + Play.bonus(), GameUtil.canvas.score);
        assertEquals(2, GameUtil.canvas.records[0][0]);
    }
}
