/*
 * Opens one SharedPreferences file that every subclass instance shares through a static field. It
 * is filled on the first construction and checked again inside a lock on the class, and each
 * instance also keeps the context it was built with.
 */
package com.pelririo.main.baiduyundownload.commen;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class BusPreferenceBase {
    protected static SharedPreferences preferences = null;
    protected String busName = "com.download.bus";
    protected Context context = null;

    public BusPreferenceBase(Context context) {
        if (preferences == null) {
            synchronized (BusPreferenceBase.class) {
                if (preferences == null)
                    preferences = context.getSharedPreferences(busName, Context.MODE_PRIVATE);
            }
        }
        if (this.context == null) {
            this.context = context;
        }
    }
}
