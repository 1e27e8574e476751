// Stand-in for the Luomi ad SDK's DRAgent: there is no ad server, so every request answers "no ad" through its callback.
package com.luomi.lm.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class DRAgent {

    private static final String NO_AD = "no ad";
    private static DRAgent instance;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized DRAgent getInstance() {
        if (instance == null)
            instance = new DRAgent();
        return instance;
    }

    /**
     * The type and show flag are ignored in this stub; onError is posted to the main looper, so it
     * arrives after getOpenView returns.
     */
    public void getOpenView(Context context, ADType type, boolean show, final IAdSuccessBack back) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                back.onError(NO_AD);
            }
        });
    }

    public void getOpenNativeAd(Activity activity, ADType type, final IAdNativeSuccessBack back) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                back.onFailed(NO_AD);
            }
        });
    }

    public void uploadShow(Context context, Advertisement ad) {
    }

    public void uploadShowCLick(Context context, Advertisement ad) {
    }
}
