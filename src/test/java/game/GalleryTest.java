package game;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.Loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(Emulator.class)
public class GalleryTest {

    private static int subState() {
        return ((Number) Play.get(GameUtil.story, "subState")).intValue();
    }

    /** J19: a complete role opens its gallery; pages are bought in order with score, saved, and shown. */
    @Test
    public void galleryBuysPagesWithScoreAndShowsThem() {
        Play.start();
        MainCanvas c = Play.canvas();
        // as the save holds it: role 0 complete, 6000 points
        c.records[0][0] = 2;
        c.score = 6000;
        Play.press(Play.OK);
        Play.untilMode(37, 20);
        Play.press(Play.DOWN);
        Play.press(Play.OK);
        Play.untilMode(16, 20);
        // role 1 is not complete: no gallery
        Play.press(Play.RIGHT);
        Play.press(Play.OK);
        assertEquals(16, Play.mode());
        Play.press(Play.LEFT);
        Play.press(Play.OK);
        Play.untilMode(22, 20);
        assertEquals(1, subState());
        // page 0 offered for 5000; No keeps score and page
        Play.press(Play.OK);
        Play.untilMode(14, 20);
        Play.press(Play.DOWN);
        Play.press(Play.OK);
        Play.untilMode(22, 20);
        assertEquals(6000L, c.score);
        assertEquals(0, c.records[3][0]);
        Play.press(Play.OK);
        Play.untilMode(14, 20);
        Play.press(Play.OK);
        Play.untilMode(22, 20);
        assertEquals(0, subState());
        assertEquals(1000L, c.score);
        assertEquals(1, c.records[3][0]);
        Image[] pictures = (Image[]) Play.get(GameUtil.story, "portraitImages");
        assertNotNull(pictures[15]);
        assertNotNull(pictures[0]);
        byte[][] saved = Loader.loadRecords();
        assertEquals(1, saved[3][0]);
        assertEquals(1000 >> 8, saved[1][6]);
        assertEquals(1000 & 255, saved[1][7] & 255);
        // page 1 costs 10000: not enough score
        Play.press(Play.RIGHT);
        assertEquals(1, subState());
        Play.press(Play.OK);
        Play.untilMode(14, 20);
        Play.press(Play.OK);
        Play.untilMode(22, 20);
        assertEquals(2, subState());
        assertEquals(0, c.records[3][1]);
        assertEquals(1000L, c.score);
        // page 2: the page before it is still locked
        Play.press(Play.RIGHT);
        assertEquals(3, subState());
        Play.press(Play.OK);
        assertEquals(22, Play.mode());
        Play.press(Play.LEFT);
        Play.press(Play.LEFT);
        assertEquals(0, subState());
        assertNotNull(pictures[0]);
        Play.press(Play.BACK);
        Play.untilMode(16, 20);
        Play.press(Play.BACK);
        Play.untilMode(37, 20);
    }
}
