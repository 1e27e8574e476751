/*
 * Receives load results through ResultDispatcher.LoadCallback. The interface side has two onResult
 * overloads, one taking an Object and one taking a String, and onTextResult is a further native
 * method that carries no @Override.
 */
package com.pelririo.main.baiduyundownload.video;

import com.ali.fixHelper;
import com.pelririo.main.baiduyundownload.home.utils.ResultDispatcher;

import java.util.HashMap;

class PlayVideoActivity$2 implements ResultDispatcher.LoadCallback {
    final PlayVideoActivity activity;
    /**
     * Stores the caller's map reference as given, so changes made through either reference are
     * seen through the other.
     */
    final HashMap map;

    static {
        fixHelper.fixfunc(new int[]{5382, 5383, 5384});
    }

    PlayVideoActivity$2(PlayVideoActivity activity, HashMap map) {
        this.activity = activity;
        this.map = map;
    }

    @Override
    public native void onResult(Object result);

    @Override
    public native void onResult(String result);

    public native void onTextResult(String result);
}
