package game;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.SoundManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(Emulator.class)
public class PauseTest {

    /** J13: hiding the canvas pauses; the pause menu resumes (row 0 or BACK), shows help, options (music, volume, block style) and quits after confirmation. */
    @Test
    public void pauseMenuRowsWorkAndQuitAsksFirst() {
        Play.toRoleSelect();
        Play.startLevel();
        Play.frames(14);
        Play.ok(21, 20);
        GameStage gs = GameUtil.engine;

        // Hiding the canvas in play opens the pause menu; BACK resumes play.
        Play.canvas().hideNotify();
        assertEquals(31, Play.stage());
        int timeLeft = gs.timeLeft;
        Play.frames(20);
        assertEquals(timeLeft, gs.timeLeft);
        ready(gs);
        Play.ok(21, 10);

        // Help: row 1, BACK returns to the menu on the help row.
        Play.press(Play.BACK);
        Play.untilStage(31, 10);
        ready(gs);
        Play.press(Play.DOWN);
        Play.ok(34, 10);
        Play.press(Play.BACK);
        Play.untilStage(31, 10);
        assertEquals(1, index(gs));

        // Options: music toggles, volume steps, and the block style row appears with two styles.
        GameUtil.story.unlockedItems.addElement(new Integer(1));
        Object oldBan = Play.get(gs, "banImage");
        ready(gs);
        Play.press(Play.DOWN);
        Play.ok(32, 10);
        int music = GameUtil.settings[0];
        Play.press(Play.LEFT);
        assertEquals(1 - music, GameUtil.settings[0]);
        Play.press(Play.DOWN);
        int volume = GameUtil.settings[1];
        Play.press(Play.RIGHT);
        assertEquals((volume + 1) % 3, GameUtil.settings[1]);
        assertEquals(100 * ((volume + 1) % 3 + 1) / 3, SoundManager.volume);
        Play.press(Play.DOWN);
        assertEquals(2, index(gs));
        Play.press(Play.RIGHT);
        assertEquals(1, GameUtil.story.listIndex);
        Play.press(Play.BACK);
        Play.untilStage(31, 10);
        assertEquals(2, index(gs));
        ready(gs);
        Play.press(Play.BACK);
        Play.untilStage(21, 10);
        Object ban = Play.get(gs, "banImage");
        assertTrue(ban != null && ban != oldBan);
        assertTrue(GameStage.player == null || Play.get(GameStage.player.frameSet, "image") == ban);

        // Quit: the question opens on "no", which returns to the menu on the quit row; "yes" leaves.
        Play.press(Play.BACK);
        Play.untilStage(31, 10);
        ready(gs);
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);
        assertEquals(3, index(gs));
        Play.ok(33, 10);
        assertEquals(1, index(gs));
        Play.ok(31, 10);
        assertEquals(3, index(gs));
        ready(gs);
        Play.ok(33, 10);
        Play.press(Play.UP);
        Play.press(Play.OK);
        Play.untilNoEngine(30);
        assertNull(GameUtil.engine);
        Play.untilState(3, 300);
        Play.untilMode(1, 20);
    }

    private static int index(GameStage gs) {
        return ((Integer) Play.get(gs, "menuIndex")).intValue();
    }

    /** The pause menu takes keys once its opening animation has finished. */
    private static void ready(GameStage gs) {
        for (int i = 0; i < 40 && !((Boolean) Play.get(gs, "menuReady")).booleanValue(); i++) {
            Play.frames(1);
        }
        assertTrue(((Boolean) Play.get(gs, "menuReady")).booleanValue());
    }
}
