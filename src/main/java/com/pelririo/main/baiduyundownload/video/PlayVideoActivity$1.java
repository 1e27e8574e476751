/*
 * Receives events from GestureOverlay through its PlaybackCallback interface; the only state it
 * carries is the PlayVideoActivity passed to its constructor, and its no-argument onPlaybackEvent
 * is native.
 */
package com.pelririo.main.baiduyundownload.video;

import com.ali.fixHelper;
import com.pelririo.main.baiduyundownload.video.views.GestureOverlay;

class PlayVideoActivity$1 implements GestureOverlay.PlaybackCallback {
    final PlayVideoActivity activity;

    static {
        fixHelper.fixfunc(new int[]{5422, 1});
    }

    PlayVideoActivity$1(PlayVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public native void onPlaybackEvent();
}
