/*
 * Reads and writes two developer-only values, a debug flag and a password string, through the
 * preferences object inherited from BusPreferenceBase; writes use apply, so they are committed
 * asynchronously.
 */
package com.pelririo.main.baiduyundownload.setting;

import android.content.Context;

import com.pelririo.main.baiduyundownload.commen.BusPreferenceBase;

public class DeveloperPrefs extends BusPreferenceBase {

    public DeveloperPrefs(Context context) {
        super(context);
    }

    public boolean isDevSaveShareDebugEnable() {
        return preferences.getBoolean("dev_save_share_debug_enable", false);
    }

    public void setDevSaveShareDebugEnable(boolean enabled) {
        preferences.edit().putBoolean("dev_save_share_debug_enable", enabled).apply();
    }

    public String getDeveloperPwd() {
        return preferences.getString("my_developer_pwd", "");
    }

    /**
     * Null is stored as an empty string, matching the getter's default, so a cleared password and
     * an unset one read back the same.
     */
    public void setDeveloperPwd(String pwd) {
        if (pwd == null)
            pwd = "";

        preferences.edit().putString("my_developer_pwd", pwd).apply();
    }

}
