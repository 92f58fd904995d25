/*
 * Checks the items that fall from item blocks on level 3 and what each kind does when the paddle
 * catches it. Before each test the level is brought to the pause menu, and tests then drive the
 * engine by hand with handleCollision and the private updateField. catchItem makes cell 66 hold a
 * kind, spawns the item with a ball hit, sets it on the paddle and runs one field update. The test
 * of all kinds depends on engine state carrying over from one catch to the next, so its order
 * matters.
 */
package game;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import unnamed.Ball;
import unnamed.Enemy2;
import unnamed.ItemSprite;
import unnamed.Player2;
import unnamed.Projectile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J7: falling items, from type 11 blocks of first_3, and what each kind does when caught. */
@RunWith(Emulator.class)
public class ItemTest {

    @Before
    public void toPausedLevel() {
        // When an engine already exists from an earlier test it is reused and only paused again
        // with BACK, so tests share the running level.
        Play.toPausedLevel(3);
    }

    /** Keeps every ball still in the empty middle of the field. */
    private static void calmBalls() {
        Vector balls = GameUtil.engine.balls;
        for (int i = 0; i < balls.size(); i++) {
            Ball b = (Ball) balls.elementAt(i);
            b.setPosition(GameUtil.scale(80), GameUtil.scale(100));
            // With dirty cleared and no velocity, the ball stays where it is set during the
            // hand-run field update.
            b.dirty = false;
            b.dx = 0;
            b.dy = 0;
        }
    }

    /** Cell 66 of first_3 becomes an item block holding kind; a ball hits it; the item is caught. */
    private static void catchItem(int kind) {
        GameStage e = GameUtil.engine;
        Enemy2 cell = e.grid.cellAt(66);
        // Type 11 makes the cell an item block, and cellItem names the kind it drops.
        cell.setType((byte) 11);
        e.cellItem[66] = (short) kind;
        calmBalls();
        e.handleCollision(e.balls.elementAt(0), cell);
        // The hit appends the new item to fallingItems, so the last element is the one just
        // spawned.
        ItemSprite item = (ItemSprite) e.fallingItems.lastElement();
        assertEquals(kind, item.getLevel());
        Player2 p = GameStage.player;
        // Centred on the paddle and straddling its top edge, the item overlaps the paddle on the
        // next updateField.
        item.setPosition(p.centerX() - item.width / 2, p.y - item.height / 2);
        Play.call("updateField");
        // Balls are calmed again because a catch can add or change balls, for example kind 11.
        calmBalls();
        assertFalse(e.fallingItems.contains(item));
        // -1 marks a caught item; an item that falls past the paddle leaves -2.
        assertEquals(-1, e.cellItem[66]);
    }

    @Test
    public void itemFallsFromHitBlockAndIsCaughtByPaddleInPlay() {
        GameStage e = GameUtil.engine;
        Enemy2 cell = e.grid.cellAt(38);
        // Level data puts an item block holding kind 0 at cell 38.
        assertEquals(11, cell.getType());
        assertEquals(0, e.cellItem[38]);
        Player2 p = GameStage.player;
        p.x = cell.getCenterX() - p.width / 2;
        Ball ball = e.cueBall;
        e.balls.removeAllElements();
        e.balls.addElement(ball);
        ball.init();
        ball.speed = GameUtil.scale(GameUtil.ballSpeeds[1]);
        // The ball starts 64 units below the block, and angle 384 is the straight-up angle that a
        // centred paddle hit gives.
        ball.setPosition(cell.getCenterX() - ball.radius, cell.y + Enemy2.cellHeight + 64);
        ball.angle = 384;
        int before = Play.bonus();
        Play.press(Play.BACK);
        // The loop runs up to 120 frames and stops as soon as the item is caught.
        for (int i = 0; i < 120 && e.cellItem[38] != -1; i++) {
            Play.frames(1);
        }
        assertEquals(0, cell.getType());
        assertEquals(-1, e.cellItem[38]);
        // The block hit and the catch together add at least two awards of 100, the same total that
        // catchItem(0) checks exactly.
        assertTrue(Play.bonus() >= before + 100 + 100);
        assertTrue(GameStage.player.shooting);
        // J8: the paddle now fires with 5.
        Play.press(Play.FIVE);
        // Several FIVE presses are allowed, since a single press need not fire a shot.
        Play.press(Play.FIVE);
        boolean shot = e.shots.size() > 0;
        for (int i = 0; i < 10 && !shot; i++) {
            Play.press(Play.FIVE);
            shot = e.shots.size() > 0;
        }
        assertTrue(shot);
        assertTrue(e.shots.elementAt(0) instanceof Projectile);
    }

    @Test
    public void eachKindActsWhenCaughtAndLostItemIsMarked() {
        GameStage e = GameUtil.engine;
        Player2 p = GameStage.player;
        Ball ball = (Ball) e.balls.elementAt(0);
        int before = Play.bonus();
        catchItem(0);
        assertTrue(p.shooting);
        assertTrue(p.chargeFrames != null);
        assertEquals(before + 100 + 100, Play.bonus());
        // Shooting, holding and magnet replace one another: each catch turns the earlier mode off.
        catchItem(10);
        assertTrue(p.holding);
        assertFalse(p.shooting);
        catchItem(13);
        assertTrue(p.magnet);
        assertFalse(p.holding);
        catchItem(0);
        assertFalse(p.magnet);
        int width = p.width;
        int level = p.level;
        catchItem(2);
        assertEquals(level + 1, p.level);
        assertTrue(p.width > width);
        // One kind 2 and two kind 3 catches leave a net change of one level down: level + 1 - 2.
        catchItem(3);
        catchItem(3);
        assertEquals(level - 1, p.level);
        assertTrue(p.width < width);
        // The first kind 5 catch lowers speedLevel 1 to 0, and the second stays at 0 with speed
        // ballSpeeds[0].
        ball.speedLevel = 1;
        catchItem(5);
        assertEquals(0, ball.speedLevel);
        catchItem(5);
        assertEquals(0, ball.speedLevel);
        assertEquals(GameUtil.scale(GameUtil.ballSpeeds[0]), ball.speed);
        for (int i = 0; i < 8; i++) {
            catchItem(6);
        }
        // After eight kind 6 steps up from 0, the level is expected to be ballSpeeds.length - 3.
        assertEquals(GameUtil.ballSpeeds.length - 3, ball.speedLevel);
        int lives = e.lives;
        catchItem(7);
        assertEquals(lives + 1, e.lives);
        catchItem(9);
        assertEquals(1, e.bonusBar.state);
        catchItem(1);
        assertTrue(ball.sticking);
        catchItem(4);
        assertTrue(ball.stuck);
        int balls = e.balls.size();
        catchItem(11);
        assertEquals(balls + 2, e.balls.size());
        assertTrue(((Ball) e.balls.lastElement()).sticking);
        before = Play.bonus();
        catchItem(8);
        // Kind 8 adds 100 in all, where kind 0 added 200.
        assertEquals(before + 100, Play.bonus());
        before = Play.bonus();
        catchItem(23);
        assertEquals(before + 100 + 1000, Play.bonus());
        // An item that passes the paddle uncaught marks its cell lost.
        Enemy2 cell = e.grid.cellAt(66);
        cell.setType((byte) 11);
        e.cellItem[66] = 15;
        e.handleCollision(ball, cell);
        ItemSprite item = (ItemSprite) e.fallingItems.lastElement();
        // The item is at the paddle's height but at x 0, while the paddle moves to scaled 120, so
        // they do not overlap and one update drops the item as lost.
        item.setPosition(0, p.y);
        p.x = GameUtil.scale(120);
        Play.call("updateField");
        assertFalse(e.fallingItems.contains(item));
        assertEquals(-2, e.cellItem[66]);
    }
}
