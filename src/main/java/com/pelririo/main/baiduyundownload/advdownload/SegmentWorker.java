/*
 * Each worker is a thread that repeatedly takes a chunk from the shared ChunkTable, requests
 * exactly that byte range from its one URL, and writes the bytes into the shared file at the
 * chunk's offset, advancing the chunk as it goes. When no free chunk exists, the table splits an
 * unfinished one, so a worker can take over part of a chunk another worker is still reading. A
 * worker ends when the table is complete, when interrupt() sets stopRequested, or after more than
 * allowErrorCount consecutive failures.
 */
package com.pelririo.main.baiduyundownload.advdownload;

import com.pelririo.main.baiduyundownload.advdownload.transfer.ChunkTable;
import com.pelririo.main.baiduyundownload.advdownload.transfer.ChunkUnit;
import com.pelririo.main.baiduyundownload.advdownload.transfer.DownloadConfig;
import com.pelririo.main.baiduyundownload.advdownload.transfer.RequestFactory;

import okhttp3.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Multi Thread FileDownloading worker
 * Each worker has a queue derived from the same file,and it keeps running until
 * the whole file was downloaded. The queue, actually is the chunk table.
 */
public class SegmentWorker extends Thread {
    private DownloadConfig config;
    private ChunkTable chunks;
    private String url;
    private File file;
    private volatile boolean stopRequested = false;
    private String cookie;
    /**
     * Counts consecutive failures: each successful read resets it to 0 and each failed transfer
     * raises it.
     */
    private int errorCount = 0;

    public SegmentWorker(DownloadConfig config, ChunkTable chunks, String url, File file, String cookie) {
        this.config = config;
        this.chunks = chunks;
        this.url = url;
        this.file = file;
        this.cookie = cookie;
    }

    @Override
    public void interrupt() {
        stopRequested = true;
        super.interrupt();
    }

    /**
     * Loops until a chunk is handed out, the table is complete, or a stop is requested. The
     * previous chunk's speed feeds the split ratio; after one failed try it is dropped, so later
     * tries pass speed 0.
     */
    private ChunkUnit acquireChunk(ChunkUnit previousUnit) {
        while (!stopRequested) {
            if (chunks.isComplete()) {
                return null;
            }

            // Get a new chunk
            int speed = 0;
            if (previousUnit != null) {
                speed = previousUnit.getSpeed();
            }
            ChunkUnit newUnit = chunks.acquireUnit(true, speed);
            if (newUnit != null) {
                return newUnit;
            }
            previousUnit = null;

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void run() {
        ChunkUnit chunk = null;
        ResponseBody response = null;
        InputStream in = null;
        RandomAccessFile output = null;

        // Every counts that new chunk acquired will start a new transaction
        while (!stopRequested && (chunk = acquireChunk(chunk)) != null) {
            try {
                // OPEN
                response = RequestFactory.openRange(url, chunk.getCurrent(), chunk.getEnd(), config.isWithCookie() ? cookie : null, config.isWithReferer(), config.getUserAgent());
                // The Range is inclusive, so the body length must equal end - current + 1; any
                // other length, such as a whole-file body, is counted as an error rather than
                // written at this offset.
                if (response.contentLength() != chunk.getRemaining()) {
                    logEvent("sizeError", chunk.toString());
                    throw new IOException("size mismatch");
                }
                in = response.byteStream();
                byte[] buffer = new byte[config.getCacheSizePerThread()];
                // In rwd mode each write of file content reaches storage synchronously.
                output = new RandomAccessFile(file, "rwd");
                output.seek(chunk.getCurrent());
                logEvent("start", chunk.toString());
                while (!stopRequested) {
                    int len = in.read(buffer, 0, config.getCacheSizePerThread());
                    if (len == -1)
                        break;
                    // Another worker's split can lower this chunk's end during reading; once
                    // current passes it, the rest belongs to the new chunk and reading stops.
                    if (chunk.getCurrent() > chunk.getEnd())
                        break; // Chunk end reached
                    errorCount = 0;
                    output.write(buffer, 0, len);
                    chunk.addBytes(len);
                    logEvent("write", len + "|" + chunk.toString());
                }
                logEvent("success", chunk.toString());
            } catch (Exception e) {
                logEvent("IOException", chunk.toString());
                // A failure keeps the chunk's progress; the finally below frees it so any worker,
                // this one included, can acquire it again.
                errorCount++;
                // Error read
                if (errorCount > config.getAllowErrorCount()) {
                    // while an allowErrorCount exceeds end the download thread
                    // for that server
                    break;
                }

            } finally {
                // Runs on every exit from the transfer, including the break above, so this worker
                // never leaves a chunk marked running after dropping it.
                chunk.setRunning(false);
                // clean up
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        // pass
                    }
                    output = null;
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // pass
                    }
                    in = null;
                }
                if (response != null) {
                    response.close();
                    response = null;
                }
            }
        }
    }

    private void logEvent(String event, String note) {
    }
}
