package game;

import java.lang.reflect.Field;

import static org.junit.Assert.fail;

/**
 * Drives the running game the way a player does: keys go through MainCanvas.keyPressed and
 * keyReleased, and waits are counted in the game's own frames. Private state is read by name.
 */
final class Play {
    static final int OK = -6;
    static final int FIVE = 53;
    static final int BACK = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    private Play() {
    }

    static MainCanvas canvas() {
        while (GameUtil.canvas == null) {
            sleep(10);
        }
        return GameUtil.canvas;
    }

    static void frames(int n) {
        int start = MainCanvas.tick;
        while (MainCanvas.tick - start < n) {
            sleep(5);
        }
    }

    static void press(int key) {
        canvas().keyPressed(key);
        frames(2);
        canvas().keyReleased(key);
        frames(2);
    }

    static void hold(int key, int n) {
        canvas().keyPressed(key);
        frames(n);
        canvas().keyReleased(key);
        frames(1);
    }

    /** MainCanvas state. */
    static int state() {
        return ((Number) get(canvas(), "state")).intValue();
    }

    /** Id of the StoryScreen menu mode on screen. */
    static int mode() {
        int[][] table = (int[][]) get(GameUtil.story, "modeTable");
        return table[((Integer) get(GameUtil.story, "modeIndex")).intValue()][0];
    }

    static int stage() {
        return GameUtil.engine == null ? -1 : GameUtil.engine.getState();
    }

    /** Waits up to max frames for the canvas state. */
    static void untilState(int s, int max) {
        for (int i = 0; i < max && state() != s; i++) {
            frames(1);
        }
        if (state() != s) {
            fail("canvas state " + state() + ", expected " + s);
        }
    }

    static void untilMode(int m, int max) {
        for (int i = 0; i < max && (GameUtil.story == null || mode() != m); i++) {
            frames(1);
        }
        if (mode() != m) {
            fail("menu mode " + mode() + ", expected " + m);
        }
    }

    static void untilStage(int s, int max) {
        for (int i = 0; i < max && stage() != s; i++) {
            frames(1);
        }
        if (stage() != s) {
            fail("stage state " + stage() + ", expected " + s);
        }
    }

    /** From a fresh start: sound on, title, loading, main menu. */
    static void toMainMenu() {
        untilState(8, 100);
        press(OK);
        untilState(0, 100);
        frames(15);
        press(OK);
        untilState(3, 300);
        untilMode(1, 10);
    }

    static Object get(Object o, String name) {
        try {
            Class c = o instanceof Class ? (Class) o : o.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o instanceof Class ? null : o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            Class c = o instanceof Class ? (Class) o : o.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(o instanceof Class ? null : o, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
