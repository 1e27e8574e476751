package com.pelririo.main.baiduyundownload.torrent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One offline-download task (task_info). Status "1" means running.
 */
public class TorrentTask {

    private final long taskId;
    private final String status;

    public TorrentTask(JSONObject json) throws JSONException {
        taskId = json.getLong("task_id");
        status = json.getString("status");
    }

    public long getTaskId() {
        return taskId;
    }

    public String getStatus() {
        return status;
    }
}
