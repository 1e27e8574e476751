package com.pelririo.main.baiduyundownload.appdownload;

import android.content.Context;
import android.content.Intent;

import com.pelririo.main.baiduyundownload.commen.DownloadNotification;
import com.pelririo.main.baiduyundownload.commen.DownloadTask;

import java.io.File;

/**
 * Downloads the APK a DownloadService intent names, with a progress notification, and starts its
 * install. A failure is recorded so the next update check can try the share transfer instead
 * ("upgrade_data") and report the package that could not be upgraded.
 */
public class UpgradeHandler {
    private static final int NOTIFICATION_ID = 295;
    private final Context context;

    public UpgradeHandler(Context context) {
        this.context = context;
    }

    public void handleIntent(Intent intent) {
        final String title = intent.getStringExtra("title");
        final String upgradeData = intent.getStringExtra("upgrade_data");
        final String packageName = intent.getStringExtra("package_name");
        final DownloadNotification notification = new DownloadNotification(context, NOTIFICATION_ID, title, "正在下载", null);
        new DownloadTask(intent.getStringExtra("url"), intent.getStringExtra("filename")).start(new DownloadTask.DownloadListener(context) {
            @Override
            public void onProgress(int index, long downloaded, long total, int percent) {
                notification.updateProgress(percent);
            }

            @Override
            public void onComplete(int index, File file) {
                notification.cancel();
                DownLoadService.installApk(context, file);
            }

            @Override
            public void onError(int index, int errno, String error) {
                notification.updateProgressWithText("下载失败:" + error, 0);
                AppUpdateCache cache = new AppUpdateCache(context);
                if (upgradeData != null && !upgradeData.equals("")) {
                    cache.setUpdateExtraJson(upgradeData);
                }
                if (packageName != null && !packageName.equals("")) {
                    cache.setErrorPackageName(packageName);
                }
            }
        });
    }
}
