/*
 * Shows or hides the soft keyboard for a view. Each request is posted to the view, so it runs on
 * the UI thread after the work already queued there.
 */
package com.pelririo.main.baiduyundownload.commen;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {
    public static void showKeyboard(final Context context, final View view){
        view.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context
                        .INPUT_METHOD_SERVICE);
                // SHOW_FORCED keeps the keyboard open until the user closes it explicitly.
                imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
            }
        });
    }

    public static void hideKeyboard(final Context context, final View view){
        view.post(new Runnable() {
            @Override
            public void run() {
                // Hiding goes through the view's window token, so the view should be attached to a
                // window when the posted task runs.
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context
                        .INPUT_METHOD_SERVICE);
                //隐藏键盘
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
    }
}
