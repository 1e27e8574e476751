/*
 * Handles a button press in a dialog; the native onClick gets the dialog and which, meaning either
 * a button constant or a list index, and the activity is kept from construction.
 */
package com.pelririo.main.baiduyundownload.video;

import android.content.DialogInterface;

import com.ali.fixHelper;

class PlayVideoActivity$11 implements DialogInterface.OnClickListener {
    final PlayVideoActivity activity;

    static {
        fixHelper.fixfunc(new int[]{5, 1});
    }

    PlayVideoActivity$11(PlayVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public native void onClick(DialogInterface dialog, int which);
}
