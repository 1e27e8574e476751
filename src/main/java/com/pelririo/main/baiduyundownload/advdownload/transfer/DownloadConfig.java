/*
 * Holds per-download settings, reads them from a JSON string and writes them back as JSON with
 * only non-default values, so the same string round-trips. Missing keys keep their field defaults,
 * and a string that is not valid JSON leaves every setting at its default. The user agent is
 * normalized both when parsed and on every read, since setUserAgent stores the value as given.
 */
package com.pelririo.main.baiduyundownload.advdownload.transfer;

import com.pelririo.main.baiduyundownload.commen.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * downloading config ,used by all threads
 */
public class DownloadConfig {
    public static final String defaultUserAgent = HttpRequest.DEFAULT_USER_AGENT;
    private int maxTaskNum = 1;
    private int cacheSizePerThread = 1024;
    private int allowErrorCount = 5;
    private int waitWhileError = 200;
    private int threadNumPerServer = 1;
    private boolean withCookie = true;
    private boolean withReferer = true;
    private boolean vibrate = true;
    private String userAgent = defaultUserAgent;

    public DownloadConfig(final String configString) {
        if (configString != null && !configString.equals("")) {
            try {
                JSONObject json = new JSONObject(configString);
                // optInt and optBoolean fall back to the current field value when a key is missing
                // or not convertible.
                maxTaskNum = json.optInt("max_task_num", maxTaskNum);
                cacheSizePerThread = json.optInt("cache_size_per_thread", cacheSizePerThread);
                allowErrorCount = json.optInt("allow_error_count", allowErrorCount);
                waitWhileError = json.optInt("wait_while_error", waitWhileError);
                threadNumPerServer = json.optInt("thread_num_per_server", threadNumPerServer);
                withCookie = json.optBoolean("with_cookie", withCookie);
                withReferer = json.optBoolean("with_referer", withReferer);
                vibrate = json.optBoolean("vibrate", vibrate);
                userAgent = normalizeUserAgent(json.optString("user_agent", userAgent));
            } catch (JSONException e) {
                // ignore
            }
        }
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public int getMaxTaskNum() {
        return maxTaskNum;
    }

    public void setMaxTaskNum(int maxTaskNum) {
        this.maxTaskNum = maxTaskNum;
    }

    public boolean isWithReferer() {
        return withReferer;
    }

    public void setWithReferer(boolean withReferer) {
        this.withReferer = withReferer;
    }

    public String getUserAgent() {
        return normalizeUserAgent(userAgent);
    }

    private static String normalizeUserAgent(String value) {
        // Rejects any value whose encoded byte length differs from its character count, that is,
        // any character needing more than one byte in the default charset, such as non-ASCII text
        // under UTF-8.
        if (value == null || value.equals("") || value.getBytes().length != value.length())
            return defaultUserAgent;

        // Line breaks are stripped so the value stays one header line: "  Foo\r\n" becomes "Foo",
        // and a value of only whitespace and breaks falls back to the default.
        value = value.replace("\r\n", "")
                .replace("\r", "")
                .replace("\n", "")
                .trim();
        return value.equals("") ? defaultUserAgent : value;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public boolean isWithCookie() {
        return withCookie;
    }

    /**
     * Compares the normalized value, so a stored agent that normalizes to the default does not
     * count as custom.
     */
    public boolean hasCustomUserAgent() {
        return !getUserAgent().equals(defaultUserAgent);
    }

    public void setWithCookie(boolean withCookie) {
        this.withCookie = withCookie;
    }

    public void setCacheSizePerThread(int cacheSizePerThread) {
        this.cacheSizePerThread = cacheSizePerThread;
    }

    public void setThreadNumPerServer(int threadNumPerServer) {
        this.threadNumPerServer = threadNumPerServer;
    }

    public int getCacheSizePerThread() {
        return cacheSizePerThread;
    }

    public int getAllowErrorCount() {
        return allowErrorCount;
    }

    public int getThreadNumPerServer() {
        return threadNumPerServer;
    }

    /**
     * Each key is written only when it differs from its field default; the constants here repeat
     * those defaults and must change with them.
     */
    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            if (maxTaskNum != 1)
                json.put("max_task_num", maxTaskNum);
            if (cacheSizePerThread != 1024)
                json.put("cache_size_per_thread", cacheSizePerThread);
            if (allowErrorCount != 5)
                json.put("allow_error_count", allowErrorCount);
            if (waitWhileError != 200)
                json.put("wait_while_error", waitWhileError);
            if (threadNumPerServer != 1)
                json.put("thread_num_per_server", threadNumPerServer);
            if (!withCookie)
                json.put("with_cookie", false);
            if (!withReferer)
                json.put("with_referer", false);
            if (!vibrate)
                json.put("vibrate", false);
            // Compares the raw stored value, unlike hasCustomUserAgent.
            if (!userAgent.equals(defaultUserAgent))
                json.put("user_agent", userAgent);
        } catch (JSONException e) {
            // ignore
        }
        return json;
    }

    @Override
    public String toString() {
        return this.toJson().toString();
    }
}
