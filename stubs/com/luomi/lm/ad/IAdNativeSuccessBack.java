// Stand-in for the Luomi ad SDK's IAdNativeSuccessBack (result of a native ad request).
package com.luomi.lm.ad;

public interface IAdNativeSuccessBack {
    void onSuccess(Advertisement advertisement);

    void onFailed(String s);
}
