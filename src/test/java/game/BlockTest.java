/*
 * Checks how GameStage treats special blocks on level 5, either by resuming play for real frames
 * or by calling handleCollision and processHits directly on grid cells. Each test reads results
 * through cell types from getType and through the running bonus from Play.bonus, comparing against
 * a value taken before the hits. The engine and its grid are statics of the running game and are
 * shared by all tests, so a test that adds enemies or changes a cell type removes or resets them
 * before it ends.
 */
package game;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import unnamed.Ball;
import unnamed.Enemy;
import unnamed.Enemy2;
import unnamed.Projectile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J8: special blocks of first_5 (switch, toggles, chains) and the other types, enemies. */
@RunWith(Emulator.class)
public class BlockTest {

    /**
     * Runs before each test, so every test starts from the paused level 5 state that
     * Play.toPausedLevel sets up; the cell indices below assume that map's layout, as the first
     * asserts of the chain test show.
     */
    @Before
    public void toPausedLevel() {
        Play.toPausedLevel(5);
    }

    /**
     * Cells are addressed by their linear index in the grid, so the indices used below depend on
     * the grid's row width.
     */
    private static Enemy2 cell(int i) {
        return GameUtil.engine.grid.cellAt(i);
    }

    /** A free ball of the level's size with its centre at (x, y) in fixed point. */
    private static Ball ballAt(int x, int y) {
        // setPosition takes the top-left corner, so the radius is subtracted from both
        // coordinates; it is read only after setSize has set the size.
        Ball ball = new Ball();
        ball.init();
        ball.setSize(GameUtil.scale(6), GameUtil.scale(6));
        ball.setPosition(x - ball.radius, y - ball.radius);
        return ball;
    }

    @Test
    public void chainHitInPlayBlowsUpWithItsNeighbours() {
        GameStage e = GameUtil.engine;
        assertEquals(17, cell(37).getType());
        assertEquals(5, cell(36).getType());
        assertEquals(5, cell(49).getType());
        Ball ball = e.cueBall;
        // Leaves the cue ball as the only ball, so no other ball can reach the chain block during
        // the frames below.
        e.balls.removeAllElements();
        e.balls.addElement(ball);
        ball.init();
        ball.speed = GameUtil.scale(GameUtil.ballSpeeds[1]);
        // Centres the ball over cell 37 horizontally, with its bottom edge 64 fixed-point units
        // above the cell's top.
        ball.setPosition(cell(37).getCenterX() - ball.radius, cell(37).y - ball.height - 64);
        ball.angle = 128;
        int before = Play.bonus();
        // BACK resumes the paused game; the loop then runs at most 30 frames and stops as soon as
        // cell 37 is gone, so a miss fails the asserts instead of hanging.
        Play.press(Play.BACK);
        for (int i = 0; i < 30 && cell(37).getType() != 0; i++) {
            Play.frames(1);
        }
        assertEquals(0, cell(37).getType());
        // Cells 36 and 49 are type 5, which a free ball alone does not remove, yet the blast
        // clears them, while cell 45 further away keeps its type.
        assertEquals(0, cell(36).getType());
        assertEquals(0, cell(38).getType());
        assertEquals(0, cell(49).getType());
        assertEquals(5, cell(45).getType());
        // Checked as at least 200 because the frames played may add other score besides the blast.
        assertTrue(Play.bonus() >= before + 200);
    }

    @Test
    public void switchRemovesTheTogglesOnceAllShowOneType() {
        GameStage e = GameUtil.engine;
        Ball ball = ballAt(GameUtil.scale(80), GameUtil.scale(100));
        int[] toggles = {13, 16, 19, 22};
        for (int i = 0; i < 4; i++) {
            // Index 2 of the array is cell 19, so three toggles show 16 and only cell 19 shows 19.
            cell(toggles[i]).setType((byte) (i == 2 ? 19 : 16));
        }
        int before = Play.bonus();
        // Hitting the switch turns it to type 14 and scores 50 at once.
        e.handleCollision(ball, cell(41));
        assertEquals(14, cell(41).getType());
        assertEquals(before + 50, Play.bonus());
        // With the toggles still showing two types, processing the hits removes nothing, as the
        // next assert on cell 19 shows.
        e.processHits();
        assertEquals(19, cell(19).getType());
        e.handleCollision(ball, cell(19));
        assertEquals(16, cell(19).getType());
        e.handleCollision(ball, cell(19));
        assertEquals(19, cell(19).getType());
        // The third hit flips cell 19 back to 16, so all four toggles now match; flips score
        // nothing, so the bonus is still before + 50.
        e.handleCollision(ball, cell(19));
        assertEquals(before + 50, Play.bonus());
        e.processHits();
        assertEquals(0, cell(13).getType());
        assertEquals(0, cell(16).getType());
        assertEquals(0, cell(19).getType());
        assertEquals(0, cell(22).getType());
        // Four toggles at 150 each add 600 on top of the switch's 50.
        assertEquals(before + 50 + 4 * 150, Play.bonus());
        assertEquals(14, cell(41).getType());
    }

    @Test
    public void typesScoreAndTurnByHitterAndSide() {
        GameStage e = GameUtil.engine;
        Enemy2 c = cell(100);
        int mid = c.getCenterX();
        Ball free = ballAt(mid, c.getCenterY());
        // The two balls sit at the same spot and differ only in the stuck flag, so any difference
        // in outcome comes from that flag.
        Ball stuck = ballAt(mid, c.getCenterY());
        stuck.stuck = true;
        int b = Play.bonus();
        // 6 -> 20 -> gone; 15 -> 21 -> 22 -> gone.
        c.setType((byte) 6);
        e.handleCollision(free, c);
        assertEquals(20, c.getType());
        assertEquals(b, Play.bonus());
        e.handleCollision(free, c);
        assertEquals(0, c.getType());
        assertEquals(b + 100, Play.bonus());
        c.setType((byte) 15);
        e.handleCollision(free, c);
        e.handleCollision(free, c);
        assertEquals(22, c.getType());
        e.handleCollision(free, c);
        assertEquals(0, c.getType());
        assertEquals(b + 300, Play.bonus());
        // A shot or a stuck ball scores 6 at once; 5 only falls to a stuck ball.
        c.setType((byte) 6);
        Projectile shot = new Projectile();
        shot.setPosition(mid, c.y);
        e.handleCollision(shot, c);
        assertEquals(0, c.getType());
        c.setType((byte) 5);
        e.handleCollision(free, c);
        assertEquals(5, c.getType());
        e.handleCollision(stuck, c);
        assertEquals(0, c.getType());
        // The shot on type 6 and the stuck ball on type 5 add 100 between them, taking the total
        // from b + 300 to b + 400.
        assertEquals(b + 400, Play.bonus());
        // 7..10 fall only to a free ball from their side: top, bottom, left, right.
        Ball top = ballAt(mid, c.y + GameUtil.scale(1));
        // Each ball sits one or two scaled units inside one edge of the cell, so the side of the
        // hit is fixed by where the ball's centre lies.
        Ball bottom = ballAt(mid, c.y + Enemy2.cellHeight - GameUtil.scale(1));
        Ball left = ballAt(c.x + GameUtil.scale(2), c.getCenterY());
        Ball right = ballAt(c.x + Enemy2.cellWidth - GameUtil.scale(2), c.getCenterY());
        // wrong pairs each type with the opposite side of the right one, so a block hit from the
        // wrong side must keep its type.
        Ball[] wrong = {bottom, top, right, left};
        Ball[] side = {top, bottom, left, right};
        for (int t = 7; t <= 10; t++) {
            c.setType((byte) t);
            e.handleCollision(wrong[t - 7], c);
            assertEquals(t, c.getType());
            e.handleCollision(side[t - 7], c);
            assertEquals(0, c.getType());
        }
        // The four side blocks add 200 between them.
        assertEquals(b + 600, Play.bonus());
    }

    @Test
    public void spawnerReleasesEnemiesUpToThree() {
        GameStage e = GameUtil.engine;
        // Reads the engine's enemies field by name, so the test sees the same Vector the game
        // updates.
        Vector enemies = (Vector) Play.get(e, "enemies");
        Enemy2 c = cell(100);
        c.setType((byte) 18);
        // The ball's centre lies below the cell's top edge, and the enemies released from this
        // side go upward: angles above 256 and below 512, positions above the cell.
        Ball below = ballAt(c.getCenterX(), c.y + GameUtil.scale(10));
        e.handleCollision(below, c);
        assertEquals(3, enemies.size());
        assertEquals(18, c.getType());
        for (int i = 0; i < 3; i++) {
            Enemy en = (Enemy) enemies.elementAt(i);
            assertTrue(en.angle > 256 && en.angle < 512);
            assertTrue(en.y < c.y);
        }
        // With three enemies already out, a second hit adds none, which caps the count at three.
        e.handleCollision(below, c);
        assertEquals(3, enemies.size());
        enemies.removeElementAt(0);
        Ball above = ballAt(c.getCenterX(), c.y - GameUtil.scale(10));
        // After one enemy is removed, a hit from above releases exactly one more, moving at angle
        // 128 and placed below the cell.
        e.handleCollision(above, c);
        assertEquals(3, enemies.size());
        Enemy last = (Enemy) enemies.lastElement();
        assertEquals(128, last.angle);
        assertTrue(last.y > c.y);
        // Removes the enemies and the spawner so neither stays in the shared engine for later
        // tests.
        enemies.removeAllElements();
        c.setType((byte) 0);
    }
}
