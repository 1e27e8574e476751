/*
 * Holds one group member read from JSON with required keys uk, uname and photo; null input or a
 * missing key throws JSONException, which GroupInfo's loops catch to skip that member.
 */
package com.pelririo.main.baiduyundownload.share.group.model;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupMember {

    private String userKey;
    private String userName;
    private String photoUrl;

    public String getPhotoUrl() {
        return photoUrl;
    }

    public GroupMember(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            throw new JSONException("NullJson");
        }
        this.userKey = jsonObject.getString("uk");
        this.userName = jsonObject.getString("uname");
        this.photoUrl = jsonObject.getString("photo");
    }
}
