/*
 * Fetches one page of geek profiles from a password-guarded list endpoint and hands the result to
 * a callback on the UI thread. The HTTP callback checks errCode and parses the data array through
 * GeekCache.parseList. For page 1 it also stores the raw array in GeekCache so other screens can
 * read it later. Success, server error, parse error and transport failure are each posted with
 * runOnUiThread and dropped if the activity is finishing, so no callback runs on a closing screen.
 */
package com.pelririo.main.baiduyundownload.feed.follow.geek;

import android.app.Activity;

import com.pelririo.main.baiduyundownload.commen.HttpRequest;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeekApi {

    public static void fetchList(
            final Activity activity,
            String pwd, final int page,
            final LinkResolver.ResultCallback<List<GeekProfile>> callback) {

        // page needs no encoding because it is an int. pwd is URL-encoded so characters such as &
        // or spaces cannot break the query.
        final String url = "https://203.0.113.1/dynamic/manager/list.php?page=" + page +
                "&pwd=" + encodeUrl(pwd);

        new HttpRequest(url).execute(new HttpRequest.HttpCallback() {
            @Override
            public void onSuccess(final JSONObject result) {
                JSONArray array;
                try {
                    // Any nonzero errCode is a server-side failure. Its errMsg, or a fallback
                    // text, goes to onError, and nothing is parsed or cached. A missing errCode
                    // throws and lands in the catch below.
                    if (result.getInt("errCode") != 0) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!activity.isFinishing()) {
                                    callback.onError(result.optString("errMsg", "未知错误"));
                                }
                            }
                        });
                        return;
                    }
                } catch (JSONException e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!activity.isFinishing()) {
                                callback.onError("网络解析异常");
                            }
                        }
                    });
                    return;
                }

                // A missing or non-array data field is not treated as an error. array becomes
                // null, parseList returns an empty list, and onSuccess receives it, which the list
                // screen reads as the end of the data.
                try {
                    array = result.getJSONArray("data");
                } catch (JSONException e) {
                    array = null;
                }
                // Parsed with todayOnly false, so every entry of the page is returned whatever its
                // date.
                final List<GeekProfile> list = GeekCache.parseList(array, false);
                // the first page is kept as the feed screen's geek suggestions (today's entries)
                if (page == 1) new GeekCache(activity).saveList(array);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onSuccess(list);
                        }
                    }
                });
            }

            @Override
            public void onFailure(final int errorCode, final String message) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onError(message);
                        }
                    }
                });
            }
        });
    }

    /**
     * Falls back to the unencoded input if UTF-8 is reported as unsupported. Every Java platform
     * must support UTF-8, so this branch is not expected to run.
     */
    private static String encodeUrl(String url) {
        try {
            url = URLEncoder.encode(url, "utf-8");
        } catch (UnsupportedEncodingException ignored) {}
        return url;
    }
}
