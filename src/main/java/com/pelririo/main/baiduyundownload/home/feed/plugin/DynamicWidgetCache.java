/*
 * Keeps widget state in the preferences from BusPreferenceBase: the list of WidgetInfo as one JSON
 * array string, plus two timestamps. Every read parses the whole string into fresh WidgetInfo
 * objects, so changes made to a returned object stay in memory until passed back to
 * saveWidgetInfos, which rewrites the full array.
 */
package com.pelririo.main.baiduyundownload.home.feed.plugin;

import android.content.Context;
import android.text.TextUtils;

import com.pelririo.main.baiduyundownload.commen.BusPreferenceBase;
import com.pelririo.main.baiduyundownload.commen.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DynamicWidgetCache extends BusPreferenceBase {

    public DynamicWidgetCache(Context context) {
        super(context);
    }

    public long getLatestLoadedFeedTime() {
        return preferences.getLong("latest_loaded_dynamic_feed_time", 0);
    }

    public void setLatestLoadedFeedTime(long time) {
        preferences.edit().putLong("latest_loaded_dynamic_feed_time", time).apply();
    }

    /**
     * A null or empty stored string, or an array that fails to parse, yields an empty list; a
     * single entry whose WidgetInfo constructor throws, such as one missing a key, is dropped
     * while the rest still load.
     */
    public List<WidgetInfo> getWidgetInfoList() {
        List<WidgetInfo> infos = new ArrayList<>();

        String infoJsonsText = preferences.getString("dynamic_widget_info_list", null);
        if (!TextUtils.isEmpty(infoJsonsText)) {
            LogUtil.logVerbose("WidgetCache", infoJsonsText);

            try {
                JSONArray infoJsons = new JSONArray(infoJsonsText);
                for (int i = 0; i < infoJsons.length(); i++) {
                    try {
                        WidgetInfo info = new WidgetInfo(infoJsons.getJSONObject(i));
                        infos.add(info);
                    } catch (Exception ignored) {

                    }
                }
            } catch (JSONException ignored) {
            }
        }
        return infos;
    }

    private void saveWidgetInfoList(List<WidgetInfo> infos) {
        JSONArray infoJsons = new JSONArray();

        // Null or empty input stores "[]", which clears the info of every widget.
        if (infos != null && infos.size() != 0) {
            for (WidgetInfo info : infos) {
                try {
                    infoJsons.put(info.toJson());
                } catch (Exception ignored) {
                }
            }
        }

        preferences.edit().putString("dynamic_widget_info_list", infoJsons.toString()).apply();
    }

    /**
     * Returns the first entry with this id, or null when none is stored.
     */
    public WidgetInfo getWidgetInfo(int widgetId) {
        WidgetInfo widgetInfo = null;

        List<WidgetInfo> infos = getWidgetInfoList();
        for (WidgetInfo info : infos) {
            if (info.getWidgetId() == widgetId) {
                widgetInfo = info;
                break;
            }
        }
        return widgetInfo;
    }

    public void saveWidgetInfos(WidgetInfo... newInfos) {
        if (newInfos == null || newInfos.length == 0) {
            return;
        }

        List<WidgetInfo> oldInfos = getWidgetInfoList();

        // Walking backwards keeps indexes valid while removing. Entries whose id matches a new one
        // are removed and the new ones appended, so replaced entries move to the end: stored ids
        // 1, 2, 3 saved with 2 become 1, 3, 2.
        for (int i = oldInfos.size() - 1; i >= 0; i--) {
            int oldWidgetId = oldInfos.get(i).getWidgetId();

            for (WidgetInfo newInfo : newInfos) {
                if (oldWidgetId == newInfo.getWidgetId()) {
                    oldInfos.remove(i);
                }
            }
        }

        Collections.addAll(oldInfos, newInfos);
        saveWidgetInfoList(oldInfos);
    }

    public void removeWidgetInfo(int widgetId) {
        List<WidgetInfo> oldInfos = getWidgetInfoList();

        for (int i = oldInfos.size() - 1; i >= 0; i--) {
            if (oldInfos.get(i).getWidgetId() == widgetId) {
                oldInfos.remove(i);
            }
        }
        saveWidgetInfoList(oldInfos);
    }

    /**
     * Holds milliseconds; WidgetInfo.persist resets it to zero, which DynamicWidget shows as no
     * update time.
     */
    public void setLatestRequestFavorTime(long time) {
        preferences.edit().putLong("latest_request_dynamic_favor_time", time).apply();
    }

    public long getLatestRequestFavorTime() {
        return preferences.getLong("latest_request_dynamic_favor_time", 0);
    }

}
