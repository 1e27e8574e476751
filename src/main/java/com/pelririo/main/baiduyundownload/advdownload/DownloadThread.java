/*
 * Runs one download task on its own thread. It resolves the file's download URLs through
 * LinkResolver, then builds a FileDownloader, whose constructor starts the segment workers, and
 * polls it once a second to push progress, status text and speed to the notification, the task and
 * the listener. A run ends in success (status 1, onSuccess), a forced pause through
 * pauseWithReason (status 3, onFail), or a user pause. A user pause starts with interrupt() from
 * another thread, which sets the shared cancelled flag and stops the workers; run() then waits in
 * awaitWorkersStop and reports onPaused.
 */
package com.pelririo.main.baiduyundownload.advdownload;

import android.content.Context;

import com.pelririo.main.baiduyundownload.advdownload.background.DownloadEvents;
import com.pelririo.main.baiduyundownload.advdownload.background.ManagerActivity;
import com.pelririo.main.baiduyundownload.advdownload.transfer.DownloadConfig;
import com.pelririo.main.baiduyundownload.commen.DataException;
import com.pelririo.main.baiduyundownload.commen.DownloadNotification;
import com.pelririo.main.baiduyundownload.home.FileDetailActivity;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;

import java.util.List;

/**
 * A download task thread which resolves the download links
 * and then drives a FileDownloader until the file is complete
 */
public class DownloadThread extends Thread {
    private Context context;
    private final com.pelririo.main.baiduyundownload.advdownload.manager.adapter.DownloadTask task;
    private DownloadNotification notifier;
    private volatile FileDownloader downloader;
    private DownloadConfig config;
    private DownloadEvents.EventListener listener;
    /**
     * Written by interrupt() on the caller's thread and read by run(); volatile so the polling
     * loop sees the change without locking.
     */
    private volatile boolean cancelled = false;

    public com.pelririo.main.baiduyundownload.advdownload.manager.adapter.DownloadTask getTask() {
        return task;
    }

    public DownloadThread(Context context, DownloadEvents.EventBroadcaster listener, DownloadConfig config, com.pelririo.main.baiduyundownload.advdownload.manager.adapter.DownloadTask task) {
        this.context = context;
        this.task = task;
        this.config = config;
        this.listener = listener;
    }


    private void setTaskStatus(int status) {
        this.task.setStatus(status);
    }

    private void setTaskProgress(int progress) {
        this.task.setProgress(progress);
    }

    @Override
    public void interrupt() {
        // The flag is set first so run() sees it, the thread interrupt then wakes its one-second
        // sleep, and then the workers are stopped. If links are still being resolved, downloader
        // is null; run() stops the workers as soon as it has made them.
        cancelled = true;
        super.interrupt();
        if (downloader != null) {
            downloader.interruptWorkers();
        }
        if (notifier != null) {
            notifier.updateProgressWithText("下载暂停", 100);
        }
        // Status and onPausing go out at once, before the workers have stopped; onPaused follows
        // later from awaitWorkersStop on this download thread.
        setTaskStatus(7);
        listener.onPausing(task.getFile().getFsId());
    }

    @Override
    public void run() {
        setTaskStatus(6);
        listener.onProgress(task.getFile().getFsId(), "", 0, 0);
        // Prepare Links

        List<String> urls = LinkResolver.fetchDownloadUrls(context, task.getFile().getPath(), task.getUsername(), config.getUserAgent());
        // With no URLs no workers can be made, so the task is paused before any notification
        // exists; pauseWithReason skips the null notifier.
        if (urls.size() == 0) {
            pauseWithReason("解析下载链接失败");
        } else {
            try {
                notifier = new DownloadNotification(context, (int) task.getFile().getFsId(), task.getFile().getDisplayName(), "开始任务", ManagerActivity.launch(context, task.getFile().getFsId()));
                downloader = new FileDownloader(context, task, config, urls);
                if (cancelled) {
                    downloader.interruptWorkers();
                    notifier.updateProgressWithText("下载暂停", 100);
                }


                // The loop leaves on cancel, on a null chunk table, or when every unit is done;
                // only the last two reach the completion code below.
                while (!cancelled) {
                    if (downloader.getChunks() == null || downloader.getChunks().isComplete())
                        break;
                    if (cancelled) {
                        awaitWorkersStop();
                        return;
                    }

                    // Each worker ends itself after more than allowErrorCount consecutive errors,
                    // so with none left and units unfinished nothing can progress; the task is
                    // paused instead of polling forever.
                    if (downloader.countAliveWorkers() == 0 && !downloader.getChunks().isComplete()) {
                        // All alive threads dead, but not completed
                        pauseWithReason("下载出错次数过多");
                        return;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // ignore
                    }

                    // interrupt() wakes the sleep early, so the flag is checked again before the
                    // progress update.
                    if (cancelled) {
                        awaitWorkersStop();
                        return;
                    }

                    // Update notification
                    int progress = downloader.getProgress();

                    if (notifier != null) {
                        notifier.updateProgress(progress);
                    }
                    // Update Progress
                    String status = downloader.getStatus();
                    setTaskProgress(progress);
                    // Speed is ChunkTable.getSpeed in KiB per second, recomputed at most every
                    // five seconds, and is scaled by 1.1 before it is reported.
                    listener.onProgress(task.getFile().getFsId(), status, progress, (int) (downloader.getChunks().getSpeed() * 1.1f));
                }

                if (cancelled) {
                    awaitWorkersStop();
                    return;
                }

                // Reached only with no cancel and either all units done or no chunk table.
                task.getFile().finishTempDownload(context);
                // All task completed
                if (notifier != null) {
                    notifier.attachClickIntent(FileDetailActivity.launch(context, task.getFile()));
                    notifier.updateProgressWithText("下载完成", 100);
                }
                setTaskStatus(1);
                listener.onSuccess(task.getFile().getFsId());
            } catch (DataException e) {
                pauseWithReason(e.getMessage());
            }

        }
    }

    /**
     * Forced pause used for link failure, too many worker errors and DataException; the message
     * goes into the notification when one exists.
     */
    private void pauseWithReason(String msg) {
        if (notifier != null) {
            notifier.updateProgressWithText("下载被迫暂停，" + msg, 100);
        }
        setTaskStatus(3);
        listener.onFail(task.getFile().getFsId());
    }

    /**
     * Polls every second until no worker thread is alive, so status 4 and onPaused are sent only
     * after the workers have released their chunks and closed their files.
     */
    private void awaitWorkersStop() {
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (downloader.countAliveWorkers() == 0)
                break;
        }
        // Set status to paused
        setTaskStatus(4);
        listener.onPaused(task.getFile().getFsId());
    }
}
