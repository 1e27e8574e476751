/*
 * Holds the ChunkUnits that together cover a file of totalLength bytes and hands them to workers:
 * a free unfinished unit first, or else a new unit split from the first unfinished one. It
 * converts to and from JSON so a task can save and resume progress, and it derives whole-table
 * byte counts and a download speed from the units. The unit list is a CopyOnWriteArrayList, so an
 * iteration sees a snapshot while acquireUnit appends.
 */
package com.pelririo.main.baiduyundownload.advdownload.transfer;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chunk table
 */
public class ChunkTable {
    private CopyOnWriteArrayList<ChunkUnit> units = new CopyOnWriteArrayList<>();
    private long totalLength;
    private long lastBytes;
    private long lastTime;
    private int speed;

    public ChunkTable(long totalLength, int count) {

        this.totalLength = totalLength;

        // Ceiling division makes count units cover every byte: for 10 bytes and 3 units the size
        // is 4, giving 0-3, 4-7 and 8-11, the last clamped to 8-9.
        long chunkSize = totalLength % count == 0 ? totalLength / count : totalLength / count + 1;

        units.clear();
        for (int i = 0; i < count; i++) {
            long start = chunkSize * i, end = chunkSize * (i + 1) - 1;
            if (end > totalLength - 1)
                end = totalLength - 1;
            units.add(new ChunkUnit(i, start, end));
        }
        lastTime = System.currentTimeMillis();
    }

    public ChunkTable(JSONObject json) throws JSONException {
        this.totalLength = json.getLong("total");
        JSONArray units = json.getJSONArray("units");
        if (units != null && units.length() != 0) {
            for (int i = 0; i < units.length(); i++) {
                try {
                    this.units.add(new ChunkUnit(units.getJSONObject(i)));
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        lastTime = System.currentTimeMillis();
        // The speed baseline starts at the restored byte count, so resumed progress does not count
        // as new speed.
        lastBytes = getDownloadedBytes();
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("total", totalLength);
            JSONArray units = new JSONArray();
            for (ChunkUnit unit : (CopyOnWriteArrayList<ChunkUnit>) this.units.clone()) {
                units.put(unit.toJson());
            }
            json.put("units", units);
        } catch (JSONException e) {
            // Developer bugs
            e.printStackTrace();
        }
        return json;
    }


    public synchronized long getDownloadedBytes() {
        long downloadedLength = 0;
        for (ChunkUnit unit : units) {
            downloadedLength += unit.getDoneBytes();
        }
        return downloadedLength;
    }

    /**
     * Synchronized so two workers cannot take the same free unit or split at once; a split unit
     * gets the list size as its index and is appended.
     */
    public synchronized ChunkUnit acquireUnit(boolean autoRun, int speed) {
        // no done && no running
        for (ChunkUnit unit : units) {
            if (!unit.isDone() && !unit.isRunning()) {
                unit.setRunning(autoRun);
                return unit;
            }
        }
        // Split the first unit that is not done
        for (ChunkUnit unit : units) {
            if (!unit.isDone()) {
                ChunkUnit newChunk = unit.split(this.units.size(), speed);
                if (newChunk == null)
                    return null;
                newChunk.setRunning(autoRun);
                this.units.add(newChunk);
                return newChunk;
            }
        }
        return null;
    }

    public synchronized boolean isComplete() {
        for (ChunkUnit unit : units) {
            if (!unit.isDone())
                return false;
        }
        return true;
    }

    public int getSpeed() {
        long now = System.currentTimeMillis();
        if (now - lastTime > 5000) {
            long total = getDownloadedBytes();
            // KiB per second over whole elapsed seconds, refreshed only after more than 5 s:
            // 6,291,456 new bytes over 6 s gives 6144 / 6 = 1024.
            this.speed = (int) ((total - lastBytes) / 1024 / ((now / 1000) - (lastTime / 1000)));
            this.lastTime = now;
            this.lastBytes = total;
        }
        return speed;
    }

    @Override
    public String toString() {
        return this.toJson().toString();
    }

    public String describe() {
        StringBuilder builder = new StringBuilder();
        builder.append(units.size()).append("文件块 ").append(getDownloadedBytes()).append("/").append(totalLength).append("\n");
        // Ignore the done units


        for (ChunkUnit unit : units) {
            if (unit.isDone())
                continue;
            builder.append("\n").append(unit.describe());
        }
        return builder.toString();
    }
}
