/*
 * Handles player errors reported as what and extra codes; under the IMediaPlayer contract a true
 * return marks the error handled, while false lets completion handling follow.
 */
package com.pelririo.main.baiduyundownload.video;

import com.ali.fixHelper;

import tv.danmaku.ijk.media.player.IMediaPlayer;

class PlayVideoActivity$7 implements IMediaPlayer.OnErrorListener {
    final PlayVideoActivity activity;

    static {
        fixHelper.fixfunc(new int[]{5543, 1});
    }

    PlayVideoActivity$7(PlayVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public native boolean onError(IMediaPlayer mp, int what, int extra);
}
