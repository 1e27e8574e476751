/*
 * Logging helpers that take a tag and text and discard both, so calls through them write no log
 * output.
 */
package com.pelririo.main.baiduyundownload.commen;

public class LogUtil {
    public static void logVerbose(String tag, String content){
    }

    public static void logDebug(String tag, String content){
    }

    public static void logWarning(String tag, String content){
    }
}
