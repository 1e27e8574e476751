/*
 * Runs a download on the calling thread. The URL is checked first, a file name is derived if none
 * was given, and a folder is chosen from the listener's context. The response body is then copied
 * into that file, and at most one of onError and onComplete ends each call. Every callback passes
 * index 0.
 */
package com.pelririo.main.baiduyundownload.commen;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads one URL into a file of the app's download folder, on the calling thread, and reports
 * progress, the finished file or the error to its listener.
 */
public class DownloadTask {
    private final String url;
    private String fileName;

    public DownloadTask(String url) {
        this(url, null);
    }

    /** A null or empty file name takes the last part of the URL's path. */
    public DownloadTask(String url, String fileName) {
        this.url = url;
        this.fileName = fileName;
    }

    public void start(DownloadListener listener) {
        if (url == null || !url.startsWith("http")) {
            listener.onError(0, -1, "下载地址无效");
            return;
        }
        // The derived name is stored in the field, so a later start on the same task reuses it.
        if (fileName == null || fileName.equals("")) {
            String path = url.split("\\?")[0];
            fileName = path.substring(path.lastIndexOf('/') + 1);
            // A URL whose path ends in '/' leaves an empty segment.
            if (fileName.equals("")) fileName = "download";
        }
        File dir = listener.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir returns null when shared storage is unavailable, so internal storage
        // is used instead.
        if (dir == null) dir = new File(listener.context.getFilesDir(), "download");
        dir.mkdirs();
        File file = new File(dir, fileName);
        try (Response response = HttpRequest.CLIENT.newCall(new Request.Builder().url(url)
                .header("User-Agent", HttpRequest.DEFAULT_USER_AGENT).build()).execute()) {
            // This returns before the output stream is opened, so no file is written.
            if (!response.isSuccessful()) {
                listener.onError(0, response.code(), "下载失败:" + response.code());
                return;
            }
            long total = response.body().contentLength();
            long done = 0;
            int lastPercent = -1;
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // With an unknown length (-1) the percent stays 0 and progress fires once.
                    // With a known length of 100000, the first 16384 bytes give 16.
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        listener.onProgress(0, done, total, percent);
                    }
                }
            }
        } catch (Exception e) {
            // This also catches write failures partway through and removes the incomplete file.
            file.delete();
            listener.onError(0, -1, "网络错误:" + e.getMessage());
            return;
        }
        listener.onComplete(0, file);
    }

    public static abstract class DownloadListener {
        protected final Context context;

        public DownloadListener(Context context) {
            this.context = context;
        }

        public abstract void onProgress(int index, long downloaded, long total, int percent);

        public abstract void onComplete(int index, File file);

        public abstract void onError(int index, int errno, String error);
    }
}
