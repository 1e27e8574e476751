// Stand-in for the Alibaba feedback SDK's FeedbackAPI: no feedback server, so no replies and no feedback screen.
package com.alibaba.sdk.android.feedback.impl;

import android.util.Log;

import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;

public class FeedbackAPI {

    public static void getFeedbackUnreadCount(IUnreadCountCallback callback) {
        callback.onSuccess(0);
    }

    public static void openFeedbackActivity() {
        Log.d("FeedbackAPI", "openFeedbackActivity: no feedback screen in this build");
    }
}
