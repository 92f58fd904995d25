package game;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(Emulator.class)
public class NewGameTest {

    private static int cursor() {
        return ((Integer) Play.get(GameUtil.story, "cursor")).intValue();
    }

    /** J4 without a save: start, new game, role select (3 roles, wraps, closed roles cannot start), role 0 level 1. */
    @Test
    public void newGameRoleSelectStartsLevelOne() {
        Play.start();
        Play.press(Play.OK);
        Play.untilMode(37, 20);
        Play.press(Play.OK);
        Play.untilMode(27, 20);
        assertEquals(0, cursor());
        Play.press(Play.LEFT);
        assertEquals(2, cursor());
        Play.press(Play.RIGHT);
        Play.press(Play.RIGHT);
        assertEquals(1, cursor());
        // role 1 is not open yet: OK does nothing
        Play.press(Play.OK);
        assertEquals(27, Play.mode());
        assertNull(GameUtil.engine);
        Play.press(Play.LEFT);
        Play.press(Play.OK);
        Play.untilState(5, 20);
        assertEquals(1, GameUtil.engine.getLevel());
        assertEquals(0, GameUtil.story.getRole());
        assertEquals(1, Play.canvas().records[0][1]);
        // level 1 opens with the role intro
        assertEquals(3, Play.stage());
    }
}
