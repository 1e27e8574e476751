/*
 * Searches a second share index and turns its HTML list pages into search items whose links are
 * used as they are. search requests one results page and pulls the title, two description parts
 * and the link from each entry with one regular expression. It then applies the optional filter
 * and delivers the list and a count text on the UI thread, reporting an error only when both are
 * empty. The title's extension decides both the kind and the icon.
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

public class WodepanResult extends SearchItem {

    public static void search(final Activity activity, String query, int category, int page, final SearchFilter filter, final SearchCallback callback) {
        String encodedQuery = encodeQuery(query);
        HttpRequest httpRequest = new HttpRequest("http://www.wodepan.com/list/" + encodedQuery + "-" + page + ".html");
        httpRequest.get().header("Referer", "http://www.wodepan.com/").execute(new HttpRequest.TextCallback() {
            @Override
            public void onSuccess(String content) {
                // Groups: 1 is the title, 2 and 3 are description parts joined with a space, and 4
                // is the share link.
                Pattern pattern = Pattern.compile(">([^<>]*)</a>[^<>]*</div>[^<>]*<dl class=\"BotInfo\">[^<>]*" +
                        "<dt>[^<>]*<dt>" +
                        "<dt>[^<>]*<span>([^<>]*)</span>[^<>]*<span>([^<>]*)</dt><dt>" +
                        "<a target=\"_blank\" rel=\"noreferrer\" href=\"[^<>]*\">[^<>]*</a>[^<>]*<a href=\"([^<>\"]*)\"");
                Matcher matcher = pattern.matcher(content);
                final List<SearchItem> list = new ArrayList<>();
                while (matcher.find()) {
                    if (matcher.groupCount() == 4) {
                        WodepanResult result = new WodepanResult(
                                matcher.group(1), matcher.group(2) + " " + matcher.group(3),
                                matcher.group(4).replace("yun.baidu.com", "pan.baidu.com"));
                        if (filter == null || filter.matches(result)) {
                            list.add(result);
                        }
                    }
                }
                String rawCount = StringUtils.substringBetween(content, "找到", "条结果");
                // Strips spaces, the approximate-count marker and strong tags, then appends the
                // measure word; an empty match stays empty.
                final String countStr = !rawCount.equals("") ? rawCount.replaceAll(" ", "").replaceAll("约", "").replaceAll("\\</strong\\>", "").replaceAll("\\<strong\\>", "") + "个" : "";
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing is delivered once the activity is finishing.
                        if (!activity.isFinishing()) {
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

    public WodepanResult(String title, String desc, String link) {
        super(title, desc, link, null);
    }

    @Override
    public void resolveLink(Activity activity, LinkCallback callback) {
        // There is no network step: the stored link is handed back at once, on the calling thread.
        callback.onLink(link);
    }

    @Override
    public String getKind() {
        // A title with no extension is treated as a folder and anything else as a file; getIcon
        // applies the same rule.
        return StringUtils.getExtension(title).equals("") ? "文件夹" : "文件";
    }

    @Override
    public int getIcon() {
        String ext = StringUtils.getExtension(title);
        // Files take whatever icon the mapper gives for their extension.
        return ext.equals("") ? R.drawable.icon_list_folder : FileIconMapper.getFileIconRes(ext);
    }
}
