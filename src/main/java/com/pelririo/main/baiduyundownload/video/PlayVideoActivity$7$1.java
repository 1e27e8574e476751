/*
 * Dialog click handler owned by the error listener PlayVideoActivity$7; it keeps that listener
 * rather than the activity, and the activity is reachable as errorListener.activity.
 */
package com.pelririo.main.baiduyundownload.video;

import android.content.DialogInterface;

import com.ali.fixHelper;

class PlayVideoActivity$7$1 implements DialogInterface.OnClickListener {
    final PlayVideoActivity$7 errorListener;

    static {
        fixHelper.fixfunc(new int[]{2600, 1});
    }

    PlayVideoActivity$7$1(PlayVideoActivity$7 errorListener) {
        this.errorListener = errorListener;
    }

    @Override
    public native void onClick(DialogInterface dialog, int which);
}
