/*
 * Owns one posted notification for the lifetime of a download, keyed by the id passed in. The
 * constructor sets up a shared builder on the "channel_download" channel and posts at once. Later
 * calls change that same builder and post again under the same id, so the system replaces the
 * earlier notification instead of adding a second one. A click target attached after construction
 * shows only on the next post, which one of the progress updates makes.
 */
package com.pelririo.main.baiduyundownload.commen;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.pelririo.main.baiduyundownload.R;

public class DownloadNotification {
    private NotificationManager notificationManager;
    /**
     * Kept for reuse, so each update keeps the title, icons and click target already set.
     */
    private NotificationUtils.NotificationBuilder builder;
    private int notificationId;
    private Context context;


    /**
     * ongoing defaults to true: the notification cannot be swiped away and a tap does not cancel it.
     */
    public DownloadNotification(Context context, int notificationId, String title, String text, Intent clickIntent) {
        this(context, notificationId, title, text, clickIntent, true);
    }

    public DownloadNotification(Context context, int notificationId, String title, String text, Intent clickIntent, boolean ongoing) {
        this.notificationId = notificationId;
        this.context = context;
        builder = new NotificationUtils.NotificationBuilder(context,"channel_download");
        builder.setSmallIcon(R.drawable.icon_notification) // 设置小图标
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.ic_launcher)) // 设置大图标
                .setTitle(title) // 设置通知标题
                .setText(text) // 设置通知内容
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing); // 设置这个标志当用户单击面板就可以让通知将自动取消
        attachClickIntent(clickIntent);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.build());
    }

    public void attachClickIntent(Intent clickIntent){
        if (clickIntent!=null){
            clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The notification id is the request code, and FLAG_UPDATE_CURRENT is set. A later
            // call with the same id and an equal intent therefore reuses the existing pending
            // intent and replaces its extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
        }
    }

    public void attachServiceIntent(Intent serviceIntent){
        if (serviceIntent!=null){
            serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Same as attachClickIntent, except a tap starts a service instead of an activity. It
            // replaces any click intent set earlier, because both write the builder's single
            // content intent.
            PendingIntent pendingIntent = PendingIntent.getService(context, notificationId, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
        }
    }

    /**
     * Progress is out of 100: a value of 42 draws the bar at 42 and ends the text with "42%". The
     * notification is made ongoing again, so it cannot be dismissed during the download.
     */
    public void updateProgress(int progress){
        builder.setText("正在下载" + progress + "%")// 设置通知内容
                .setProgress(100, progress, false)
                .setOngoing(true)
                .setAutoCancel(false); // 设置这个标志当用户单击面板就可以让通知将自动取消
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Used for a final state. The bar stays at the given value, but the notification becomes
     * dismissible and cancels itself when tapped.
     */
    public void updateProgressWithText(String text,int progress){
        LogUtil.logDebug("setText", text + "|" + progress);
        builder.setProgress(100, progress, false)
                .setOngoing(false)
                .setAutoCancel(true) // 设置这个标志当用户单击面板就可以让通知将自动取消
                .setText(text);
        notificationManager.notify(notificationId, builder.build());
    }

    public void cancel(){
        // Removes the notification by id. The builder is kept, so a later update posts it again.
        notificationManager.cancel(notificationId);
    }
}
