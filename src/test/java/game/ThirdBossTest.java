package game;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.Ball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(Emulator.class)
public class ThirdBossTest {

    /** Puts the game's own ball on the chain's head, as if it flew there, and lets the boss test it. */
    private static boolean hitHead(BossStage boss, Vec3 head) {
        Ball ball = (Ball) GameUtil.engine.balls.elementAt(0);
        Ball before = Play.ballAt(head.x, head.y + 40);
        Ball at = Play.ballAt(head.x, head.y);
        ball.x = at.x;
        ball.y = at.y;
        ball.width = at.width;
        ball.height = at.height;
        return boss.collide(ball, before);
    }

    private static Vec3 head(BossStage boss, int lane) {
        return ((Vec3[][]) Play.get(boss, "rows"))[lane][0];
    }

    @Test
    public void thirdBossIsLostThenHitFiresBackAndIsWonFor20000() {
        Play.startBoss(2);
        GameStage game = GameUtil.engine;
        BossStage boss = (BossStage) Play.get(game, "specialLevel");
        assertEquals(2, boss.state);
        assertEquals(200, boss.timer);
        // the serve is paused before the ball's first move (the frame's update has ended 20 ms
        // after the serve, the next starts 62 ms after it): the moving chain may be close enough
        // to swallow a ball in flight
        Play.canvas().keyPressed(Play.OK);
        while (Play.stage() != 21) {
            Play.sleep(1);
        }
        Play.sleep(20);
        Play.canvas().hideNotify();
        Play.canvas().keyReleased(Play.OK);
        // the pause menu takes keys once its panel has opened
        Play.frames(4);

        // lost: the last ball gone with one life left; paid with revive, the round restarts in place
        Play.loseLastLife(20);
        Play.untilStage(20, 100);
        assertEquals(3, game.lives);
        assertEquals(2, boss.state);

        // a head hit swallows the ball and costs a pip; the head then fires back
        Play.serveAndPause();
        assertTrue(hitHead(boss, head(boss, 0)));
        assertEquals(1, boss.state);
        assertEquals(10, ((Number) Play.get(boss, "shotsLeft")).intValue());
        assertEquals(0, game.balls.size());
        Play.press(Play.BACK);
        Vector fires = (Vector) Play.get(boss, "fires");
        for (int i = 0; i < 200 && fires.size() == 0; i++) {
            Play.frames(1);
        }
        assertTrue(fires.size() > 0);
        for (int i = 0; i < 300 && ((Number) Play.get(boss, "bossState")).intValue() != 1; i++) {
            Play.frames(1);
        }
        if (Play.stage() == 20) {
            Play.frames(14);
            Play.press(Play.OK);
        }
        Play.untilStage(21, 20);

        // won: the last head of the split boss takes its last hit, the chain blows up, the clear adds 20000
        Play.press(Play.BACK);
        Play.untilStage(31, 20);
        Play.set(boss, "phase", new Byte((byte) 2));
        Play.set(boss, "targetLane", new Integer(0));
        Play.set(boss, "fireCountRight", new Integer(0));
        Play.set(boss, "bossState", new Byte((byte) 1));
        boss.state = 1;
        hitHead(boss, head(boss, 0));
        assertEquals(6, ((Number) Play.get(boss, "bossState")).intValue());
        long score = GameUtil.canvas.score;
        Play.press(Play.BACK);
        Play.untilStage(27, 200);
        assertEquals(score + 20000 + Play.bonus(), GameUtil.canvas.score);
    }
}
