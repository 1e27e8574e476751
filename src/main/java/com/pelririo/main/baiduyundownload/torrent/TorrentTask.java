package com.pelririo.main.baiduyundownload.torrent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One offline-download task (task_info). Status "1" means running.
 */
public class TorrentTask {

    private final long taskId;
    private String status;
    private final String taskName;
    private final String savePath;
    private final long fileSize;
    private final long finishedSize;

    public TorrentTask(JSONObject json) throws JSONException {
        taskId = json.getLong("task_id");
        status = json.getString("status");
        taskName = json.optString("task_name", "");
        savePath = json.optString("save_path", "");
        fileSize = json.optLong("file_size", 0);
        finishedSize = json.optLong("finished_size", 0);
    }

    public long getTaskId() {
        return taskId;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Set by the task list once the service confirms a cancel, so the row shows it without a reload.
     */
    void setStatus(String status) {
        this.status = status;
    }

    public String getTaskName() {
        return taskName;
    }

    public String getSavePath() {
        return savePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getFinishedSize() {
        return finishedSize;
    }

    /**
     * The service's status codes as text: 0 done, 1 running, 8 cancelled, the others failures.
     */
    public String getStatusText() {
        switch (status) {
            case "0":
                return "已完成";
            case "1":
                return "下载中";
            case "8":
                return "已取消";
            default:
                return "失败(" + status + ")";
        }
    }
}
