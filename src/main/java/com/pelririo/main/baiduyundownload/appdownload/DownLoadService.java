/*
 * Downloads an app package from a URL carried in the start intent and hands the finished file to
 * the system package installer. createIntent stores the URL under the extra key that
 * onHandleIntent reads back. While the download runs, percent progress is shown in one
 * notification: onHandleIntent sets up notificationManager and notificationBuilder on each call,
 * and updateProgress reuses them from the listener callbacks. On error, the notification is
 * removed and the URL is opened with ACTION_VIEW instead.
 */
package com.pelririo.main.baiduyundownload.appdownload;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.pelririo.main.baiduyundownload.commen.DownloadTask;

import java.io.File;

public class DownLoadService extends IntentService {
    private NotificationManager notificationManager;
    /**
     * Fixed id, so every progress update replaces the same notification and both the complete and
     * error paths can cancel it.
     */
    private static final int DOWNLOAD_NOTIFICATION_ID = 294;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The extra key "app_download_url" must match the one read in onHandleIntent, or the service
     * gets a null URL.
     */
    public static Intent createIntent(Context context, String downloadUrl) {
        Intent intent = new Intent(context, DownLoadService.class);
        intent.putExtra("app_download_url", downloadUrl);
        return intent;
    }

    public DownLoadService() {
        super("DownLoadService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this);
        String appName = getString(getApplicationInfo().labelRes);
        notificationBuilder.setContentTitle(appName + " 下载更新").setSmallIcon(getApplicationInfo().icon);
        final String url = workIntent.getStringExtra("app_download_url");
        Log.e("download_service", "start");
        // The listener's callbacks drive the notification; onComplete launches the installer first
        // and then removes the progress notification.
        new DownloadTask(url).start(new DownloadTask.DownloadListener(this) {
            @Override
            public void onProgress(int index, long downloaded, long total, int percent) {
                updateProgress(percent);
            }

            @Override
            public void onComplete(int index, File file) {
                installApk(DownLoadService.this, file);
                notificationManager.cancel(DOWNLOAD_NOTIFICATION_ID);
            }

            @Override
            public void onError(int index, int errno, String error) {
                // The raw download URL is opened with ACTION_VIEW so the user can fetch the file
                // another way; FLAG_ACTIVITY_NEW_TASK is required because a service has no
                // activity task to start into.
                notificationManager.cancel(DOWNLOAD_NOTIFICATION_ID);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }
    /**
     * Rewrites the shared builder for each update, so a percent of 42 gives the text "正在下载:42%"
     * and a bar at 42 of 100; the content intent wraps an empty Intent, with FLAG_IMMUTABLE added
     * only on API 23 and above.
     */
    private void updateProgress(final int progress) {
        notificationBuilder.setContentText("正在下载:" + progress + "%")
                .setProgress(100, progress, false);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(), PendingIntent.FLAG_CANCEL_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        notificationBuilder.setContentIntent(pendingIntent);
        notificationManager.notify(DOWNLOAD_NOTIFICATION_ID, notificationBuilder.build());
    }

    public static void installApk(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // 判读版本是否在7.0以上
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            //参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致,参数3  共享的文件对象File
           Uri apkUri = FileProvider.getUriForFile(context, "com.pelririo.main.fileprovider", file);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");

        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        // NEW_TASK is needed because the context may be a non-activity, such as this service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
