package game;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.Ball;
import unnamed.Player2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(Emulator.class)
public class LevelFlowTest {

    /** J5 + J6: role intro, level intro, loading bar, goal intro, serve, then play and the bounce rules. */
    @Test
    public void levelOneFlowsFromIntroToPlayAndBounces() throws Exception {
        Play.toRoleSelect();
        Play.press(Play.OK);
        Play.untilState(5, 100);
        Play.untilStage(3, 50);
        GameStage gs = GameUtil.engine;
        assertEquals(1, gs.getLevel());
        String[] lines = (String[]) Play.get(gs, "textLines");
        assertEquals(4, lines.length);
        assertNotNull(lines[0]);
        Play.ok(1, 50);
        Play.press(Play.OK);
        Play.untilState(11, 50);
        Play.untilStage(26, 200);
        assertEquals(5, Play.state());
        assertEquals(120, gs.timeLeft);
        assertEquals(3, gs.lives);
        Play.ok(20, 50);
        Play.frames(14);

        // Serve: the paddle speeds up while held and the ball rides on it.
        Player2 p = GameStage.player;
        int x0 = p.x;
        Play.canvas().keyPressed(Play.RIGHT);
        Play.frames(4);
        assertTrue(p.speed > GameUtil.scale(2) && p.speed <= GameUtil.scale(7));
        Play.canvas().keyReleased(Play.RIGHT);
        Play.frames(2);
        assertTrue(p.x > x0);
        assertEquals(p.centerX() - gs.cueBall.radius, gs.cueBall.x);
        Play.ok(21, 20);
        assertEquals(GameUtil.scale(GameUtil.ballSpeeds[1]), gs.cueBall.speed);
        assertTrue(gs.cueBall.dy < 0);

        // Play: the timer counts seconds and a block hit scores.
        for (int i = 0; i < 80 && Play.bonus() == 0; i++) {
            Play.frames(1);
        }
        assertTrue(Play.bonus() > 0);
        assertTrue(gs.timeLeft < 120);

        // Calm the game in the pause menu, then run one field update per case.
        Play.press(Play.BACK);
        Play.untilStage(31, 20);
        Method field = GameStage.class.getDeclaredMethod("updateField", new Class[0]);
        field.setAccessible(true);
        Ball b = gs.cueBall;
        p = GameStage.player;
        int r = b.radius;

        // Left wall: 256 - angle; straight left becomes 2.
        assertEquals(468, bounce(gs, field, b, 100, GameUtil.scale(100), 300));
        assertEquals(100, b.x);
        assertEquals(2, bounce(gs, field, b, 100, GameUtil.scale(100), 256));
        // Right wall: 256 - angle; straight right becomes 254.
        int right = GameUtil.scale(168) - 2 * r - 100;
        assertEquals(318, bounce(gs, field, b, right, GameUtil.scale(100), 450));
        assertEquals(254, bounce(gs, field, b, right, GameUtil.scale(100), 0));
        // Top: 512 - angle; straight up becomes 126.
        assertEquals(112, bounce(gs, field, b, GameUtil.scale(80), 100, 400));
        assertEquals(126, bounce(gs, field, b, GameUtil.scale(80), 100, 384));
        // Paddle: a centred hit goes straight up, a hit left of centre goes up and left.
        int top = p.y - 2 * r + GameUtil.scale(1);
        assertEquals(384, bounce(gs, field, b, p.centerX() - r, top, 128));
        assertTrue(b.y + 2 * r <= p.y);
        int a = bounce(gs, field, b, p.x + p.width / 4 - r, top, 128);
        assertEquals(288 + 192 * (b.centerX() + r - p.x) / (2 * r + p.width), a);
        assertTrue(a > 288 && a < 384);
        // Past the paddle's bottom the ball is lost.
        bounce(gs, field, b, GameUtil.scale(20), p.y + p.height + GameUtil.scale(2), 128);
        assertEquals(0, gs.balls.size());
    }

    private static int bounce(GameStage gs, Method field, Ball b, int x, int y, int angle) throws Exception {
        gs.balls.removeAllElements();
        gs.balls.addElement(b);
        gs.cueBall = b;
        b.x = x;
        b.y = y;
        b.angle = angle;
        b.speed = GameUtil.scale(4);
        b.dirty = true;
        b.hitWall = false;
        field.invoke(gs, new Object[0]);
        return b.angle;
    }
}
