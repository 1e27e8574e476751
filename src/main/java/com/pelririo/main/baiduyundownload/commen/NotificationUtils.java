/*
 * Puts the platform and support-library notification builders behind one chainable API. On API 26
 * and later it drives Notification.Builder bound to a channel; below that it drives
 * NotificationCompat.Builder. The constructor creates only one of the two, and every setter
 * repeats the same SDK check, so each call reaches the builder that exists. Each setter returns
 * this for chaining, and build() turns the accumulated settings into a Notification ready to post.
 */
package com.pelririo.main.baiduyundownload.commen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

public class NotificationUtils {
    public static class NotificationBuilder {
        /**
         * Set only on API 26 and later; stays null below that.
         */
        private Notification.Builder builder;
        /**
         * Set only below API 26; stays null from 26 on.
         */
        private NotificationCompat.Builder compatBuilder;

        /**
         * channelId is used only on API 26 and later. On older levels it is ignored.
         */
        public NotificationBuilder(Context context, String channelId) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // The channel made below uses IMPORTANCE_LOW, so posts on it make no sound.
                builder = new Notification.Builder(context, channelId);
                // Posts on a channel that does not exist are dropped, so it is made here first.
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                        new NotificationChannel(channelId, "下载", NotificationManager.IMPORTANCE_LOW));
            } else {
                compatBuilder = new NotificationCompat.Builder(context);
            }
        }

        public NotificationBuilder setSmallIcon(int resId) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                builder.setSmallIcon(resId);
            } else {
                compatBuilder.setSmallIcon(resId);
            }
            return this;
        }

        public NotificationBuilder setLargeIcon(Bitmap bitmap) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                builder.setLargeIcon(bitmap);
            } else {
                compatBuilder.setLargeIcon(bitmap);
            }
            return this;
        }

        public NotificationBuilder setTitle(CharSequence title) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                builder.setContentTitle(title);
            } else {
                compatBuilder.setContentTitle(title);
            }
            return this;
        }

        public NotificationBuilder setText(CharSequence text) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                builder.setContentText(text);
            } else {
                compatBuilder.setContentText(text);
            }
            return this;
        }

        /**
         * Values pass straight through. With indeterminate false the bar shows progress out of
         * max, e.g. 42 of 100.
         */
        public NotificationBuilder setProgress(int max, int progress, boolean indeterminate) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                builder.setProgress(max, progress, indeterminate);
            } else {
                compatBuilder.setProgress(max, progress, indeterminate);
            }
            return this;
        }

        /**
         * Ongoing notifications cannot be swiped away. DownloadNotification always pairs this with
         * the opposite autoCancel value.
         */
        public NotificationBuilder setOngoing(boolean ongoing) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                builder.setOngoing(ongoing);
            } else {
                compatBuilder.setOngoing(ongoing);
            }
            return this;
        }

        public NotificationBuilder setAutoCancel(boolean autoCancel) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                builder.setAutoCancel(autoCancel);
            } else {
                compatBuilder.setAutoCancel(autoCancel);
            }
            return this;
        }

        /**
         * Sets the single tap action; each call replaces the previous one.
         */
        public NotificationBuilder setContentIntent(PendingIntent intent) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                builder.setContentIntent(intent);
            } else {
                compatBuilder.setContentIntent(intent);
            }
            return this;
        }

        /**
         * Each call builds a new Notification from the current settings, so the builder can be
         * changed and built again for the next update.
         */
        public Notification build() {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                return builder.build();
            }
            return compatBuilder.build();
        }
    }
}
