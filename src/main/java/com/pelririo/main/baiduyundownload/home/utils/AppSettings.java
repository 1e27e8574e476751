/*
 * Stores the app's settings and small caches in the preferences object inherited from
 * BusPreferenceBase, one key per setting, with getters returning a default when a key is absent.
 * Index-valued settings such as theme and sort order are clamped into the range of the parallel
 * static arrays that describe them. Structured values (cached file lists, user accounts, private
 * share keys, download config) are written as JSON strings and parsed back on read, and most parse
 * failures become null or a skipped entry. Cached file lists go stale by comparison with a refresh
 * timestamp, which updateListRefreshTime and setCurrentUser move forward.
 */
package com.pelririo.main.baiduyundownload.home.utils;

import android.content.Context;
import android.os.Environment;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.advdownload.transfer.DownloadConfig;
import com.pelririo.main.baiduyundownload.commen.BusPreferenceBase;
import com.pelririo.main.baiduyundownload.commen.DataException;
import com.pelririo.main.baiduyundownload.commen.HttpRequest;
import com.pelririo.main.baiduyundownload.commen.PackageUtils;
import com.pelririo.main.baiduyundownload.commen.UrlUtils;
import com.pelririo.main.baiduyundownload.home.feed.filter.RuleStore;
import com.pelririo.main.baiduyundownload.home.model.UserAccount;
import com.pelririo.main.baiduyundownload.rename.model.RenameFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSettings extends BusPreferenceBase {
    /**
     * Index i here matches index i in themeColors, themeStyles and dialogStyles, so all four
     * arrays must keep the same length and order.
     */
    public static final String[] themeNames = new String[]{
            "\u9ED8\u8BA4\u84DD", "\u9752\u67A3\u7EFF", "\u6843\u5B50\u7C89",
            "\u8349\u8393\u7EA2", "\u6A58\u5B50\u6A59", "\u8461\u8404\u7D2B",
            "\u6930\u5B50\u68D5", "\u9999\u8549\u9EC4", "\u51AC\u74DC\u9752"};
    public static final int[] themeColors = new int[]{
            R.color.colorPrimaryBlue,   // 默认蓝
            R.color.colorPrimaryGreen,  // 青枣绿
            R.color.colorPrimaryPink,   // 桃子粉
            R.color.colorPrimaryRed,    // 草莓红
            R.color.colorPrimaryOrange, // 橘子橙
            R.color.colorPrimaryPurple, // 葡萄紫
            R.color.colorPrimaryBrown,  // 椰子棕
            R.color.colorPrimaryYellow, // 香蕉黄
            R.color.colorPrimaryCyan,   // 冬瓜青
    };
    public static final int[] themeStyles = new int[]{
            R.style.AppTheme_Default,
            R.style.AppTheme_Green,
            R.style.AppTheme_Pink,
            R.style.AppTheme_Red,
            R.style.AppTheme_Orange,
            R.style.AppTheme_Purple,
            R.style.AppTheme_Brown,
            R.style.AppTheme_Yellow,
            R.style.AppTheme_Cyan};
    /**
     * Indexed by the value getThemeStyle returns, which is clamped against themeStyles.length
     * only, so this array must be at least that long.
     */
    public static final int[] dialogStyles = new int[]{
            R.style.AppDialog_Default,
            R.style.AppDialog_Green,
            R.style.AppDialog_Pink,
            R.style.AppDialog_Red,
            R.style.AppDialog_Orange,
            R.style.AppDialog_Purple,
            R.style.AppDialog_Brown,
            R.style.AppDialog_Yellow,
            R.style.AppDialog_Cyan
    };

    /**
     * Out-of-range indexes are clamped rather than rejected, e.g. -3 is stored as 0 and 12 as 8
     * with the nine styles here. commit() writes synchronously, unlike the apply() most other
     * setters use, so the value is saved before this returns.
     */
    public void setThemeStyle(int theme) {
        if (theme < 0)
            theme = 0;
        if (theme >= themeStyles.length)
            theme = themeStyles.length - 1;
        preferences.edit().putInt("theme_setting_style", theme).commit();
    }

    public int getThemeStyle() {
        // Clamped on read as well, so the result is a valid index into themeStyles even if the
        // stored int is out of range.
        int theme = preferences.getInt("theme_setting_style", 0);
        if (theme < 0)
            theme = 0;
        if (theme >= themeStyles.length)
            theme = themeStyles.length - 1;
        return theme;
    }

    public void setThemeNight(boolean night) {
        // Also written with commit(), so the night flag is persisted before the call returns.
        preferences.edit().putBoolean("theme_setting_night", night).commit();
    }

    public boolean isThemeNight() {
        return preferences.getBoolean("theme_setting_night", false);
    }

    // 要求用户使用的版本号
    public void setRequireVersion(int versionCode) {
        preferences.edit().putInt("require_version", versionCode).apply();
    }

    public int getRequireVersion() {
        return preferences.getInt("require_version", 0);
    }

    public DownloadConfig getDownloadConfig() {
        // The stored string, or "" when none was saved, goes to the DownloadConfig constructor;
        // the round trip works on the output of config.toString() from setDownloadConfig.
        String infoJson = preferences.getString("download_config", "");
        return new DownloadConfig(infoJson);
    }

    public void setDownloadConfig(DownloadConfig config) {
        preferences.edit().putString("download_config", config.toString()).apply();
    }

    public int getGuideShowVersion() {
        return preferences.getInt("guide_show_version", 0);
    }

    public void setGuideShowVersion(int version) {
        preferences.edit().putInt("guide_show_version", version).apply();
    }

    // 文件列表的排序顺序
    public static final String[] sortNames = new String[]{"按时间降序", "文件名升序", "按大小升序", "按大小降序"};
    /**
     * Sort column per sort index, aligned with sortNames; indexes 2 and 3 share the size key and
     * differ only in sortDescending.
     */
    private static final String[] sortKeys = new String[]{"time", "name", "size", "size"};
    /**
     * Direction per sort index: 0 is time descending, 3 is size descending, 1 and 2 are ascending.
     */
    private static final boolean[] sortDescending = new boolean[]{true, false, false, true};
    // 分享失效时的处理方式
    public static final String[] invalidShareActionNames = new String[]{"每次询问", "直接关闭分享界面(推荐)", "打开分享人的个人名片"};

    /**
     * Returns false without writing when the type equals the current clamped type, letting callers
     * skip a reload. The value is stored as given; getFileSortType clamps it on read.
     */
    public boolean setFileSortType(int type) {
        if (getFileSortType() == type)
            return false;
        preferences.edit().putInt("file_sort_type", type).apply();
        return true;
    }

    public int getFileSortType() {
        // Clamped into 0..sortNames.length-1 so the three lookups below can index sortKeys and
        // sortDescending directly. For example, a stored 7 reads as 3, size descending.
        int value = preferences.getInt("file_sort_type", 0);
        if (value < 0)
            value = 0;
        if (value >= sortNames.length)
            value = sortNames.length - 1;
        return value;
    }

    public String getFileSortName() {
        return sortNames[getFileSortType()];
    }

    public String getFileSortKey() {
        return sortKeys[getFileSortType()];
    }

    public boolean isSortDescending() {
        return sortDescending[getFileSortType()];
    }

    public boolean isSortDescendingOrder() {
        return isSortDescending();
    }

    // 不论是首次安装还是升级安装, 都进行通知
    public void recordFirstLaunchAlert() {
        // Records the running version code so isFirstLaunchAlertNeeded returns false until the
        // version changes. It also resets the last update-check time to 0.
        preferences.edit().putInt("alert_first_launch_version", PackageUtils.getVersionCode(context)).apply();
        setLastCheckUpdateTime(0);
    }

    public boolean isFirstLaunchAlertNeeded() {
        int shownVersion = preferences.getInt("alert_first_launch_version", 0);
        // A missing key reads as 0, so a fresh install triggers the alert unless the version code
        // is itself 0. Any version change, up or down, also triggers it.
        return PackageUtils.getVersionCode(context) != shownVersion;
    }

    public AppSettings(Context context) {
        super(context);
    }

    /////////////////////////////////////////////////////////////////////////
    /// 以下为与文件相关的数据

    // 将文件内容存储起来
    public void saveFileList(String path, String order, boolean descending, JSONObject files) {
        // 写入当前时间戳作为缓存时间
        try {
            // The timestamp goes into the caller's own JSONObject before serialization, so that
            // object carries bd_update_time afterwards. getFileList compares it with
            // list_refresh_timestamp.
            files.put("bd_update_time", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The key joins the encoded path, the order and 1/0 for descending, unseparated. getFileList
        // must build it exactly the same way.
        String key = "file_list_" + UrlUtils.encodeUrl(path) + order + (descending ? "1" : "0");
        preferences.edit().putString(key, files.toString()).apply();
    }

    // 获取文件内容缓存
    public JSONObject getFileList(String path, String order, boolean descending) {
        return getFileList(path, order, descending, false);
    }

    /**
     * Returns null when nothing is cached, when the content or bd_update_time fails to parse, or
     * when the list is stale. allowStale=true skips the staleness check.
     */
    public JSONObject getFileList(String path, String order, boolean descending, boolean allowStale) {
        String key = "file_list_" + UrlUtils.encodeUrl(path) + order + (descending ? "1" : "0");
        String content = preferences.getString(key, "");
        // An empty string means nothing is cached for this path, order and direction.
        if (content.equals(""))
            return null;
        try {
            JSONObject json = new JSONObject(content);
            // A list saved at or before the refresh mark is stale: a list saved at 1000 with a
            // mark of 1000 gives null, while one saved at 1001 is returned. With no refresh
            // recorded the mark is 0, so any cached list is fresh.
            long refreshMark = preferences.getLong("list_refresh_timestamp", 0);
            long updateTime = json.getLong("bd_update_time");
            if (refreshMark >= updateTime && !allowStale) // 缓存已过期
                return null;
            return json;
        } catch (JSONException ex) {
            return null;
        }
    }

    // 更新最后一次刷新列表的时间戳
    public void updateListRefreshTime() {
        // Moving this mark to now makes every file list saved earlier stale for getFileList
        // without deleting the stored entries.
        preferences.edit().putLong("list_refresh_timestamp", System.currentTimeMillis()).apply();
    }

    /**
     * Switching user also marks all cached file lists stale, clears the follow-list cache and
     * disables the RuleStore, so data cached under the previous account is invalidated. A null
     * account is stored as "", which makes getCurrentUser return null.
     */
    public void setCurrentUser(UserAccount account) {
        preferences.edit().putString("user_current_json", (account == null) ? "" : account.toString()).apply();
        updateListRefreshTime();
        // 清除可能存在的关注帖子缓存
        CacheStore cacheStore = new CacheStore(context);
        cacheStore.clearFollowList();
        RuleStore ruleStore = new RuleStore(context);
        ruleStore.disable();
    }

    public UserAccount getCurrentUser() {
        String userJson = preferences.getString("user_current_json", "");
        if (userJson.equals(""))
            return null;
        try {
            return new UserAccount(new JSONObject(userJson));
        } catch (JSONException ex) {
            return null;
        }
    }

    public UserAccount findUser(String username) {
        // A null or empty username selects the current user. Otherwise the result is the first
        // account from getAllUsers with an equal username, or null; that call may rewrite the
        // stored list as a side effect.
        if (username == null || username.equals(""))
            return getCurrentUser();
        List<UserAccount> accounts = getAllUsers();
        if (accounts.size() == 0)
            return null;
        for (UserAccount account : accounts) {
            if (account.getUsername().equals(username))
                return account;
        }
        return null;
    }

    public List<UserAccount> getAllUsers() {
        // Read first so the current user can be merged into the stored list below.
        UserAccount currentUser = getCurrentUser();
        List<UserAccount> results = new ArrayList<>();
        String userJson = preferences.getString("user_all_json", "");
        if (!userJson.equals("")) {
            try {
                JSONArray userArr = new JSONArray(userJson);
                for (int i = 0; i < userArr.length(); i++) {
                    try {
                        // An element that fails to parse is skipped without affecting the others.
                        // An unparsable array leaves results empty.
                        UserAccount account = new UserAccount(userArr.getJSONObject(i));
                        results.add(account);
                    } catch (JSONException ignored) {
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        // The current user is forced enabled and either replaces the stored account with the same
        // username (the last match wins) or is appended. For example, stored [a, b] with current b
        // gives [a, b(current)], and current c gives [a, b, c]. The merged list is then written
        // back, so any call with a current user also rewrites user_all_json.
        if (currentUser != null) {
            currentUser.setEnabled(true);
            int index = -1;
            for (int i = 0; i < results.size(); i++) {
                if (results.get(i).getUsername().equals(currentUser.getUsername()))
                    index = i;
            }
            if (index == -1)
                results.add(currentUser);
            else
                results.set(index, currentUser);
            saveAllUsers(results);
        }
        return results;
    }

    public void removeUser(String username) {
        // Works on the merged list from getAllUsers. If the current user is removed, it leaves
        // user_all_json only, and the next getAllUsers call adds it back while user_current_json
        // still holds it.
        List<UserAccount> accounts = getAllUsers();
        for (UserAccount user : accounts) {
            if (user.getUsername().equals(username)) {
                // Removing inside the for-each is valid only because the loop breaks right after.
                // Iterating further would throw ConcurrentModificationException.
                accounts.remove(user);
                saveAllUsers(accounts);
                break;
            }
        }
    }

    private void saveAllUsers(List<UserAccount> accounts) {
        JSONArray array = new JSONArray();
        for (UserAccount user : accounts) {
            // Serialized with toJson() here, while setCurrentUser stores toString(); both are read
            // back through new JSONObject(...).
            array.put(user.toJson());
        }
        preferences.edit().putString("user_all_json", array.toString()).apply();
    }

    /**
     * 目前用户的缩略图设置
     */
    public boolean isThumbEnabled() {
        return preferences.getBoolean("file_list_thumb_enable", true);
    }

    public boolean shouldLoadThumb() {
        // Thumbnails load when enabled and either the Wi-Fi-only option is off or Wi-Fi is
        // connected. Both options default to true, so by default they load only on Wi-Fi.
        return isThumbEnabled() && !(isThumbOnWifiOnly() && !HttpRequest.isWifiConnected(context));
    }

    public void setThumbEnabled(boolean enabled) {
        preferences.edit().putBoolean("file_list_thumb_enable", enabled).apply();
    }

    public boolean isThumbOnWifiOnly() {
        return preferences.getBoolean("file_list_thumb_on_wifi", true);
    }

    public void setThumbOnWifi(boolean enabled) {
        preferences.edit().putBoolean("file_list_thumb_on_wifi", enabled).apply();
    }

    /////////////////////////////////////////////////////////////////////////
    /// 关于下载

    public void setDownloadPath(File downloadPath) throws DataException {
        // Anything that is not an existing directory is rejected, so the stored path was a valid
        // directory at the time it was set.
        if (!downloadPath.isDirectory())
            throw new DataException("请选择目录");
        preferences.edit().putString("download_path", downloadPath.getAbsolutePath()).apply();
    }

    public File getDownloadPath() throws DataException {
        String downloadPath = preferences.getString("download_path", "");
        File file = null;
        if (!downloadPath.equals("")) {
            file = new File(downloadPath);
            // A stored path that has since vanished or is no longer a directory is ignored in
            // favour of the default below. The stored preference is left as it is.
            if (!file.exists() || !file.isDirectory())
                file = null;
        }

        if (file == null) {
            // The fallback is a BDY_DOWNLOAD folder directly under external storage. mkdir creates
            // only that last level, and a failure to create it is reported as the permission
            // error.
            File externalPath = Environment.getExternalStorageDirectory();
            if (externalPath == null)
                throw new DataException("存储权限不足!");
            file = new File(externalPath.getAbsolutePath() + "/BDY_DOWNLOAD");
            if (!file.exists() && !file.mkdir())
                throw new DataException("存储权限不足!");
        }
        return file;
    }

    public boolean isDownloadWithoutWifiAllowed() {
        return preferences.getBoolean("allowed_download_without_wifi", false);
    }

    public void setDownloadWithoutWifiAllowed(boolean allowed) {
        preferences.edit().putBoolean("allowed_download_without_wifi", allowed).apply();
    }

    /**
     * 最后一次检测更新的时间
     */
    public long getLastCheckUpdateTime() {
        return preferences.getLong("last_check_update_time", 0);
    }

    public void markUpdateChecked() {
        setLastCheckUpdateTime(System.currentTimeMillis());
    }

    public void setLastCheckUpdateTime(long time) {
        preferences.edit().putLong("last_check_update_time", time).apply();
    }

    /////////////////////////////////////////////////////////////////////////
    /// 应用介绍页的 URL
    public void setAppIntroUrl(String url) {
        preferences.edit().putString("app_intro_url", url).apply();
    }

    public String getAppIntroUrl() {
        // Returns the built-in default until setAppIntroUrl stores a value.
        return preferences.getString("app_intro_url", "http://forum.example/app-intro.html");
    }

    /////////////////////////////////////////////////////////////////////////
    /// 关于链接检查器的设置
    public boolean isDetectClipShareEnabled() {
        return preferences.getBoolean("detect_clip_share_enable", true);
    }

    public void setDetectClipShareEnabled(boolean enabled) {
        preferences.edit().putBoolean("detect_clip_share_enable", enabled).apply();
    }

    public boolean isDetectClipGroupEnabled() {
        return preferences.getBoolean("detect_clip_group_enable", true);
    }

    public void setDetectClipGroupEnabled(boolean enabled) {
        preferences.edit().putBoolean("detect_clip_group_enable", enabled).apply();
    }

    /**
     * 缓存的私有分享密钥
     */
    public String findPrivateKey(String id, String uk) {
        // A null or empty id or uk never matches. Each call parses the whole stored array and
        // returns the key of the first entry that matches both id and uk.
        if (id == null || id.equals("") || uk == null || uk.equals(""))
            return null;
        List<ShareKeyEntry> keyArray = loadPrivateKeys();
        for (ShareKeyEntry entry : keyArray) {
            if (entry.shareId.equals(id) && entry.userKey.equals(uk)) {
                return entry.key;
            }
        }
        return null;
    }

    public void addPrivateKey(String id, String uk, String key) {
        // Appends without checking for an existing id/uk pair. When a pair is added twice,
        // findPrivateKey returns the earlier key.
        List<ShareKeyEntry> keyArray = loadPrivateKeys();
        keyArray.add(new ShareKeyEntry(id, uk, key));
        savePrivateKeys(keyArray);
    }

    private void savePrivateKeys(List<ShareKeyEntry> keys) {
        // A null or empty list is saved as "", which loadPrivateKeys reads back as no keys.
        String keyJson = "";
        if (keys != null && keys.size() != 0) {
            JSONArray array = new JSONArray();
            for (ShareKeyEntry entry : keys) {
                array.put(entry.toJson());
            }
            keyJson = array.toString();
        }
        preferences.edit().putString("cached_private_key_array", keyJson).apply();
    }

    private List<ShareKeyEntry> loadPrivateKeys() {
        List<ShareKeyEntry> keyArray = new ArrayList<>();
        String keyJson = preferences.getString("cached_private_key_array", "");
        if (!keyJson.equals("")) {
            try {
                JSONArray array = new JSONArray(keyJson);
                if (array.length() != 0) {
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            // An entry missing id, uk or key throws in the JSON constructor and is
                            // skipped on its own. An unparsable array yields an empty list.
                            ShareKeyEntry entry = new ShareKeyEntry(array.getJSONObject(i));
                            keyArray.add(entry);
                        } catch (Exception ignored) {
                        }
                    }
                }
            } catch (JSONException ignored) {
            }
        }
        return keyArray;
    }

    /////////////////////////////////////////////////////////////////////////
    /// 分享相关的设置
    public boolean isLaunchShareMain() {
        return preferences.getBoolean("launch_share_main", true);
    }

    public void setLaunchShareMain(boolean launchMain) {
        preferences.edit().putBoolean("launch_share_main", launchMain).apply();
    }

    public boolean isLaunchWhenError() {
        return preferences.getBoolean("launch_when_error", true);
    }

    public void setLaunchWhenError(boolean launchWhenError) {
        preferences.edit().putBoolean("launch_when_error", launchWhenError).apply();
    }

    public void setRenameFilter(RenameFilter filter) {
        // A null filter is stored as "". getRenameFilter passes whatever is stored, "" included,
        // straight to RenameFilter.decode.
        preferences.edit().putString("rename_filter", filter == null ? "" : filter.encode()).apply();
    }

    public RenameFilter getRenameFilter() {
        String filterJson = preferences.getString("rename_filter", "");
        return RenameFilter.decode(filterJson);
    }

    public int getActionWhileInvalidShare() {
        // The default 1 indexes invalidShareActionNames, selecting its second option.
        return preferences.getInt("action_while_invalid_share", 1);
    }

    public void setActionWhileInvalidShare(int action) {
        preferences.edit().putInt("action_while_invalid_share", action).apply();
    }

    /////////////////////////////////////////////////////////////////////////
    /// 用于动态页面
    public boolean isDisplaySubscribeEnabled() {
        return preferences.getBoolean("display_subscribe_enable", true);
    }

    public void setDisplaySubscribeEnabled(boolean enabled) {
        preferences.edit().putBoolean("display_subscribe_enable", enabled).apply();
    }

    public boolean isDisplaySubscribeFollowEnabled() {
        return preferences.getBoolean("display_subscribe_follow_enable", true);
    }

    public void setDisplaySubscribeFollowEnabled(boolean enabled) {
        preferences.edit().putBoolean("display_subscribe_follow_enable", enabled).apply();
    }

    public boolean isDisplayGroupEnabled() {
        return preferences.getBoolean("display_group_enable", true);
    }

    public void setDisplayGroupEnabled(boolean enabled) {
        preferences.edit().putBoolean("display_group_enable", enabled).apply();
    }

    public boolean isDisplayFriendEnabled() {
        return preferences.getBoolean("display_friend_enable", true);
    }

    public void setDisplayFriendEnabled(boolean enabled) {
        preferences.edit().putBoolean("display_friend_enable", enabled).apply();
    }

    public boolean isDisplayOldDynamicEnabled() {
        // Unlike the other display toggles here, which default to true, this one defaults to
        // false.
        return preferences.getBoolean("display_old_dynamic_enable", false);
    }

    public void setDisplayOldDynamicEnabled(boolean enabled) {
        preferences.edit().putBoolean("display_old_dynamic_enable", enabled).apply();
    }

    /////////////////////////////////////////////////////////////////////////
    /// 其他设置项
    public String getLastDensityReportDate() {
        // Kept as an opaque string, "" when never set; this class neither parses nor compares it.
        return preferences.getString("last_density_report_date", "");
    }

    public void setLastDensityReportDate(String lastDensityReportDate) {
        preferences.edit().putString("last_density_report_date", lastDensityReportDate).apply();
    }

    /**
     * One cached private share key, identified by share id plus user key and serialized under the
     * JSON names id, uk and key.
     */
    private static class ShareKeyEntry {
        String shareId, userKey, key;

        ShareKeyEntry(String id, String uk, String key) {
            shareId = id;
            userKey = uk;
            this.key = key;
        }

        ShareKeyEntry(JSONObject json) throws JSONException {
            // getString throws when any of the three names is missing, and loadPrivateKeys relies
            // on that to skip the entry.
            this.shareId = json.getString("id");
            this.userKey = json.getString("uk");
            this.key = json.getString("key");
        }

        JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("id", shareId);
                json.put("uk", userKey);
                json.put("key", key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }
}
