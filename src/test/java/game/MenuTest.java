/*
 * Drives the main menu, options, help and about screens through Play's key presses and checks
 * private StoryScreen fields by reflection. Before each test, bootSoundOff either boots the game
 * once with sound off or just waits for main menu mode 1. Each test ends on the main menu, and the
 * cursor position carries over to the next test. cursor and scrollY read the fields that the
 * checks depend on.
 */
package game;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.SoundManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Boots with sound off; each test starts and ends on the main menu. */
@RunWith(Emulator.class)
public class MenuTest {

    @Before
    public void bootSoundOff() {
        // A story screen already exists, so an earlier test has done the boot; this one only waits
        // for mode 1.
        if (GameUtil.story != null) {
            Play.untilMode(1, 50);
            return;
        }
        Play.untilState(8, 100);
        // At state 8, DOWN then OK picks the second choice, which the checks below show leaves
        // music and effects off, unlike Play.start, which presses OK alone.
        Play.press(Play.DOWN);
        Play.press(Play.OK);
        Play.untilState(0, 100);
        SoundManager sm = SoundManager.getInstance();
        assertEquals(Boolean.FALSE, Play.get(sm, "musicEnabled"));
        assertEquals(Boolean.FALSE, Play.get(sm, "effectsEnabled"));
        assertEquals(0, GameUtil.settings[0]);
        Play.frames(15);
        Play.press(Play.OK);
        Play.untilState(3, 300);
        Play.untilMode(1, 1);
        // the theme is asked for but stays silent
        assertEquals(4, sm.getCurrentMusic());
        assertNull(((Object[]) Play.get(sm, "players"))[0]);
    }

    private static int cursor() {
        return ((Integer) Play.get(GameUtil.story, "cursor")).intValue();
    }

    private static int scrollY() {
        return ((Integer) Play.get(GameUtil.story, "scrollY")).intValue();
    }

    /** J3: five entries, up/down wrap, a held key moves once; each entry opens its screen. */
    @Test
    public void mainMenuFiveEntriesWrapAndOpen() {
        int[] row = ((int[][]) Play.get(GameUtil.story, "modeTable"))[0];
        // Column 7 of the first mode row is expected to be 5, the number of entries cycled below.
        assertEquals(5, row[7]);
        // The cursor starts wherever an earlier test left it.
        while (cursor() != 0) {
            Play.press(Play.DOWN);
        }
        // UP from entry 0 wraps to 4, and DOWN from 4 wraps back to 0.
        Play.press(Play.UP);
        assertEquals(4, cursor());
        Play.press(Play.DOWN);
        assertEquals(0, cursor());
        // edge detection: a key held for several frames fires once
        Play.hold(Play.DOWN, 8);
        // Eight frames of holding DOWN move the cursor by one, and releasing clears pressedKeys.
        assertEquals(1, cursor());
        assertEquals(0, InputState.pressedKeys);
        // The mode ids opened by entries 0 to 4 in order: 7 is options, and 8 and 9 are help and
        // about.
        int[] modes = {37, 41, 7, 8, 9};
        for (int i = 0; i < 5; i++) {
            while (cursor() != i) {
                Play.press(Play.DOWN);
            }
            Play.press(Play.OK);
            Play.untilMode(modes[i], 20);
            Play.press(Play.BACK);
            Play.untilMode(1, 20);
            // back on the menu, the entry stays chosen
            assertEquals(i, cursor());
        }
        // The loop ends on entry 4, so DOWN wraps to 0.
        Play.press(Play.DOWN);
        assertEquals(0, cursor());
    }

    /** J14: options toggle music (theme starts/stops) and step the volume 33/66/100. */
    @Test
    public void optionsSoundAndVolume() {
        while (cursor() != 2) {
            Play.press(Play.DOWN);
        }
        Play.press(Play.OK);
        Play.untilMode(7, 20);
        SoundManager sm = SoundManager.getInstance();
        Object[] players = (Object[]) Play.get(sm, "players");
        // RIGHT on the music row turns sound on: settings[0] becomes 1, both flags become true and
        // slot 0 plays theme 4.
        Play.press(Play.RIGHT);
        assertEquals(1, GameUtil.settings[0]);
        assertEquals(Boolean.TRUE, Play.get(sm, "musicEnabled"));
        assertEquals(Boolean.TRUE, Play.get(sm, "effectsEnabled"));
        assertTrue(players[0] != null && sm.getCurrentMusic() == 4);
        Play.press(Play.LEFT);
        assertEquals(0, GameUtil.settings[0]);
        assertEquals(Boolean.FALSE, Play.get(sm, "musicEnabled"));
        assertNull(players[0]);
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);
        assertEquals(1, cursor());
        // Volume is 100 * (setting + 1) / 3 with integer division, so setting 0 gives 33, 1 gives
        // 66 and 2 gives 100; RIGHT wraps 2 to 0, and LEFT wraps 0 to 2 and then steps to 1.
        Play.press(Play.RIGHT);
        assertEquals(0, GameUtil.settings[1]);
        assertEquals(33, SoundManager.volume);
        Play.press(Play.LEFT);
        assertEquals(2, GameUtil.settings[1]);
        assertEquals(100, SoundManager.volume);
        Play.press(Play.LEFT);
        assertEquals(66, SoundManager.volume);
        Play.press(Play.BACK);
        Play.untilMode(1, 20);
    }

    /** J15: help and about scroll 15 px a frame while a key is held, not above the start, and stop at the end. */
    @Test
    public void helpAndAboutScroll() {
        for (int entry = 3; entry <= 4; entry++) {
            while (cursor() != entry) {
                Play.press(Play.DOWN);
            }
            Play.press(Play.OK);
            Play.untilMode(entry == 3 ? 8 : 9, 20);
            Play.frames(2);
            // Both screens open with scrollY at 38, and UP at the start does not move it.
            assertEquals(38, scrollY());
            Play.hold(Play.UP, 3);
            assertEquals(38, scrollY());
            Play.hold(Play.DOWN, 3);
            int y = scrollY();
            // Scrolling moves in 15-pixel steps, so the distance from 38 is a multiple of 15.
            assertTrue("scrolled " + y, y < 38 && (38 - y) % 15 == 0);
            Play.hold(Play.UP, 5);
            assertEquals(38, scrollY());
            if (entry == 4) {
                // hold down until the text end stops it
                Play.canvas().keyPressed(Play.DOWN);
                int last = 38;
                for (int i = 0; i < 80; i++) {
                    Play.frames(3);
                    if (scrollY() == last) {
                        break;
                    }
                    last = scrollY();
                }
                Play.canvas().keyReleased(Play.DOWN);
                // The text must stop more than five steps (75 px) below the start, with its bottom
                // item at 190 or above.
                assertTrue("end " + last, last < 38 - 15 * 5);
                assertTrue(((Integer) Play.get(GameUtil.story, "itemBottomY")).intValue() <= 190);
            }
            Play.press(Play.BACK);
            Play.untilMode(1, 20);
        }
        // entering again starts at the top
        Play.press(Play.OK);
        Play.untilMode(9, 20);
        assertEquals(38, scrollY());
        Play.press(Play.BACK);
        Play.untilMode(1, 20);
    }
}
