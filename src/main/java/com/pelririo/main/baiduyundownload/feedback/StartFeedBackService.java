/*
 * Runs when the unread-feedback notification is tapped: each start opens the feedback screen
 * through FeedbackLauncher and then asks to stop itself. Binding is not supported, since onBind
 * returns null.
 */
package com.pelririo.main.baiduyundownload.feedback;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class StartFeedBackService extends Service {
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FeedbackLauncher.launch(this);
        stopService(intent);
        return super.onStartCommand(intent, flags, startId);
    }

}
