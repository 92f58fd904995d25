package game;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(Emulator.class)
public class TitleExitTest {

    /** J16: the device ends the MIDlet on the title, before the records are loaded; the loop still shuts down in full. */
    @Test
    public void endingOnTheTitleShutsDown() throws Exception {
        Play.untilState(8, 100);
        Play.press(Play.OK);
        Play.untilState(0, 100);
        MainCanvas c = Play.canvas();
        Thread loop = (Thread) Play.get(c, "thread");
        ((GameMIDlet) Play.get(c, "midlet")).destroyApp(true);
        loop.join(3000);
        assertFalse(loop.isAlive());
        assertNull(Play.get(c, "barImages"));
    }
}
