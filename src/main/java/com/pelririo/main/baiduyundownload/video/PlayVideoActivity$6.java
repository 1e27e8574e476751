/*
 * Receives buffering progress from the ijk player; percent is the share of the stream buffered so
 * far, from 0 to 100, and onBufferingUpdate itself is native.
 */
package com.pelririo.main.baiduyundownload.video;

import com.ali.fixHelper;

import tv.danmaku.ijk.media.player.IMediaPlayer;

class PlayVideoActivity$6 implements IMediaPlayer.OnBufferingUpdateListener {
    final PlayVideoActivity activity;

    static {
        fixHelper.fixfunc(new int[]{5561, 1});
    }

    PlayVideoActivity$6(PlayVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public native void onBufferingUpdate(IMediaPlayer mp, int percent);
}
