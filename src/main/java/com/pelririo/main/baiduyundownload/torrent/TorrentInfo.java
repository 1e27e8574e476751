package com.pelririo.main.baiduyundownload.torrent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A torrent file's content as the offline-download service reads it (torrent_info).
 */
public class TorrentInfo {

    private final JSONObject json;
    private final JSONArray files;

    public TorrentInfo(JSONObject json) throws JSONException {
        this.json = json;
        files = json.getJSONArray("file_info");
    }

    /**
     * The torrent's sha1, sent back as file_sha1 when the task is added.
     */
    public String getSha1() {
        return json.optString("sha1", "");
    }

    public int getFileCount() {
        return files.length();
    }

    public String getFileName(int index) {
        return files.optJSONObject(index).optString("file_name", "");
    }

    public long getFileSize(int index) {
        return files.optJSONObject(index).optLong("size", 0);
    }
}
