package com.pelririo.main.baiduyundownload.home.utils;

import android.content.Context;

import com.pelririo.main.baiduyundownload.commen.BusPreferenceBase;

/**
 * The TV bound to this phone for the remote screens; "" when none is bound.
 */
public class UserSession extends BusPreferenceBase {

    public UserSession(Context context) {
        super(context);
    }

    public String getBoundTvCode() {
        return preferences.getString("tv_bound_code", "");
    }
}
