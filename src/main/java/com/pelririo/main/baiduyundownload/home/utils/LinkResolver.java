/*
 * Wraps the cloud-disk and note web endpoints in static, callback-based calls. Each method reads
 * the current account from AppSettings and fails straight away when there is none. Otherwise it
 * builds a URL and form body with the account's bdstoken and a fresh logid, sends it through
 * ApiConnector, parses the JSON reply (usually by checking for a zero errno) and hands the outcome
 * to ResultCallback, PairCallback or a purpose-built interface. Methods that take an Activity post
 * network outcomes to its UI thread and mostly skip the callback once it is finishing.
 * Context-only helpers call back without switching threads, which lets other methods chain them.
 * Longer flows are chains of these calls: note storage finds or creates a category and then a
 * note, and share saving resolves a link, verifies a password, transfers and polls.
 */
package com.pelririo.main.baiduyundownload.home.utils;


import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;

import com.pelririo.main.baiduyundownload.commen.DataException;
import com.pelririo.main.baiduyundownload.commen.HttpRequest;
import com.pelririo.main.baiduyundownload.commen.HttpRequest.BitmapCallback;
import com.pelririo.main.baiduyundownload.commen.HttpRequest.HttpCallback;
import com.pelririo.main.baiduyundownload.commen.HttpRequest.TextCallback;
import com.pelririo.main.baiduyundownload.commen.HttpRequest.ResponseCallback;
import com.pelririo.main.baiduyundownload.commen.LogUtil;
import com.pelririo.main.baiduyundownload.commen.StringUtils;
import com.pelririo.main.baiduyundownload.commen.TimeFormatter;
import com.pelririo.main.baiduyundownload.dirchooser.model.DirectoryEntry;
import com.pelririo.main.baiduyundownload.feed.model.FeedItem;
import com.pelririo.main.baiduyundownload.home.feed.filter.FilterRule;
import com.pelririo.main.baiduyundownload.home.feed.filter.RuleStore;
import com.pelririo.main.baiduyundownload.home.feed.plugin.DynamicWidgetCache;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;
import com.pelririo.main.baiduyundownload.home.model.DownloadUrl;
import com.pelririo.main.baiduyundownload.home.model.ShareInfo;
import com.pelririo.main.baiduyundownload.home.model.UserAccount;
import com.pelririo.main.baiduyundownload.recycler.RecycledFile;
import com.pelririo.main.baiduyundownload.share.group.model.GroupFile;
import com.pelririo.main.baiduyundownload.share.group.model.GroupInfo;
import com.pelririo.main.baiduyundownload.share.history.model.ShareRecord;
import com.pelririo.main.baiduyundownload.share.person.message.PersonInfo;
import com.pelririo.main.baiduyundownload.share.person.message.PersonMessage;
import com.pelririo.main.baiduyundownload.torrent.TorrentInfo;
import com.pelririo.main.baiduyundownload.torrent.TorrentTask;
import com.pelririo.main.baiduyundownload.unzip.model.FileItem;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Response;

/**
 * Holds no state except the shared Random, and every entry point is static, so it is never
 * instantiated. Errors found before any request (no account, bad arguments) are reported
 * synchronously on the calling thread, while network outcomes arrive later. A callback can
 * therefore run either before or after the call that started it returns, and callers must handle
 * both orders.
 */
public class LinkResolver {
    /**
     * Created lazily by randomDouble on first use and seeded with the current time. It is shared
     * by logid generation and by the t parameters of listing, captcha and share-list requests.
     */
    private static Random random;

    /**
     * Wraps one category of records as a note body: contentKey "follow" and array [a,b] give
     * {"type":"follow","data":[a,b]}. findNoteByType matches notes on that type field, so the key
     * written here must be exactly the key searched for later. A JSONException from put is only
     * printed, which leaves a partial or empty object to be stored.
     */
    private static String buildNotePayload(String contentKey, JSONArray contentArray) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", contentKey);
            json.put("data", contentArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Reads the data array stored under contentKey. getOrCreateCategory supplies the category id
     * (creating the category when it is missing), findNoteByType scans that category's notes, and
     * the outcome is posted to the UI thread. When no note has that type, onSuccess receives null
     * rather than an error, and loadDynamicBlacklist relies on this to detect "never saved".
     */
    public static void loadNotesByType(final Activity activity, final String contentKey, final ResultCallback<JSONArray> callback) {
        getOrCreateCategory(activity, new ResultCallback<String>() {
            @Override
            public void onSuccess(String categoryId) {
                findNoteByType(activity, categoryId, contentKey, new PairCallback<String, JSONArray>() {
                    @Override
                    public void onResult(String noteKey, final JSONArray content) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // While the activity is finishing nothing is delivered at all, so
                                // a caller waiting on this callback simply never hears back.
                                if (!activity.isFinishing()) {
                                    callback.onSuccess(content);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(final String msg) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!activity.isFinishing()) {
                                    callback.onError(msg);
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onError(final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onError(msg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Writes the follow list in two places: synchronously to the local CacheStore first, then to
     * the remote note of type "follow" through saveNoteItems. A remote failure does not undo the
     * local write. Each user is stored as its raw JSON, so the remote copy holds whatever
     * PersonInfo kept from the server.
     */
    public static void followUsers(Activity activity, List<PersonInfo> users, ResultCallback<Void> callback) {
        new CacheStore(activity).saveFollowList(users);
        JSONArray userArray = new JSONArray();
        for (PersonInfo user : users) {
            userArray.put(user.getRawJson());
        }
        saveNoteItems(activity, "follow", userArray, callback);
    }

    /**
     * Same two-step save as followUsers, for filter rules: local CacheStore first, then the remote
     * note of type "dynamic_black". Each rule is serialised with its own toJson, and
     * loadDynamicBlacklist reads it back with FilterRule's JSON constructor, so those two must
     * stay compatible.
     */
    public static void saveDynamicBlacklist(Activity activity, List<FilterRule> rules, ResultCallback<Void> callback) {
        new CacheStore(activity).saveFilters(rules);
        JSONArray ruleArray = new JSONArray();
        for (FilterRule rule : rules) {
            ruleArray.put(rule.toJson());
        }
        saveNoteItems(activity, "dynamic_black", ruleArray, callback);
    }

    /**
     * Fetches the remote rule note and rebuilds FilterRule objects. A null array means no note of
     * that type exists and is reported as an error, while a saved empty array gives an empty list,
     * so callers can tell "never saved" apart from "saved empty".
     */
    public static void loadDynamicBlacklist(final Activity activity, final ResultCallback<List<FilterRule>> callback) {
        loadNotesByType(activity, "dynamic_black", new ResultCallback<JSONArray>() {
            @Override
            public void onSuccess(JSONArray t) {
                if (t == null) {
                    callback.onError("没有设置过");
                } else {
                    List<FilterRule> rules = new ArrayList<>();
                    // Malformed entries are skipped one at a time, so a single bad rule does not
                    // lose the others.
                    for (int i = 0; i < t.length(); i++) {
                        try {
                            rules.add(new FilterRule(t.getJSONObject(i)));
                        } catch (Exception e) {
                        }
                    }
                    // The raw array, including any entries that failed to parse, is cached in
                    // RuleStore before the callback runs.
                    new RuleStore(activity).saveJson(t);
                    callback.onSuccess(rules);
                }
            }

            @Override
            public void onError(String msg) {
                callback.onError(msg);
            }
        });
    }

    /**
     * Upserts one note. It looks up the category, then the note whose type equals contentKey. If
     * there is none, createNote adds one; if there is, updateNote overwrites it by its _key. The
     * chain runs several sequential requests, and each branch ends in a single callback posted to
     * the UI thread, unless the activity is finishing.
     */
    public static void saveNoteItems(final Activity activity, final String contentKey, final JSONArray contentArray, final ResultCallback<Void> callback) {
        getOrCreateCategory(activity, new ResultCallback<String>() {
            @Override
            public void onSuccess(String t) {
                saveInCategory(t);
            }

            // Helper on the anonymous callback, reached only from onSuccess, so categoryId is
            // always the id that getOrCreateCategory resolved.
            public void saveInCategory(final String categoryId) {
                findNoteByType(activity, categoryId, contentKey, new PairCallback<String, JSONArray>() {
                    @Override
                    public void onResult(String noteKey, JSONArray content) {
                        // A null content is findNoteByType's not-found signal. An existing note
                        // whose data array is empty is non-null and therefore takes the update
                        // branch, so it keeps the same note key.
                        if (content == null) {
                            createNote(activity, categoryId, contentKey, contentArray, new ResultCallback<String>() {
                                @Override
                                public void onSuccess(String newNoteKey) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!activity.isFinishing()) {
                                                callback.onSuccess(null);
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onError(final String msg) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!activity.isFinishing()) {
                                                callback.onError(msg);
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            updateNote(activity, noteKey, contentKey, contentArray, new ResultCallback<Void>() {
                                @Override
                                public void onSuccess(Void t) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!activity.isFinishing()) {
                                                callback.onSuccess(null);
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onError(final String msg) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!activity.isFinishing()) {
                                                callback.onError(msg);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(final String msg) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!activity.isFinishing()) {
                                    callback.onError(msg);
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onError(final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onError(msg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Overwrites the note identified by noteKey with a fresh payload. The payload is URL-encoded
     * twice before being placed inside the param JSON text, which is the inverse of the double
     * decode in findNoteByType. Success is judged only by a non-empty records array in the reply;
     * an empty or missing one produces the generic unknown-error message.
     */
    private static void updateNote(Context context, String noteKey, String contentKey, JSONArray contentArray, final ResultCallback<Void> callback) {
        UserAccount user = new AppSettings(context).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
            return;
        }
        new ApiConnector(context, "http://note.baidu.com/api/note?method=update&t=" + System.currentTimeMillis() + "&channel=chunlei&web=1&app_id=YOUR_APP_ID&bdstoken=" + user.getBdstoken() + "&logid=" + generateLogId() + "&clienttype=0", "param={\"content\":\"" + urlEncode(urlEncode(buildNotePayload(contentKey, contentArray))) + "\",\"_key\":\"" + noteKey + "\"}").send(new HttpCallback() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray records = response.getJSONArray("records");
                    if (records != null && records.length() != 0) {
                        callback.onSuccess(null);
                        return;
                    }
                } catch (JSONException e) {
                }
                callback.onError("未知错误");
            }

            @Override
            public void onFailure(int code, String msg) {
                callback.onError(msg);
            }
        });
    }

    /**
     * Lists the category's notes (limit=0-100) and returns the first note whose decoded payload
     * has type equal to contentKey, as the pair (note _key, data array). Notes that fail to decode
     * or lack fields are skipped one by one. When nothing matches, or records is missing, it calls
     * onResult(null, null) rather than onError, so only transport failures reach onError. Results
     * are not posted to the UI thread here; the callers do that.
     */
    private static void findNoteByType(Context context, String categoryId, final String contentKey, final PairCallback<String, JSONArray> callback) {
        UserAccount user = new AppSettings(context).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
            return;
        }
        new ApiConnector(context, "http://note.baidu.com/api/note?method=select&category=" + categoryId + "&limit=0-100&t=" + System.currentTimeMillis() + "&channel=chunlei&web=1&app_id=YOUR_APP_ID&bdstoken=" + user.getBdstoken() + "&logid=" + generateLogId() + "&clienttype=0", "param=").send(new HttpCallback() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray records = response.getJSONArray("records");
                    if (records != null && records.length() != 0) {
                        for (int i = 0; i < records.length(); i++) {
                            try {
                                JSONObject record = records.getJSONObject(i);
                                if (record != null) {
                                    String content = record.getString("content");
                                    if (content != null) {
                                        // note content is stored url-encoded twice
                                        JSONObject payload = new JSONObject(decodeUrl(decodeUrl(content)));
                                        // Compared with equals, so a type must match
                                        // buildNotePayload's contentKey exactly, including case.
                                        if (payload.getString("type").equals(contentKey)) {
                                            callback.onResult(record.getString("_key"), payload.getJSONArray("data"));
                                            return;
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }
                } catch (JSONException e) {
                }
                // Not-found answer: no listed note carries the requested type, or the listing
                // could not be read at all.
                callback.onResult(null, null);
            }

            @Override
            public void onFailure(int code, String msg) {
                callback.onError(msg);
            }
        });
    }

    /**
     * Adds a note to categoryId that holds the double-encoded payload, and returns the new note's
     * _key from the first record of the reply. A missing records array or a missing key falls
     * through to the unknown-error message, so the caller never receives a null key through
     * onSuccess.
     */
    private static void createNote(Context context, String categoryId, String contentKey, JSONArray contentArray, final ResultCallback<String> callback) {
        UserAccount user = new AppSettings(context).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
            return;
        }
        new ApiConnector(context, "http://note.baidu.com/api/note?method=add&t=" + System.currentTimeMillis() + "&channel=chunlei&web=1&app_id=YOUR_APP_ID&bdstoken=" + user.getBdstoken() + "&logid=" + generateLogId() + "&clienttype=0", "param={\"content\":\"" + urlEncode(urlEncode(buildNotePayload(contentKey, contentArray))) + "\",\"category_id\":\"" + categoryId + "\"}").send(new HttpCallback() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray records = response.getJSONArray("records");
                    if (records != null && records.length() != 0) {
                        JSONObject record = records.getJSONObject(0);
                        if (record != null) {
                            String key = record.getString("_key");
                            if (key != null) {
                                callback.onSuccess(key);
                                return;
                            }
                        }
                    }
                } catch (JSONException e) {
                }
                callback.onError("未知错误");
            }

            @Override
            public void onFailure(int code, String msg) {
                callback.onError(msg);
            }
        });
    }

    /**
     * Resolves the id of the note category titled VillageData, and creates that category when
     * findCategory reports null. Every note read and write in this class starts here, so on an
     * account without the category the first call spends an extra create request.
     */
    public static void getOrCreateCategory(final Context context, final ResultCallback<String> callback) {
        findCategory(context, new ResultCallback<String>() {
            @Override
            public void onSuccess(String t) {
                deliverOrCreate(t);
            }

            // null from findCategory means no category has that title; any non-null id is passed
            // on unchanged.
            public void deliverOrCreate(String categoryId) {
                if (categoryId == null) {
                    createCategory(context, callback);
                } else {
                    callback.onSuccess(categoryId);
                }
            }

            @Override
            public void onError(String msg) {
                callback.onError(msg);
            }
        });
    }

    /**
     * Creates the VillageData category, then looks in the reply for a record with that title to
     * get its _key, instead of taking the first record blindly. If no record in the reply has that
     * title, the category-creation-failed message is reported.
     */
    private static void createCategory(Context context, final ResultCallback<String> callback) {
        UserAccount user = new AppSettings(context).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
            return;
        }
        new ApiConnector(context, "http://note.baidu.com/api/category?method=add&t=" + System.currentTimeMillis() + "&channel=chunlei&web=1&app_id=YOUR_APP_ID&bdstoken=" + user.getBdstoken() + "&logid=" + generateLogId() + "&clienttype=0", "param={\"title\":\"" + urlEncode("VillageData") + "\"}").send(new HttpCallback() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray records = response.getJSONArray("records");
                    if (records != null && records.length() != 0) {
                        for (int i = 0; i < records.length(); i++) {
                            try {
                                JSONObject category = records.getJSONObject(i);
                                if (category != null) {
                                    String title = category.getString("title");
                                    if (title != null && title.equals("VillageData")) {
                                        callback.onSuccess(category.getString("_key"));
                                        return;
                                    }
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }
                } catch (JSONException e) {
                }
                callback.onError("创建记事本失败");
            }

            @Override
            public void onFailure(int code, String msg) {
                callback.onError(msg);
            }
        });
    }

    /**
     * Lists the account's note categories and returns the _key of the first one titled
     * VillageData. It answers onSuccess(null) when no category has that title or the reply cannot
     * be parsed, and only request failures go to onError, so getOrCreateCategory can treat null as
     * "create it".
     */
    private static void findCategory(Context context, final ResultCallback<String> callback) {
        UserAccount user = new AppSettings(context).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
            return;
        }
        new ApiConnector(context, "http://note.baidu.com/api/category?method=select&t=" + System.currentTimeMillis() + "&channel=chunlei&web=1&app_id=YOUR_APP_ID&bdstoken=" + user.getBdstoken() + "&logid=" + generateLogId() + "&clienttype=0", "param=").send(new HttpCallback() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray records = response.getJSONArray("records");
                    if (records != null && records.length() != 0) {
                        for (int i = 0; i < records.length(); i++) {
                            try {
                                JSONObject category = records.getJSONObject(i);
                                if (category != null) {
                                    String title = category.getString("title");
                                    if (title != null && title.equals("VillageData")) {
                                        callback.onSuccess(category.getString("_key"));
                                        return;
                                    }
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }
                } catch (JSONException e) {
                }
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(int code, String msg) {
                callback.onError(msg);
            }
        });
    }

    /**
     * Cancels one share by id. The id is wrapped in URL-encoded brackets, so id 42 is sent as
     * shareid_list=%5B42%5D, which reads [42]. Any nonzero errno is reported with its number, and
     * a reply without errno is reported as a parse error.
     */
    public static void cancelShare(final Activity activity, String shareId, final ResultCallback<Void> callback) {
        UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
            return;
        }
        new ApiConnector(activity, "https://pan.baidu.com/share/cancel?channel=chunlei&clienttype=0&web=1&_=" + System.currentTimeMillis() + "&bdstoken=" + user.getBdstoken() + "&channel=chunlei&web=1&app_id=YOUR_APP_ID&logid=" + generateLogId() + "&clienttype=0", "shareid_list=%5B" + shareId + "%5D").addHeader("Referer", "https://pan.baidu.com/share/manage").setPost().send(new HttpCallback() {
            @Override
            public void onResponse(final JSONObject response) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            try {
                                int err = response.getInt("errno");
                                if (err != 0) {
                                    callback.onError("取消分享失败，错误码：" + err);
                                    return;
                                }
                            } catch (JSONException e) {
                                callback.onError("网络解析异常");
                                return;
                            }
                            callback.onSuccess(null);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code, final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onError(msg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads the first page of the account's share records, newest first by creation time
     * (order=ctime, desc=1); the page parameter is fixed at 1. A nonzero errno ends with an error.
     * A missing or empty list gives an empty result, and records that cannot be parsed are
     * skipped.
     */
    public static void loadShareHistory(final Activity activity, final ResultCallback<List<ShareRecord>> callback) {
        UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
            return;
        }
        new ApiConnector(activity, "https://pan.baidu.com/share/record?channel=chunlei&clienttype=0&web=1&page=1&order=ctime&desc=1&_=" + System.currentTimeMillis() + "&bdstoken=" + user.getBdstoken() + "&channel=chunlei&web=1&app_id=YOUR_APP_ID&logid=" + generateLogId() + "&clienttype=0").addHeader("Referer", "https://pan.baidu.com/share/manage").setPost().send(new HttpCallback() {
            @Override
            public void onResponse(final JSONObject response) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            try {
                                int err = response.getInt("errno");
                                if (err != 0) {
                                    callback.onError("获取历史分享失败，错误码：" + err);
                                    return;
                                }
                            } catch (JSONException e) {
                                callback.onError("网络解析异常");
                                return;
                            }
                            List<ShareRecord> shares = new ArrayList<>();
                            try {
                                JSONArray items = response.getJSONArray("list");
                                if (!(items == null || items.length() == 0)) {
                                    for (int i = 0; i < items.length(); i++) {
                                        try {
                                            shares.add(new ShareRecord(items.getJSONObject(i)));
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                            }
                            callback.onSuccess(shares);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code, final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onError(msg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Permanently deletes one recycle-bin entry, identified by its fsId inside a bracketed
     * fidlist. Errno 132 gets a dedicated message asking the user to do the deletion on a
     * computer. Every other nonzero errno is reported with its number.
     */
    public static void deleteRecycled(final Activity activity, RecycledFile file, final ResultCallback<Void> callback) {
        UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
            return;
        }
        new ApiConnector(activity, "http://pan.baidu.com/api/recycle/delete?channel=chunlei&async=1&clienttype=0&web=1&_=" + System.currentTimeMillis() + "&bdstoken=" + user.getBdstoken() + "&channel=chunlei&web=1&app_id=YOUR_APP_ID&logid=" + generateLogId() + "&clienttype=0", "fidlist=%5B" + file.getFsId() + "%5D").addHeader("Referer", "http://pan.baidu.com/disk/recyclebin").setPost().send(new HttpCallback() {
            @Override
            public void onResponse(final JSONObject response) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            try {
                                int err = response.getInt("errno");
                                if (err == 0) {
                                    callback.onSuccess(null);
                                } else if (err == 132) {
                                    callback.onError("删除失败，本操作为敏感操作，请在电脑上删除");
                                } else {
                                    callback.onError("删除失败，错误码：" + err);
                                }
                            } catch (JSONException e) {
                                callback.onError("网络解析异常");
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code, final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onError(msg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Restores one recycle-bin entry by fsId. It differs from deleteRecycled only in the endpoint
     * and the error text, and it has no special errno case.
     */
    public static void restoreRecycled(final Activity activity, RecycledFile file, final ResultCallback<Void> callback) {
        UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
            return;
        }
        new ApiConnector(activity, "http://pan.baidu.com/api/recycle/restore?channel=chunlei&async=1&clienttype=0&web=1&_=" + System.currentTimeMillis() + "&bdstoken=" + user.getBdstoken() + "&channel=chunlei&web=1&app_id=YOUR_APP_ID&logid=" + generateLogId() + "&clienttype=0", "fidlist=%5B" + file.getFsId() + "%5D").addHeader("Referer", "http://pan.baidu.com/disk/recyclebin").setPost().send(new HttpCallback() {
            @Override
            public void onResponse(final JSONObject response) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            try {
                                int err = response.getInt("errno");
                                if (err == 0) {
                                    callback.onSuccess(null);
                                } else {
                                    callback.onError("恢复失败，错误码：" + err);
                                }
                            } catch (JSONException e) {
                                callback.onError("网络解析异常");
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code, final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onError(msg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads one recycle-bin page of up to 100 entries (num=100), newest first. pageNum is passed
     * straight through as the page parameter. Entries that fail to parse are dropped, so a page
     * may hold fewer items than the server sent.
     */
    public static void loadRecycleBin(final Activity activity, int pageNum, final ResultCallback<List<RecycledFile>> callback) {
        UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
            return;
        }
        new ApiConnector(activity, "http://pan.baidu.com/api/recycle/list?channel=chunlei&clienttype=0&web=1&num=100&page=" + pageNum + "&desc=1&_=" + System.currentTimeMillis() + "&bdstoken=" + user.getBdstoken() + "&channel=chunlei&web=1&app_id=YOUR_APP_ID&logid=" + generateLogId() + "&clienttype=0").addHeader("Referer", "http://pan.baidu.com/disk/recyclebin").setPost().send(new HttpCallback() {
            @Override
            public void onResponse(final JSONObject response) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            try {
                                int err = response.getInt("errno");
                                if (err != 0) {
                                    callback.onError("加载失败，错误码：" + err);
                                    return;
                                }
                            } catch (JSONException e) {
                                callback.onError("网络解析异常");
                                return;
                            }
                            List<RecycledFile> files = new ArrayList<>();
                            try {
                                JSONArray items = response.getJSONArray("list");
                                if (!(items == null || items.length() == 0)) {
                                    for (int i = 0; i < items.length(); i++) {
                                        try {
                                            files.add(new RecycledFile(items.getJSONObject(i)));
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                            }
                            callback.onSuccess(files);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code, final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onError(msg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Follows or unfollows a public user through two different endpoints. Following sends uks=[uk]
     * as a bracketed list, and unfollowing sends a single follow_uk. On success the callback
     * receives the follow flag itself, which is the new state. The error text gets the cancel
     * prefix only when unfollowing.
     */
    public static void setFollow(final Activity activity, String uk, final boolean follow, final ResultCallback<Boolean> callback) {
        UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
            return;
        }
        new ApiConnector(activity, "https://pan.baidu.com/pcloud/friend/" + (follow ? "addfollow?uks=%5B" + uk + "%5D" : "removefollow?follow_uk=" + uk) + "&bdstoken=" + user.getBdstoken() + "&channel=chunlei&clienttype=0&web=1&logid=" + generateLogId()).setPost().send(new HttpCallback() {
            @Override
            public void onResponse(final JSONObject response) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            try {
                                int err = response.getInt("errno");
                                if (err != 0) {
                                    callback.onError(new StringBuilder().append(follow ? "" : "取消").append("订阅失败,").append(ApiConnector.getErrorMessage(err)).toString());
                                } else {
                                    callback.onSuccess(follow);
                                }
                            } catch (JSONException e) {
                                callback.onError("网络解析异常");
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code, final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onError(msg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Shortcut that uses the single-user endpoint (useRecords false), whose reply holds the
     * profile in user_info.
     */
    public static void getUserInfo(Activity activity, String userUk, ResultCallback<PersonInfo> callback) {
        fetchUserInfo(activity, userUk, false, callback);
    }

    /**
     * Looks up another user by uk through one of two endpoints. With useRecords false it calls
     * pcloud/user/getinfo and reads the user_info object. With useRecords true it calls
     * api/user/getinfo with user_list=[uk] and need_relation=1, sends a homepage Referer, and
     * takes the first element of records, reporting not-found when records is empty. Both branches
     * build a PersonInfo from the JSON object they select.
     */
    public static void fetchUserInfo(final Activity activity, String userUk, final boolean useRecords, final ResultCallback<PersonInfo> callback) {
        UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
            return;
        }
        String url = !useRecords ? "https://pan.baidu.com/pcloud/user/getinfo?query_uk=" + userUk + "&bdstoken=" + user.getBdstoken() + "&channel=chunlei&clienttype=0&web=1&logid=" + generateLogId() : "https://pan.baidu.com/api/user/getinfo?user_list=%5B" + userUk + "%5D&need_relation=1&bdstoken=" + user.getBdstoken() + "&channel=chunlei&clienttype=0&web=1&logid=" + generateLogId();
        new ApiConnector(activity, url).addHeader("Referer", useRecords ? "https://pan.baidu.com/mbox/homepage" : null).setPost().send(new HttpCallback() {
            @Override
            public void onResponse(final JSONObject response) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            try {
                                int err = response.getInt("errno");
                                if (err != 0) {
                                    callback.onError("获取对方信息失败,错误码：" + err);
                                } else if (!useRecords) {
                                    callback.onSuccess(new PersonInfo(response.getJSONObject("user_info")));
                                } else {
                                    JSONArray records = response.getJSONArray("records");
                                    if (records != null && records.length() != 0) {
                                        callback.onSuccess(new PersonInfo(records.getJSONObject(0)));
                                    } else {
                                        callback.onError("未查到信息");
                                    }
                                }
                            } catch (JSONException e) {
                                callback.onError("网络解析异常");
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code, final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onError(msg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns the current account's uk, fetching it from the server only when it is not stored. A
     * stored non-empty uk is returned at once, synchronously on the caller's thread. Otherwise the
     * site's home page is requested as text, the uk is cut out of it, written back into the
     * account, and delivered on the UI thread. fetchFollowPage reads the uk from settings, so it
     * depends on this write-back.
     */
    public static void fetchSelfUk(final Activity activity, final ResultCallback<String> callback) {
        UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
        } else if (!user.getUk().equals("")) {
            callback.onSuccess(user.getUk());
        } else {
            new ApiConnector(activity, "https://pan.baidu.com").setPost().send(new TextCallback() {
                @Override
                public void onResponse(String response) {
                    // Takes the text between the first "uk": and the next comma:
                    // ..."uk":123456,"x"... yields 123456. Long.valueOf rejects anything that is
                    // not a plain integer, such as surrounding spaces or quotes, and that sends
                    // the flow to the failure message below.
                    String uk = StringUtils.substringBetween(response, "\"uk\":", ",");
                    if (!uk.equals("")) {
                        try {
                            final long ukValue = Long.valueOf(uk);
                            AppSettings settings = new AppSettings(activity);
                            UserAccount storedUser = settings.getCurrentUser();
                            // The account is re-read instead of reusing user, so the uk is written
                            // onto the latest stored copy. If the account was logged out in
                            // between, the uk is still delivered but not saved.
                            if (storedUser != null) {
                                storedUser.setUk("" + ukValue);
                                settings.setCurrentUser(storedUser);
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!activity.isFinishing()) {
                                        callback.onSuccess("" + ukValue);
                                    }
                                }
                            });
                            return;
                        } catch (Exception e) {
                        }
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!activity.isFinishing()) {
                                callback.onError("获取帐号uk失败");
                            }
                        }
                    });
                }

                @Override
                public void onFailure(int code, final String msg) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!activity.isFinishing()) {
                                callback.onError("获取帐号uk失败，" + msg);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Collects the whole follow list by requesting 20-entry pages until the reported total is
     * covered, then delivers the total and all entries together. It starts at page 1 with a fresh
     * list, which loadAllFollowPages fills in place.
     */
    public static void loadFriendList(Activity activity, PairCallback<Integer, List<PersonInfo>> callback) {
        loadAllFollowPages(activity, 1, new ArrayList<PersonInfo>(), callback);
    }

    /**
     * Recursive page loop. After each page it stops once total < fetchNum * 20; otherwise it
     * requests the next page with the same list. For total 45 it fetches pages 1, 2 and 3, and 45
     * < 60 ends it. For total 40, page 2 gives 40 < 40 false, so a third request runs and adds
     * nothing. An error on any page aborts the whole load and discards what was gathered.
     */
    private static void loadAllFollowPages(final Activity activity, final int fetchNum, final List<PersonInfo> fetched, final PairCallback<Integer, List<PersonInfo>> callback) {
        loadFollowPageWithLogin(activity, fetchNum, new PairCallback<Integer, List<PersonInfo>>() {
            @Override
            public void onResult(Integer total, List<PersonInfo> page) {
                for (PersonInfo info : page) {
                    fetched.add(info);
                }
                if (total < fetchNum * 20) {
                    callback.onResult(total, fetched);
                } else {
                    loadAllFollowPages(activity, fetchNum + 1, fetched, callback);
                }
            }

            @Override
            public void onError(String msg) {
                callback.onError(msg);
            }
        });
    }

    /**
     * Makes sure the account's uk is known before fetching a follow page. fetchSelfUk stores the
     * uk in settings, and fetchFollowPage reads it back from there; the ownUk argument itself is
     * not used. Every page call passes through here, but after the first one the stored uk lets
     * fetchSelfUk answer immediately.
     */
    public static void loadFollowPageWithLogin(final Activity activity, final int fetchNum, final PairCallback<Integer, List<PersonInfo>> callback) {
        if (new AppSettings(activity).getCurrentUser() == null) {
            callback.onError("未登录");
        } else {
            fetchSelfUk(activity, new ResultCallback<String>() {
                @Override
                public void onSuccess(String t) {
                    withOwnUk(t);
                }

                public void withOwnUk(String ownUk) {
                    fetchFollowPage(activity, fetchNum, callback);
                }

                @Override
                public void onError(String msg) {
                    callback.onError(msg);
                }
            });
        }
    }

    /**
     * Requests one follow page for the account's own uk, with start = (fetchNum - 1) * 20 and
     * limit 20, so page 3 starts at 40. It refuses to run when the bdstoken or uk is empty, which
     * is why it is reached through loadFollowPageWithLogin. The reply's total_count is required; a
     * missing follow_list only yields an empty page.
     */
    private static void fetchFollowPage(final Activity activity, int fetchNum, final PairCallback<Integer, List<PersonInfo>> callback) {
        UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null || user.getBdstoken().equals("") || user.getUk().equals("")) {
            callback.onError("未登录");
            return;
        }
        new ApiConnector(activity, "https://pan.baidu.com/pcloud/friend/getfollowlist?query_uk=" + user.getUk() + "&limit=20&start=" + (fetchNum - 1) * 20 + "&bdstoken=" + user.getBdstoken() + "&channel=chunlei&clienttype=1&web=1&logid=" + generateLogId()).send(new HttpCallback() {
            @Override
            public void onResponse(final JSONObject response) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            int total;
                            try {
                                int err = response.getInt("errno");
                                if (err != 0) {
                                    callback.onError("获取订阅列表失败，" + ApiConnector.getErrorMessage(err));
                                    return;
                                }
                                // total_count is read before the list, so a reply without it fails
                                // as a parse error even when follow_list is present.
                                total = response.getInt("total_count");
                            } catch (JSONException e) {
                                callback.onError("网络解析异常");
                                return;
                            }
                            List<PersonInfo> items = new ArrayList<>();
                            try {
                                JSONArray itemArray = response.getJSONArray("follow_list");
                                if (itemArray != null) {
                                    for (int i = 0; i < itemArray.length(); i++) {
                                        try {
                                            items.add(new PersonInfo(itemArray.getJSONObject(i)));
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callback.onResult(total, items);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code, final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onError(msg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Moves fetchDynamicList's outcomes onto the UI thread for activity callers, and drops them
     * once the activity is finishing.
     */
    private static void loadDynamicPage(final Activity activity, int category, int pageNum, final PairCallback<List<FeedItem>, Boolean> callback) {
        fetchDynamicList(activity, category, pageNum, new PairCallback<List<FeedItem>, Boolean>() {
            @Override
            public void onResult(final List<FeedItem> items, final Boolean hasMore) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onResult(items, hasMore);
                        }
                    }
                });
            }

            @Override
            public void onError(final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onError(msg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches one page of the account's dynamic feed: 50 items per page, starting at (pageNum - 1)
     * * 50. Errno 0 and 2 are both accepted, and any other code is an error. hasMore is pageNum *
     * 50 < total_count: with total 120, page 2 gives 100 < 120, true, and page 3 gives 150 < 120,
     * false. Results are not posted to the UI thread, which lets both loadDynamicPage and
     * loadFeedPage build on it.
     */
    private static void fetchDynamicList(Context context, int category, final int pageNum, final PairCallback<List<FeedItem>, Boolean> callback) {
        UserAccount user = new AppSettings(context).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
            return;
        }
        new ApiConnector(context, "https://pan.baidu.com/pcloud/feed/getdynamiclist?auth_type=1&filter_types=10000&category=" + category + "&limit=50&start=" + (pageNum - 1) * 50 + "&bdstoken=" + user.getBdstoken() + "&channel=chunlei&clienttype=0&web=1&logid=" + generateLogId()).setPost().send(new HttpCallback() {
            @Override
            public void onResponse(JSONObject response) {
                int total;
                try {
                    int err = response.getInt("errno");
                    if (err != 0 && err != 2) {
                        callback.onError("获取动态失败，" + ApiConnector.getErrorMessage(err));
                        return;
                    }
                    total = response.getInt("total_count");
                } catch (JSONException e) {
                    callback.onError("网络解析异常");
                    return;
                }
                List<FeedItem> items = new ArrayList<>();
                try {
                    JSONArray itemArray = response.getJSONArray("records");
                    if (!(itemArray == null || itemArray.length() == 0)) {
                        for (int i = 0; i < itemArray.length(); i++) {
                            try {
                                items.add(new FeedItem(itemArray.getJSONObject(i)));
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (JSONException e) {
                }
                callback.onResult(items, pageNum * 50 < total);
            }

            @Override
            public void onFailure(int code, String msg) {
                callback.onError(msg);
            }
        });
    }

    /**
     * Fetches one page of a given user's shared items (query_uk), with the same 50-item paging and
     * hasMore rule as fetchDynamicList. It sends a Referer pointing at that user's share home and
     * posts the outcome to the UI thread itself.
     */
    private static void loadShareFeed(final Activity activity, int category, String shareUk, final int pageNum, final PairCallback<List<FeedItem>, Boolean> callback) {
        UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
            return;
        }
        new ApiConnector(activity, "https://pan.baidu.com/pcloud/feed/getsharelist?t=" + System.currentTimeMillis() + "&category=" + category + "&auth_type=1&request_location=share_home&start=" + (pageNum - 1) * 50 + "&limit=50&query_uk=" + shareUk + "&channel=chunlei&clienttype=0&web=1&logid=" + generateLogId() + "&bdstoken=" + user.getBdstoken()).addHeader("Referer", "https://pan.baidu.com/share/home?uk=" + shareUk).setPost().send(new HttpCallback() {
            @Override
            public void onResponse(final JSONObject response) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            int total;
                            try {
                                int err = response.getInt("errno");
                                if (err != 0 && err != 2) {
                                    callback.onError("获取动态失败，" + ApiConnector.getErrorMessage(err));
                                    return;
                                }
                                total = response.getInt("total_count");
                            } catch (JSONException e) {
                                callback.onError("网络解析异常");
                                return;
                            }
                            List<FeedItem> items = new ArrayList<>();
                            try {
                                JSONArray itemArray = response.getJSONArray("records");
                                if (itemArray != null && itemArray.length() != 0) {
                                    for (int i = 0; i < itemArray.length(); i++) {
                                        try {
                                            items.add(new FeedItem(itemArray.getJSONObject(i)));
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                            }
                            callback.onResult(items, pageNum * 50 < total);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code, final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onError(msg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Chooses the source by shareUk. A non-empty uk loads that user's shares; null or empty loads
     * the account's own dynamic feed. Both paths deliver (items, hasMore) on the UI thread.
     */
    public static void loadFeed(Activity activity, int category, String shareUk, int pageNum, PairCallback<List<FeedItem>, Boolean> callback) {
        if (shareUk != null && !shareUk.equals("")) {
            loadShareFeed(activity, category, shareUk, pageNum, callback);
        } else {
            loadDynamicPage(activity, category, pageNum, callback);
        }
    }

    /**
     * Creates a directory at path. Null, empty and the root "/" are rejected before any request.
     * One trailing slash is stripped, so "/a/b/" is sent as "/a/b", while "/a/b//" still ends in
     * one slash. The body marks isdir=1 with an empty block_list, which is "[]" encoded.
     */
    public static void createFolder(final Activity activity, String path, final ResultCallback<Void> callback) {
        UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
        } else if (path != null && !path.equals("") && !path.equals("/")) {
            String dirPath = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            new ApiConnector(activity, "http://pan.baidu.com/api/create?a=commit&channel=chunlei&web=1&app_id=YOUR_APP_ID&bdstoken=" + user.getBdstoken() + "&logid=" + generateLogId() + "&clienttype=0", "path=" + urlEncode(dirPath) + "&isdir=1&block_list=%5B%5D").setPost().send(new HttpCallback() {
                @Override
                public void onResponse(final JSONObject response) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!activity.isFinishing()) {
                                try {
                                    int err = response.getInt("errno");
                                    if (err == 0) {
                                        callback.onSuccess(null);
                                    } else {
                                        callback.onError("新建文件夹失败,错误码:" + err);
                                    }
                                } catch (JSONException e) {
                                    callback.onError("新建文件夹失败,网络解析异常");
                                }
                            }
                        }
                    });
                }

                @Override
                public void onFailure(int code, final String msg) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!activity.isFinishing()) {
                                callback.onError(msg);
                            }
                        }
                    });
                }
            });
        } else {
            callback.onError("路径不合法");
        }
    }

    /**
     * Loads a directory page with the user's saved sort key and direction and with the page-1
     * cache allowed, so the first page can be served from local storage without a request.
     */
    public static void loadDirectory(Activity activity, int pageNum, String path, FileListCallback callback) {
        AppSettings settings = new AppSettings(activity);
        loadDirectoryPage(activity, pageNum, path, settings.getFileSortKey(), settings.isSortDescendingOrder(), true, callback);
    }

    /**
     * True only when an account is set and a cached listing exists for path under the current sort
     * settings. It makes no request, so it says nothing about whether the server still accepts the
     * session.
     */
    public static boolean hasValidSession(Context context, String path) {
        AppSettings settings = new AppSettings(context);
        return settings.getCurrentUser() != null && settings.getFileList(path, settings.getFileSortKey(), settings.isSortDescendingOrder()) != null;
    }

    /**
     * Asks the storage endpoint to extract one entry (subpath name) from an archive file, with
     * redirects disabled and caching off. Success is judged only by the response text containing
     * 302; anything else is reported as a save failure.
     */
    public static void unzipDownload(final Activity activity, CloudFile file, String name, final ResultCallback<Void> callback) {
        if (new AppSettings(activity).getCurrentUser() == null) {
            callback.onError("未登录");
            return;
        }
        new ApiConnector(activity, "http://pcs.baidu.com/rest/2.0/pcs/file?method=unzipdownload&path=" + urlEncode(file.getPath()) + "&subpath=" + urlEncode(name) + "&app_id=YOUR_APP_ID&devuid=YOUR_DEVICE_ID&user=1").setFollowRedirects(false).setCache(false).send(new TextCallback() {
            @Override
            public void onFailure(int code, final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onError(msg);
                        }
                    }
                });
            }

            @Override
            public void onResponse(final String response) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            if (response.contains("302")) {
                                callback.onSuccess(null);
                            } else {
                                callback.onError("保存失败");
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Lists the contents of an archive at a path inside it, 100 entries per page starting at
     * (pageNum - 1) * 100. Only files whose getCategory() is 6 are accepted, and a null file or
     * null path also gets the not-an-archive error. A reply that carries a time field is treated
     * as extraction still running and reported through onError with those seconds, so callers try
     * again later.
     */
    public static void loadUnzipList(final Activity activity, CloudFile file, String path, final int pageNum, final UnzipCallback callback) {
        UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
        } else if (file != null && file.getCategory() == 6 && path != null) {
            new ApiConnector(activity, "http://pan.baidu.com/api/unzipList?devuid=YOUR_DEVICE_ID&clienttype=1&channel=android_4.3_Red_bd-netdisk_1001551c&version=7.8.1&logid=" + generateLogId() + "&path=" + urlEncode(file.getPath()) + "&subpath=" + urlEncode(path) + "&start=" + (pageNum - 1) * 100 + "&limit=100&auth_type=0&bdstoken=" + user.getBdstoken()).send(new HttpCallback() {
                @Override
                public void onResponse(final JSONObject response) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!activity.isFinishing()) {
                                try {
                                    // The errno value is ignored. Reading it only checks that the
                                    // reply is the expected object, and a missing errno ends with
                                    // the parse error.
                                    response.getInt("errno");
                                } catch (JSONException e) {
                                    callback.onError("网络解析异常");
                                    return;
                                }
                                try {
                                    // a "time" field means the archive is still being unpacked
                                    int time = (int) response.getDouble("time");
                                    callback.onError("已经开始解压，整个过程大约一分钟(" + time + "s)，请稍后再进来");
                                } catch (JSONException e) {
                                    List<FileItem> items = new ArrayList<>();
                                    try {
                                        // hasMore is total > pageNum * 100: with total 230, page 2
                                        // gives 230 > 200, true, and page 3 gives 230 > 300,
                                        // false. A missing total or list falls to the catch below,
                                        // which delivers whatever was parsed with hasMore false.
                                        int total = response.getInt("total");
                                        JSONArray itemArray = response.getJSONArray("list");
                                        if (itemArray != null && itemArray.length() != 0) {
                                            for (int i = 0; i < itemArray.length(); i++) {
                                                try {
                                                    items.add(new FileItem(itemArray.getJSONObject(i)));
                                                } catch (JSONException ignored) {
                                                }
                                            }
                                        }
                                        callback.onUnzipPage(items, total > pageNum * 100);
                                    } catch (JSONException ignored) {
                                        callback.onUnzipPage(items, false);
                                    }
                                }
                            }
                        }
                    });
                }

                @Override
                public void onFailure(int code, final String msg) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!activity.isFinishing()) {
                                callback.onError(msg);
                            }
                        }
                    });
                }
            });
        } else {
            callback.onError("非压缩包文件");
        }
    }

    /**
     * Lists only the subfolders (folder=1) of path, sorted by name ascending, up to 500 per page.
     * errno is not checked, and a missing list yields an empty result rather than an error.
     */
    public static void listDirFolders(final Activity activity, String path, int pageNum, final ResultCallback<List<DirectoryEntry>> callback) {
        UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
            return;
        }
        new ApiConnector(activity, "http://pan.baidu.com/api/list?folder=1&order=name&desc=0&showempty=0&web=1&page=" + pageNum + "&num=500&dir=" + urlEncode(path) + "&t=" + randomDouble() + "&channel=chunlei&web=1&app_id=YOUR_APP_ID&bdstoken=" + user.getBdstoken() + "&logid=" + generateLogId() + "&clienttype=0").setPost().addHeader("Referer", "http://pan.baidu.com/disk/home#list/path=" + urlEncode(path)).send(new HttpCallback() {
            @Override
            public void onResponse(final JSONObject response) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            List<DirectoryEntry> items = new ArrayList<>();
                            try {
                                JSONArray itemArray = response.getJSONArray("list");
                                if (!(itemArray == null || itemArray.length() == 0)) {
                                    for (int i = 0; i < itemArray.length(); i++) {
                                        try {
                                            items.add(new DirectoryEntry(itemArray.getJSONObject(i)));
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callback.onSuccess(items);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code, final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onError(msg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Requests a server-generated thumbnail at quality 80 with the size code c{w}_u{h}; w=120 and
     * h=90 send size=c120_u90. The bitmap arrives through BitmapCallback and is posted unchanged
     * to the UI thread.
     */
    public static void loadThumbnail(final Activity activity, String path, int w, int h, final ResultCallback<Bitmap> callback) {
        if (new AppSettings(activity).getCurrentUser() == null) {
            callback.onError("未登录");
            return;
        }
        new ApiConnector(activity, "http://pcs.baidu.com/rest/2.0/pcs/thumbnail?method=generate&path=" + urlEncode(path) + "&quality=80&size=c" + w + "_u" + h + "&app_id=YOUR_APP_ID&devuid=YOUR_DEVICE_ID").send(new BitmapCallback() {
            @Override
            public void onResponse(final Bitmap res) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onSuccess(res);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code, final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onError(msg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads one page (100 entries) of a directory listing. With fromCache and pageNum 1, a locally
     * saved listing for the same path, order and direction is returned without a request, with its
     * saved bd_update_time as timeStamp. Otherwise the server is asked: page-1 replies are saved
     * for next time and stamped with the current time. A nonzero errno clears the current user and
     * reports shouldLogin true.
     */
    public static void loadDirectoryPage(final Activity activity, final int pageNum, final String path, final String order, final boolean desc, final boolean fromCache, final FileListCallback callback) {
        final AppSettings settings = new AppSettings(activity);
        UserAccount user = settings.getCurrentUser();
        if (user == null) {
            // No account: shouldLogin is true and the message is null, so callers must not assume
            // a message is present.
            callback.onFailure(true, null);
            return;
        }
        if (fromCache && pageNum == 1) {
            JSONObject content = settings.getFileList(path, order, desc);
            if (content != null) {
                // If the cached JSON lacks bd_update_time or cannot be read, the error is printed
                // and the method falls through to a network request.
                try {
                    callback.onFilePage(content.getLong("bd_update_time"), parseFileList(content));
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // The same order and desc values go to the server and to the cache key, so a cached
        // listing is reused only for the same ordering it was saved with.
        new ApiConnector(activity, "http://pan.baidu.com/api/list?dir=" + urlEncode(path) + "&bdstoken=" + user.getBdstoken() + "&logid=" + generateLogId() + "&num=100&order=" + order + "&desc=" + (desc ? 1 : 0) + "&clienttype=0&showempty=0&web=1&page=" + pageNum + "&channel=chunlei&web=1&app_id=YOUR_APP_ID").send(new HttpCallback() {
            @Override
            public void onResponse(final JSONObject res) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            try {
                                int err = res.getInt("errno");
                                if (err != 0) {
                                    // Any nonzero errno is treated as an authentication failure
                                    // and logs the account out locally. This is the only place in
                                    // the class that clears the current user in response to an
                                    // errno.
                                    settings.setCurrentUser(null);
                                    callback.onFailure(true, "帐号验证失败,错误码：" + err);
                                } else {
                                    // Only the first page is cached, which matches the cache read
                                    // above, also limited to page 1.
                                    if (pageNum == 1) {
                                        new AppSettings(activity).saveFileList(path, order, desc, res);
                                    }
                                    callback.onFilePage(System.currentTimeMillis(), parseFileList(res));
                                }
                            } catch (JSONException e) {
                                callback.onFailure(false, "网络异常或软件过期!");
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code, final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            // Offline fallback. It reads the cached listing through the
                            // four-argument getFileList and, if that parses, delivers it and then
                            // also reports the failure. The caller therefore receives onFilePage
                            // followed by onFailure(false, msg) for the same request.
                            if (fromCache && pageNum == 1) {
                                JSONObject content = settings.getFileList(path, order, desc, true);
                                if (content != null) {
                                    try {
                                        long updateTime = content.getLong("bd_update_time");
                                        callback.onFilePage(updateTime, parseFileList(content));
                                        callback.onFailure(false, msg);
                                        return;
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            callback.onFailure(false, msg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Turns a listing reply's list array into CloudFile objects. Null input, a missing list and an
     * empty list all give an empty list, and an entry whose CloudFile constructor throws is
     * skipped with a printed trace.
     */
    private static List<CloudFile> parseFileList(JSONObject response) {
        List<CloudFile> items = new ArrayList<>();
        if (response != null) {
            try {
                JSONArray itemArray = response.getJSONArray("list");
                if (!(itemArray == null || itemArray.length() == 0)) {
                    for (int i = 0; i < itemArray.length(); i++) {
                        try {
                            items.add(new CloudFile(itemArray.getJSONObject(i)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (JSONException e) {
            }
        }
        return items;
    }

    /**
     * Single-file form of deleteFiles. A null file becomes an empty list, which deleteFiles
     * rejects with the nothing-selected error.
     */
    public static void deleteFile(Activity activity, CloudFile file, ResultCallback<Context> callback) {
        List<CloudFile> files = new ArrayList<>();
        if (file != null) {
            files.add(file);
        }
        deleteFiles(activity, files, callback);
    }

    /**
     * Accepts only homepage links that carry a short= code of letters and digits:
     * .../mbox/homepage?short=Ab3x gives Ab3x, which goes to resolveGroupPage. Any other input
     * fails synchronously.
     */
    public static void resolveGroupLink(Activity activity, String shareUrl, ResultCallback<GroupInfo> callback) {
        if (shareUrl != null && shareUrl.contains("baidu.com/mbox/homepage")) {
            String shortUrl = StringUtils.regexGroup(shareUrl, "short=([A-Za-z0-9]*)");
            if (TextUtils.isEmpty(shortUrl)) {
                callback.onError("没有");
            } else {
                resolveGroupPage(activity, shortUrl, callback);
            }
        } else {
            callback.onError("没有");
        }
    }

    /**
     * Parses pasted share text into (password, ShareInfo). The password is taken from after the
     * colon label, cut to its first four URL-encoded characters, and kept only if it decodes to
     * exactly four bytes. Two link forms are recognised: full share/ links with uk= and shareid=,
     * and /s/ short links, which resolveShareUrl turns into ids. A present password is verified
     * first and becomes the first result value; otherwise that value is the empty string.
     */
    public static void resolveShareLink(final Activity activity, String input, final PairCallback<String, ShareInfo> callback) {
        String pwd;
        // The spaced label is tested first because any text containing it also contains the
        // unspaced one; testing in this order keeps the space after the colon out of the password.
        if (input.contains("密码: ")) {
            String pwdStr = StringUtils.substringAfter(input, "密码: ");
            if (pwdStr.equals("")) {
                pwd = null;
            } else {
                // Encoding before cutting measures in encoded characters: "abcd efg" encodes to
                // "abcd+efg", the first four are "abcd", and that decodes to "abcd". A shorter
                // text such as "ab" encodes to length 2 and yields no password.
                String encodedPwd = urlEncode(pwdStr);
                if (encodedPwd.length() < 4) {
                    pwd = null;
                } else {
                    pwd = null;
                    try {
                        pwd = URLDecoder.decode(encodedPwd.substring(0, 4), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                }
            }
        } else if (input.contains("密码:")) {
            // Same extraction as above, for a label without the trailing space, so a password
            // written directly after the colon is found here.
            String pwdStr = StringUtils.substringAfter(input, "密码:");
            if (pwdStr.equals("")) {
                pwd = null;
            } else {
                String encodedPwd = urlEncode(pwdStr);
                if (encodedPwd.length() < 4) {
                    pwd = null;
                } else {
                    pwd = null;
                    try {
                        pwd = URLDecoder.decode(encodedPwd.substring(0, 4), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                }
            }
        } else {
            pwd = null;
        }
        // Final check counts bytes, not characters. A four-character password containing
        // multi-byte characters is discarded here, so no verification is attempted with it.
        if (pwd != null && pwd.getBytes().length != 4) {
            pwd = null;
        }
        // Logs only whether a password was found and masks its value.
        LogUtil.logDebug("pwd", "pwd2=" + (pwd == null ? "null" : "****") + "|");
        final String password = pwd;
        // Full-form links: both uk and shareid must be digit runs found in the text. Without a
        // password, the ShareInfo is returned unverified and the password value is an empty
        // string.
        if (input.contains("pan.baidu.com/share/")) {
            String uk = StringUtils.regexGroup(input, "uk=(\\d+)");
            String shareId = StringUtils.regexGroup(input, "shareid=(\\d+)");
            if (uk.equals("") || shareId.equals("")) {
                callback.onError("");
            } else if (pwd == null) {
                callback.onResult("", new ShareInfo(shareId, uk, null, null));
            } else {
                verifyPassword(activity, new ShareInfo(shareId, uk, null, null), pwd, new ResultCallback<ShareInfo>() {
                    @Override
                    public void onSuccess(ShareInfo t) {
                        callback.onResult(password, t);
                    }

                    @Override
                    public void onError(String msg) {
                        callback.onError(msg);
                    }
                });
            }
        } else if (input.contains("pan.baidu.com/s/")) {
            // Short links: the code after /s/ (letters and digits only) is extracted and the URL
            // is rebuilt in canonical http form, so any extra text in the paste does not reach the
            // request.
            String subShortUrl = StringUtils.regexGroup(input, "baidu\\.com/s/([A-Za-z0-9]+)");
            if (subShortUrl.equals("")) {
                callback.onError("");
                return;
            }
            LogUtil.logDebug("subShortUrl", subShortUrl);
            resolveShareUrl(activity, "http://pan.baidu.com/s/" + subShortUrl, new ShareResolvedCallback() {
                @Override
                public void onShareResolved(ShareInfo item) {
                    LogUtil.logDebug("getSharedFileList", item.getShareId() + "|" + item.getUk());
                    // Verification is skipped for a missing or empty password, and the resolved
                    // share is returned as it is.
                    if (password != null && !password.equals("")) {
                        verifyPassword(activity, item, password, new ResultCallback<ShareInfo>() {
                            @Override
                            public void onSuccess(ShareInfo t) {
                                callback.onResult(password, t);
                            }

                            @Override
                            public void onError(String msg) {
                                callback.onError(msg);
                            }
                        });
                    } else {
                        callback.onResult("", item);
                    }
                }

                @Override
                public void onError(String msg) {
                    callback.onError(msg);
                }
            });
        } else {
            callback.onError("");
        }
    }

    /**
     * URL-decodes as UTF-8, turning + into a space as URLDecoder does. Null, empty input and an
     * encoding failure all give an empty string, so callers test the result with equals("")
     * instead of checking for null.
     */
    public static String decodeUrl(String str) {
        String res = "";
        if (str != null) {
            if (!str.equals("")) {
                try {
                    return URLDecoder.decode(str, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    return res;
                }
            }
        }
        return res;
    }

    /**
     * Gets the access key for a password-protected share. A key already stored for this shareId
     * and uk is reused without a request. Otherwise the password must be exactly four bytes; it is
     * posted to the verify endpoint, and the key is read from the BDCLND value in the reply's
     * Set-Cookie header. That value is URL-decoded, stored with addPrivateKey and set on the share
     * as its password. An empty value is reported as a wrong password.
     */
    public static void verifyPassword(final Activity activity, final ShareInfo share, String password, final ResultCallback<ShareInfo> callback) {
        UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
            return;
        }
        final String shareId = share.getShareId();
        final String shareUk = share.getUk();
        if (TextUtils.isEmpty(share.getShareId()) || TextUtils.isEmpty(share.getUk())) {
            callback.onError("参数不正确");
            return;
        }
        // The stored-key lookup comes before the length check, so a share that was verified
        // earlier works even when the supplied password is empty or wrong.
        String bdclnd = new AppSettings(activity).findPrivateKey(share.getShareId(), share.getUk());
        if (bdclnd != null && !bdclnd.equals("")) {
            share.setPassword(bdclnd);
            callback.onSuccess(share);
        } else if (password.getBytes().length != 4) {
            callback.onError("密码长度不正确");
        } else {
            // The password is form-encoded, the vcode fields are sent empty, and the Referer names
            // the share's init page for this shareId and uk.
            new ApiConnector(activity, "http://pan.baidu.com/share/verify?shareid=" + shareId + "&uk=" + shareUk + "&t=" + System.currentTimeMillis() + "&bdstoken=" + user.getBdstoken() + "&channel=chunlei&clienttype=0&web=1&app_id=YOUR_APP_ID&logid=" + generateLogId(), "pwd=" + urlEncode(password) + "&vcode=&vcode_str=").addHeader("Referer", "http://pan.baidu.com/share/init?shareid=" + shareId + "&uk=" + shareUk).setPost().send(new ResponseCallback() {
                @Override
                public void onResponse(Response response) {
                    // Runs on the response thread: the header is read before posting to the UI,
                    // and decodeUrl turns a null or empty cut into an empty string.
                    final String value = decodeUrl(StringUtils.substringBetween(response.header("Set-Cookie"), "BDCLND=", ";"));
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!activity.isFinishing()) {
                                if (value.equals("")) {
                                    callback.onError("密码错误");
                                    return;
                                }
                                // Stored before the callback, so a second verify for the same
                                // share reuses the key through findPrivateKey without a request.
                                new AppSettings(activity).addPrivateKey(shareId, shareUk, value);
                                share.setPassword(value);
                                callback.onSuccess(share);
                            }
                        }
                    });
                }

                @Override
                public void onFailure(int code, final String msg) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!activity.isFinishing()) {
                                callback.onError(msg);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Saves files from another user's share into saveDir. It first gets the account's own uk
     * through fetchSelfUk and refuses the transfer with a message when the share's uk is the same.
     */
    public static void saveShareToFolder(final Activity activity, final ShareInfo share, final String[] fileList, final String saveDir, final ResultCallback<String> callback) {
        if (new AppSettings(activity).getCurrentUser() == null) {
            callback.onError("未登录");
            return;
        }
        fetchSelfUk(activity, new ResultCallback<String>() {
            @Override
            public void onSuccess(String t) {
                transferUnlessOwn(t);
            }

            public void transferUnlessOwn(String ownUk) {
                // Compared as strings, so the share's uk must use the same plain decimal form that
                // fetchSelfUk stores.
                if (share.getUk().equals(ownUk)) {
                    callback.onError("不能转存自己的分享哦~");
                } else {
                    transferShare(activity, share, fileList, saveDir, callback);
                }
            }

            @Override
            public void onError(String msg) {
                callback.onError(msg);
            }
        });
    }

    /**
     * Performs the share transfer. A non-empty stored password is sent as sekey, fileList is
     * encoded as a quoted array, and saveDir is the target path, with ondup=newcopy. The Referer
     * is the share link itself when it has a query string; otherwise it is the link plus
     * #list/path= and the parent folder of the first file. The saved path may come back at once in
     * extra.list[0].to; if not, the returned task_id is polled.
     */
    public static void transferShare(final Activity activity, ShareInfo share, String[] fileList, String saveDir, final ResultCallback<String> callback) {
        UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
        } else if (fileList != null && fileList.length != 0) {
            String fromUk = share.getUk();
            String shareId = share.getShareId();
            String shareSecKey = share.getPassword();
            StringBuffer sb = new StringBuffer();
            sb.append("http://pan.baidu.com/share/transfer?");
            sb.append(shareSecKey.equals("") ? "" : "sekey=" + shareSecKey + "&");
            sb.append("shareid=").append(shareId).append("&from=").append(fromUk).append("&ondup=newcopy&async=1&bdstoken=").append(user.getBdstoken()).append("&channel=chunlei&clienttype=0&web=1&app_id=YOUR_APP_ID&logid=").append(generateLogId());
            ApiConnector request = new ApiConnector(activity, sb.toString(), "filelist=" + encodeNameArray(fileList) + "&path=" + urlEncode(saveDir));
            if (share.getLink() != null && !share.getLink().equals("")) {
                if (share.getLink().contains("?")) {
                    request.addHeader("Referer", share.getLink());
                } else {
                    String fileDir = StringUtils.getParentPath(fileList[0]);
                    request.addHeader("Referer", share.getLink() + (fileDir == null ? "" : "#list/path=" + urlEncode(fileDir)));
                }
            }
            request.setPost().send(new HttpCallback() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        final int err = response.getInt("errno");
                        if (err != 0) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!activity.isFinishing()) {
                                        callback.onError("保存失败，" + ApiConnector.getErrorMessage(err));
                                    }
                                }
                            });
                            return;
                        }
                    } catch (JSONException e) {
                        // A reply with no errno at all gets the generic transfer-failed message,
                        // not a parse error.
                        reportFailure();
                        return;
                    }
                    try {
                        // When extra.list[0].to is present, the saved path is delivered
                        // immediately and no polling happens.
                        JSONObject extra = response.getJSONObject("extra");
                        if (extra != null) {
                            JSONArray items = extra.getJSONArray("list");
                            if (items != null && items.length() != 0) {
                                JSONObject item = items.getJSONObject(0);
                                if (item != null) {
                                    final String savePath = item.getString("to");
                                    if (savePath != null && !savePath.equals("")) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!activity.isFinishing()) {
                                                    callback.onSuccess(savePath);
                                                }
                                            }
                                        });
                                        return;
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                    }
                    try {
                        long taskId = response.getLong("task_id");
                        // Polling starts its clock now, so the 4-second budget in pollTransferTask
                        // counts from just before the first status query.
                        pollTransferTask(System.currentTimeMillis(), activity, taskId, new ResultCallback<String>() {
                            @Override
                            public void onSuccess(String t) {
                                deliverSavePath(t);
                            }

                            public void deliverSavePath(final String savePath) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!activity.isFinishing()) {
                                            callback.onSuccess(savePath);
                                        }
                                    }
                                });
                            }

                            // The polling error text is replaced by the generic transfer-failed
                            // message, so the give-up notice from pollTransferTask does not reach
                            // the caller.
                            @Override
                            public void onError(String msg) {
                                reportFailure();
                            }
                        });
                    } catch (JSONException e) {
                        reportFailure();
                    }
                }

                @Override
                public void onFailure(int code, final String msg) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!activity.isFinishing()) {
                                callback.onError(msg);
                            }
                        }
                    });
                }

                // Shared by every failure path of this reply: posts the transfer-failed message to
                // the UI thread unless the activity is finishing.
                private void reportFailure() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!activity.isFinishing()) {
                                callback.onError("文件转存失败");
                            }
                        }
                    });
                }
            });
        } else {
            callback.onError("待保存文件为空");
        }
    }

    /**
     * Polls the task until it reports a destination path. After each reply without one it sleeps
     * 500 ms on the response thread, then retries while less than 4000 ms have passed since
     * startTime. With instant replies, queries run at 0, 500, ... 3500 ms, eight in all; slower
     * replies mean fewer. When time runs out it reports that the outcome is unknown, and a request
     * failure stops polling at once.
     */
    private static void pollTransferTask(final long startTime, final Context context, final long taskId, final ResultCallback<String> callback) {
        UserAccount user = new AppSettings(context).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
            return;
        }
        new ApiConnector(context, "http://pan.baidu.com/share/taskquery?taskid=" + taskId + "&bdstoken=" + user.getBdstoken() + "&channel=chunlei&clienttype=0&web=1&app_id=YOUR_APP_ID&logid=" + generateLogId()).send(new HttpCallback() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray items = response.getJSONArray("list");
                    if (items != null && items.length() != 0) {
                        JSONObject item = items.getJSONObject(0);
                        if (item != null) {
                            String savePath = item.getString("to");
                            if (savePath != null && !savePath.equals("")) {
                                callback.onSuccess(savePath);
                                return;
                            }
                        }
                    }
                } catch (JSONException e) {
                }
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (System.currentTimeMillis() - startTime < 4000L) {
                    pollTransferTask(startTime, context, taskId, callback);
                } else {
                    callback.onError("转存任务异常，不知道有没有成功");
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                callback.onError(msg);
            }
        });
    }

    /**
     * Ensures the folder /.Village升级目录 exists in the root, creating it when it is not among the
     * first page of root entries sorted by name, then saves fileName from the share into it
     * through findVillageFile. The root listing bypasses the cache, so the check sees the server's
     * current contents.
     */
    public static void findTransferredFile(final Activity activity, final ShareInfo info, final String fileName, final ResultCallback<CloudFile> callback) {
        loadDirectoryPage(activity, 1, "/", "name", false, false, new FileListCallback() {
            @Override
            public void onFilePage(long timeStamp, List<CloudFile> files) {
                boolean hasUpgradeDir = false;
                for (CloudFile file : files) {
                    if (file.getDisplayName().equals(".Village升级目录")) {
                        hasUpgradeDir = true;
                    }
                }
                if (!hasUpgradeDir) {
                    createFolder(activity, "/.Village升级目录", new ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void t) {
                            findVillageFile(activity, info, fileName, callback);
                        }

                        @Override
                        public void onError(String msg) {
                            callback.onError(msg);
                        }
                    });
                } else {
                    findVillageFile(activity, info, fileName, callback);
                }
            }

            @Override
            public void onFailure(boolean shouldLogin, String msg) {
                callback.onError(msg);
            }
        });
    }

    /**
     * Transfers fileName into the folder, lists that folder newest first without the cache, and
     * returns the non-directory entry whose path equals the path the transfer reported. Each stage
     * adds its own prefix to errors, so the message shows whether the transfer or the lookup
     * failed.
     */
    private static void findVillageFile(final Activity activity, ShareInfo shareInfo, String fileName, final ResultCallback<CloudFile> callback) {
        saveShareToFolder(activity, shareInfo, new String[]{fileName}, "/.Village升级目录", new ResultCallback<String>() {
            @Override
            public void onSuccess(String t) {
                findSavedFile(t);
            }

            public void findSavedFile(final String savedPath) {
                loadDirectoryPage(activity, 1, "/.Village升级目录", "time", true, false, new FileListCallback() {
                    @Override
                    public void onFilePage(long timeStamp, List<CloudFile> files) {
                        for (CloudFile file : files) {
                            // Both conditions must hold, so a folder at the same path is never
                            // returned as the file.
                            if (file.getPath().equals(savedPath) && !file.isDir()) {
                                callback.onSuccess(file);
                                return;
                            }
                        }
                        callback.onError("转存好了，但是没有找到目标文件");
                    }

                    @Override
                    public void onFailure(boolean shouldLogin, String msg) {
                        callback.onError("转存好了，但" + msg);
                    }
                });
            }

            @Override
            public void onError(String msg) {
                callback.onError("转存失败," + msg);
            }
        });
    }

    /**
     * Asks the offline-download service to read a torrent file already in the cloud at fileName
     * (source_path, type=2) and builds a TorrentInfo from torrent_info. Every failure, including a
     * request error, is reported with the same torrent-parse message.
     */
    public static void getTorrentInfo(final Activity activity, String fileName, final ResultCallback<TorrentInfo> callback) {
        UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
            return;
        }
        new ApiConnector(activity, "http://pan.baidu.com/rest/2.0/services/cloud_dl?devuid=YOUR_DEVICE_ID&clienttype=1&channel=android_4.3_Red_bd-netdisk_1001551c&version=7.8.1&logid=" + generateLogId(), "method=query_sinfo&app_id=YOUR_APP_ID&source_path=" + urlEncode(fileName) + "&type=2&bdstoken=" + user.getBdstoken()).send(new HttpCallback() {
            @Override
            public void onResponse(final JSONObject response) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            try {
                                TorrentInfo info = new TorrentInfo(response.getJSONObject("torrent_info"));
                                callback.onSuccess(info);
                            } catch (JSONException e) {
                                callback.onError("解析种子失败");
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code, String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onError("解析种子失败");
                        }
                    }
                });
            }
        });
    }

    /**
     * Lists offline download tasks with status=255 and need_task_info=1. errno is not checked: a
     * missing task_info gives an empty list, and tasks that fail to parse are skipped.
     */
    public static void listOfflineTasks(final Activity activity, final ResultCallback<List<TorrentTask>> callback) {
        UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
            return;
        }
        new ApiConnector(activity, "https://pan.baidu.com/rest/2.0/services/cloud_dl?bdstoken=" + user.getBdstoken() + "&web=5&app_id=YOUR_APP_ID&logid=" + generateLogId() + "&channel=chunlei&clienttype=5&method=list_task&need_task_info=1&status=255&t=" + System.currentTimeMillis()).addHeader("Referer", "https://pan.baidu.com/wap/offlinelist?adapt=pc&fr=ftw").setPost().send(new HttpCallback() {
            @Override
            public void onResponse(final JSONObject response) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            List<TorrentTask> tasks = new ArrayList<>();
                            try {
                                JSONArray taskArray = response.getJSONArray("task_info");
                                if (!(taskArray == null || taskArray.length() == 0)) {
                                    for (int i = 0; i < taskArray.length(); i++) {
                                        try {
                                            tasks.add(new TorrentTask(taskArray.getJSONObject(i)));
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                            }
                            callback.onSuccess(tasks);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code, final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onError(msg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Starts an offline download from a torrent in the cloud. It posts the torrent's sha1, its
     * path, the save folder and chooseId as the selected indexes (URL-encoded as given), and
     * returns the new task_id. A reply without task_id counts as failure.
     */
    public static void addTorrentTask(final Activity activity, String fileSha1, String savePath, String sourcePath, String chooseId, final ResultCallback<Long> callback) {
        UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
            return;
        }
        new ApiConnector(activity, "http://pan.baidu.com/rest/2.0/services/cloud_dl?devuid=YOUR_DEVICE_ID&clienttype=1&channel=android_4.3_Red_bd-netdisk_1001551c&version=7.8.1&logid=" + generateLogId(), "method=add_task&app_id=YOUR_APP_ID&file_sha1=" + fileSha1 + "&save_path=" + urlEncode(savePath) + "&source_url=&source_path=" + urlEncode(sourcePath) + "&type=2&rate_limit=0&timeout=0&callback=&selected_idx=" + urlEncode(chooseId) + "&bdstoken=" + user.getBdstoken()).send(new HttpCallback() {
            @Override
            public void onResponse(final JSONObject response) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            try {
                                long taskId = response.getLong("task_id");
                                callback.onSuccess(taskId);
                            } catch (JSONException e) {
                                callback.onError("离线下载失败");
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code, String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onError("离线下载失败");
                        }
                    }
                });
            }
        });
    }

    /**
     * Uses cancel_task when getStatus() equals "1" and delete_task for any other status. The reply
     * body is not inspected, so any response the JSON callback accepts counts as success.
     */
    public static void cancelOrDeleteTask(final Activity activity, TorrentTask task, final ResultCallback<Void> callback) {
        UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
            return;
        }
        new ApiConnector(activity, "https://pan.baidu.com/rest/2.0/services/cloud_dl?task_id=" + task.getTaskId() + "&method=" + (task.getStatus().equals("1") ? "cancel_task" : "delete_task") + "&app_id=YOUR_APP_ID&t=" + System.currentTimeMillis() + "&channel=chunlei&web=5&app_id=YOUR_APP_ID&bdstoken=" + user.getBdstoken() + "&logid=" + generateLogId() + "&clienttype=5").addHeader("Referer", "https://pan.baidu.com/wap/offlinelist").addHeader("Accept-Language", "zh-CN,en-US;q=0.8").addHeader("Accept", "application/json").addHeader("X-Requested-With", "XMLHttpRequest").setJson().send(new HttpCallback() {
            @Override
            public void onResponse(JSONObject response) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onSuccess(null);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code, final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onError(msg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Starts an offline download from a URL (type=0), trimming surrounding whitespace before
     * encoding it. A missing task_id and a request failure both produce the unsupported-link
     * message.
     */
    public static void addUrlTask(final Activity activity, String savePath, String sourceUrl, final ResultCallback<Long> callback) {
        UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
            return;
        }
        new ApiConnector(activity, "http://pan.baidu.com/rest/2.0/services/cloud_dl?devuid=YOUR_DEVICE_ID&clienttype=1&channel=android_4.3_Red_bd-netdisk_1001551c&version=7.8.1&logid=" + generateLogId(), "method=add_task&app_id=YOUR_APP_ID&file_sha1=&save_path=" + urlEncode(savePath) + "&source_url=" + urlEncode(sourceUrl.trim()) + "&source_path=&type=0&rate_limit=0&timeout=0&callback=&selected_idx=&bdstoken=" + user.getBdstoken()).send(new HttpCallback() {
            @Override
            public void onResponse(final JSONObject response) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            try {
                                long taskId = response.getLong("task_id");
                                callback.onSuccess(taskId);
                            } catch (JSONException e) {
                                callback.onError("不支持该链接");
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code, String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onError("不支持该链接");
                        }
                    }
                });
            }
        });
    }

    /**
     * Turns a share URL into shareId and uk. Non-short URLs are parsed locally. Short /s/ URLs are
     * requested: a Location header with shareid and uk digits answers directly; otherwise a
     * successful page body is scanned for "uk":digits, and "shareid":digits,. The short code goes
     * into the resulting ShareInfo alongside the ids.
     */
    public static void resolveShareUrl(final Activity activity, String shortUrl, final ShareResolvedCallback callback) {
        if (!shortUrl.contains("pan.baidu.com/s/")) {
            // Each value runs up to the next &: ...shareid=12&uk=34&... gives 12 and 34. Both must
            // be non-empty, or the link is rejected with its text in the message.
            String shareId = StringUtils.substringBetween(shortUrl, "shareid=", "&");
            String uk = StringUtils.substringBetween(shortUrl, "uk=", "&");
            if (!shareId.equals("") && !uk.equals("")) {
                callback.onShareResolved(new ShareInfo(shareId, uk, null, null));
            } else {
                callback.onError("链接格式不正确\n" + shortUrl);
            }
        } else {
            final String subShortUrl = StringUtils.regexGroup(shortUrl, "baidu\\.com/s/([A-Za-z0-9]+)");
            new ApiConnector(activity, shortUrl).setPost().send(new ResponseCallback() {
                @Override
                public void onResponse(Response response) {
                    // When the reply carries a Location header that names shareid and uk, those
                    // values are used and the body is never read.
                    String location = response.header("Location");
                    if (location != null && !location.equals("")) {
                        final String shareId = StringUtils.regexGroup(location, "shareid=(\\d+)");
                        final String uk = StringUtils.regexGroup(location, "uk=(\\d+)");
                        if (!shareId.equals("") && !uk.equals("")) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!activity.isFinishing()) {
                                        callback.onShareResolved(new ShareInfo(shareId, uk, subShortUrl, null));
                                    }
                                }
                            });
                            return;
                        }
                    }
                    // Fallback when there is no usable redirect. The body is read here, off the UI
                    // thread, and only the pattern matching runs on the UI thread.
                    if (response.isSuccessful()) {
                        try {
                            final String body = response.body().string();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!activity.isFinishing()) {
                                        String uk = StringUtils.regexGroup(body, "\"uk\":(\\d+),");
                                        String shareId = StringUtils.regexGroup(body, "\"shareid\":(\\d+),");
                                        LogUtil.logDebug("getSharedFileList", "response|" + uk + "|" + shareId);
                                        if (!uk.equals("") && !shareId.equals("")) {
                                            callback.onShareResolved(new ShareInfo(shareId, uk, subShortUrl, null));
                                        } else {
                                            callback.onError("资源可能失效，无法提取参数");
                                        }
                                    }
                                }
                            });
                            return;
                        } catch (Exception e) {
                        }
                    }
                    // Reached when the status is unsuccessful or reading the body throws.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!activity.isFinishing()) {
                                callback.onError("网络解析异常");
                            }
                        }
                    });
                }

                @Override
                public void onFailure(int code, final String msg) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!activity.isFinishing()) {
                                callback.onError(msg);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Lists one page (100 entries) of a share's files, sorted by server_filename descending. sekey
     * is added only when shareSecKey is non-null. A null dirPath lists the share's root (root=1);
     * otherwise dir is set to the given path. errno defaults to 0 when absent, and a reply without
     * list is a parse error rather than an empty page.
     */
    public static void listShareFiles(final Activity activity, String shareSecKey, String shareId, String uk, String dirPath, int pageNum, final ResultCallback<List<CloudFile>> callback) {
        UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
            return;
        }
        StringBuilder url = new StringBuilder()
                .append("http://pan.baidu.com/share/list?")
                .append(shareSecKey == null ? "" : "sekey=" + urlEncode(shareSecKey) + "&")
                .append(dirPath == null ? "root=1" : "dir=" + urlEncode(dirPath));
        url.append("&uk=").append(uk).append("&shareid=").append(shareId).append("&order=server_filename&desc=1&showempty=0&web=1&page=").append(pageNum).append("&num=100&t=").append(randomDouble()).append("&bdstoken=").append(user.getBdstoken()).append("&channel=chunlei&clienttype=0&web=1&app_id=YOUR_APP_ID&logid=").append(generateLogId());
        new ApiConnector(activity, url.toString()).setPost().send(new HttpCallback() {
            @Override
            public void onResponse(final JSONObject response) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            int err = response.optInt("errno", 0);
                            if (err != 0) {
                                callback.onError("读取分享失败," + ApiConnector.getErrorMessage(err));
                            } else {
                                try {
                                    JSONArray itemArray = response.getJSONArray("list");
                                    if (itemArray != null) {
                                        List<CloudFile> files = new ArrayList<>();
                                        for (int i = 0; i < itemArray.length(); i++) {
                                            try {
                                                files.add(new CloudFile(itemArray.getJSONObject(i)));
                                            } catch (Exception e) {
                                            }
                                        }
                                        callback.onSuccess(files);
                                        return;
                                    }
                                } catch (JSONException e) {
                                }
                                callback.onError("网络解析异常");
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code, final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onError(msg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Renames several files in one request. from and to are paired by index into {path, newname}
     * objects, joined with commas, wrapped in brackets and URL-encoded as filelist. Both lists
     * must be non-null, non-empty and the same length. On success onSuccess receives null, not the
     * new names.
     */
    public static void renameFiles(final Activity activity, List<String> from, List<String> to, final ResultCallback<String[]> callback) {
        if (from == null || to == null || from.size() != to.size() || from.size() == 0) {
            callback.onError("未选中文件");
            return;
        }
        UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
            return;
        }
        StringBuilder contentBuilder = null;
        for (int i = 0; i < from.size(); i++) {
            try {
                JSONObject json = new JSONObject();
                json.put("path", from.get(i));
                json.put("newname", to.get(i));
                if (contentBuilder == null) {
                    contentBuilder = new StringBuilder();
                    contentBuilder.append(json.toString());
                } else {
                    contentBuilder.append(",").append(json.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Null only when every JSON put failed; the loop above prints each such failure.
        if (contentBuilder == null) {
            callback.onError("未知错误");
        } else {
            new ApiConnector(activity, "http://pan.baidu.com/api/filemanager?opera=rename&async=1&channel=chunlei&web=1&app_id=YOUR_APP_ID&bdstoken=" + user.getBdstoken() + "&logid=" + generateLogId() + "&clienttype=0", "filelist=" + urlEncode("[" + contentBuilder.toString() + "]")).setPost().send(new HttpCallback() {
                @Override
                public void onResponse(final JSONObject response) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!activity.isFinishing()) {
                                try {
                                    int err = response.getInt("errno");
                                    if (err == 0) {
                                        callback.onSuccess(null);
                                        return;
                                    }
                                    callback.onError("重命名失败，错误码" + err);
                                } catch (JSONException e) {
                                    callback.onError("网络解析异常");
                                }
                            }
                        }
                    });
                }

                @Override
                public void onFailure(int code, final String msg) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!activity.isFinishing()) {
                                callback.onError(msg);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Creates a share link for files. Their fsIds are joined as [id1,id2], so 11 and 22 give
     * fid_list=%5B11%2C22%5D, and period is sent as given. A non-empty pwd switches schannel from
     * 0 to 4 and adds pwd; null and empty are treated alike. The Referer uses the first file's
     * parent folder, or / when getParentPath returns null. The reply's shorturl and link become a
     * ShareLinkInfo.
     */
    public static void createShareLink(final Activity activity, List<CloudFile> files, int period, String pwd, final ResultCallback<ShareLinkInfo> callback) {
        if (files == null || files.size() == 0) {
            callback.onError("未选中任何文件");
            return;
        }
        UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
            return;
        }
        StringBuilder contentBuilder = null;
        for (CloudFile file : files) {
            if (contentBuilder == null) {
                contentBuilder = new StringBuilder();
                contentBuilder.append(file.getFsId());
            } else {
                contentBuilder.append(",").append(file.getFsId());
            }
        }
        if (contentBuilder == null) {
            callback.onError("未知错误");
            return;
        }
        String dir = StringUtils.getParentPath(files.get(0).getPath());
        new ApiConnector(activity, "http://pan.baidu.com/share/set?channel=chunlei&clienttype=0&web=1&channel=chunlei&web=1&app_id=YOUR_APP_ID&bdstoken=" + user.getBdstoken() + "&logid=" + generateLogId() + "&clienttype=0", "fid_list=" + urlEncode("[" + contentBuilder.toString() + "]") + "&schannel=" + ((pwd == null || pwd.equals("")) ? "0" : "4") + "&channel_list=%5B%5D&period=" + period + "" + ((pwd == null || pwd.equals("")) ? "" : "&pwd=" + urlEncode(pwd))).addHeader("Referer", "http://pan.baidu.com/disk/home#list/path=" + urlEncode(dir == null ? "/" : dir) + "&vmode=list").setPost().send(new HttpCallback() {
            @Override
            public void onResponse(final JSONObject response) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            try {
                                int err = response.getInt("errno");
                                if (err == 0) {
                                    callback.onSuccess(new ShareLinkInfo(response));
                                } else {
                                    callback.onError("生成失败，" + ApiConnector.getErrorMessage(err));
                                }
                            } catch (JSONException e) {
                                callback.onError("网络解析异常");
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code, final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onError(msg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Moves files into path in one request. Each file becomes {path, dest, newname}, with newname
     * set to its current display name so names are kept. Validation and error handling follow the
     * same pattern as renameFiles.
     */
    public static void moveFiles(final Activity activity, List<CloudFile> files, String path, final ResultCallback<Void> callback) {
        if (files == null || files.size() == 0) {
            callback.onError("未选中任何文件");
            return;
        }
        UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
            return;
        }
        StringBuilder contentBuilder = null;
        for (CloudFile file : files) {
            try {
                JSONObject json = new JSONObject();
                json.put("path", file.getPath());
                json.put("dest", path);
                json.put("newname", file.getDisplayName());
                if (contentBuilder == null) {
                    contentBuilder = new StringBuilder();
                    contentBuilder.append(json.toString());
                } else {
                    contentBuilder.append(",").append(json.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (contentBuilder == null) {
            callback.onError("未知错误");
        } else {
            new ApiConnector(activity, "http://pan.baidu.com/api/filemanager?opera=move&async=1&channel=chunlei&web=1&app_id=YOUR_APP_ID&bdstoken=" + user.getBdstoken() + "&logid=" + generateLogId() + "&clienttype=0", "filelist=" + urlEncode("[" + contentBuilder.toString() + "]")).setPost().send(new HttpCallback() {
                @Override
                public void onResponse(final JSONObject response) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!activity.isFinishing()) {
                                try {
                                    int err = response.getInt("errno");
                                    if (err == 0) {
                                        callback.onSuccess(null);
                                        return;
                                    }
                                    callback.onError("移动失败，错误码:" + err);
                                } catch (JSONException e) {
                                    callback.onError("移动失败,网络解析异常");
                                }
                            }
                        }
                    });
                }

                @Override
                public void onFailure(int code, final String msg) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!activity.isFinishing()) {
                                callback.onError(msg);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Deletes files by path in one request built by buildFileListJson. Any nonzero errno gets a
     * message saying deletion is a sensitive operation that may need identity verification through
     * the web. On success the activity itself is passed back as the Context.
     */
    public static void deleteFiles(final Activity activity, List<CloudFile> files, final ResultCallback<Context> callback) {
        if (files == null || files.size() == 0) {
            callback.onError("未选中任何文件");
            return;
        }
        UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
        } else {
            new ApiConnector(activity, "http://pan.baidu.com/api/filemanager?opera=delete&async=1&channel=chunlei&web=1&app_id=YOUR_APP_ID&bdstoken=" + user.getBdstoken() + "&logid=" + generateLogId() + "&clienttype=0", "filelist=" + buildFileListJson(files)).setPost().send(new HttpCallback() {
                @Override
                public void onResponse(final JSONObject response) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                int err = response.getInt("errno");
                                if (err != 0) {
                                    callback.onError("删除失败,错误码(" + err + ")\n删除文件为敏感操作，可能需要验证身份，请尝试使用网页方式执行一次删除");
                                } else {
                                    callback.onSuccess(activity);
                                }
                            } catch (JSONException e) {
                                callback.onError("删除失败,网络解析异常");
                            }
                        }
                    });
                }

                @Override
                public void onFailure(int code, final String msg) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError("删除失败," + msg);
                        }
                    });
                }
            });
        }
    }

    /**
     * Fetches a captcha and returns the vcode_str and vcode_img values as the pair. A reply
     * missing either value is a parse error.
     */
    public static void fetchCaptcha(final Activity activity, final PairCallback<String, String> callback) {
        UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
            return;
        }
        new ApiConnector(activity, "http://pan.baidu.com/api/getcaptcha?prod=mbox&t=" + randomDouble() + "&bdstoken=" + user.getBdstoken() + "&channel=chunlei&web=1&app_id=YOUR_APP_ID&logid=" + generateLogId() + "&clienttype=0").setPost().addHeader("Referer", "https://pan.baidu.com/mbox/homepage").send(new HttpCallback() {
            @Override
            public void onResponse(final JSONObject response) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            try {
                                String vcodeStr = response.getString("vcode_str");
                                String vcodeImg = response.getString("vcode_img");
                                callback.onResult(vcodeStr, vcodeImg);
                            } catch (JSONException e) {
                                callback.onError("网络解析异常");
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code, final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onError(msg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds the URL-encoded filelist for deletion: each path is wrapped in quotes, joined with
     * commas and bracketed, then encoded with spaces as +. Paths "/a b" and "/c" give
     * %5B%22%2Fa+b%22%2C%22%2Fc%22%5D. An empty list gives the encoded "[]". If UTF-8 is
     * unsupported, the unencoded text is returned.
     */
    private static String buildFileListJson(List<CloudFile> files) {
        StringBuilder jsonStr = null;
        for (CloudFile file : files) {
            if (jsonStr == null) {
                jsonStr = new StringBuilder();
                jsonStr.append("\"").append(file.getPath()).append("\"");
            } else {
                jsonStr.append(",").append("\"").append(file.getPath()).append("\"");
            }
        }
        StringBuilder sb = new StringBuilder();
        sb = sb.append("[").append(jsonStr == null ? "" : jsonStr.toString()).append("]");
        try {
            return URLEncoder.encode(sb.toString(), "utf-8").replaceAll("%20", "+").replaceAll("%5F", "_");
        } catch (UnsupportedEncodingException e) {
            return sb.toString();
        }
    }

    /**
     * Same quoting and encoding as buildFileListJson, applied to plain strings. It encodes file
     * names for transfers and fsId lists for messages, so ids go out as quoted strings: {"1","2"}
     * becomes ["1","2"] before encoding.
     */
    private static String encodeNameArray(String[] source) {
        StringBuilder jsonStr = null;
        for (String file : source) {
            if (jsonStr == null) {
                jsonStr = new StringBuilder();
                jsonStr.append("\"").append(file).append("\"");
            } else {
                jsonStr.append(",").append("\"").append(file).append("\"");
            }
        }
        StringBuilder sb = new StringBuilder();
        sb = sb.append("[").append(jsonStr == null ? "" : jsonStr.toString()).append("]");
        try {
            return URLEncoder.encode(sb.toString(), "utf-8").replaceAll("%20", "+").replaceAll("%5F", "_");
        } catch (UnsupportedEncodingException e) {
            return sb.toString();
        }
    }

    /**
     * Searches for a user by name. When the server answers errno -19, the caller gets
     * onCaptchaRequired with the vcode and img values. A retry passes that vcode back together
     * with the typed text as captcha, and each is appended only when non-null. A successful reply
     * with no records gives onUserFound(null).
     */
    public static void searchUser(final Activity activity, String name, String vcode, String captcha, final PersonCallback callback) {
        UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb = sb.append("http://pan.baidu.com/api/user/search?need_relation=1&user_list=").append(urlEncode("[\"" + name + "\"]")).append("&t=").append(System.currentTimeMillis()).append(vcode == null ? "" : "&vcode=" + vcode).append(captcha == null ? "" : "&input=" + captcha).append("&bdstoken=").append(user.getBdstoken()).append("&channel=chunlei&web=1&app_id=YOUR_APP_ID&logid=").append(generateLogId()).append("&clienttype=0");
        new ApiConnector(activity, sb.toString()).setPost().addHeader("Referer", "https://pan.baidu.com/mbox/homepage").send(new HttpCallback() {
            @Override
            public void onResponse(final JSONObject response) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            try {
                                int err = response.getInt("errno");
                                if (err != 0) {
                                    if (err == -19) {
                                        callback.onCaptchaRequired(response.getString("vcode"), response.getString("img"));
                                        return;
                                    }
                                    callback.onError(ApiConnector.getErrorMessage(err));
                                    return;
                                }
                                JSONArray records = response.getJSONArray("records");
                                if (records == null || records.length() == 0) {
                                    callback.onUserFound(null);
                                } else {
                                    callback.onUserFound(new PersonInfo(records.getJSONObject(0)));
                                }
                            } catch (JSONException e) {
                                callback.onError("网络解析异常");
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code, final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onError(msg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Searches the account's files recursively by key, 100 per page, ascending by time. Any
     * nonzero errno is reported as an account-verification failure with its code. The list is
     * parsed on the response thread, and only the finished list is posted to the UI thread.
     */
    public static void searchFiles(final Activity activity, String key, int pageNum, final ResultCallback<List<CloudFile>> callback) {
        UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
            return;
        }
        new ApiConnector(activity, "http://pan.baidu.com/api/search?recursion=1&bdstoken=" + user.getBdstoken() + "&logid=" + generateLogId() + "&num=100&order=time&desc=0&clienttype=0&showempty=0&web=1&page=" + pageNum + "&key=" + urlEncode(key) + "&channel=chunlei&web=1&app_id=YOUR_APP_ID").send(new HttpCallback() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    final int err = response.getInt("errno");
                    if (err != 0) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError("帐号验证失败(" + err + ")");
                            }
                        });
                        return;
                    }
                    final List<CloudFile> items = new ArrayList<>();
                    JSONArray itemArray = response.getJSONArray("list");
                    if (!(itemArray == null || itemArray.length() == 0)) {
                        for (int i = 0; i < itemArray.length(); i++) {
                            try {
                                items.add(new CloudFile(itemArray.getJSONObject(i)));
                            } catch (JSONException e) {
                            }
                        }
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(items);
                        }
                    });
                } catch (JSONException e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError("网络异常或软件过期!");
                        }
                    });
                }
            }

            @Override
            public void onFailure(int code, final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(msg);
                    }
                });
            }
        });
    }

    /**
     * Requests download locations for path and returns them as DownloadUrl objects sorted by their
     * natural order. Entries for which isQdHost is true are removed while more than three remain:
     * for [Q, A, B, Q, C] the first Q goes (four left), A and B stay, the second Q goes (three
     * left), and the loop stops. Results are not posted to the UI thread.
     */
    public static void listLocateUrls(Context context, String path, final ResultCallback<List<DownloadUrl>> callback) {
        new ApiConnector(context, "http://d.pcs.baidu.com/rest/2.0/pcs/file?method=locatedownload&app_id=YOUR_APP_ID&ver=2.0&dtype=0&esl=1&ehps=0&check_blue=1&clienttype=1&path=" + urlEncode(path) + "&logid=" + generateLogId()).setCache(false).send(new HttpCallback() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray urlArray = response.getJSONArray("urls");
                    if (urlArray == null || urlArray.length() < 1) {
                        callback.onError("返回0条链接");
                        return;
                    }
                    List<DownloadUrl> downloadUrls = new ArrayList<>();
                    for (int i = 0; i < urlArray.length(); i++) {
                        try {
                            downloadUrls.add(new DownloadUrl(urlArray.getJSONObject(i)));
                        } catch (JSONException e) {
                        }
                    }
                    if (downloadUrls.size() == 0) {
                        callback.onError("返回0条链接");
                        return;
                    }
                    int i = 0;
                    // The size > 3 test is re-checked on every step, so removal never takes the
                    // list below three, and a list of three or fewer is left untouched.
                    while (i <= downloadUrls.size() - 1 && downloadUrls.size() > 3) {
                        if (downloadUrls.get(i).isQdHost()) {
                            downloadUrls.remove(i);
                        } else {
                            i++;
                        }
                    }
                    // The order comes from DownloadUrl's own compareTo, so the ranking rule lives
                    // in that class.
                    Collections.sort(downloadUrls);
                    callback.onSuccess(downloadUrls);
                } catch (JSONException e) {
                    callback.onError("网络解析异常");
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                callback.onError(msg);
            }
        });
    }

    /**
     * Blocking variant for a named account. It sends that account's cookie and the given
     * User-Agent directly through HttpRequest, whose fetchJson returns the parsed reply, so on
     * Android it has to run off the main thread. It returns the raw url strings in server order,
     * and an unknown username or any failure gives an empty list.
     */
    public static List<String> fetchDownloadUrls(Context context, String path, String username, String ua) {
        List<String> links = new ArrayList<>();
        UserAccount user = new AppSettings(context).findUser(username);
        if (user != null) {
            try {
                JSONArray jsonArray = new HttpRequest("http://d.pcs.baidu.com/rest/2.0/pcs/file?method=locatedownload&app_id=YOUR_APP_ID&ver=2.0&dtype=0&esl=1&ehps=0&check_blue=1&clienttype=1&path=" + urlEncode(path) + "&logid=" + generateLogId()).addHeader("Cookie", user.getCookie()).addHeader("User-Agent", ua).fetchJson().getJSONArray("urls");
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            JSONObject json = jsonArray.getJSONObject(i);
                            if (json != null) {
                                String newLink = json.getString("url");
                                if (newLink != null) {
                                    links.add(newLink);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            } catch (DataException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return links;
    }

    /**
     * Reads the quota totals (total and used), writes them onto the stored current account and
     * returns that updated account. The account is re-read inside the UI runnable, so a logout in
     * between ends with the parse-error message.
     */
    public static void refreshQuota(final Activity activity, final ResultCallback<UserAccount> callback) {
        UserAccount currentUser = new AppSettings(activity).getCurrentUser();
        if (currentUser == null) {
            callback.onError("未登录");
            return;
        }
        new ApiConnector(activity, "https://pan.baidu.com/api/quota?checkexpire=1&checkfree=1&channel=chunlei&web=1&app_id=YOUR_APP_ID&bdstoken=" + currentUser.getBdstoken() + "&logid=" + generateLogId() + "&clienttype=0").send(new HttpCallback() {
            @Override
            public void onResponse(final JSONObject response) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            try {
                                AppSettings settings = new AppSettings(activity);
                                UserAccount account = settings.getCurrentUser();
                                if (account != null) {
                                    account.setTotalSpace(response.getLong("total"));
                                    account.setUsedSpace(response.getLong("used"));
                                    settings.setCurrentUser(account);
                                    callback.onSuccess(account);
                                    return;
                                }
                            } catch (JSONException e) {
                            }
                            if (!activity.isFinishing()) {
                                callback.onError("网络解析异常");
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code, final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onError(msg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads one page of the relation follow list, 20 per page at offset (pageNum - 1) * 20, with
     * hasMore taken from has_more == 1. An empty records array forces hasMore false whatever
     * has_more says.
     */
    public static void loadFollowList(final Activity activity, int pageNum, final PairCallback<List<PersonInfo>, Boolean> callback) {
        UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
            return;
        }
        new ApiConnector(activity, "http://pan.baidu.com/mbox/relation/getfollowlist?start=" + (pageNum - 1) * 20 + "&limit=20&t=" + System.currentTimeMillis() + "&bdstoken=" + user.getBdstoken() + "&channel=chunlei&web=1&app_id=YOUR_APP_ID&logid=" + generateLogId() + "&clienttype=0").addHeader("Referer", "https://pan.baidu.com/mbox/homepage").setPost().send(new HttpCallback() {
            @Override
            public void onResponse(final JSONObject response) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            try {
                                int err = response.getInt("errno");
                                if (err != 0) {
                                    callback.onError("获取好友列表失败," + ApiConnector.getErrorMessage(err));
                                    return;
                                }
                                boolean hasMore;
                                if (response.getInt("has_more") == 1) {
                                    hasMore = true;
                                } else {
                                    hasMore = false;
                                }
                                List<PersonInfo> items = new ArrayList<>();
                                JSONArray itemArray = response.getJSONArray("records");
                                if (itemArray == null || itemArray.length() == 0) {
                                    callback.onResult(items, false);
                                    return;
                                }
                                for (int i = 0; i < itemArray.length(); i++) {
                                    try {
                                        items.add(new PersonInfo(itemArray.getJSONObject(i)));
                                    } catch (Exception e) {
                                    }
                                }
                                callback.onResult(items, hasMore);
                            } catch (JSONException e) {
                                callback.onError("网络解析异常");
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code, final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onError(msg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads one page of groups, 20 per page, and returns the items with the server's count. If
     * count or records cannot be read after a zero errno, the items gathered so far are delivered
     * with count 0 instead of an error.
     */
    public static void loadGroupList(final Activity activity, int pageNum, final PairCallback<List<GroupInfo>, Integer> callback) {
        UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
            return;
        }
        new ApiConnector(activity, "http://pan.baidu.com/mbox/group/list?type=1&start=" + (pageNum - 1) * 20 + "&limit=20&t=" + System.currentTimeMillis() + "&bdstoken=" + user.getBdstoken() + "&channel=chunlei&web=1&app_id=YOUR_APP_ID&logid=" + generateLogId() + "&clienttype=0").addHeader("Referer", "https://pan.baidu.com/mbox/homepage").setPost().send(new HttpCallback() {
            @Override
            public void onResponse(final JSONObject response) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            try {
                                int err = response.getInt("errno");
                                if (err != 0) {
                                    callback.onError("获取群组列表失败," + ApiConnector.getErrorMessage(err));
                                    return;
                                }
                            } catch (JSONException e) {
                                callback.onError("网络解析异常");
                                return;
                            }
                            List<GroupInfo> items = new ArrayList<>();
                            try {
                                int count = response.getInt("count");
                                JSONArray itemArray = response.getJSONArray("records");
                                if (itemArray == null || itemArray.length() == 0) {
                                    callback.onResult(items, count);
                                    return;
                                }
                                for (int i = 0; i < itemArray.length(); i++) {
                                    try {
                                        items.add(new GroupInfo(itemArray.getJSONObject(i)));
                                    } catch (Exception e) {
                                    }
                                }
                                callback.onResult(items, count);
                            } catch (JSONException e) {
                                callback.onResult(items, 0);
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code, final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onError(msg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends files (fsIds) to a user as a message. send_type is 4 when receiverName is null and 3
     * otherwise. receiver and receiver_name are bracketed one-item lists, and urlEncode turns a
     * null name into an empty string.
     */
    public static void sendMessage(final Activity activity, String userUk, String receiverName, String[] fsIds, final ResultCallback<Void> callback) {
        UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
            return;
        }
        new ApiConnector(activity, "http://pan.baidu.com/mbox/msg/send?bdstoken=" + user.getBdstoken() + "&channel=chunlei&web=1&app_id=YOUR_APP_ID&logid=" + generateLogId() + "&clienttype=0", "send_type=" + (receiverName == null ? "4" : "3") + "&receiver=%5B" + userUk + "%5D&receiver_name=%5B%22" + urlEncode(receiverName) + "%22%5D&msg_type=2&fs_ids=" + encodeNameArray(fsIds)).addHeader("Referer", "https://pan.baidu.com/mbox/homepage").addHeader("Accept-Language", "zh-CN,zh;q=0.8").setPost().send(new HttpCallback() {
            @Override
            public void onResponse(final JSONObject response) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            try {
                                int err = response.getInt("errno");
                                if (err != 0) {
                                    callback.onError("发送失败," + ApiConnector.getErrorMessage(err));
                                    return;
                                }
                                callback.onSuccess(null);
                            } catch (Exception e) {
                                callback.onError("网络解析异常");
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code, final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onError(msg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Saves files from a received message into path. Without a gid it sends type=1 and the
     * account's own uk as to_uk, fetched first through fetchSelfUk; with a gid it sends type=2 and
     * the gid. Files are sent as quoted fsIds, with ondup=newcopy.
     */
    public static void transferToFriend(final Activity activity, final String msgId, final String fromUk, final String gid, final String[] fsIds, final String path, final ResultCallback<String> resultCallback) {
        final UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            resultCallback.onError("未登录");
            return;
        }
        fetchSelfUk(activity, new ResultCallback<String>() {
            @Override
            public void onSuccess(String t) {
                requestTransfer(t);
            }

            public void requestTransfer(String ownUk) {
                StringBuilder sb = new StringBuilder();
                // For empty gid, own uk 7 and fsIds {"5"}, the body holds type=1&to_uk=7&fs_ids=
                // followed by the encoded ["5"].
                sb.append("from_uk=").append(fromUk).append("&msg_id=").append(msgId).append("&path=").append(urlEncode(path)).append("&ondup=newcopy&async=1&type=").append(TextUtils.isEmpty(gid) ? "1" : "2").append(TextUtils.isEmpty(gid) ? "&to_uk=" + ownUk : "&gid=" + gid).append("&fs_ids=").append(encodeNameArray(fsIds));
                new ApiConnector(activity, "http://pan.baidu.com/mbox/msg/transfer?bdstoken=" + user.getBdstoken() + "&channel=chunlei&web=1&app_id=YOUR_APP_ID&logid=" + generateLogId() + "&clienttype=0", sb.toString()).addHeader("Referer", "https://pan.baidu.com/mbox/homepage").setPost().send(new HttpCallback() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!activity.isFinishing()) {
                                    try {
                                        int err = response.getInt("errno");
                                        if (err != 0) {
                                            resultCallback.onError("保存失败," + ApiConnector.getErrorMessage(err));
                                            return;
                                        }
                                        resultCallback.onSuccess("保存成功");
                                    } catch (Exception e) {
                                        resultCallback.onError("网络解析异常");
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(int code, final String msg) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!activity.isFinishing()) {
                                    resultCallback.onError(msg);
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onError(String msg) {
                resultCallback.onError(msg);
            }
        });
    }

    /**
     * Posts gtype=0 with the gid to the group favorite endpoint. On a zero errno the success text
     * reports the group as removed.
     */
    public static void unfavoriteGroup(final Activity activity, String gid, final ResultCallback<String> callback) {
        UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
            return;
        }
        new ApiConnector(activity, "http://pan.baidu.com/mbox/group/favorite?bdstoken=" + user.getBdstoken() + "&channel=chunlei&web=1&app_id=YOUR_APP_ID&logid=" + generateLogId() + "&clienttype=0", "gtype=0&gid=" + gid).addHeader("Referer", "https://pan.baidu.com/mbox/homepage").setPost().send(new HttpCallback() {
            @Override
            public void onResponse(final JSONObject response) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            try {
                                int err = response.getInt("errno");
                                if (err != 0) {
                                    callback.onError("移除失败," + ApiConnector.getErrorMessage(err));
                                    return;
                                }
                                callback.onSuccess("移除成功");
                            } catch (Exception e) {
                                callback.onError("网络解析异常");
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code, final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onError(msg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Lists files attached to a message, 50 per page. A non-empty gid sends gid with type=2;
     * otherwise the own uk, fetched first, goes as to_uk with type=1. A non-empty fsId adds fs_id.
     * hasMore comes from has_more == 1.
     */
    public static void loadMessageFiles(final Activity activity, final String msgId, final String fromUk, final String gid, final String fsId, final int page, final PairCallback<List<CloudFile>, Boolean> listCallback) {
        final UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            listCallback.onError("未登录");
            return;
        }
        fetchSelfUk(activity, new ResultCallback<String>() {
            @Override
            public void onSuccess(String t) {
                requestMessageFiles(t);
            }

            public void requestMessageFiles(String ownUk) {
                new ApiConnector(activity, "http://pan.baidu.com/mbox/msg/shareinfo?msg_id=" + msgId + "&page=" + page + "&from_uk=" + fromUk + (gid != null && !gid.equals("") ? "&gid=" + gid : "&to_uk=" + ownUk) + "&type=" + (gid != null && !gid.equals("") ? "2" : "1") + (fsId != null && !fsId.equals("") ? "&fs_id=" + fsId : "") + "&num=50&bdstoken=" + user.getBdstoken() + "&channel=chunlei&web=1&app_id=YOUR_APP_ID&logid=" + generateLogId() + "&clienttype=0").addHeader("Referer", "https://pan.baidu.com/mbox/homepage").setPost().send(new HttpCallback() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!activity.isFinishing()) {
                                    try {
                                        int err = response.getInt("errno");
                                        if (err != 0) {
                                            listCallback.onError("加载文件列表失败," + ApiConnector.getErrorMessage(err));
                                            return;
                                        }
                                        boolean hasMore;
                                        if (response.getInt("has_more") == 1) {
                                            hasMore = true;
                                        } else {
                                            hasMore = false;
                                        }
                                        List<CloudFile> items = new ArrayList<>();
                                        JSONArray itemArray = response.getJSONArray("records");
                                        if (!(itemArray == null || itemArray.length() == 0)) {
                                            for (int i = 0; i < itemArray.length(); i++) {
                                                try {
                                                    items.add(new CloudFile(itemArray.getJSONObject(i)));
                                                } catch (Exception e) {
                                                }
                                            }
                                        }
                                        listCallback.onResult(items, hasMore);
                                    } catch (Exception e) {
                                        listCallback.onError("网络解析异常");
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(int code, final String msg) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!activity.isFinishing()) {
                                    listCallback.onError(msg);
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onError(String msg) {
                listCallback.onError(msg);
            }
        });
    }

    /**
     * Lists shared items in a group (up to 50, newest first) and drops those whose sender is the
     * account's own uk, which is why fetchSelfUk runs first. No page is passed, and hasMore is
     * always false.
     */
    public static void loadGroupShares(final Activity activity, final String gid, final PairCallback<List<GroupFile>, Boolean> listCallback) {
        final UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            listCallback.onError("未登录");
            return;
        }
        fetchSelfUk(activity, new ResultCallback<String>() {
            @Override
            public void onSuccess(String t) {
                requestGroupShares(t);
            }

            public void requestGroupShares(final String ownUk) {
                new ApiConnector(activity, "http://pan.baidu.com/mbox/group/listshare?gid=" + gid + "&limit=50&desc=1&type=2&bdstoken=" + user.getBdstoken() + "&channel=chunlei&web=1&app_id=YOUR_APP_ID&logid=" + generateLogId() + "&clienttype=0").addHeader("Referer", "https://pan.baidu.com/mbox/homepage").addHeader("Accept", "application/json, text/javascript, */*; q=0.01").addHeader("Accept-Language", "zh-CN,zh;q=0.8").setPost().send(new HttpCallback() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!activity.isFinishing()) {
                                    try {
                                        int err = response.getInt("errno");
                                        if (err != 0) {
                                            listCallback.onError("加载历史接收文件列表失败," + ApiConnector.getErrorMessage(err));
                                            return;
                                        }
                                        JSONObject records = response.getJSONObject("records");
                                        List<GroupFile> items = new ArrayList<>();
                                        JSONArray itemArray = records.getJSONArray("msg_list");
                                        if (!(itemArray == null || itemArray.length() == 0)) {
                                            for (int i = 0; i < itemArray.length(); i++) {
                                                try {
                                                    GroupFile item = new GroupFile(itemArray.getJSONObject(i));
                                                    if (!item.getSenderUk().equals(ownUk)) {
                                                        items.add(item);
                                                    }
                                                } catch (Exception e) {
                                                }
                                            }
                                        }
                                        listCallback.onResult(items, false);
                                    } catch (Exception e) {
                                        listCallback.onError("网络解析异常");
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(int code, final String msg) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!activity.isFinishing()) {
                                    listCallback.onError(msg);
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onError(String msg) {
                listCallback.onError(msg);
            }
        });
    }

    /**
     * Loads message history with one user using cursor paging. The cursor is sent only when
     * non-empty. The next cursor is the reply's cursor when has_more is 1, and an empty string
     * otherwise, which marks the end. Only messages whose sender is targetUk are kept; messages
     * from any other sender are dropped.
     */
    public static void loadSessionMessages(final Activity activity, final String targetUk, String cursor, final PairCallback<List<PersonMessage>, String> listCallback) {
        UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            listCallback.onError("未登录");
            return;
        }
        new ApiConnector(activity, "http://pan.baidu.com/mbox/msg/sessioninfo?bdstoken=" + user.getBdstoken() + "&channel=chunlei&web=1&app_id=YOUR_APP_ID&logid=" + generateLogId() + "&clienttype=0", "to_uk=" + targetUk + "&type=2" + (cursor != null && !cursor.equals("") ? "&cursor=" + cursor : "")).addHeader("Referer", "https://pan.baidu.com/mbox/homepage").setPost().send(new HttpCallback() {
            @Override
            public void onResponse(final JSONObject response) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // hasMore starts true and is cleared only when has_more is not 1.
                        boolean hasMore = true;
                        if (!activity.isFinishing()) {
                            try {
                                int err = response.getInt("errno");
                                if (err != 0) {
                                    listCallback.onError("加载历史接收文件列表失败," + ApiConnector.getErrorMessage(err));
                                    return;
                                }
                                JSONObject records = response.getJSONObject("records");
                                if (records.getInt("has_more") != 1) {
                                    hasMore = false;
                                }
                                String nextCursor = hasMore ? records.optString("cursor", "") : "";
                                List<PersonMessage> items = new ArrayList<>();
                                JSONArray itemArray = records.getJSONArray("list");
                                if (!(itemArray == null || itemArray.length() == 0)) {
                                    for (int i = 0; i < itemArray.length(); i++) {
                                        try {
                                            PersonMessage message = new PersonMessage(itemArray.getJSONObject(i));
                                            if (message.getFromUk().equals(targetUk)) {
                                                items.add(message);
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                                listCallback.onResult(items, nextCursor);
                            } catch (Exception e) {
                                listCallback.onError("网络解析异常");
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code, final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            listCallback.onError(msg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sets a remark for the user fromUk and, on success, returns the remark text that was sent.
     */
    public static void updateRemark(final Activity activity, String fromUk, final String name, final ResultCallback<String> callback) {
        UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
            return;
        }
        new ApiConnector(activity, "http://pan.baidu.com/mbox/relation/updateremark?bdstoken=" + user.getBdstoken() + "&channel=chunlei&web=1&app_id=YOUR_APP_ID&logid=" + generateLogId() + "&clienttype=0", "uk=" + fromUk + "&remark=" + urlEncode(name)).addHeader("Referer", "https://pan.baidu.com/mbox/homepage").setPost().send(new HttpCallback() {
            @Override
            public void onResponse(final JSONObject response) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            try {
                                int err = response.getInt("errno");
                                if (err != 0) {
                                    callback.onError("设置失败," + ApiConnector.getErrorMessage(err));
                                } else {
                                    callback.onSuccess(name);
                                }
                            } catch (Exception e) {
                                callback.onError("网络解析异常");
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code, final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onError(msg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Adds or removes a friend through addfollow or cancelfollow on the relation endpoint. On
     * success the callback receives the follow flag, which is the new relation state.
     */
    public static void setFriendFollow(final Activity activity, String targetUk, final boolean follow, final ResultCallback<Boolean> callback) {
        UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
            return;
        }
        new ApiConnector(activity, "http://pan.baidu.com/mbox/relation/" + (follow ? "addfollow" : "cancelfollow") + "?uk=" + targetUk + "&type=normal&t=" + System.currentTimeMillis() + "&bdstoken=" + user.getBdstoken() + "&channel=chunlei&web=1&app_id=YOUR_APP_ID&logid=" + generateLogId() + "&clienttype=0").addHeader("Referer", "https://pan.baidu.com/mbox/homepage").setPost().send(new HttpCallback() {
            @Override
            public void onResponse(final JSONObject response) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            try {
                                int err = response.getInt("errno");
                                if (err != 0) {
                                    callback.onError((follow ? "添加好友" : "删除好友") + "失败," + ApiConnector.getErrorMessage(err));
                                } else {
                                    callback.onSuccess(follow);
                                }
                            } catch (Exception e) {
                                callback.onError("网络解析异常");
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code, final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onError(msg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Marks messages from fromUk as read up to a point derived from time: last_msg_time = (time +
     * 1) * 1000, so time 5 sends 6000. On success onSuccess receives null.
     */
    public static void markRead(final Activity activity, String fromUk, long time, final ResultCallback<Boolean> callback) {
        UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
            return;
        }
        new ApiConnector(activity, "http://pan.baidu.com/mbox/msg/setread?&bdstoken=" + user.getBdstoken() + "&channel=chunlei&web=1&app_id=YOUR_APP_ID&logid=" + generateLogId() + "&clienttype=0", "last_msg_time=" + (1L + time) * 1000L + "&from_uk=" + fromUk).addHeader("Referer", "https://pan.baidu.com/mbox/homepage").setPost().send(new HttpCallback() {
            @Override
            public void onResponse(final JSONObject response) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            try {
                                int err = response.getInt("errno");
                                if (err != 0) {
                                    callback.onError("移除失败," + ApiConnector.getErrorMessage(err));
                                } else {
                                    callback.onSuccess(null);
                                }
                            } catch (Exception e) {
                                callback.onError("网络解析异常");
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code, final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onError(msg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Joins a group from an invite. An already joined group succeeds without a request, and a
     * missing invite sign fails before one. Otherwise the sign, invite time, inviter uk and gid
     * are posted, and a zero errno means the account joined.
     */
    public static void joinGroup(final Activity activity, GroupInfo group, final ResultCallback<Boolean> callback) {
        UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
            return;
        }
        if (group.isJoined()) {
            callback.onSuccess(true);
        } else if (TextUtils.isEmpty(group.getInviteSign())) {
            callback.onError("参数错误");
        } else {
            new ApiConnector(activity, "https://pan.baidu.com/mbox/group/join?t=" + System.currentTimeMillis() + "&bdstoken=" + user.getBdstoken() + "&channel=chunlei&web=1&app_id=YOUR_APP_ID&logid=" + generateLogId() + "&clienttype=0", "sign=" + group.getInviteSign() + "&invite_time=" + group.getInviteTime() + "&invite_uk=" + group.getInviteUk() + "&gid=" + group.getGroupId() + "&bdstoken=" + user.getBdstoken()).addHeader("Referer", "https://pan.baidu.com/mbox/homepage").setJson().send(new HttpCallback() {
                @Override
                public void onResponse(final JSONObject response) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!activity.isFinishing()) {
                                try {
                                    int err = response.getInt("errno");
                                    if (err != 0) {
                                        callback.onError(ApiConnector.getErrorMessage(err));
                                    } else {
                                        callback.onSuccess(true);
                                    }
                                } catch (JSONException e) {
                                    callback.onError("网络解析异常");
                                }
                            }
                        }
                    });
                }

                @Override
                public void onFailure(int code, final String msg) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!activity.isFinishing()) {
                                callback.onError(msg);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Loads the group homepage for a short code as text, cuts out everything between
     * FileUtils.loginstate and the next </script>, and unescapes it before GroupInfo parses it.
     * Any parse failure is reported as not a group link.
     */
    private static void resolveGroupPage(final Activity activity, String shortUrl, final ResultCallback<GroupInfo> callback) {
        if (new AppSettings(activity).getCurrentUser() == null) {
            callback.onError("未登录");
            return;
        }
        new ApiConnector(activity, "https://pan.baidu.com/mbox/homepage?short=" + shortUrl).setJson().send(new TextCallback() {
            @Override
            public void onResponse(String response) {
                String groupJson = StringUtils.substringBetween(response, "FileUtils.loginstate", "</script>").replace("\\\\", "\\").replace("\\\"", "\"").replace("\\/", "/");
                LogUtil.logDebug("Group", groupJson);
                try {
                    final GroupInfo group = new GroupInfo(groupJson);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!activity.isFinishing()) {
                                callback.onSuccess(group);
                            }
                        }
                    });
                } catch (JSONException e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!activity.isFinishing()) {
                                callback.onError("无法解析为群组链接");
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(int code, final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onError(msg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Lists sessions with unread messages as PersonInfo entries, keeping only records whose
     * file_list is non-empty. Each kept entry stores the record's time under the extra key time (0
     * when absent) and gets an intro built from the file count, preceded by the formatted time
     * when there is one.
     */
    public static void loadUnreadMessages(final Activity activity, final ResultCallback<List<PersonInfo>> callback) {
        UserAccount user = new AppSettings(activity).getCurrentUser();
        if (user == null) {
            callback.onError("未登录");
            return;
        }
        new ApiConnector(activity, "http://pan.baidu.com/mbox/msg/unreadsession?t=" + System.currentTimeMillis() + "&bdstoken=" + user.getBdstoken() + "&channel=chunlei&web=1&app_id=YOUR_APP_ID&logid=" + generateLogId() + "&clienttype=0").addHeader("Referer", "https://pan.baidu.com/mbox/homepage").setPost().send(new HttpCallback() {
            @Override
            public void onResponse(final JSONObject response) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            try {
                                int err = response.getInt("errno");
                                if (err != 0) {
                                    callback.onError("获取未读消息失败," + ApiConnector.getErrorMessage(err));
                                    return;
                                }
                                // throws when "has_more" is missing, which counts as a parse error
                                response.getInt("has_more");
                                List<PersonInfo> items = new ArrayList<>();
                                JSONArray itemArray = response.getJSONArray("records");
                                if (itemArray == null || itemArray.length() == 0) {
                                    callback.onSuccess(items);
                                    return;
                                }
                                for (int i = 0; i < itemArray.length(); i++) {
                                    try {
                                        JSONObject json = itemArray.getJSONObject(i);
                                        JSONArray fileArray = json.getJSONArray("file_list");
                                        if (!(fileArray == null || fileArray.length() == 0)) {
                                            PersonInfo item = new PersonInfo(json);
                                            long time = json.optLong("time", 0L);
                                            item.putExtraLong("time", time);
                                            // With time 0 and three files the intro is only the
                                            // sent-three-files text; with a nonzero time,
                                            // TimeFormatter's output is placed in front.
                                            item.setIntro((time == 0L ? "" : TimeFormatter.formatTime(time)) + "发来" + fileArray.length() + "个文件");
                                            items.add(item);
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                                callback.onSuccess(items);
                            } catch (JSONException e) {
                                callback.onError("网络解析异常");
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code, final String msg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            callback.onError(msg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Gathers every feed item (category 0) no older than the newest feed time the widget cache has
     * already loaded, starting from page 1. It takes a Context, so results arrive on the response
     * thread.
     */
    public static void loadFeedList(Context context, ResultCallback<List<FeedItem>> callback) {
        loadFeedPage(context, 1, new DynamicWidgetCache(context).getLatestLoadedFeedTime(), new ArrayList<FeedItem>(), callback);
    }

    /**
     * Walks feed pages through fetchDynamicList, appending items while getFeedTime() >=
     * lastFeedTime. The first older item ends the walk and delivers what was collected, so later
     * items on that page and later pages are not read. Otherwise it continues while hasMore,
     * passing the same list along. An item exactly at lastFeedTime is included.
     */
    private static void loadFeedPage(final Context context, final int pageNum, final long lastFeedTime, final List<FeedItem> items, final ResultCallback<List<FeedItem>> callback) {
        fetchDynamicList(context, 0, pageNum, new PairCallback<List<FeedItem>, Boolean>() {
            @Override
            public void onResult(List<FeedItem> page, Boolean hasMore) {
                if (page != null && page.size() > 0) {
                    for (FeedItem feed : page) {
                        if (feed.getFeedTime() >= lastFeedTime) {
                            items.add(feed);
                        } else {
                            callback.onSuccess(items);
                            return;
                        }
                    }
                }
                if (hasMore) {
                    loadFeedPage(context, pageNum + 1, lastFeedTime, items, callback);
                } else {
                    callback.onSuccess(items);
                }
            }

            @Override
            public void onError(String msg) {
                callback.onError(msg);
            }
        });
    }

    /**
     * Builds a per-request logid from the current millis followed by a random double as text,
     * Base64-encoded; millis 1234 and 0.5 give the text "12340.5" before encoding. Base64.DEFAULT
     * appends a newline, and trim removes it.
     */
    private static String generateLogId() {
        return Base64.encodeToString(("" + System.currentTimeMillis() + randomDouble()).getBytes(), Base64.DEFAULT).trim();
    }

    /**
     * Creates the shared Random lazily on first call, seeded with the current time, and returns
     * values in [0, 1).
     */
    private static double randomDouble() {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        return random.nextDouble();
    }

    /**
     * URL-encodes as UTF-8 with spaces as +. Null becomes an empty string, which is how a missing
     * receiver name or path ends up empty in request bodies; if encoding fails, the input is
     * returned unencoded.
     */
    public static String urlEncode(String origin) {
        if (origin == null) {
            origin = "";
        } else {
            try {
                origin = URLEncoder.encode(origin, "utf-8");
            } catch (UnsupportedEncodingException e) {
            }
        }
        return origin;
    }

    /**
     * Result interface for searchUser, which ends in one of three ways: a found user (null when
     * nothing matched), an error, or a captcha request carrying the vcode and image values for a
     * retry.
     */
    public interface PersonCallback {
        void onUserFound(PersonInfo person);

        void onError(String msg);

        void onCaptchaRequired(String vcode, String img);
    }

    /**
     * Holds the shorturl and link fields of a successful share-set reply. The constructor throws
     * when either is missing, and createShareLink reports that as a parse error.
     */
    public static class ShareLinkInfo {
        String shortUrl;
        String link;

        ShareLinkInfo(JSONObject json) throws JSONException {
            shortUrl = json.getString("shorturl");
            link = json.getString("link");
        }

        public String getShortUrl() {
            return shortUrl;
        }
    }

    /**
     * Callback for resolveShareUrl; onShareResolved receives a ShareInfo whose shareId and uk are
     * both non-empty.
     */
    public interface ShareResolvedCallback {
        void onShareResolved(ShareInfo item);

        void onError(String msg);
    }

    /**
     * Callback for loadUnzipList. onError also carries the extraction-in-progress notice, so that
     * case reaches callers through the same method as failures.
     */
    public interface UnzipCallback {
        void onError(String msg);

        void onUnzipPage(List<FileItem> items, boolean hasMore);
    }

    /**
     * Two-value result for calls that return a pair, such as (total, items), (items, hasMore),
     * (password, share) or (note key, data).
     */
    public interface PairCallback<A, B> {
        void onResult(A first, B second);

        void onError(String msg);
    }

    /**
     * Single-value result. Callers typed with Void, and some typed with Boolean, receive null on
     * success.
     */
    public interface ResultCallback<T> {
        void onSuccess(T result);

        void onError(String msg);
    }

    /**
     * Directory-listing result. shouldLogin is true only when no account is set or the server
     * returned a nonzero errno; in the second case the current user has already been cleared.
     */
    public interface FileListCallback {
        void onFilePage(long timeStamp, List<CloudFile> files);

        void onFailure(boolean shouldLogin, String msg);
    }
}
