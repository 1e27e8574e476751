/*
 * Holds one widget's keywords and the feed items matched to them, and converts to and from the
 * JSON object that DynamicWidgetCache stores. Matching prepends feed items whose time is later
 * than the current first item and whose title contains any keyword. Adding or removing a keyword
 * clears the matched items, resets both cache timestamps and saves the object.
 */
package com.pelririo.main.baiduyundownload.home.feed.plugin;

import android.content.Context;
import android.text.TextUtils;

import com.pelririo.main.baiduyundownload.commen.LogUtil;
import com.pelririo.main.baiduyundownload.feed.model.FeedItem;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetInfo implements Comparable<WidgetInfo> {

    private List<String> keywords = new ArrayList<>();

    private List<FeedItem> dynamics = new ArrayList<>(); // 已匹配的动态缓存

    private int widgetId;
    private long refreshTime;

    public WidgetInfo(int widgetId) {
        this.widgetId = widgetId;
    }

    /**
     * getInt, getString, getJSONArray and getLong throw when their key is missing, so a partial
     * object fails as a whole; only bad entries inside "dynamics" are skipped one by one.
     */
    public WidgetInfo(JSONObject json) throws JSONException {
        if (json == null) {
            throw new JSONException("Null Json");
        }

        widgetId = json.getInt("widget_id");

        // ---关键词
        String keywordsJsonText = json.getString("keywords");
        if (!TextUtils.isEmpty(keywordsJsonText)) {
            if (keywordsJsonText.contains("|")) {
                // The separator is escaped because split takes a regular expression, where a bare
                // "|" would match the empty string at every position; each piece is then decoded,
                // reversing the urlEncode applied in toJson.
                String[] keywordJsonArr = keywordsJsonText.split("\\|");

                for (String keywordJson : keywordJsonArr) {
                    keywords.add(LinkResolver.decodeUrl(keywordJson));
                }
            } else {
                keywords.add(LinkResolver.decodeUrl(keywordsJsonText));
            }
        }

        // --- 保存的缓存动态
        JSONArray dynamicJsons = json.getJSONArray("dynamics");
        if (dynamicJsons != null && dynamicJsons.length() != 0) {
            for (int i = 0; i < dynamicJsons.length(); i++) {
                try {
                    FeedItem dynamic = new FeedItem(dynamicJsons.getJSONObject(i));
                    dynamics.add(dynamic);
                } catch (Exception ignored) {
                }
            }
        }

        refreshTime = json.getLong("refresh_time");
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("widget_id", widgetId);

            // Keywords are joined with "|" after encoding, e.g. keywords a and b, which encoding
            // leaves unchanged, give "a|b"; no keywords give "", which the constructor reads back
            // as an empty list.
            String keywordsJsonText = null;
            if (keywords.size() != 0) {
                StringBuilder keywordArrBuilder = null;
                for (String keyword : keywords) {
                    if (keywordArrBuilder == null) {
                        keywordArrBuilder = new StringBuilder();
                        keywordArrBuilder.append(LinkResolver.urlEncode(keyword));
                    } else {
                        keywordArrBuilder.append("|").append(LinkResolver.urlEncode(keyword));
                    }
                }
                keywordsJsonText = keywordArrBuilder.toString();
            }
            json.put("keywords", keywordsJsonText == null ? "" : keywordsJsonText);

            JSONArray dynamicJsons = new JSONArray();
            if (dynamics.size() != 0) {
                for (FeedItem dynamic : dynamics) {
                    dynamicJsons.put(dynamic.toJson());
                }
            }
            json.put("dynamics", dynamicJsons);

            json.put("refresh_time", refreshTime);
        } catch (JSONException ignored) {
        }
        return json;
    }

    public int getWidgetId() {
        return widgetId;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    /**
     * Joins keywords with "/" for display, e.g. a, b, c give "a/b/c"; an empty list gives ""
     * rather than null.
     */
    public String getKeywordsText() {
        String text = null;

        StringBuilder textBuilder = null;
        if (keywords.size() != 0) {
            for (String keyword : keywords) {
                if (textBuilder == null) {
                    textBuilder = new StringBuilder();
                    textBuilder.append(keyword);
                } else {
                    textBuilder.append("/").append(keyword);
                }
            }
            text = textBuilder.toString();
        }

        return text == null ? "" : text;
    }

    public List<FeedItem> getDynamics() {
        return dynamics;
    }

    @Override
    public int compareTo(WidgetInfo other) {
        // Sorts by descending widget id: ids 3 and 7 come out as 7, 3.
        return other.widgetId - this.widgetId;
    }

    /**
     * A keyword already present returns false without saving; otherwise it is added and persist
     * runs.
     */
    public boolean addKeyword(Context context, String keyword) {
        for (int i = keywords.size() - 1; i >= 0; i--) {
            if (keywords.get(i).equals(keyword)) {
                return false;
            }
        }

        keywords.add(keyword);

        persist(context);
        return true;
    }

    private void persist(Context context) {
        // 清空已匹配的动态, 重置时间戳后保存
        dynamics.clear();

        // Zeroing both timestamps makes DynamicWidget hide the update time until the next request,
        // and the cleared list makes getLatestDynamicTime zero, so the next fetch can match any
        // item with a positive feed time against the new keywords.
        DynamicWidgetCache userCache = new DynamicWidgetCache(context);
        userCache.setLatestLoadedFeedTime(0);
        userCache.setLatestRequestFavorTime(0);
        userCache.saveWidgetInfos(this);
    }

    public boolean removeKeyword(Context context, String keyword) {
        // addKeyword rejects duplicates, so at most one entry matches; nothing is saved when the
        // keyword is absent.
        for (int i = keywords.size() - 1; i >= 0; i--) {
            if (keywords.get(i).equals(keyword)) {
                keywords.remove(i);

                persist(context);
                return true;
            }
        }
        return false;
    }

    //----- 匹配
    public long getLatestDynamicTime() {
        // Uses the first item, which is the first one inserted by the latest matching pass.
        return dynamics.size() == 0 ? 0 : dynamics.get(0).getFeedTime();
    }

    public boolean matchesDynamic(FeedItem newDynamic) {
        LogUtil.logVerbose("WidgetInfo", "check|" + newDynamic.getFeedTime() + "|" + getLatestDynamicTime());

        // Items not newer than the newest match are skipped, so a fetch never adds it again.
        if (newDynamic.getFeedTime() <= getLatestDynamicTime()) {
            return false;
        }

        if (keywords.size() == 0) {
            return false;
        }

        for (String keyword : keywords) {
            // String.contains is a case-sensitive substring test: keyword "ab" matches the title
            // "xabx" but not "XABX".
            if (newDynamic.getTitle().contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    public int addMatchingDynamics(List<FeedItem> newDynamics) {
        if (newDynamics != null && newDynamics.size() > 0) {
            List<FeedItem> filteredNewDynamics = new ArrayList<>();
            // Every item is checked against the list as it stood before this call, since matches
            // are inserted only afterwards, so one time threshold applies to the whole batch.
            for (FeedItem newDynamic : newDynamics) {
                if (matchesDynamic(newDynamic)) {
                    filteredNewDynamics.add(newDynamic);
                }
            }

            if (filteredNewDynamics.size() > 0) {
                int i = 0;
                // Matches go to the front in input order: stored [C] with matches A, B becomes [A,
                // B, C].
                for (FeedItem item : filteredNewDynamics) {
                    dynamics.add(i, item);
                    i++;
                }
            }
            // Returns the number of items added; null or empty input adds nothing and returns 0.
            return filteredNewDynamics.size();
        }
        return 0;
    }

}
