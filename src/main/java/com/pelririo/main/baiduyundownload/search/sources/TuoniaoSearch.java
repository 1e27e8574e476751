/*
 * Queries a JSON search API and turns each entry of its results array into an item with a numeric
 * icon type. The search type selects a site type name from a fixed table, the page number is
 * passed as is, and the total comes from the found field. getKind and getIcon both read the icon
 * type. Codes the switch does not list fall back to the title's extension.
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

public class TuoniaoSearch extends SearchItem {

    // Site type parameter for each search type index
    private static final String[] typeNames = {"all", "dir", "0", "1", "3", "6", "4", "2", "5", "5", "4"};
    /**
     * Indexes outside 0..10 fall back to "all". For example, index 1 sends "dir" and index 4 sends
     * "3".
     */
    private static String typeAt(int index) {
        return index < typeNames.length && index >= 0 ? typeNames[index] : typeNames[0];
    }

    private int iconType;

    public static void search(Activity activity, String queryString, int searchType, int page, SearchFilter searchFilter, SearchCallback callback) {
        // Page numbers are passed unchanged, so the first page is page=1.
        new HttpRequest("http://www.tuoniao.me/Web/search/", "q=" + encodeQuery(queryString) + "&find=1&sort=1&type=" + typeAt(searchType) + "&page=" + page)
                .get()
                .execute(new HttpRequest.HttpCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        List<SearchItem> items = new ArrayList<>();
                        try {
                            JSONArray searchJsonArray = result.getJSONArray("results");
                            if (searchJsonArray != null && searchJsonArray.length() != 0) {
                                for (int i = 0; i < searchJsonArray.length(); i++) {
                                    try {
                                        JSONObject jobJsonObject = searchJsonArray.getJSONObject(i);
                                        TuoniaoSearch searchItem = new TuoniaoSearch(jobJsonObject);
                                        if(searchFilter == null || searchFilter.matches(searchItem)){
                                            items.add(searchItem);
                                        }
                                    } catch (Exception e) {
                                        // Entries without a title or link make the constructor
                                        // throw and are skipped, while the rest are kept.
                                        continue;
                                    }
                                }
                            }
                        } catch (JSONException e1) {
                            // A missing results array only prints a stack trace, and the empty
                            // list is still delivered.
                            e1.printStackTrace();
                        }
                        // found is read even when results was missing and defaults to 0. A value
                        // of 0 shows no count text, while 42 shows "42个".
                        long found = result.optLong("found", 0);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!activity.isFinishing()) {
                                    callback.onResults(items, found == 0 ? "" : (found + "个"));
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

    public TuoniaoSearch(JSONObject jsonObject) throws JSONException {
        // feed_time becomes the description. icon_type defaults to 1, which getKind and getIcon
        // treat as a folder.
        super(jsonObject.getString("title"), jsonObject.optString("feed_time", ""), jsonObject.getString("link"), null);
        this.iconType = jsonObject.optInt("icon_type", 1);
    }

    @Override
    public void resolveLink(Activity activity, LinkCallback callback) {
        callback.onLink(link);
    }

    @Override
    public String getKind() {
        // Code 1 is shown as a folder. Any other code shows as "类型" plus the number, e.g. "类型7".
        return this.iconType == 1 ? "文件夹" : ("类型"+this.iconType);
    }

    @Override
    public int getIcon() {
        // Listed codes map to fixed icons. Code 4 picks the slide icon only for titles ending in
        // .ppt, and the document icon otherwise. Unlisted codes such as 2 or 3 fall through to the
        // extension lookup, where a title without an extension gets the folder icon.
        switch (this.iconType) {
            case 0:
                return R.drawable.icon_list_videofile;
            case 1:
                return R.drawable.icon_list_folder;
            case 10:
                return R.drawable.icon_list_audiofile;
            case 7:
                return R.drawable.icon_list_pdf;
            case 9:
                return R.drawable.icon_list_image;
            case 11:
                return R.drawable.icon_list_compressfile;
            case 8:
                return R.drawable.icon_list_txtfile;
            case 12:
                return R.drawable.icon_list_apk;
            case 4:
                if (title.endsWith(".ppt")) {
                    return R.drawable.icon_list_ppt;
                } else {
                    return R.drawable.icon_list_doc;
                }
        }
        String fileExt = StringUtils.getExtension(title);
        if(fileExt.equals("")){
            return R.drawable.icon_list_folder;
        }
        return FileIconMapper.getFileIconRes(fileExt);
    }
}
