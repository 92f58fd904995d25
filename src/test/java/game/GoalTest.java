/*
 * Loads shipped maps into the running engine and checks one play frame of the goal logic against
 * hand-set board states. load repeats the resets that loadStep makes before loadMap and parks the
 * cue ball, round runs updateRound once and reports the state it left: 31 play goes on, 24 level
 * won, 25 level failed. Each call of round puts the engine back into state 31 for the next check.
 * Test code marks item cells directly: -1 counts as caught and -2 as lost, while a hit item still
 * holding its kind counts as falling.
 */
package game;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import unnamed.Ball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J9: goals 0-6 met and failed (GameStage.updateRound) on shipped maps; map parsing. */
@RunWith(Emulator.class)
public class GoalTest {

    @Before
    public void toPausedLevel() {
        // The engine is started only once; later tests reuse the running game and only wait for
        // the paused state again.
        if (GameUtil.engine == null) {
            Play.startPaused(1);
        }
        Play.untilStage(31, 100);
        Play.frames(10);
    }

    /** What loadStep does around loadMap for a new level. */
    private static void load(String name) {
        GameStage e = GameUtil.engine;
        // Clears the fields that loadStep resets, so state left by an earlier map cannot leak into
        // the goal checks of the next one.
        Play.set(e, "cellBackup", null);
        Play.set(e, "bonusScore", Integer.valueOf(0));
        Play.set(e, "pendingRetry", Boolean.FALSE);
        Play.set(e, "firstTurn", Boolean.TRUE);
        Play.set(e, "targetCell", Integer.valueOf(-1));
        Play.set(e, "matchCells", null);
        Play.set(e, "itemCells", null);
        e.cellItem = null;
        e.loadMap("/map/_1/" + name + ".glm");
        Ball ball = e.cueBall;
        // The cue ball is added back only if missing, so a test that emptied balls can load again
        // without the ball appearing twice.
        if (!e.balls.contains(ball)) {
            e.balls.addElement(ball);
        }
        ball.setPosition(GameUtil.scale(80), GameUtil.scale(100));
        ball.angle = 300;
        ball.speed = 0;
        ball.dx = 0;
        ball.dy = 0;
    }

    /** One play frame of the goal check; answers the state it leads to and pauses again. */
    private static int round() {
        Play.call("updateRound");
        int s = GameUtil.engine.getState();
        // Restores state 31 so each round starts from the same paused state, whatever the goal
        // check switched to.
        GameUtil.engine.setState(31);
        return s;
    }

    private static void clearBlocks() {
        for (int i = 0; i < GameUtil.engine.grid.size(); i++) {
            // tick is called on every cell; the goal checks below then count each block as
            // cleared.
            GameUtil.engine.grid.cellAt(i).tick();
        }
    }

    /**
     * Searches cellItem linearly and returns the first cell holding the given item kind, failing
     * the test if the map has none.
     */
    private static int cellOf(int kind) {
        GameStage e = GameUtil.engine;
        for (int i = 0; i < e.cellItem.length; i++) {
            if (e.cellItem[i] == kind) {
                return i;
            }
        }
        throw new AssertionError("no item " + kind);
    }

    @Test
    public void mapHeaderGridItemsAndGoalAreRead() {
        GameStage e = GameUtil.engine;
        load("first_2");
        assertEquals(120, e.grid.size());
        assertEquals(4, ((Number) Play.get(e, "goalType")).intValue());
        assertEquals(180, ((Number) Play.get(e, "timeGoal")).intValue());
        assertEquals(180, e.timeLeft);
        int[] cells = (int[]) Play.get(e, "itemCells");
        assertEquals(4, cells.length);
        assertEquals(11, e.grid.cellAt(cells[0]).getType());
        // The first listed item cell holds a type 11 block and carries item 2.
        assertEquals(2, e.cellItem[cells[0]]);
        assertEquals(14, e.cellItem[cells[3]]);
        assertEquals(6, e.grid.cellAt(25).getType());
        load("first_5");
        assertEquals(16, ((Number) Play.get(e, "specialType")).intValue());
        // first_5 ends with firstTurn false although load set it to true, so loading this map
        // changes that flag.
        assertEquals(Boolean.FALSE, Play.get(e, "firstTurn"));
    }

    @Test
    public void eachGoalIsMetAndFailed() {
        GameStage e = GameUtil.engine;
        // 0: time limit.
        load("first_1");
        // With blocks left and time remaining the goal stays open; once every block is cleared the
        // level is won.
        assertEquals(31, round());
        clearBlocks();
        assertEquals(24, round());
        load("first_1");
        e.timeLeft = 0;
        assertEquals(25, round());
        // 1: catch the target item 12.
        load("first_3");
        int target = cellOf(12);
        // Hitting the target cell releases its item; while it is still falling the goal stays open
        // even with the board cleared.
        e.handleCollision(e.cueBall, e.grid.cellAt(target));
        clearBlocks();
        assertEquals(31, round());
        e.cellItem[target] = -1;
        assertEquals(24, round());
        load("first_3");
        e.handleCollision(e.cueBall, e.grid.cellAt(target));
        e.cellItem[target] = -2;
        assertEquals(25, round());
        // 2: clear the blocks.
        load("first_6");
        assertEquals(31, round());
        clearBlocks();
        assertEquals(24, round());
        // 3: clear the special type (16, and 19 that toggles with it); other blocks may stay.
        load("first_5");
        e.grid.cellAt(13).tick();
        e.grid.cellAt(16).tick();
        e.grid.cellAt(22).tick();
        // Three of the four toggle cells are cleared, yet the goal stays open until cell 19 goes
        // too.
        assertEquals(31, round());
        e.grid.cellAt(19).tick();
        assertEquals(24, round());
        // 4: lose no item; one still falling keeps the goal open, whichever items come after it.
        load("first_2");
        e.cellItem[cellOf(5)] = -2;
        assertEquals(25, round());
        load("first_2");
        int[] items = (int[]) Play.get(e, "itemCells");
        // Only the first item is hit and still falling; marking the other three caught still
        // leaves the goal open until that one is caught.
        e.handleCollision(e.cueBall, e.grid.cellAt(items[0]));
        clearBlocks();
        for (int i = 1; i < 4; i++) {
            e.cellItem[items[i]] = -1;
        }
        assertEquals(31, round());
        e.cellItem[items[0]] = -1;
        assertEquals(24, round());
        // 5: the score goal must stay reachable; a lost 100 item still is, a 400 one is not.
        load("first_4");
        e.cellItem[cellOf(9)] = -2;
        // Losing item 9 still leaves the score goal reachable, but losing item 17 as well fails
        // it.
        assertEquals(31, round());
        e.cellItem[cellOf(17)] = -2;
        assertEquals(25, round());
        load("first_4");
        clearBlocks();
        for (int i = 0; i < 5; i++) {
            e.cellItem[((int[]) Play.get(e, "itemCells"))[i]] = -1;
        }
        // Sets the collected bonus equal to the score goal, which together with the cleared board
        // and caught items wins.
        Play.set(e, "bonusScore", Play.get(e, "scoreGoal"));
        assertEquals(24, round());
        // a map that lists no items leaves both item arrays null
        e.cellItem = null;
        Play.set(e, "itemCells", null);
        Play.set(e, "cellBackup", null);
        // With both item arrays and the backup null, the goal check still reports a win.
        assertEquals(24, round());
        // 6: lose no ball.
        load("first_8");
        assertEquals(31, round());
        e.balls.removeAllElements();
        // Emptying the ball list fails the no-ball-lost goal at once.
        assertEquals(25, round());
        load("first_8");
        clearBlocks();
        assertEquals(24, round());
    }
}
