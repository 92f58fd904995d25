/*
 * Checks the game centre entry of the main menu: the first answer returns to the menu with the
 * cursor still on that entry, and the second ends the game and asks the platform for the
 * descriptor's URL. To see those requests without opening anything, platform swaps MicroEmulator's
 * bridge target for a dynamic proxy. The proxy logs platformRequest URLs and the notifyDestroyed
 * call into a shared list, in order, and passes every other call to the real emulator. The test
 * then asserts the exact order: URL first, then the end of the MIDlet.
 */
package game;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.Loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(Emulator.class)
public class GameCentreTest {

    /** QQGameURL in game.jad, the descriptor the emulator boots with. */
    private static final String URL = "http://localhost/";

    /**
     * Puts a platform in front of MicroEmulator's own (the one javax.microedition.midlet.MIDlet
     * reaches) which records platform requests and the end.
     */
    private static void platform(final List<String> requests) throws Exception {
        // Uses the loader that defined MIDlet, because the test itself runs inside the MIDlet's
        // class loader; the names must resolve to the same bridge classes the emulator uses.
        ClassLoader system = MIDlet.class.getClassLoader();
        Class bridge = system.loadClass("org.microemu.MIDletBridge");
        Class api = system.loadClass("org.microemu.MicroEmulator");
        final Object real = bridge.getMethod("getMicroEmulator").invoke(null);
        Object proxy = Proxy.newProxyInstance(system, new Class[] {api}, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] args) throws Throwable {
                String name = m.getName();
                if (name.equals("platformRequest")) {
                    requests.add((String) args[0]);
                    // Answers false to the game's request.
                    return Boolean.FALSE;
                }
                if (name.equals("notifyDestroyed")) {
                    // The call is recorded and not forwarded, so the emulator itself is never told
                    // that the MIDlet ended.
                    requests.add("destroyed");
                    return null;
                }
                // Every other call goes to the real emulator, so the game keeps running normally.
                return m.invoke(real, args);
            }
        });
        bridge.getMethod("setMicroEmulator", api).invoke(null, proxy);
    }

    /** J17: the game centre entry asks; No returns; Yes ends the game and requests the JAD's URL. */
    @Test
    public void gameCentreAsksThenExitsWithUrlRequest() throws Exception {
        List<String> requests = new ArrayList<String>();
        platform(requests);
        Play.start();
        MainCanvas c = Play.canvas();
        Thread loop = (Thread) Play.get(c, "thread");
        MIDlet midlet = (MIDlet) Play.get(c, "midlet");
        Play.press(Play.DOWN);
        Play.press(Play.OK);
        Play.untilMode(41, 20);
        Play.press(Play.DOWN);
        Play.press(Play.OK);
        Play.untilMode(1, 20);
        // After No the cursor stays on the game centre entry, so the next OK opens the question
        // again.
        assertEquals(1, ((Integer) Play.get(GameUtil.story, "cursor")).intValue());
        Play.press(Play.OK);
        Play.untilMode(41, 20);
        assertTrue(requests.isEmpty());
        c.keyPressed(Play.OK);
        loop.join(3000);
        c.keyReleased(Play.OK);
        assertFalse(loop.isAlive());
        assertEquals(Boolean.TRUE, Play.get(midlet, "destroyed"));
        // The URL is requested before the MIDlet reports its end.
        assertEquals("[" + URL + ", destroyed]", requests.toString());
        assertNotNull(Loader.loadRecords());
    }
}
