/*
 * Scrapes an HTML search page with one regular expression, so a change in the page markup can
 * leave it matching nothing. Each match gives a resource path, a title, a type label, and trailing
 * text holding the visit count and publish date. Stored links point to an intermediate page;
 * resolveLink fetches that page and pulls the Baidu link out of it. The type label drives both
 * getKind and getIcon.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PanduoduoSearch extends SearchItem {

    /**
     * Holds the type label taken from the page, such as "目录" for directories. getKind turns a null
     * value into an empty string.
     */
    private String type = "";

    // URL suffix for each search type index
    private static final String[] typeSuffixes = {"", "", "&f-f4", "&f-f6", "&f-f3", "&f-f5", "&f-f13", "&f-f1", "&f-f12", "&f-exe", "&f-ios"};
    /**
     * Out-of-range indexes fall back to the empty suffix, the same as indexes 0 and 1. For
     * example, index 3 appends "&f-f6".
     */
    private static String suffixAt(int index) {
        return index < typeSuffixes.length && index >= 0 ? typeSuffixes[index] : typeSuffixes[0];
    }

    public static void search(Activity activity, String queryString, int searchType, int page, SearchFilter searchFilter, SearchCallback callback) {
        // Page 1 uses the bare path, and later pages append "/n", so page 3 ends in "/3".
        String searchUrl = "http://www.panduoduo.net/s/comb/n-" + encodeQuery(queryString) + "&s-feedtime1&ty-bd" + suffixAt(searchType)
                + ((page > 1) ? ("/" + page) : "");

        new HttpRequest(searchUrl)
                .get().execute(new HttpRequest.TextCallback() {
            @Override
            public void onSuccess(String result) {
                // The groups are: 1 the resource path, 2 the title, 3 the text of the small span,
                // 4 the anchor text after it, and 5 the text that follows up to the next tag.
                String bdRegex = "<a target=\"_blank\" title=\"[^\"]*\" href=\"/r/([^\"]*)\">([^<>]*)</a> </h3><p><[^<>]*>[^<>]*<[^<>]*>[^<>]*</span>[^<>]*<span class=\"small\">([^<>]*)<[^<>]*>([^<>]*)</a>([^<>]*)<";
                Pattern regex = Pattern.compile(bdRegex);
                Matcher matcher = regex.matcher(result);
                List<SearchItem> items = new ArrayList<SearchItem>();
                while (matcher.find()) {
                    // groupCount counts the groups in the pattern, not in the match, so with this
                    // five-group pattern every match passes.
                    if (matcher.groupCount() != 5)
                        continue;
                    String type = matcher.group(3);
                    // If the small span starts with "目录", the entry gets exactly that label.
                    // Otherwise the anchor text in group 4 becomes the type.
                    if (type == null || !type.startsWith("目录")) {
                        type = matcher.group(4);
                    } else {
                        type = "目录";
                    }
                    // Trailing text like ";15次访问;abc发布" yields "abc 15次访问". If either part is
                    // absent, find fails and the description stays empty.
                    String desRegex = ";([^;]*)次访问.*;([^;]*)发布";
                    Pattern desPattern = Pattern.compile(desRegex);
                    Matcher desMatcher = desPattern.matcher(matcher.group(5));
                    String description = "";
                    if (desMatcher.find()) {
                        description = desMatcher.group(2) + " " + desMatcher.group(1) + "次访问";
                    }
                    PanduoduoSearch searchItem = new PanduoduoSearch(matcher.group(2), description, "http://203.0.113.1:8080/go/" + matcher.group(1), type);
                    if (searchFilter == null || searchFilter.matches(searchItem)) {
                        items.add(searchItem);
                    }
                }
                // The total sits between two fixed markers, and the text after the last ">" inside
                // them is the number. For example, "<b>120" becomes "120个". An empty result gets
                // no suffix.
                String resultsFoundNumber = StringUtils.substringBetween(result, "盘多多为您找到", "</span>条");
                if (!resultsFoundNumber.equals("")){
                    resultsFoundNumber = StringUtils.substringAfterLast(resultsFoundNumber, ">") + "个";
                }
                final String finalResultsFoundNumber = resultsFoundNumber;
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

    public PanduoduoSearch(String title, String description, String link, String type) {
        super(title, description, link, null);
        this.type = type;
    }

    @Override
    public String getKind() {
        return this.type == null ? "" : this.type;
    }

    @Override
    public void resolveLink(final Activity activity, final LinkCallback callback) {
        // Fetches the intermediate page stored as this item's link.
        new HttpRequest(getLink())
                .get()
                .execute(new HttpRequest.TextCallback() {
                    @Override
                    public void onSuccess(final String html) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!activity.isFinishing()) {
                                    String url = StringUtils.substringBetween(html, "pan.baidu.com", "\"");
                                    if (url.equals("")) {
                                        // No such text means no link was found, and the error
                                        // message names the item's title.
                                        callback.onError("获取链接失败!\n" + getTitle());
                                    } else {
                                        callback.onLink("http://pan.baidu.com" + decodeQuery(url));
                                    }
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

    @Override
    public int getIcon() {
        int defaultIconResource = R.drawable.icon_list_unknown;
        if (this.type == null) {
            return defaultIconResource;
        }

        // Known labels map straight to icons. "其它" gives the archive icon for .rar or .zip titles,
        // breaks to the extension check below for other titles, and returns the unknown icon for a
        // null title. Any other label also falls through to the extension check, where an empty
        // extension gets the folder icon.
        switch (this.type) {
            case "目录": return R.drawable.icon_list_folder;
            case "图片": return R.drawable.icon_list_image;
            case "视频": return R.drawable.icon_list_videofile;
            case "音乐": return R.drawable.icon_list_audiofile;
            case "软件": return R.drawable.icon_list_apk;
            case "其它":
                if (title != null) {
                    if (title.endsWith(".rar") || title.endsWith(".zip")) {
                        return R.drawable.icon_list_compressfile;
                    }
                    break;
                }
                return defaultIconResource;
        }
        String fileExt = StringUtils.getExtension(title);
        if(fileExt.equals("")){
            return R.drawable.icon_list_folder;
        }
        return FileIconMapper.getFileIconRes(fileExt);
    }
}
