/*
 * Holds one recycle-bin entry parsed from a JSON object, with the fields the list screen shows and
 * the inputs its icon needs. The constructor reads each required key and throws JSONException if
 * any is missing, while the thumbnail URL is optional and stays empty when absent.
 */
package com.pelririo.main.baiduyundownload.recycler;

import com.pelririo.main.baiduyundownload.home.model.CloudFile;

import org.json.JSONException;
import org.json.JSONObject;

public class RecycledFile {
    private String name;
    private long mtime;
    private long fsId;
    private boolean isDir;
    private int leftTime;
    private int category;
    private String path;
    private String thumbUrl = "";

    public RecycledFile(JSONObject json) throws JSONException {
        name = json.getString("server_filename");
        mtime = json.getLong("server_mtime");
        fsId = json.getLong("fs_id");
        isDir = (json.getInt("isdir") == 1);
        category = json.getInt("category");
        leftTime = json.getInt("leftTime");
        path = json.getString("path");
        // An entry without a "thumbs" object makes getJSONObject throw, and the catch ignores it,
        // so thumbUrl keeps its empty default; a missing "url2" also yields "" through optString.
        try {
            JSONObject thumbs = json.getJSONObject("thumbs");
            if (thumbs != null) thumbUrl = thumbs.optString("url2", "");
        } catch (JSONException e) {
        }
    }

    public String getName() {
        return name;
    }

    public long getMtime() {
        return mtime;
    }

    public long getFsId() {
        return fsId;
    }

    public int getLeftTime() {
        return leftTime;
    }

    public String getPath() {
        return path;
    }

    /**
     * Picks the drawable resource from the name, the directory flag and the category through
     * CloudFile.getFileIconResource.
     */
    public int getIcon() {
        return CloudFile.getFileIconResource(name, isDir, category);
    }
}
