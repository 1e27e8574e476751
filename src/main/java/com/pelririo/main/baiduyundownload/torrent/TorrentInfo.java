package com.pelririo.main.baiduyundownload.torrent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A torrent file's content as the offline-download service reads it (torrent_info).
 */
public class TorrentInfo {

    private final JSONObject json;

    public TorrentInfo(JSONObject json) throws JSONException {
        this.json = json;
    }
}
