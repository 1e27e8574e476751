/*
 * Runs on its own thread to resolve one download URL per cloud file through LinkResolver, and
 * reports to the given Handler. After each file it sends what=1, with arg1 as the count resolved
 * so far and arg2 as the count failed so far. At the end it sends what=3 with the CRLF-joined
 * names of files that got no URL, if there were any. It then sends what=2 with the CRLF-joined
 * URLs, or an empty string when none resolved. An interrupt stops it before the next file and
 * skips both final messages.
 */
package com.pelririo.main.baiduyundownload.home.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.pelririo.main.baiduyundownload.home.model.CloudFile;

import java.util.ArrayList;
import java.util.List;

public class DownloadUrlLoader extends Thread {
    Handler handler;
    List<CloudFile> files;
    /**
     * Holds one entry per file, in the same order, with an empty string marking a file that got no
     * URL. The final pass relies on index i here matching files.get(i).
     */
    List<String> results = new ArrayList<String>();
    Context context;

    public DownloadUrlLoader(Context context, Handler handler, List<CloudFile> files) {
        this.context = context;
        this.handler = handler;
        this.files = files;
    }

    public void run() {
        for (CloudFile file : files) {
            if (isInterrupted()) {
                return;
            }
            List<String> res = LinkResolver.fetchDownloadUrls(context, file.getPath(), null, null);
            results.add((res.size() == 0 ? "" : res.get(0)));

            int errorCount = 0;
            int okCount = 0;
            // Counts are recomputed over all results so far. For example, after 3 files with one
            // failure, arg1 is 2 and arg2 is 1.
            for (String url : results) {
                if (url.equals("")) {
                    errorCount++;
                }
                else {
                    okCount++;
                }
            }
            sendProgress(1, okCount, errorCount);
        }

        StringBuilder text = null;
        StringBuilder names = null;
        for (int i = 0;i < results.size();i++) {
            String url = results.get(i);
            if (!url.equals("")) {
                if (text == null) {
                    text = new StringBuilder();
                    text.append(url);
                } else {
                    text.append("\r\n").append(url);
                }
            } else {
                if (names == null) {
                    names = new StringBuilder();
                    names.append(files.get(i).getDisplayName());
                } else {
                    names.append("\r\n").append(files.get(i).getDisplayName());
                }
            }
        }

        if (names != null) {
            sendMessage(3, names.toString());
        }
        sendMessage(2, (text == null ? "" : text.toString()));
    }

    private void sendMessage(int what, Object obj) {
        Message msg = handler.obtainMessage();
        msg.what = what;
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    private void sendProgress(int what, int okCount, int errorCount) {
        Message msg = handler.obtainMessage();
        msg.what = what;
        msg.arg1 = okCount;
        msg.arg2 = errorCount;
        handler.sendMessage(msg);
    }
}
