package com.pelririo.main.baiduyundownload.advdownload.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** Chunk planning, splitting and the saved form a paused download resumes from. */
@RunWith(RobolectricTestRunner.class)
public class ChunkTableTest {

    private static JSONArray units(ChunkTable table) throws Exception {
        return table.toJson().getJSONArray("units");
    }

    @Test
    public void plansCeilingSizedInclusiveRanges() throws Exception {
        JSONArray u = units(new ChunkTable(10, 3));
        assertEquals(3, u.length());
        long[][] want = {{0, 3}, {4, 7}, {8, 9}};
        for (int i = 0; i < 3; i++) {
            assertEquals(want[i][0], u.getJSONObject(i).getLong("start"));
            assertEquals(want[i][1], u.getJSONObject(i).getLong("end"));
            assertEquals(want[i][0], u.getJSONObject(i).getLong("current"));
        }
    }

    @Test
    public void idleUnitsFirstThenSplitsTheFirstRunningOne() throws Exception {
        ChunkTable table = new ChunkTable(30000, 3);
        ChunkUnit a = table.acquireUnit(true, 0), b = table.acquireUnit(true, 0), c = table.acquireUnit(true, 0);
        assertNotSame(a, b);
        assertNotSame(b, c);
        assertTrue(a.isRunning() && b.isRunning() && c.isRunning());
        // every unit is running: the first unfinished one gives its tail to a new unit
        ChunkUnit split = table.acquireUnit(true, 0);
        assertEquals(4, units(table).length());
        assertEquals(a.getEnd() + 1, split.getCurrent());
        assertEquals(9999, split.getEnd());
        // no byte is lost or counted twice
        a.addBytes(a.getRemaining());
        b.addBytes(b.getRemaining());
        c.addBytes(c.getRemaining());
        assertFalse(table.isComplete());
        split.addBytes(split.getRemaining());
        assertTrue(table.isComplete());
        assertEquals(30000, table.getDownloadedBytes());
    }

    @Test
    public void tooSmallToSplitGivesNothing() {
        ChunkTable table = new ChunkTable(900, 1);
        table.acquireUnit(true, 0);
        assertNull(table.acquireUnit(true, 0));
    }

    /** Runs the unit for four seconds at the given KB/s, as far as its speed sample can tell. */
    private static ChunkUnit measured(int index, long start, long end, int kbPerSecond) throws Exception {
        ChunkUnit unit = new ChunkUnit(index, start, end);
        unit.setRunning(true);
        Field sampled = ChunkUnit.class.getDeclaredField("lastSampleTime");
        sampled.setAccessible(true);
        sampled.setLong(unit, System.currentTimeMillis() - 4000);
        unit.addBytes(4L * kbPerSecond * 1024);
        return unit;
    }

    @Test
    public void splitSharesTheRestByMeasuredSpeeds() throws Exception {
        // a worker finished its unit at 300 KB/s; the released unit still tells that speed
        ChunkUnit finished = measured(0, 1000, 4L * 300 * 1024 + 999, 300);
        assertTrue(finished.isDone());
        finished.setRunning(false);
        assertEquals(300, finished.getSpeed());
        // the running unit makes 100 KB/s, so it keeps a quarter of its rest
        ChunkUnit running = measured(1, 2000000, 12000000, 100);
        long current = running.getCurrent(), rest = running.getEnd() - current;
        ChunkUnit tail = running.split(2, finished.getSpeed());
        assertEquals((long) (0.25f * rest + current), running.getEnd());
        assertEquals(running.getEnd() + 1, tail.getCurrent());
        assertEquals(12000000, tail.getEnd());
    }

    @Test
    public void savedTableResumesFromItsOffsets() throws Exception {
        ChunkTable table = new ChunkTable(9000, 3);
        ChunkUnit first = table.acquireUnit(true, 0);
        first.addBytes(1000);
        ChunkUnit second = table.acquireUnit(true, 0);
        second.addBytes(3000);
        ChunkTable restored = new ChunkTable(new JSONObject(table.toString()));
        assertEquals(4000, restored.getDownloadedBytes());
        assertFalse(restored.isComplete());
        // nothing runs after a restore: the first idle unit is the first one, from its offset
        ChunkUnit next = restored.acquireUnit(true, 0);
        assertEquals(1000, next.getCurrent());
        assertEquals(2000, next.getRemaining());
        // the second unit is done and is skipped
        assertEquals(6000, restored.acquireUnit(true, 0).getCurrent());
    }
}
