/*
 * Persists the downloading tasks as a single JSON array string, stored through the inherited
 * preferences under "downloading_task_list" and keyed in memory by each file's fs id. Every change
 * reloads the whole list, edits the map and writes the whole list back with saveAll(), so no task
 * state is cached between calls. The LinkedHashMap keeps the saved order. When an fs id repeats,
 * the later task keeps the earlier task's position.
 */
package com.pelririo.main.baiduyundownload.advdownload.manager.adapter;

import android.content.Context;

import com.pelririo.main.baiduyundownload.commen.BusPreferenceBase;

import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class DownloadingTaskStore extends BusPreferenceBase {

    public DownloadingTaskStore(Context context) {
        super(context);
    }

    public synchronized LinkedHashMap<Long, DownloadTask> loadTasks() {
        String savedJson = preferences.getString("downloading_task_list", "");
        LinkedHashMap<Long, DownloadTask> idMap = new LinkedHashMap<>();
        // A blank saved value means there are no tasks; saveAll() writes a blank value rather than
        // an empty array when nothing is left.
        if(!savedJson.equals("")) {
            try {
                JSONArray array = new JSONArray(savedJson);
                for(int i = 0; i < array.length(); i ++) {
                    // An entry that fails to parse is left out of the map, so it disappears from
                    // storage at the next saveAll(). A corrupt outer array gives an empty map.
                    try {
                        DownloadTask task = new DownloadTask(array.getJSONObject(i));
                        idMap.put(task.getFile().getFsId(), task);
                    } catch (JSONException e) {
                        // skip entries that cannot be parsed
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return idMap;
    }

    public DownloadTask getTask(long id) {
        LinkedHashMap<Long, DownloadTask> idMap = loadTasks();
        return idMap.get(id);
    }

    /**
     * Inserts the task, or replaces the one with the same fs id; a replaced task keeps its place
     * in the order.
     */
    public synchronized void saveTask(DownloadTask task) {
        LinkedHashMap<Long, DownloadTask> idMap = loadTasks();
        idMap.put(task.getFile().getFsId(), task);
        saveAll(idMap);
    }

    public synchronized void removeTask(long id) {
        LinkedHashMap<Long, DownloadTask> idMap = loadTasks();
        DownloadTask task = idMap.remove(id);
        // Storage is rewritten only when the id was present.
        if(task != null) {
            saveAll(idMap);
        }
    }

    public synchronized void setTaskStatus(long id, int status) {
        LinkedHashMap<Long, DownloadTask> idMap = loadTasks();
        DownloadTask task = idMap.get(id);
        if(task != null) {
            task.setStatus(status);
            saveAll(idMap);
        }
    }

    public synchronized void setTaskProgress(long id, int progress) {
        LinkedHashMap<Long, DownloadTask> idMap = loadTasks();
        DownloadTask task = idMap.get(id);
        if(task != null) {
            task.setProgress(progress);
            saveAll(idMap);
        }
    }

    /**
     * Tasks whose toJson() throws are left out of the written array, which drops them from
     * storage.
     */
    private synchronized void saveAll(LinkedHashMap<Long, DownloadTask> idMap) {
        JSONArray array = new JSONArray();
        if(idMap != null && idMap.size() != 0) {
            Set<Long> keys = idMap.keySet();
            if(keys.size() != 0) {
                for(Long key : keys) {
                    try {
                        array.put(idMap.get(key).toJson());
                    } catch (Exception e) {
                        // skip tasks that cannot be serialized
                    }
                }
            }
        }
        preferences.edit().putString("downloading_task_list", array.length() == 0 ? "" : array.toString()).apply();
    }

    /**
     * Sets in-flight tasks to paused in one read and one write, then returns the updated map. With
     * no saved tasks nothing is written and an empty map comes back.
     */
    public synchronized LinkedHashMap<Long, DownloadTask> pauseActiveTasks() {
        LinkedHashMap<Long, DownloadTask> idMap = loadTasks();
        Set<Long> keys = idMap.keySet();
        if(keys.size() != 0) {
            for(Long id : keys) {
                DownloadTask task = idMap.get(id);
                // downloading (6), waiting (2) or pausing (7) tasks become paused (4)
                if(task.getStatus() == 6
                        || task.getStatus() == 2
                        || task.getStatus() == 7) {
                    task.setStatus(4);
                }
            }
            saveAll(idMap);
        }
        return idMap;
    }
}
