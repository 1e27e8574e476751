/*
 * Wraps one share entry from a feed response, read once from a JSONObject, and keeps that object
 * for toJson and toString. The getters give views ready-to-show values, with fallbacks for a
 * missing title or file.
 */
package com.pelririo.main.baiduyundownload.feed.model;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.TimeFormatter;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedItem {

    private String title;
    private String avatarUrl;
    private String username;
    private int shareCount;
    private int category;
    private String shareId;
    private String userKey;
    private String shortUrl;
    private long feedTime;
    private CloudFile fileInfo;
    private JSONObject json;

    public String getTitle() {
        return title == null ? "" : title;
    }

    public int getShareCount() {
        return shareCount;
    }

    public String getFeedTimeText() {
        // feed_time is divided by 1000 with integer division before formatting, so 1500 becomes 1.
        return TimeFormatter.formatTime(this.feedTime / 1000);
    }

    public int getIconRes() {
        return fileInfo == null ? R.drawable.icon_list_unknown : fileInfo.getIconResId();
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getThumbUrl() {
        // Returns an empty string when there is no file or the file is a directory; DynamicAdapter
        // checks this before loading a thumbnail.
        return fileInfo == null || fileInfo.isDir() ? "" : fileInfo.getThumbUrl1();
    }

    /**
     * Every key read with a get method must be present, or org.json throws a JSONException and no
     * item is built. Only shorturl is optional.
     */
    public FeedItem(JSONObject json) throws JSONException {
        title = json.getString("title");
        avatarUrl = json.getString("avatar_url");
        username = json.getString("username");
        shareCount = json.getInt("tCnt");
        category = json.getInt("category");
        shareId = json.getString("shareid");
        userKey = json.getString("uk");
        shortUrl = json.optString("shorturl", "");
        feedTime = json.getLong("feed_time");
        JSONArray jsonArray = json.getJSONArray("filelist");
        // Only the first entry of filelist is kept; an empty list leaves fileInfo null, which
        // getIconRes and getThumbUrl handle.
        if (jsonArray != null && jsonArray.length() != 0) {
            this.fileInfo = new CloudFile(jsonArray.getJSONObject(0));
        }
        // The same JSONObject is held, not a copy, so changes made to it elsewhere show up in
        // toJson and toString.
        this.json = json;
    }

    public JSONObject toJson() {
        return this.json == null ? new JSONObject() : this.json;
    }

    public String toString() {
        return toJson().toString();
    }

    public String getShortUrl() {
        return this.shortUrl;
    }

    public String getShareId() {
        return this.shareId;
    }

    public String getUserKey() {
        return this.userKey;
    }

    public long getFeedTime() {
        return this.feedTime;
    }
}
