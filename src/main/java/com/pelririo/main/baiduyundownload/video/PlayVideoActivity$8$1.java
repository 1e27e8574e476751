/*
 * Dialog click handler owned by the info listener PlayVideoActivity$8; it stores that listener,
 * and the playing activity can be reached through that listener's activity field.
 */
package com.pelririo.main.baiduyundownload.video;

import android.content.DialogInterface;

import com.ali.fixHelper;

class PlayVideoActivity$8$1 implements DialogInterface.OnClickListener {
    final PlayVideoActivity$8 infoListener;

    static {
        fixHelper.fixfunc(new int[]{6246, 1});
    }

    PlayVideoActivity$8$1(PlayVideoActivity$8 infoListener) {
        this.infoListener = infoListener;
    }

    @Override
    public native void onClick(DialogInterface dialog, int which);
}
