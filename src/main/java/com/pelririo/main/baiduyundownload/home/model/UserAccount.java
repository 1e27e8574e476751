/*
 * Holds one signed-in account: name, token, two cookies, avatar, uk, storage usage and save path.
 * It is built either from separate values or from the JSON that toJson produces. toJson and the
 * JSON constructor use the same keys, so an account round-trips through JSON except for the
 * enabled flag, which is neither written nor read and starts false. The cookie, uk and save path
 * getters return an empty string or "/" in place of null.
 */
package com.pelririo.main.baiduyundownload.home.model;

import com.pelririo.main.baiduyundownload.commen.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAccount {

    private String username;
    private String bdstoken;
    private String cookie;
    private String baiduCookie;
    private String avatar;
    private String uk; // 百度网盘的私有值
    /**
     * Kept in memory only; toJson does not write it, and both constructors leave it false.
     */
    private boolean enabled = false;
    private long totalSpace = 0;
    private long usedSpace = 0;
    /**
     * Null or empty reads as the root "/" through getSavePath.
     */
    private String savePath;

    public String getSavePath() {
        if (savePath == null || savePath.equals("")) {
            return "/";
        }
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    /**
     * Nulls become empty strings; the space counters start at 0 and savePath stays null, so
     * getSavePath returns "/".
     */
    public UserAccount(String username, String bdstoken, String cookie, String baiduCookie, String avatar, String uk) {
        this.username = username == null ? "" : username;
        this.bdstoken = bdstoken == null ? "" : bdstoken;
        this.cookie = cookie == null ? "" : cookie;
        this.avatar = avatar == null ? "" : avatar;
        this.uk = uk == null ? "" : uk;
        this.baiduCookie = baiduCookie == null ? "" : baiduCookie;
        // 不记录cookie和token
        LogUtil.logDebug("BaiduUser", this.username);
    }

    /**
     * username, bdstoken, cookie and avatar are required and throw JSONException if absent;
     * cookie_baidu and uk default to empty, total and used to 0, save_path to "/".
     */
    public UserAccount(JSONObject json) throws JSONException {
        username = json.getString("username");
        bdstoken = json.getString("bdstoken");
        cookie = json.getString("cookie");
        baiduCookie = json.optString("cookie_baidu", "");
        avatar = json.getString("avatar");
        totalSpace = json.optLong("total", 0L);
        usedSpace = json.optLong("used", 0L);
        savePath = json.optString("save_path", "/");
        uk = json.optString("uk", "");
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getUsedSpace() {
        return usedSpace;
    }

    public void setUsedSpace(long usedSpace) {
        this.usedSpace = usedSpace;
    }

    public long getTotalSpace() {
        return totalSpace;
    }

    public void setTotalSpace(long totalSpace) {
        this.totalSpace = totalSpace;
    }

    public String getUsername() {
        return username;
    }

    public String getBdstoken() {
        return bdstoken;
    }

    public String getCookie() {
        return cookie == null ? "" : cookie;
    }

    public String getBaiduCookie() {
        return baiduCookie == null ? "" : baiduCookie;
    }

    public String getAvatar() {
        return avatar;
    }

    /**
     * Keys match the JSON constructor; a JSONException is only printed, so a partly filled object
     * can be returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("username", username);
            json.put("bdstoken", bdstoken);
            json.put("uk", uk);
            json.put("cookie", cookie);
            json.put("cookie_baidu", baiduCookie);
            json.put("avatar", avatar);
            json.put("total", totalSpace);
            json.put("used", usedSpace);
            json.put("save_path", savePath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Emits the full JSON, including the cookie and token values.
     */
    public String toString() {
        return toJson().toString();
    }

    public void setUk(String uk)
    {
        this.uk = uk;
    }

    public String getUk()
    {
        return uk == null ? "" : uk;
    }
}
