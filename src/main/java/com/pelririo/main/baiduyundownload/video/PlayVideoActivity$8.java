/*
 * Receives player info events as what and extra codes; onInfo is native, and its boolean result
 * tells the player whether the event was handled.
 */
package com.pelririo.main.baiduyundownload.video;

import com.ali.fixHelper;

import tv.danmaku.ijk.media.player.IMediaPlayer;

class PlayVideoActivity$8 implements IMediaPlayer.OnInfoListener {
    final PlayVideoActivity activity;

    static {
        fixHelper.fixfunc(new int[]{5611, 1});
    }

    PlayVideoActivity$8(PlayVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public native boolean onInfo(IMediaPlayer mp, int what, int extra);
}
