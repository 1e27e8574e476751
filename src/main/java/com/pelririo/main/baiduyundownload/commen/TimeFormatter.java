package com.pelririo.main.baiduyundownload.commen;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Display texts of times. Times are given in seconds since the epoch, as the server sends them.
 */
public class TimeFormatter {

    public static String formatTime(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(seconds * 1000));
    }

    public static String formatDate(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(seconds * 1000));
    }

    /** Today's date, compared once a day. */
    public static String formatCurrentDate() {
        return formatDate(System.currentTimeMillis() / 1000);
    }

    /** How long ago: "刚刚", "5分钟前", "3小时前", else the date. */
    public static String formatElapsed(long seconds) {
        long elapsed = System.currentTimeMillis() / 1000 - seconds;
        if (elapsed < 60) {
            return "刚刚";
        } else if (elapsed < 3600) {
            return elapsed / 60 + "分钟前";
        } else if (elapsed < 24 * 3600) {
            return elapsed / 3600 + "小时前";
        }
        return formatTime(seconds);
    }
}
