package com.pelririo.main.baiduyundownload.feedback;

import android.content.Context;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;

/**
 * Opens the feedback SDK's screen (from a notification through StartFeedBackService, or the
 * legacy home screen's menu).
 */
public class FeedbackLauncher {
    public static void launch(Context context) {
        FeedbackAPI.openFeedbackActivity();
    }
}
