// Stand-in for the AdView (kyview) SDK's AdViewSpreadManager: there is no ad server, so a request answers onAdFailed.
package com.kyview.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.kyview.interfaces.AdViewSpreadListener;

public class AdViewSpreadManager {

    private static AdViewSpreadManager instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int logo;
    private int backgroundColor;
    private int notifyType;

    public static synchronized AdViewSpreadManager getInstance(Context context) {
        if (instance == null)
            instance = new AdViewSpreadManager();
        return instance;
    }

    public void setSpreadLogo(int logo) {
        this.logo = logo;
    }

    public void setSpreadBackgroudColor(int color) {
        this.backgroundColor = color;
    }

    public void setSpreadNotifyType(int type) {
        this.notifyType = type;
    }

    /**
     * The activity, key and container go unused in this stub, and onAdFailed arrives on a later
     * main-thread turn, never during request.
     */
    public void request(Activity activity, String appKey, final AdViewSpreadListener listener, RelativeLayout container) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailed("no ad");
            }
        });
    }
}
