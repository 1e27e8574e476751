/*
 * Searches one web share index, turns its HTML result pages into search items, and later resolves
 * a chosen item to its target link. search builds the page URL, scrapes entries with two regular
 * expressions, applies the optional filter, and hands the list plus a total-count text to the
 * callback on the UI thread. resolveLink fetches a redirect page for the item's numeric id and
 * extracts the URL it points to. The scraped type text drives getKind and getIcon.
 */
package com.pelririo.main.baiduyundownload.search.sources;

import android.app.Activity;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.HttpRequest;
import com.pelririo.main.baiduyundownload.commen.LogUtil;
import com.pelririo.main.baiduyundownload.commen.StringUtils;
import com.pelririo.main.baiduyundownload.search.filter.model.SearchFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WangpanResult extends SearchItem {

    /**
     * Path segments of the site's search URL, indexed by the caller's category number.
     */
    private static final String[] categories = {"share", "share", "video", "share", "music", "bt", "zip", "doc", "apk", "share", "share"};

    private static String categoryAt(int index) {
        // An index outside the array uses the first entry, so category 11 or -1 searches the same
        // segment as 0.
        return index < categories.length && index >= 0 ? categories[index] : categories[0];
    }

    public static void search(final Activity activity, String query, int category, int page, final SearchFilter filter, final SearchCallback callback) {
        String encodedQuery = encodeQuery(query);
        HttpRequest httpRequest = new HttpRequest("https://wangpan007.com/" + categoryAt(category) + "/o1baidukw" + encodedQuery + "pg" + page);
        httpRequest.get().header("accept-language", "zh-CN,zh;q=0.8").execute(new HttpRequest.TextCallback() {
            @Override
            public void onSuccess(String content) {
                // Highlight tags and span-wrapped slashes are removed first; otherwise the [^<>]*
                // groups below would stop at them and miss entries whose title or path contains
                // markup.
                content = content.replace("<font color=\"red\" >", "").replace("</font>", "").replace("<span>/</span>", "/");
                final List<SearchItem> list = new ArrayList<SearchItem>();
                // Result entries without a link inside the paragraph
                Pattern pattern = Pattern.compile("<h2><a target=\"_blank\" href=\"([^\"]*)\" title=\"[^\"]*\" >([^<>]*)</a></h2>[^<>]*<div[^<>]*>[^<>]*" +
                        "<div[^<>]*>[^<>]*<p[^<>]*>[^<>]*</p>[^<>]*<[^<>]*>([^<>]*)<[^<>]*>[^<>]*<[^<>]*>" +
                        "([^<>]*)[^<>]*</div>[^<>]*</div>[^<>]*<[^<>]*>[^<>]*<[^<>]*>([^<>]*)</span>");
                // Groups: 1 is the relative link, 2 the title, 3 and 4 the two parts of the type
                // text, and 5 the description.
                Matcher matcher = pattern.matcher(content);
                LogUtil.logDebug("mat", "notfind");
                // All entries of this layout are collected before the second pattern runs, so the
                // list is grouped by layout rather than following page order.
                while (matcher.find()) {
                    LogUtil.logDebug("mat", "find");
                    if (matcher.groupCount() == 5) {
                        // The type is group 3 trimmed, followed by group 4 with spaces and line
                        // breaks removed; for example, "X " and " DOC \r\n" give "XDOC".
                        WangpanResult result = new WangpanResult(matcher.group(2).trim(), matcher.group(5).trim(),
                                "http://wangpan007.com" + matcher.group(1).trim(),
                                matcher.group(3).trim() + matcher.group(4).replace(" ", "").replace("\r\n", "").replace("\r", "").replace("\n", ""));
                        // A null filter accepts every entry.
                        if (filter == null || filter.matches(result)) {
                            list.add(result);
                        }
                    }
                }
                // Result entries with a link inside the paragraph
                Pattern linkedPattern = Pattern.compile("<h2><a target=\"_blank\" href=\"([^\"]*)\" title=\"[^\"]*\" >([^<>]*)</a></h2>" +
                        "[^<>]*<div[^<>]*>[^<>]*<div[^<>]*>[^<>]*<p[^<>]*>[^<>]*<a[^<>]*>[^<>]*</a></p>[^<>]*<[^<>]*>([^<>]*)<[^<>]*>[^<>]*<[^<>]*>" +
                        "([^<>]*)[^<>]*</div>[^<>]*</div>[^<>]*<[^<>]*>[^<>]*<[^<>]*>([^<>]*)</span>");
                Matcher linkedMatcher = linkedPattern.matcher(content);
                LogUtil.logDebug("mat2", "notfind");
                while (linkedMatcher.find()) {
                    LogUtil.logDebug("mat2", "find");
                    if (linkedMatcher.groupCount() == 5) {
                        WangpanResult result = new WangpanResult(linkedMatcher.group(2).trim(), linkedMatcher.group(5).trim(),
                                "http://wangpan007.com" + linkedMatcher.group(1).trim(),
                                linkedMatcher.group(3).trim() + linkedMatcher.group(4).replace(" ", "").replace("\r\n", "").replace("\r", "").replace("\n", ""));
                        if (filter == null || filter.matches(result)) {
                            list.add(result);
                        }
                    }
                }
                // An empty count text stays empty. Otherwise spaces and span tags are removed and
                // the measure word is appended, giving a value such as "1234个".
                String rawCount = StringUtils.substringBetween(content, ">共有", "条记录");
                final String countStr = !rawCount.equals("") ? rawCount.replaceAll(" ", "").replaceAll("<span>", "").replaceAll("</span>", "") + "个" : "";
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (!activity.isFinishing()) {
                            // An error is reported only when both the count and the list are
                            // empty. If a count was found but the filter rejected every entry,
                            // onResults still receives an empty list.
                            if (countStr.equals("") && list.size() == 0) {
                                callback.onError("没有了呢~");
                            } else {
                                callback.onResults(list, countStr);
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code, final String message) {
                // Failures are forwarded on the UI thread, with the same finishing check.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onError(message);
                        }
                    }
                });
            }
        });
    }

    private String type;

    public WangpanResult(String title, String desc, String link, String type) {
        super(title, desc, link, null);
        // A null type becomes empty, so getKind and the startsWith checks in getIcon can use it
        // directly.
        this.type = type == null ? "" : type;
    }

    @Override
    public void resolveLink(final Activity activity, final LinkCallback callback) {
        if (getLink().contains("/share/file/")) {
            // Everything after the marker must parse as a long. "/share/file/12345" works, while
            // trailing text makes Long.valueOf throw, and the catch reports the link as invalid.
            String idStr = StringUtils.substringAfter(getLink(), "/share/file/");
            try {
                final long id = Long.valueOf(idStr);
                String resultUrl = "http://wangpan007.com/redirect/file?id=" + id;
                HttpRequest request = new HttpRequest(resultUrl);
                request.get().execute(new HttpRequest.TextCallback() {
                    @Override
                    public void onSuccess(String content) {
                        // The target is read from a script assignment in the returned page; an
                        // empty result counts as not found.
                        final String redirect = StringUtils.substringBetween(content, "var url = '", "'");
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (!activity.isFinishing()) {
                                    if (redirect.equals("")) {
                                        callback.onError("链接无效\r\n" + getLink());
                                    } else {
                                        callback.onLink(redirect);
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(int code, final String message) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (!activity.isFinishing()) {
                                    callback.onError(message);
                                }
                            }
                        });
                    }
                });
            } catch (Exception e) {
                // This error and the one in the else branch are delivered at once on the calling
                // thread, whereas the network outcomes go through runOnUiThread.
                callback.onError("链接无效\r\n" + getLink());
            }
        } else {
            callback.onError("链接无效\r\n" + getLink());
        }
    }

    @Override
    public String getKind() {
        return type;
    }

    @Override
    public int getIcon() {
        // Types starting with the document prefix get the Word, PowerPoint or Excel icon when DOC,
        // PPT or XLS appears in the text, and the text icon otherwise. The other prefixes map to
        // the video, audio, APK and archive icons, and anything else gets the unknown icon.
        return type.startsWith("文档") ?
                (type.contains("DOC") ? R.drawable.icon_list_doc :
                        (type.contains("PPT") ? R.drawable.icon_list_ppt :
                                (type.contains("XLS") ? R.drawable.icon_list_excel :
                                        R.drawable.icon_list_txtfile))) :
                (type.startsWith("视频") ? R.drawable.icon_list_videofile :
                        (type.startsWith("音乐") ? R.drawable.icon_list_audiofile :
                                (type.startsWith("安卓") ? R.drawable.icon_list_apk :
                                        (type.startsWith("压缩包") ? R.drawable.icon_list_compressfile :
                                                R.drawable.icon_list_unknown))));
    }
}
