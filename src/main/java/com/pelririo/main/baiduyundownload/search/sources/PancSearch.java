/*
 * Queries a share-search API that answers in JSON and builds one item per entry of its list array.
 * The optionally filtered items are posted to the SearchCallback on the UI thread. The search type
 * picks a site category code from a fixed table. Each item remembers whether it is a folder and
 * its numeric category, which getKind and getIcon read.
 */
package com.pelririo.main.baiduyundownload.search.sources;

import android.app.Activity;

import com.pelririo.main.baiduyundownload.home.model.CloudFile;
import com.pelririo.main.baiduyundownload.commen.HttpRequest;
import com.pelririo.main.baiduyundownload.search.filter.model.SearchFilter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PancSearch extends SearchItem {

    private boolean folder;
    private int category;
    // Site category parameter for each search type index
    private static final String[] categoryCodes = {"0", "6", "1", "3", "2", "7", "6", "4", "5", "5", "0"};
    /**
     * Maps a search type index to its category code. Any index outside 0..10 falls back to the
     * first entry, so searchType 3 sends "3" and 20 sends "0".
     */
    private static String codeAt(int index) {
        return index < categoryCodes.length && index >= 0 ? categoryCodes[index] : categoryCodes[0];
    }

    public static void search(Activity activity, String queryString, int searchType, int page, SearchFilter searchFilter, SearchCallback callback) {
        // The site counts pages from zero, so page 1 is sent as p=0 and page 2 as p=1.
        String url = "http://www.panc.cc/panc/api/?s=" + encodeQuery(queryString) + "&f=" + codeAt(searchType) + "&t=td&p="+ (page-1) + "&";
        new HttpRequest(url)
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .execute(new HttpRequest.HttpCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        List<SearchItem> items = new ArrayList<SearchItem>();
                        try {
                            JSONArray searchJsonArray = result.getJSONArray("list");
                            if (searchJsonArray != null && searchJsonArray.length() != 0) {
                                for (int i = 0; i < searchJsonArray.length(); i++) {
                                    try {
                                        JSONObject jobJsonObject = searchJsonArray.getJSONObject(i);
                                        PancSearch searchItem = new PancSearch(jobJsonObject);
                                        if (searchFilter == null || searchFilter.matches(searchItem)) {
                                            items.add(searchItem);
                                        }
                                    } catch (Exception e) {
                                        // An entry missing title, date, uk or shareid makes the
                                        // constructor throw. It is skipped, and the remaining
                                        // entries are still read.
                                        continue;
                                    }
                                }
                            }
                        } catch (JSONException e1) {
                            // A missing list array only prints a stack trace, and the empty list
                            // is still delivered below.
                            e1.printStackTrace();
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!activity.isFinishing()) {
                                    // An empty list goes to onResults, not onError, and the
                                    // result-count text is always empty for this source.
                                    callback.onResults(items, "");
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


    public PancSearch(JSONObject jsonObject) throws JSONException {
        // Strips the red highlight span the site wraps around matched words. The description
        // combines hot, date and size, e.g. "12℃ date size", with hot defaulting to 0. The
        // uk/shareid link is replaced by a short share link when shorturl is non-empty.
        super(jsonObject.getString("title").replace("<span class=\"aw-text-color-red\">", "").replace("</span>", ""),
                jsonObject.optInt("hot", 0) + "℃ " + jsonObject.getString("date") + " " + jsonObject.optString("size", ""),
                "http://pan.baidu.com/share/link?uk="+jsonObject.getString("uk")+"&shareid="+jsonObject.getString("shareid"),
                jsonObject.optString("shorturl", null));
        // A missing type counts as a folder.
        this.folder = jsonObject.optString("type", "folder").equals("folder");
        this.category = jsonObject.optInt("category", 0);
    }

    @Override
    public void resolveLink(Activity activity, LinkCallback callback) {
        callback.onLink(link);
    }

    @Override
    public String getKind() {
        return folder ? "文件夹" : "类型" + category;
    }

    @Override
    public int getIcon() {
        // Icon choice is delegated to CloudFile, using the title, the folder flag and the
        // category.
        return CloudFile.getFileIconResource(title, folder, category);
    }
}
