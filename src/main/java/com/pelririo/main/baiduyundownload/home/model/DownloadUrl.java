/*
 * Parses one candidate download link from JSON into its URL, host, scheme flag and "expires" query
 * value. compareTo orders candidates so an ascending sort puts plain-http links before https ones
 * and, within a scheme, hosts not starting with "d" first. getHostUrl rebuilds scheme plus host
 * for display, with a placeholder when no host was found.
 */
package com.pelririo.main.baiduyundownload.home.model;

import com.pelririo.main.baiduyundownload.commen.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ordered by download priority; see compareTo.
 */
public class DownloadUrl implements Comparable<DownloadUrl> {
    String host;
    boolean isHttps = false;
    String expires = "未知";
    String url;

    public DownloadUrl(JSONObject json) throws JSONException {
        if (json == null) {
            throw new JSONException("NullKey");
        }

        url = json.getString("url");
        // Takes the text between "&expires=" and the next "&"; an empty result is replaced by the
        // placeholder.
        expires = StringUtils.substringBetween(url, "&expires=", "&");
        if (expires.equals("")) {
            expires = "未知";
        }
        if (url.startsWith("http://")) {
            host = StringUtils.substringBetween(url, "http://", "/");
            isHttps = false;
        }
        else if (url.startsWith("https://")) {
            host = StringUtils.substringBetween(url, "https://", "/");
            isHttps = true;
        }
        if (host.equals("")) {
            host = "未知";
        }
    }

    public String getHostUrl() {
        if (host == null || host.equals("") || host.equals("未知")) {
            return "未知";
        }
        return (isHttps ? "https://" : "http://") + host;
    }

    public String getUrl() {
        return url;
    }

    public String getExpires() {
        return expires;
    }

    public boolean isQdHost() {
        return host.startsWith("qd");
    }

    /**
     * -1 when only the other URL is https, 1 when only this one is. Otherwise 1 when only this
     * host starts with "d", -1 when only the other one does, else 0.
     */
    @Override
    public int compareTo(DownloadUrl another) {
        // The scheme decides first, so an http link on a "d" host still sorts before any https
        // link.
        if (another.isHttps != isHttps) {
            return isHttps ? 1 : -1;
        }
        boolean onDHost = host.startsWith("d");
        if (onDHost == another.host.startsWith("d")) {
            return 0;
        }

        return onDHost ? 1 : -1;
    }
}
