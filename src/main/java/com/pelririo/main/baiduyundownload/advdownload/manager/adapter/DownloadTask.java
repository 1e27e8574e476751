/*
 * Holds one download's cloud file, its owning username, progress, status code and optional
 * ChunkTable, and converts the task to and from JSON so DownloadingTaskStore can persist a list of
 * tasks. The JSON constructor reads the same keys that toJson() writes, so the file, username,
 * status, progress, open flag and queue survive a round trip. queueIndex and selected are never
 * written, so they come back as 0 and false after a reload. The status code picks the text in
 * getStatusText() and the groups tested by isStopped() and isActive().
 */
package com.pelririo.main.baiduyundownload.advdownload.manager.adapter;

import com.pelririo.main.baiduyundownload.advdownload.transfer.ChunkTable;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadTask {

    private CloudFile file;
    private String username;
    private int progress;
    private ChunkTable queue;
    private int queueIndex;
    private int status;
    private boolean open;
    private boolean selected;

    public DownloadTask(CloudFile file, String username, boolean open) {
        this.progress = 0;
        this.queueIndex = 0;
        // paused
        this.status = 4;
        this.selected = false;
        this.open = false;
        this.file = file;
        this.username = username;
        this.open = open;
    }

    /**
     * Rebuilds a task from toJson() output. "file", "username" and "status" are required, and a
     * missing one throws JSONException to the caller; "progress" and "open" fall back to 0 and
     * false.
     */
    public DownloadTask(JSONObject object) throws JSONException {
        progress = 0;
        queueIndex = 0;
        // paused
        status = 4;
        selected = false;
        open = false;
        file = new CloudFile(object.getJSONObject("file"));
        username = object.getString("username");
        status = object.getInt("status");
        progress = object.optInt("progress", 0);
        open = object.optBoolean("open", false);
        // When there is no "queue" key, getJSONObject throws; the exception is caught here, so a
        // task saved without a chunk table still loads, with a null queue.
        try {
            JSONObject queueJson = object.getJSONObject("queue");
            if (queueJson != null) {
                queue = new ChunkTable(queueJson);
            }
        } catch (JSONException e) {
            // no saved queue
        }
    }

    /**
     * Codes with no case here, for example 0 or 5, leave the text empty.
     */
    public String getStatusText() {
        String text = "";
        switch (status) {
            case 3:
                text = "下载失败";
                break;
            case 1:
                text = "下载完成";
                break;
            case 4:
                text = "已暂停";
                break;
            case 7:
                text = "正在暂停";
                break;
            case 6:
                text = "正在下载";
                break;
            case 2:
                text = "等待下载";
                break;
        }
        return text;
    }

    /**
     * Failed (3) and paused (4) count as stopped, while waiting (2) and downloading (6) count as
     * active; done (1) and pausing (7) fall in neither group.
     */
    public boolean isStopped() {
        return status == 3 || status == 4;
    }

    public boolean isActive() {
        return status == 2 || status == 6;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public ChunkTable getQueue() {
        return queue;
    }

    public void setQueue(ChunkTable queue) {
        this.queue = queue;
    }

    /**
     * Package-private, so only classes in this package can serialize tasks. On a JSONException the
     * trace is printed and the partly filled object is still returned.
     */
    JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            // The file is stored by parsing its toString() output, so that text must be JSON that
            // CloudFile's JSONObject constructor can read back.
            object.put("file", new JSONObject(file.toString()));
            object.put("username", username);
            object.put("status", status);
            object.put("progress", progress);
            object.put("open", open);
            if(queue != null) {
                object.put("queue", queue.toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public CloudFile getFile() {
        return file;
    }

    public int getProgress() {
        return progress;
    }

    public String getUsername() {
        return username;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isOpen() {
        return this.open;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getQueueIndex() {
        return queueIndex;
    }

    public void setQueueIndex(int queueIndex) {
        this.queueIndex = queueIndex;
    }

}
