/*
 * Scrapes an HTML results page for elements whose title, id, data and data1 attributes describe a
 * share. Each becomes an item that is always presented as a folder. The total count is cut from
 * the same page text, and both list and count go to the callback on the UI thread.
 */
package com.pelririo.main.baiduyundownload.search.sources;

import android.app.Activity;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.HttpRequest;
import com.pelririo.main.baiduyundownload.commen.StringUtils;
import com.pelririo.main.baiduyundownload.search.filter.model.SearchFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuzhuanpanSearch extends SearchItem {

    public static void search(Activity activity, String queryString, int searchType, int page, SearchFilter searchFilter, SearchCallback callback) {
        // The page number is sent unchanged, so paging starts at 1. The search URL itself is
        // reused as the Referer.
        String searchUrl = "http://www.quzhuanpan.com/source/search.action?q=" + encodeQuery(queryString) + "&currentPage=" + page;
        new HttpRequest(searchUrl)
                .addHeader("Referer", searchUrl)
                .get()
                .execute(new HttpRequest.TextCallback() {
                    @Override
                    public void onSuccess(String result) {
                        // The groups are: 1 the title, 2 the id, 3 data, and 4 data1. id and data
                        // must be digits, and data1 must be word characters.
                        String bdRegex = "title=\"([^\"]+)\" id=\"(\\d+)\" data=\"(\\d+)\" data1=\"(\\w+)\"";

                        // Removes the red highlight spans so titles come out as plain text. The
                        // count below is cut from this same cleaned text.
                        String cleansedResult = result.replace("<span style='color:red'>", "").replace("</span>", "");
                        Pattern bdPattern = Pattern.compile(bdRegex);
                        Matcher bdMatcher = bdPattern.matcher(cleansedResult);
                        List<SearchItem> items = new ArrayList<SearchItem>();
                        while (bdMatcher.find()) {
                            if (bdMatcher.groupCount() != 4)
                                continue;
                            // Argument order matters: data becomes the uk value and id becomes the
                            // shareid. Because data1 matches at least one character, the short URL
                            // is never empty, so SearchItem always swaps the link for the short
                            // share link.
                            SearchItem searchItem = new QuzhuanpanSearch(bdMatcher.group(1), bdMatcher.group(3), bdMatcher.group(2), bdMatcher.group(4));
                            if (searchFilter == null || searchFilter.matches(searchItem)) {
                                items.add(searchItem);
                            }
                        }
                        // The text between the two markers is trimmed and given a "个" suffix, so "
                        // 58 " becomes "58个". An empty result stays empty.
                        String totalResultsFoundNumber = StringUtils.substringBetween(cleansedResult, "去转盘共找到", "条结果").trim();
                        if (!totalResultsFoundNumber.equals("")) {
                            totalResultsFoundNumber = totalResultsFoundNumber + "个";
                        }
                        final String finalResultsFoundNumber = totalResultsFoundNumber;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!activity.isFinishing()) {
                                    callback.onResults(items, finalResultsFoundNumber);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(int errorCode, final String errorMessage) {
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

    public QuzhuanpanSearch(String title, String fsid, String shareId, String shortUrl) {
        // The value received as fsid is placed in the uk parameter of the share link.
        super(title, "", "http://pan.baidu.com/share/link?uk=" + fsid + "&shareid=" + shareId, shortUrl);
    }

    @Override
    public void resolveLink(Activity activity, LinkCallback callback) {
        callback.onLink(link);
    }

    @Override
    public String getKind() {
        // Every result from this source is labelled and iconed as a folder, whatever its title.
        return "文件夹";
    }

    @Override
    public int getIcon() {
        return R.drawable.icon_list_folder;
    }
}
