package game;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.SoundManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(Emulator.class)
public class StartTest {

    /** J1, J2: sound question (on), title waits for its animation, OK loads texts, records, fonts, menu with theme. */
    @Test
    public void soundOnThenTitleLoadsMainMenuWithTheme() {
        Play.untilState(8, 100);
        Play.press(Play.OK);
        Play.untilState(0, 100);
        SoundManager sm = SoundManager.getInstance();
        assertEquals(Boolean.TRUE, Play.get(sm, "musicEnabled"));
        assertEquals(Boolean.TRUE, Play.get(sm, "effectsEnabled"));
        assertEquals(1, GameUtil.settings[0]);
        // OK before the title animation has finished is ignored
        Play.press(Play.OK);
        assertEquals(0, Play.state());
        Play.frames(15);
        Play.press(Play.OK);
        Play.untilState(3, 300);
        Play.untilMode(1, 1);
        MainCanvas c = Play.canvas();
        assertEquals(98, MainCanvas.texts.length);
        assertTrue(MainCanvas.texts[8].length() > 0 && MainCanvas.texts[49].startsWith("\u64cd\u4f5c"));
        // empty record store: default records, volume setting 2, no save
        assertEquals(1, c.records[0][0]);
        assertEquals(2, c.records[4][0]);
        assertEquals(false, c.saved);
        assertEquals(0L, c.score);
        assertNotNull(GameUtil.story.letterFont);
        assertNotNull(Play.get(GameUtil.story, "softFont"));
        assertNotNull(Play.get(GameUtil.story, "galleryFont"));
        assertNotNull(Play.get(GameUtil.story, "chaSelFont"));
        assertEquals(4, sm.getCurrentMusic());
        assertNotNull(((Object[]) Play.get(sm, "players"))[0]);
    }
}
