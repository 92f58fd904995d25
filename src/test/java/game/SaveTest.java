package game;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.Loader;
import unnamed.SoundManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Starts with a save already in the record store. */
@RunWith(Emulator.class)
public class SaveTest {

    private static void store(byte[][] records) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("lin", true);
        for (int i = 0; i < records.length; i++) {
            rs.addRecord(records[i], 0, records[i].length);
        }
        rs.closeRecordStore();
    }

    /** J18 load and J4 overwrite: the title reads progress, score and volume; new game asks; yes resets the records. */
    @Test
    public void savedGameLoadsAndNewGameOverwrites() throws Exception {
        Play.untilState(8, 100);
        byte[] progress = {1, 3, 0, 0, 0, 0};
        // 123456 = 0x01E240: the byte 0xE2 must not sign-extend
        byte[] score = {0, 0, 0, 0, 0, 1, (byte) 0xE2, 0x40};
        store(new byte[][] {progress, score, new byte[4], new byte[24], {0}});
        Play.press(Play.OK);
        Play.untilState(0, 100);
        Play.frames(15);
        Play.press(Play.OK);
        Play.untilState(3, 300);
        MainCanvas c = Play.canvas();
        assertEquals(true, c.saved);
        assertEquals(123456L, c.score);
        assertArrayEquals(progress, c.records[0]);
        assertEquals(0, GameUtil.settings[1]);
        assertEquals(33, SoundManager.volume);

        Play.press(Play.OK);
        Play.untilMode(37, 20);
        Play.press(Play.OK);
        Play.untilMode(15, 20);
        // No keeps the save
        Play.press(Play.DOWN);
        Play.press(Play.OK);
        Play.untilMode(37, 20);
        assertEquals(3, c.records[0][1]);
        Play.press(Play.OK);
        Play.untilMode(15, 20);
        Play.press(Play.OK);
        Play.untilMode(27, 20);
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 0}, c.records[0]);
        assertEquals(0L, c.score);
        // the volume setting survives the reset; the store is gone until the next save
        assertEquals(0, c.records[4][0]);
        assertNull(Loader.loadRecords());
        // a store with too few records reads as no save
        store(new byte[][] {progress});
        assertNull(Loader.loadRecords());
        RecordStore.deleteRecordStore("lin");
    }
}
