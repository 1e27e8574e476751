/*
 * Searches one outside site for shared Baidu cloud links using two HTTP steps. First, search sends
 * the query and reads back an id. Then fetchFiles asks for the result lists tied to that id.
 * Entries are nested under sources, details and data, and only those whose host contains baidu.com
 * and that pass the optional filter become items. Every outcome reaches the SearchCallback through
 * runOnUiThread and is dropped if the activity is finishing. Items keep the link the site
 * returned, so resolveLink makes no further request.
 */
package com.pelririo.main.baiduyundownload.search.sources;

import android.app.Activity;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.FileIconMapper;
import com.pelririo.main.baiduyundownload.commen.HttpRequest;
import com.pelririo.main.baiduyundownload.commen.StringUtils;
import com.pelririo.main.baiduyundownload.search.filter.model.SearchFilter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JiumoDiarySearch extends SearchItem {

    /**
     * Only page 1 is served. Any later page ends at once with the fixed "没有了呢" error, so paging
     * never goes past the first screen of results.
     */
    public static void search(Activity activity, String queryString, int searchType, int page, SearchFilter searchFilter, SearchCallback callback) {
        // This source only delivers a single page
        if (page != 1) {
            callback.onError("没有了呢");
            return;
        }
        // The first request only yields a hub id. The query is URL-encoded, a millisecond
        // timestamp goes in time_int, and the site's front page is sent as Referer, the same
        // header fetchFiles uses.
        new HttpRequest("https://www.jiumodiary.com/init_hubs.php", "q=" + encodeQuery(queryString) + "&remote_ip=" + "" + "&time_int=" + System.currentTimeMillis())
                .get()
                .addHeader("Referer", "https://www.jiumodiary.com/")
                .execute(new HttpRequest.HttpCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        try{
                            // getString throws when id is missing. That lands in the catch below,
                            // which reports the same "没有了呢" text as a later page would, not a
                            // server message.
                            String id = result.getString("id");
                            // fetchFiles is called straight from this callback, so the second
                            // request starts on whatever thread delivered the first response. Only
                            // its final results are moved to the UI thread.
                            fetchFiles(activity, id, searchFilter, callback);
                        } catch (JSONException e) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(!activity.isFinishing()){
                                        callback.onError("没有了呢");
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(!activity.isFinishing()){
                                    callback.onError(errorMessage);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Fetches the result set for an id obtained by search and turns it into items. The set
     * parameter is sent as 0 here.
     */
    private static void fetchFiles(Activity activity, String id, SearchFilter searchFilter, SearchCallback callback) {
        new HttpRequest("https://www.jiumodiary.com/ajax_fetch_hubs.php", "id=" + id + "&set=0").get()
                .addHeader("Referer", "https://www.jiumodiary.com/")
                .execute(new HttpRequest.HttpCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        List<SearchItem> items = new ArrayList<SearchItem>();
                        try {
                            // If sources is absent, getJSONArray throws and the empty catch below
                            // swallows it. The list then stays empty, which ends in the "没有了呢~"
                            // error.
                            JSONArray sourceJsonArray = result.getJSONArray("sources");
                            if (sourceJsonArray != null) {
                                for (int i = 0; i < sourceJsonArray.length(); i++) {
                                    // A malformed source is skipped as a whole by this catch, and
                                    // the sources after it are still read.
                                    try {
                                        JSONObject sourceJsonObject = sourceJsonArray.getJSONObject(i);
                                        if (sourceJsonObject != null) {
                                            JSONObject dataJsonObject = sourceJsonObject.getJSONObject("details");
                                            if (dataJsonObject != null) {
                                                JSONArray jobJsonsArray = dataJsonObject.getJSONArray("data");
                                                if (jobJsonsArray != null) {
                                                    for (int j = 0; j < jobJsonsArray.length(); j++) {
                                                        // Each entry has its own try, so one bad entry drops
                                                        // only itself. For example, an entry lacking title
                                                        // or link makes the constructor throw.
                                                        try {
                                                            JSONObject jobJsonObject = jobJsonsArray.getJSONObject(j);
                                                            if (jobJsonObject != null){
                                                                // Only Baidu cloud links that pass the filter are kept
                                                                if (jobJsonObject.optString("host","").contains("baidu.com")) {
                                                                    JiumoDiarySearch searchItem = new JiumoDiarySearch(jobJsonObject);
                                                                    // A null filter keeps every Baidu entry.
                                                                    if (searchFilter == null || searchFilter.matches(searchItem)) {
                                                                        items.add(searchItem);
                                                                    }
                                                                }
                                                            }
                                                        } catch (Exception e) {
                                                            continue;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        continue;
                                    }
                                }
                            }
                        } catch (JSONException e) {

                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!activity.isFinishing()) {
                                    // An empty list is reported through onError rather than as
                                    // empty results. The count is taken after filtering, so three
                                    // kept entries show "3个".
                                    if(items.size() != 0) {
                                        callback.onResults(items, (items.size() + "个"));
                                    } else {
                                        callback.onError("没有了呢~");
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!activity.isFinishing()) {
                                    callback.onError(errorMessage);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * title and link are required, and getString throws JSONException when either is absent. des
     * falls back to an empty description. No share code is passed, so the link stays as the site
     * gave it.
     */
    public JiumoDiarySearch(JSONObject jsonObject) throws JSONException {
        super(jsonObject.getString("title"), jsonObject.optString("des", ""), jsonObject.getString("link"), null);
    }

    @Override
    public void resolveLink(Activity activity, LinkCallback callback) {
        // Returns the stored link synchronously, without any request.
        callback.onLink(link);
    }

    @Override
    public String getKind() {
        // When getExtension returns an empty string for the title, the entry is labelled as a
        // folder. Otherwise it is labelled as a file.
        String fileExt = StringUtils.getExtension(title);
        if (fileExt.equals("")){
            return "文件夹";
        }
        return "文件";
    }

    @Override
    public int getIcon() {
        // Uses the same folder rule as getKind. Titles with an extension get whatever icon
        // FileIconMapper assigns to that extension.
        String fileExt = StringUtils.getExtension(title);
        if(fileExt.equals("")){
            return R.drawable.icon_list_folder;
        }
        return FileIconMapper.getFileIconRes(fileExt);
    }
}
