package game;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(Emulator.class)
public class LosingTest {

    /** J10: ball lost, broken paddle, life lost, serve again; no lives left, game over, main menu (unpaid). */
    @Test
    public void lostBallsCostLivesThenGameOverReturnsToMainMenu() {
        Play.toRoleSelect();
        Play.startLevel();
        GameStage gs = GameUtil.engine;

        serveAndLose(gs);
        // The broken paddle: no paddle while the countdown runs, then a new serve.
        assertTrue(gs.frame >= 0 && gs.frame < 30);
        assertNull(GameStage.player);
        assertEquals(3, gs.lives);
        Play.untilStage(20, 60);
        assertEquals(2, gs.lives);
        assertEquals(-1, gs.frame);
        assertTrue(GameStage.player != null);
        assertEquals(GameStage.player.centerX() - gs.cueBall.radius, gs.cueBall.x);

        // Last life: game over, lose banner, then (unpaid) back to the main menu.
        gs.lives = 1;
        serveAndLose(gs);
        // an effect still running as the countdown ends: state 23 waits for it with no paddle
        Play.press(Play.BACK);
        Play.untilStage(31, 20);
        gs.frame = 35;
        gs.effects.addElement(GameUtil.createEffect(gs.padBrokeData, gs.padBrokeImage, false, (byte) 0, 88, 150, (short) 0));
        Play.press(Play.BACK);
        Play.untilStage(23, 60);
        assertEquals(0, gs.lives);
        Play.untilStage(30, 80);
        Play.untilNoEngine(60);
        assertNull(GameUtil.engine);
        Play.untilState(3, 300);
        Play.untilMode(1, 20);
    }

    /** Serves, pauses, puts the ball below the paddle, resumes: the next play frame loses it. */
    private static void serveAndLose(GameStage gs) {
        Play.serveAndPause();
        Play.frames(10);
        gs.cueBall.y = GameStage.player.y + GameStage.player.height + GameUtil.scale(2);
        gs.cueBall.angle = 128;
        gs.cueBall.dirty = true;
        Play.press(Play.BACK);
        for (int i = 0; i < 20 && gs.frame < 0; i++) {
            Play.frames(1);
        }
        assertEquals(0, gs.balls.size());
    }
}
