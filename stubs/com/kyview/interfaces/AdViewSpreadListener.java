// Stand-in for the AdView (kyview) SDK's AdViewSpreadListener (events of a splash ad).
package com.kyview.interfaces;

import android.view.ViewGroup;

public interface AdViewSpreadListener {
    void onAdDisplay(String s);

    void onAdClose(String s);

    void onAdRecieved(String s);

    void onAdClick(String s);

    void onAdFailed(String s);

    void onAdSpreadNotifyCallback(String s, ViewGroup viewGroup, int i, int i1);
}
