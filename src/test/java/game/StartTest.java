package game;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;

@RunWith(Emulator.class)
public class StartTest {

    @Test
    public void startAsksForSoundThenTitleThenMainMenu() {
        Play.untilState(8, 100);
        Play.press(Play.OK);
        Play.untilState(0, 100);
        Play.frames(15);
        Play.press(Play.OK);
        Play.untilMode(1, 300);
        assertEquals(98, MainCanvas.texts.length);
    }
}
