/*
 * Reacts when the ijk player reports the end of playback; the native onCompletion receives the
 * finished IMediaPlayer, and the activity is held here from construction.
 */
package com.pelririo.main.baiduyundownload.video;

import com.ali.fixHelper;

import tv.danmaku.ijk.media.player.IMediaPlayer;

class PlayVideoActivity$4 implements IMediaPlayer.OnCompletionListener {
    final PlayVideoActivity activity;

    static {
        fixHelper.fixfunc(new int[]{5395, 1});
    }

    PlayVideoActivity$4(PlayVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public native void onCompletion(IMediaPlayer mp);
}
