package game;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;

import unnamed.Ball;
import unnamed.ItemShop;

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

    /** From a fresh start: sound on, title, loading, up to the menu state. */
    static void start() {
        untilState(8, 100);
        press(OK);
        untilState(0, 100);
        frames(15);
        press(OK);
        untilState(3, 300);
    }

    /** From a fresh start: sound on, title, loading, main menu. */
    static void toMainMenu() {
        start();
        untilMode(1, 10);
    }

    /** From the main menu: start, then new game to role select. */
    static void newGame() {
        press(OK);
        untilMode(37, 100);
        press(OK);
        untilMode(27, 100);
    }

    /** From a fresh start to role select, unsaved. */
    static void toRoleSelect() {
        toMainMenu();
        newGame();
    }

    /** OK, then waits up to max frames for the stage state. */
    static void ok(int stage, int max) {
        press(OK);
        untilStage(stage, max);
    }

    /** From role select: role 0's role intro, level intro, goal intro, up to the serve. */
    static void startLevel() {
        ok(3, 100);
        ok(1, 50);
        ok(26, 300);
        ok(20, 50);
    }

    /** Paid, role r open at level 10, started through the menus up to the serve. */
    static void startBoss(int role) {
        canvas();
        ItemShop.menu = new PaidShop();
        toMainMenu();
        GameUtil.canvas.records[0][role * 2] = 1;
        GameUtil.canvas.records[0][role * 2 + 1] = 10;
        newGame();
        for (int i = 0; i < role; i++) {
            press(RIGHT);
        }
        ok(1, 100);
        ok(26, 300);
        ok(20, 100);
        frames(14);
    }

    /** New game through the menus, level lv of role 0 (free levels), served, then paused. */
    static void startPaused(int lv) {
        toRoleSelect();
        ok(3, 100);
        GameUtil.engine.level = (byte) lv;
        ok(1, 100);
        ok(26, 400);
        ok(20, 100);
        frames(14);
        ok(21, 100);
        press(BACK);
    }

    /** Before each test of a level started by startPaused(lv): the level, paused. */
    static void toPausedLevel(int lv) {
        if (GameUtil.engine == null) {
            startPaused(lv);
        } else if (stage() != 31) {
            press(BACK);
        }
        untilStage(31, 100);
        frames(10);
    }

    /** At the serve: waits out its 14 frames, serves, and pauses. */
    static void serveAndPause() {
        frames(14);
        ok(21, 20);
        press(BACK);
        untilStage(31, 20);
    }

    /** The last ball gone with one life left, set while paused (pausing first if needed); waits up to max frames for the loss. */
    static void loseLastLife(int max) {
        if (stage() != 31) {
            press(BACK);
        }
        untilStage(31, 20);
        GameUtil.engine.lives = 1;
        GameUtil.engine.balls.removeAllElements();
        press(BACK);
        untilStage(23, max);
    }

    /** Waits up to max frames for the level to end. */
    static void untilNoEngine(int max) {
        for (int i = 0; i < max && GameUtil.engine != null; i++) {
            frames(1);
        }
    }

    /** The level's bonus score. */
    static int bonus() {
        return ((Number) get(GameUtil.engine, "bonusScore")).intValue();
    }

    /** A ball of 6 px centred on the pixel point. */
    static Ball ballAt(int px, int py) {
        return new Ball(GameUtil.scale(px - 3), GameUtil.scale(py - 3), GameUtil.scale(6), GameUtil.scale(6));
    }

    /** Calls the engine's private no-argument method. */
    static void call(String name) {
        try {
            MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(GameStage.class, MethodHandles.lookup());
            MethodHandle m = lookup.findVirtual(GameStage.class, name, MethodType.methodType(void.class));
            m.invokeWithArguments(GameUtil.engine);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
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
