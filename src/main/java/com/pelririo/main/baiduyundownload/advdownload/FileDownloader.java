/*
 * Prepares the local file and chunk table for one task and starts its segment workers, then serves
 * as the view DownloadThread polls for progress, status and liveness. A saved chunk table on the
 * task is reused when the local file already exists with content; otherwise a fresh table is
 * built, stored back on the task, and the file is recreated at full size. All workers share that
 * one ChunkTable and the same file, each writing into the byte ranges it acquires.
 */
package com.pelririo.main.baiduyundownload.advdownload;

import android.content.Context;

import com.pelririo.main.baiduyundownload.advdownload.manager.adapter.DownloadTask;
import com.pelririo.main.baiduyundownload.advdownload.transfer.ChunkTable;
import com.pelririo.main.baiduyundownload.advdownload.transfer.DownloadConfig;
import com.pelririo.main.baiduyundownload.commen.DataException;
import com.pelririo.main.baiduyundownload.commen.LogUtil;
import com.pelririo.main.baiduyundownload.home.model.UserAccount;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

public class FileDownloader {
    /**
     * File to write
     */
    private File file;
    /**
     * Download Tasks
     */
    private SegmentWorker[] workers;
    /**
     * Chunk Table
     */
    private ChunkTable chunks;
    /**
     * Config for download
     */
    DownloadConfig config;
    private DownloadTask task;

    /**
     * Count alive workers
     */
    public int countAliveWorkers() {
        int count = 0;
        // Null slots are skipped; a worker counts until its run() returns, including after a stop
        // has been requested.
        for (SegmentWorker w : workers) {
            if (w != null && w.isAlive())
                count++;
        }
        return count;
    }

    public FileDownloader(final Context context, final DownloadTask task, final DownloadConfig config, final List<String> urls) throws DataException {
        this.config = config;
        this.task = task;

        // ChunkTable from saved
        chunks = task.getQueue();
        long totalLength = task.getFile().getSize();

        LogUtil.logDebug("total_length", "|" + totalLength);
        try {
            file = task.getFile().getLocalFile(context, true);
        } catch (DataException e) {
            throw new DataException("no permission to SDCard");
        }


        // Auto create chunk table
        if (!file.exists() || chunks == null || (file.exists() && file.length() == 0)) {
            chunks = new ChunkTable(task.getFile().getSize(), urls.size() * config.getThreadNumPerServer());
            task.setQueue(chunks);

            try {
                if (file.exists())
                    file.delete();
                file.createNewFile();
                RandomAccessFile output = new RandomAccessFile(file, "rw");
                try {
                    // Set file size
                    output.setLength(totalLength);
                } finally {
                    output.close();
                }
            } catch (IOException e) {
                throw new DataException("哎呀，设置的下载目录不让创建空文件呢" + e.getMessage());
            }

        }

        // Assign download tasks
        workers = new SegmentWorker[urls.size() * config.getThreadNumPerServer()];

        // Cookie of the task's user, null if that user is not found
        String cookie = null;
        UserAccount user = new AppSettings(context).findUser(task.getUsername());
        if (user != null) {
            cookie = user.getCookie();
        }


        for (int i = 0; i < workers.length; i++) {
            // Assign tasks
            workers[i] = new SegmentWorker(config, chunks, urls.get(i % urls.size()), file, cookie);
            // Start down workers
            try {
                // setPriority can throw, for example on a security check, and a failure there must
                // not keep the worker from starting.
                workers[i].setPriority(Thread.MAX_PRIORITY);
            } catch (Exception ex) {
                // pass
            }
            workers[i].start();
        }
    }

    // 线程数, 分块表
    public String getStatus() {
        int alive = countAliveWorkers();
        if (chunks == null)
            return alive + "线程";
        return alive + "线程 " + chunks.describe();
    }

    public int getProgress() {
        if (chunks == null)
            return 0;
        // Integer percent of the file size; 512 of 2048 bytes gives 25. A file size of 0 counts
        // as complete.
        if (task.getFile().getSize() == 0)
            return 100;
        return (int) (chunks.getDownloadedBytes() * 100 / task.getFile().getSize());
    }

    public ChunkTable getChunks() {
        return chunks;
    }

    /**
     * Sets each worker's stop flag and interrupts it, then returns at once; callers wait on
     * countAliveWorkers to know the workers have ended.
     */
    public void interruptWorkers() {
        for (SegmentWorker w : workers) {
            if (w != null)
                w.interrupt();
        }
    }
}
