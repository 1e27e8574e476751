package com.pelririo.main.baiduyundownload.home.model;

import com.pelririo.main.baiduyundownload.commen.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * enabled is neither read from JSON nor written by toJson, so it is false after reloading.
 */
public class UserAccount {

    private String username;
    private String bdstoken;
    private String cookie;
    private String baiduCookie;
    private String avatar;
    private String uk; // 百度网盘的私有值
    private boolean enabled = false;
    private long totalSpace = 0;
    private long usedSpace = 0;
    private String savePath;

    public String getSavePath() {
        // null or empty means root.
        if (savePath == null || savePath.equals("")) {
            return "/";
        }
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    /**
     * Null arguments become "". savePath stays null until set, and getSavePath reports "/".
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
     * username, bdstoken, cookie and avatar are required. The other keys fall back to defaults.
     */
    public UserAccount(JSONObject jObj) throws JSONException {
        username = jObj.getString("username");
        bdstoken = jObj.getString("bdstoken");
        cookie = jObj.getString("cookie");
        baiduCookie = jObj.optString("cookie_baidu", "");
        avatar = jObj.getString("avatar");
        totalSpace = jObj.optLong("total", 0L);
        usedSpace = jObj.optLong("used", 0L);
        savePath = jObj.optString("save_path", "/");
        uk = jObj.optString("uk", "");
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
     * Writes the keys the JSON constructor reads. A null value leaves its key out, so a null
     * savePath reads back as "/". The result carries the cookies and token, and toString does too.
     */
    public JSONObject toJson() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("username", username);
            jObj.put("bdstoken", bdstoken);
            jObj.put("uk", uk);
            jObj.put("cookie", cookie);
            jObj.put("cookie_baidu", baiduCookie);
            jObj.put("avatar", avatar);
            jObj.put("total", totalSpace);
            jObj.put("used", usedSpace);
            jObj.put("save_path", savePath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObj;
    }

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
