/*
 * Holds one geek entry parsed from a JSON object and keeps the source object so it can be written
 * back unchanged. username, uk, avatar, intro and follow are required, and the constructor throws
 * when any is absent. id and date are optional and get defaults.
 */
package com.pelririo.main.baiduyundownload.feed.follow.geek;

import com.pelririo.main.baiduyundownload.commen.TimeFormatter;

import org.json.JSONException;
import org.json.JSONObject;

public class GeekProfile {

    private int id;
    private String username;
    private String uk;
    private String avatar;
    private String intro;
    private int follow;
    private String date;

    /**
     * Kept so GeekCache can store the entry again as it was and toString can print it.
     */
    private JSONObject json;

    // An entry is from today when its date matches the current date string
    public boolean isFromToday() {
        // An exact string comparison, so a stored date in any other format counts as not today.
        return date.equals(TimeFormatter.formatCurrentDate());
    }

    public String getUsername() {
        return username;
    }

    public String getUk() {
        return uk;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getIntro() {
        return intro;
    }

    public int getFollow() {
        return follow;
    }

    @Override
    public String toString() {
        return json.toString();
    }

    public JSONObject getJson() {
        return json;
    }

    /**
     * Any missing required key throws JSONException, which GeekCache.parseList catches to skip
     * just this entry.
     */
    public GeekProfile(JSONObject json) throws JSONException {
        id = json.optInt("id", 0);
        date = json.optString("date", "");
        username = json.getString("username");
        uk = json.getString("uk");
        avatar = json.getString("avatar");
        intro = json.getString("intro");
        follow = json.getInt("follow");
        this.json = json;
    }
}
