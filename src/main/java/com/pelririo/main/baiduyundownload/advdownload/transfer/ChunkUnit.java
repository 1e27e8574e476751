/*
 * Tracks one inclusive byte range start..end of the file and current, the position of the next
 * byte to write. Done bytes are current - start, and the unit is finished once current passes end.
 * Workers advance current through addBytes, which also samples a per-unit speed, while ChunkTable
 * may shrink end through split to hand the tail to a new unit. Only the range and position go to
 * JSON, so running and speed start fresh after loading.
 */
package com.pelririo.main.baiduyundownload.advdownload.transfer;

import com.pelririo.main.baiduyundownload.commen.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ChunkUnit {
    private int index;
    private long start;
    private long end;
    private long current;
    private boolean running = false;
    private int speed = 0;
    private long lastSampleTime;
    private long lastSampleBytes;
    public ChunkUnit(int index, long start, long end) {
        this.index = index;
        this.start = start;
        this.end = end;
        this.current = start;
    }

    public ChunkUnit(JSONObject json) throws JSONException {
        this.index = json.getInt("index");
        this.start = json.getLong("start");
        this.end = json.getLong("end");
        this.current = json.getLong("current");
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isDone() {
        return end < current;
    }

    public long getDoneBytes() {
        return current - start;
    }

    public synchronized void addBytes(long incr) {
        // Capped at end + 1, so a read that crosses an end lowered by split still leaves the unit
        // exactly done.
        this.current = Math.min(current + incr, end + 1);

        long now = System.currentTimeMillis();
        if (now - lastSampleTime > 3000) {
            if (lastSampleBytes != 0 && lastSampleTime != 0)
                this.speed = (int) ((current - lastSampleBytes) / 1024 / ((now / 1000) - (lastSampleTime / 1000)));
            lastSampleTime = now;
            lastSampleBytes = current;
        }
    }

    public int getSpeed() {
        return speed;
    }

    public void setRunning(boolean running) {
        this.running = running;
        // The baseline is reset on every state change, so speed measures only the current
        // transfer; starting also clears the old speed.
        lastSampleTime = System.currentTimeMillis();
        lastSampleBytes = current;
        if (running) this.speed = 0;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("index", index);
            json.put("start", start);
            json.put("end", end);
            json.put("current", current);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public long getEnd() {
        return end;
    }

    public long getCurrent() {
        return current;
    }

    public long getRemaining() {
        return (end - current) + 1;
    }

    public synchronized ChunkUnit split(int index, int newSpeed) {
        ChunkUnit result;
        long current = this.current;
        int remainSpeed = speed;
        long oldEnd = this.end;


        // Too little left to split
        long remainSize = oldEnd - current;
        if (remainSize < 1000) {
            result = null;
        } else {
            float rate;
            // max 99%
            if (newSpeed == 0) {
                rate = 0F;
            } else if (remainSpeed == 0) {
                rate = 1F;
            } else {
                // The running unit keeps a share equal to its speed over both speeds: with 300 and
                // 100 KiB/s and 10,000 bytes left from 0, its new end is 7500 and the new unit
                // takes 7501-10000. An unknown new speed leaves it 1%, and an unknown own speed
                // lets it keep 99%.
                rate = (float) remainSpeed / (remainSpeed + newSpeed);
            }
            if (rate > 0.99F)
                rate = 0.99F;
            if (rate < 0.01F)
                rate = 0.01F;

            long newEnd = (long) (rate * remainSize + current);

            // First set this end
            this.end = newEnd;

            // Then create new chunk
            result = new ChunkUnit(index, newEnd + 1, oldEnd);
        }
        return result;
    }

    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("{").append(StringUtils.padLong(index, 2));
        sb.append(" ").append(StringUtils.padLong(start, 9));
        sb.append("-").append(StringUtils.padLong(end, 9));
        sb.append(" ").append(StringUtils.padLong(current, 9));
        sb.append(running ? " running" : "");
        return sb.toString();
    }

    @Override
    public String toString() {
        return this.toJson().toString();
    }
}
