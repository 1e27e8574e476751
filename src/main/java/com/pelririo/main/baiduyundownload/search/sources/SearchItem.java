/*
 * Base type for one search hit, plus the dispatcher that starts a search on the source chosen in
 * settings. Each source class has a static search method with the same parameters and builds items
 * through this constructor. Subclasses define the icon, the kind label and how the final link is
 * obtained. SearchCallback receives a page of items or an error, and LinkCallback receives a
 * resolved link or an error.
 */
package com.pelririo.main.baiduyundownload.search.sources;

import android.app.Activity;
import android.text.TextUtils;

import com.pelririo.main.baiduyundownload.commen.LogUtil;
import com.pelririo.main.baiduyundownload.search.adapter.SearchSourceSettings;
import com.pelririo.main.baiduyundownload.search.filter.model.SearchFilter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

public abstract class SearchItem {

    /**
     * Starts at 1. This class only stores the value, through the getter and setter below.
     */
    private int validity = 1;
    protected String title;
    protected String description;
    protected String link;

    /**
     * Source and type are read from settings on every call. Source indexes 0 to 6 pick a site. Any
     * other value starts no request, and the callback is never called.
     */
    public static void startSearch(Activity activity, String query, int page, SearchFilter searchFilter, SearchCallback searchCallback){
        SearchSourceSettings searchSourceSettings = new SearchSourceSettings(activity);
        int searchSource = searchSourceSettings.getSource();
        int searchType = searchSourceSettings.getNetType();
        switch (searchSource) {
            case 0:
                PanduoduoSearch.search(activity, query, searchType, page, searchFilter, searchCallback);
                break;
            case 1:
                WangpanResult.search(activity, query, searchType, page, searchFilter, searchCallback);
                break;
            case 2:
                PancSearch.search(activity, query, searchType, page, searchFilter, searchCallback);
                break;
            case 3:
                TuoniaoSearch.search(activity, query, searchType, page, searchFilter, searchCallback);
                break;
            case 4:
                WodepanResult.search(activity, query, searchType, page, searchFilter, searchCallback);
                break;
            case 5:
                QuzhuanpanSearch.search(activity, query, searchType, page, searchFilter, searchCallback);
                break;
            case 6:
                JiumoDiarySearch.search(activity, query, searchType, page, searchFilter, searchCallback);
                break;
        }
    }



    public SearchItem(String title, String description, String link, String linkShareCode) {
        this.title = title;
        this.description = description;
        this.link = link;
        if (!TextUtils.isEmpty(linkShareCode))
            this.link = "https://pan.baidu.com/s/" + linkShareCode;
        LogUtil.logDebug("SearchBDFile", "|" + title + "|" + description + "|" + link);
    }

    public int getValidity() {
        return validity;
    }
    public void setValidity(int validity) {
        this.validity = validity;
    }

    /**
     * Never returns null; a missing title reads as an empty string.
     */
    public String getTitle() { return this.title == null ? "" : this.title;}
    public String getDescription() { return this.description; }
    public String getLink() { return this.link; }
    public abstract int getIcon();
    public abstract String getKind();
    public abstract void resolveLink(Activity activity, LinkCallback callback);

    /**
     * Uses UTF-8 form encoding, so "a b" becomes "a+b". If the charset is refused, the raw query
     * is sent instead.
     */
    static String encodeQuery(String query) {
        try {
            return URLEncoder.encode(query, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        return query;
    }

    /**
     * The inverse of encodeQuery. On failure the input is returned unchanged.
     */
    static String decodeQuery(String encQuery) {
        try {
            return URLDecoder.decode(encQuery, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        return encQuery;
    }


    public interface SearchCallback {
        void onResults(List<SearchItem> items, String resultsFound);
        void onError(String message);
    }

    public interface LinkCallback {
        void onLink(String link);
        void onError(String message);
    }
}
