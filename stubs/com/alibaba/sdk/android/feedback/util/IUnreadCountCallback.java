// Stand-in for the Alibaba feedback SDK's IUnreadCountCallback (answer to the unread-replies query).
package com.alibaba.sdk.android.feedback.util;

public interface IUnreadCountCallback {
    void onSuccess(int unreadCount);

    void onError(int code, String message);
}
