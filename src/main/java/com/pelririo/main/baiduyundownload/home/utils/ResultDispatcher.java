package com.pelririo.main.baiduyundownload.home.utils;

/**
 * Callbacks of the screens whose bodies are hidden (FileDownloadingActivity, PlayVideoActivity);
 * each implements the overloads it uses.
 */
public class ResultDispatcher {

    public interface LoadCallback {
        default void a(Object tag) {
        }

        default void a(String error) {
        }

        default void onResult(Object result) {
        }

        default void onResult(String result) {
        }
    }
}
