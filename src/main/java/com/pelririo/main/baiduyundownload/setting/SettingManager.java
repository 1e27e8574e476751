package com.pelririo.main.baiduyundownload.setting;

import android.content.Context;

import com.pelririo.main.baiduyundownload.commen.BusPreferenceBase;

/**
 * The geek list admin password, kept like DeveloperPrefs keeps the developer password.
 */
public class SettingManager extends BusPreferenceBase {

    public SettingManager(Context context) {
        super(context);
    }

    public String getGeekPwd() {
        return preferences.getString("my_geek_pwd", "");
    }

    public void setGeekPwd(String pwd) {
        if (pwd == null)
            pwd = "";

        preferences.edit().putString("my_geek_pwd", pwd).apply();
    }
}
