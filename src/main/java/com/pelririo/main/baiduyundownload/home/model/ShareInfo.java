/*
 * Holds the identifiers of one share (user key, share id, short code and password) and builds its
 * link from them when no full url was given.
 */
package com.pelririo.main.baiduyundownload.home.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareInfo {
    String uk;
    String shareId;
    String url;
    String password;
    String surl;

    public String getUk() {
        // These getters return empty text instead of null; getSurl does not.
        return uk == null ? "" : uk;
    }

    public String getShareId() {
        return shareId == null ? "" : shareId;
    }

    public String getPassword() {
        return password == null ? "" : password;
    }

    public boolean hasPassword() {
        // An empty password counts as no password.
        return password != null && !password.equals("");
    }

    public String getLink() {
        // A given url takes precedence; otherwise the link is built from the ids.
        if (!TextUtils.isEmpty(url)) {
            return url;
        }

        return buildLink(shareId, uk, surl);
    }

    public static String buildLink(String shareId, String uk, String surl) {
        // With a short code the short-link form is used; without one, a query link carrying uk and
        // shareid.
        if (TextUtils.isEmpty(surl)) {
            return "https://pan.baidu.com/wap/link?&uk=" + uk + "&shareid=" + shareId;
        } else {
            return "https://pan.baidu.com/s/" + surl;
        }
    }

    public ShareInfo(String url, JSONObject data) throws JSONException {
        this.url = url;
        this.uk = data.getString("uk");
        this.shareId = data.getString("shareid");
        // Rejects missing ids, including the literal text null, so an instance built from JSON
        // always has both.
        if (uk == null || uk.equals("") || uk.equals("null") || shareId == null || shareId.equals("") || shareId.equals("null")) {
            throw new JSONException("网络解析异常");
        }
    }

    /**
     * This constructor does no checks, so any argument may be null or empty.
     */
    public ShareInfo(String shareId, String uk, String surl, String pass) {
        this.shareId = shareId;
        this.uk = uk;
        this.password = pass;
        this.surl = surl;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSurl() {
        return surl;
    }
}
