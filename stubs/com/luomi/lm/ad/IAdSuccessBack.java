// Stand-in for the Luomi ad SDK's IAdSuccessBack (result of a view ad request).
package com.luomi.lm.ad;

import android.view.View;

public interface IAdSuccessBack {
    void onError(String s);

    void onClick(String s);

    void OnSuccess(String s);

    void OnLoadAd(View view);
}
