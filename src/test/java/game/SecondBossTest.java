package game;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.Ball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(Emulator.class)
public class SecondBossTest {

    @Test
    public void secondBossIsLostThenHitCounterattacksAndIsWonFor20000() {
        Play.startBoss(1);
        GameStage game = GameUtil.engine;
        BossStage2 boss = (BossStage2) Play.get(game, "specialLevel");
        assertEquals(10, boss.state);
        assertEquals(46, boss.timer);
        Play.ok(21, 20);
        Play.frames(5);

        // lost: the last ball gone with one life left; paid with revive, the round restarts in place
        Play.loseLastLife(20);
        Play.untilStage(20, 100);
        assertEquals(3, game.lives);
        assertEquals(10, boss.state);

        // a hit on the boss paddle costs it a point and fires a counterattack
        Play.serveAndPause();
        Ball paddle = (Ball) Play.get(boss, "paddle");
        Ball before = Play.ballAt(paddle.x + 26, 60);
        boss.collide(Play.ballAt(paddle.x + 26, 18), before);
        assertEquals(9, boss.state);
        Vector shots = (Vector) Play.get(boss, "activeShots");
        assertTrue(shots.size() > 0);

        // won: the last hit blows up the chains, then the clear adds 20000 and the bonuses
        shots.removeAllElements();
        boss.state = 1;
        boss.collide(Play.ballAt(paddle.x + 26, 18), before);
        assertEquals(0, boss.state);
        long score = GameUtil.canvas.score;
        Play.press(Play.BACK);
        Play.untilStage(27, 300);
        assertEquals(score + 20000 + Play.bonus(), GameUtil.canvas.score);
    }
}
