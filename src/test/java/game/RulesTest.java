/*
 * Checks the game's rule helpers and data types in isolation: fixed-point and angle maths, the
 * sine table, FrameSet playback, Grid collisions and switches, and the string counts of the text
 * resources. FrameSet input is a small AnimationData stream written by hand. Grid input is a
 * six-cell map probed with 4×4 balls from ballAt. Each test builds its own objects, so no state is
 * shared between them.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.AnimationData;
import unnamed.Ball;
import unnamed.FrameSet;
import unnamed.Grid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(Emulator.class)
public class RulesTest {

    /** The magnet's pull angle as GameStage computes it from a pixel step. */
    private static int pull(int stepX, int stepY) {
        // The angle of the absolute step is shifted left 8 and divided by PI, so half a turn maps
        // to 256 units; the absolute values keep the result between 0 and 128, e.g. (-7, 7) gives
        // 64.
        return FixedMath2.round(FixedMath2.divide(FixedMath2.angle(Math.abs(stepY), Math.abs(stepX)) << 8, FixedMath2.PI));
    }

    @Test
    public void fixedPointAndAngleHelpers() {
        // Eight fraction bits: 3 scales to 768, and toPixel drops the fraction, so 768 + 255 is
        // still 3 while -1 gives -1.
        assertEquals(768, GameUtil.scale(3));
        assertEquals(3, GameUtil.toPixel(GameUtil.scale(3) + 255));
        assertEquals(-3, GameUtil.toPixel(GameUtil.scale(-3)));
        assertEquals(-1, GameUtil.toPixel(-1));
        boolean low = false;
        boolean high = false;
        // A thousand draws are enough to reach both bounds, which shows that randomRange includes
        // -8 and 8.
        for (int i = 0; i < 1000; i++) {
            int r = GameUtil.randomRange(-8, 8);
            assertTrue(r >= -8 && r <= 8);
            low |= r == -8;
            high |= r == 8;
        }
        assertTrue(low && high);
        assertEquals(150, GameUtil.midAngle(100, 200));
        assertEquals(1, GameUtil.digitCount(0));
        assertEquals(1, GameUtil.digitCount(9));
        assertEquals(2, GameUtil.digitCount(10));
        assertEquals(8, GameUtil.digitCount(99999999L));

        // 512 units a turn: right 0, diagonal 64, straight down 128
        assertEquals(0, pull(10, 0));
        assertEquals(64, pull(10, 10));
        assertEquals(64, pull(-7, 7));
        assertEquals(128, pull(0, 10));
        // negative values round away from zero too; straight down is minus a quarter turn
        assertEquals(-1, FixedMath2.round(-64));
        assertEquals(-FixedMath2.PI / 2, FixedMath2.angle(-64, 0));

        assertEquals(0, GameStage.sin(0));
        // A quarter turn of 128 gives the peak of 511; 200 + 512 gives 319, showing that a full
        // turn wraps.
        assertEquals(511, GameStage.sin(128));
        assertEquals(319, GameStage.sin(200 + 512));
        assertEquals(-263, GameStage.sin(300));
        assertEquals(-511, GameStage.sin(-128));
        assertEquals(511, GameStage.cos(0));
        assertEquals(-511, GameStage.cos(256));
        assertEquals(0, GameStage.cos(384));
        // Each angle strictly inside the first half turn is positive, and adding 256 negates it.
        for (int a = 1; a < 255; a++) {
            assertTrue(GameStage.sin(a) > 0 && GameStage.sin(a + 256) == -GameStage.sin(a));
        }
    }

    /** Action 0: two frames lasting 2 and 3 ticks; action 1: no frames. */
    private static AnimationData twoActions() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The leading bytes give two actions and two frames for action 0; each frame is two shorts
        // and five bytes, the last byte being its duration, 2 or 3 ticks.
        out.writeByte(2);
        out.writeByte(2);
        for (int f = 0; f < 2; f++) {
            out.writeShort(0);
            out.writeShort(0);
            out.writeByte(8);
            out.writeByte(6);
            out.writeByte(-4);
            out.writeByte(-3);
            out.writeByte(2 + f);
        }
        // A frame count of zero for action 1.
        out.writeByte(0);
        return new AnimationData(new ByteArrayInputStream(bytes.toByteArray()));
    }

    private static void ticks(FrameSet f, int n) {
        for (int i = 0; i < n; i++) {
            // With a null Graphics, each call only advances playback by one tick.
            f.render(null, 0, 0, (short) 0);
        }
    }

    @Test
    public void frameSetPlaysLoopsAndRestartsOnlyOnChangeOrWhenDone() throws IOException {
        assertTrue(new FrameSet().isDone());
        FrameSet f = new FrameSet();
        f.setData(twoActions());
        // getSize lists the two signed bytes first and the 8 by 6 size after them.
        assertArrayEquals(new byte[] {-4, -3, 8, 6}, f.getSize());
        // Four ticks fall one short of 2 + 3. Because action 0 is still running, setFrame(0) does
        // not restart it, and the fifth tick ends it.
        ticks(f, 4);
        assertFalse(f.isDone());
        f.setFrame((byte) 0);
        ticks(f, 1);
        assertTrue(f.isDone());
        ticks(f, 3);
        assertTrue(f.isDone());
        // Once the action is done, the same setFrame(0) restarts it.
        f.setFrame((byte) 0);
        assertFalse(f.isDone());
        f.setLoop(true);
        ticks(f, 23);
        assertFalse(f.isDone());
        // An action with no frames is done at once.
        f.setFrame((byte) 1);
        assertEquals(1, f.getFrame());
        assertTrue(f.isDone());
    }

    private static Ball ballAt(int px, int py) {
        // The 4×4 px box is centred on (px, py).
        return new Ball(GameUtil.scale(px - 2), GameUtil.scale(py - 2), GameUtil.scale(4), GameUtil.scale(4));
    }

    @Test
    public void gridHitsBouncesChainsSwitchesAndRestores() {
        // 3 columns of 14x7 px: row 0 normal, chain, empty; row 1 toggle, switch, toggle
        byte[] map = {1, 17, 0, 16, 14, 19};
        Grid grid = new Grid(map, 3);

        Ball ball = ballAt(12, 3);
        ball.angle = 384;
        assertEquals(0, grid.hitTest(ball, ballAt(12, 12)));
        // The hit on cell 0 turns the angle of 384 into 128.
        assertEquals(128, ball.angle);
        ball = ballAt(15, 3);
        assertEquals(1, grid.hitTest(ball, ballAt(15, 12)));
        ball = ballAt(35, 3);
        ball.angle = 384;
        assertEquals(-1, grid.hitTest(ball, ballAt(35, 12)));
        // The empty cell reports no hit and leaves the angle alone.
        assertEquals(384, ball.angle);

        assertEquals(1, grid.matchCount);
        assertArrayEquals(new int[] {1}, grid.getCells());
        Vector linked = grid.getLinked(1);
        assertEquals(5, linked.size());
        assertFalse(linked.contains(new Integer(1)));
        assertEquals(3, grid.getLinked(0).size());

        assertNull(grid.findMatchGroup());
        // Hitting the switch in cell 4 lets the two toggles at 3 and 5 form a group, which
        // clearMatches removes.
        grid.onHit(ball, grid.cellAt(4));
        assertArrayEquals(new int[] {3, 5}, grid.findMatchGroup());
        grid.clearMatches();
        assertNull(grid.findMatchGroup());

        grid.setTiles(new byte[6]);
        assertTrue(grid.isCleared(1));
        assertEquals(0, grid.matchCount);
        // A null map restores the starting tiles, so cell 1 is 17 again and matchCount is back to
        // 1.
        grid.setTiles(null);
        assertEquals(17, grid.cellAt(1).getType());
        assertEquals(1, grid.matchCount);
        // An index outside the map reads as type 0.
        assertEquals(0, grid.cellAt(-1).getType());
    }

    @Test
    public void textFilesHoldTheirRecordCounts() {
        // data.bin holds exactly 98 strings: asking for 99 leaves index 98 null. Likewise each
        // role-and-level file holds 4.
        String[] texts = MainCanvas.readStrings(98, "/data.bin");
        assertNotNull(texts[97]);
        assertNull(MainCanvas.readStrings(99, "/data.bin")[98]);
        for (int role = 0; role < 3; role++) {
            for (int level = 1; level <= 10; level++) {
                String path = "/TextBin/" + role + "_" + level;
                assertNotNull(path, MainCanvas.readStrings(4, path)[3]);
                assertNull(path, MainCanvas.readStrings(5, path)[4]);
            }
        }
    }
}
