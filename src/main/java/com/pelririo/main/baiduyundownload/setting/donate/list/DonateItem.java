/*
 * Holds one entry of the donation image list parsed from JSON; after parsing, only the enabled
 * flag can change.
 */
package com.pelririo.main.baiduyundownload.setting.donate.list;

import com.pelririo.main.baiduyundownload.commen.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DonateItem {
    private int id;
    private String url, intro, name;
    private boolean enabled;

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getIntro() {
        return intro;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * id and url are required and throw JSONException when missing. intro is derived from url with
     * "/" as the separator rather than read from JSON, and name defaults to an empty string.
     * enable counts as true only when it equals 1, so 0, 2 or a missing key all give false.
     */
    public DonateItem(JSONObject object) throws JSONException {
        id = object.getInt("id");
        url = object.getString("url");
        intro = StringUtils.substringAfterLast(url, "/");
        name = object.optString("name", "");
        enabled = object.optInt("enable", 0) == 1;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
