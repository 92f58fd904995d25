/*
 * Drives the main menu through raw key presses to change the volume, then opens the exit question
 * twice: first answered No, then Yes. After Yes it checks that the game thread stops, SoundManager
 * and the story screen are released, the MIDlet is flagged destroyed, no URL request is pending,
 * and the saved records hold the score, volume and role data.
 */
package game;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.ItemShop;
import unnamed.Loader;
import unnamed.SoundManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(Emulator.class)
public class ExitTest {

    /** J16 (with J14, J18 save): exit asks, No returns; Yes ends the loop, saves score and volume, ends the MIDlet. */
    @Test
    public void exitConfirmSavesAndEndsMidlet() throws Exception {
        Play.start();
        MainCanvas c = Play.canvas();
        // Play.get reads private fields by name, so the test holds the canvas's own MIDlet and
        // loop thread.
        MIDlet midlet = (MIDlet) Play.get(c, "midlet");
        Thread loop = (Thread) Play.get(c, "thread");
        // volume 100 -> 33 in options
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);
        Play.press(Play.OK);
        Play.untilMode(7, 20);
        Play.press(Play.DOWN);
        Play.press(Play.RIGHT);
        Play.press(Play.BACK);
        Play.untilMode(1, 20);
        // A score whose bytes all differ shows the byte order in the saved record.
        c.score = 0x12345678L;

        Play.press(Play.BACK);
        Play.untilMode(17, 20);
        Play.press(Play.OK);
        Play.untilMode(1, 20);
        assertTrue(loop.isAlive());
        Play.press(Play.BACK);
        Play.untilMode(17, 20);
        Play.canvas().keyPressed(Play.DOWN);
        Play.frames(2);
        c.keyReleased(Play.DOWN);
        Play.frames(2);
        // The final OK is sent as a raw press, and loop.join waits up to 3000 ms for the game
        // thread to end before the key is released.
        c.keyPressed(Play.OK);
        loop.join(3000);
        c.keyReleased(Play.OK);
        assertFalse(loop.isAlive());
        assertNull(SoundManager.getInstance());
        assertNull(GameUtil.story);
        assertEquals(Boolean.TRUE, Play.get(midlet, "destroyed"));
        // Reads the destroyed flag of the platform's MIDlet class itself, besides the field
        // Play.get found.
        java.lang.reflect.Field f = MIDlet.class.getDeclaredField("destroyed");
        f.setAccessible(true);
        assertTrue(f.getBoolean(midlet));
        // no game centre request on a plain exit
        assertEquals(Boolean.FALSE, Play.get(ItemShop.class, "urlPending"));
        byte[][] saved = Loader.loadRecords();
        // The score is saved as eight bytes with the most significant byte first.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0x12, 0x34, 0x56, 0x78}, saved[1]);
        assertArrayEquals(new byte[] {0}, saved[4]);
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 0}, saved[0]);
    }
}
