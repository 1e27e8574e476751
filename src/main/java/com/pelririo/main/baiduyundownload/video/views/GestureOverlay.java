package com.pelririo.main.baiduyundownload.video.views;

/**
 * The gestures over the video player; PlayVideoActivity (hidden bodies) listens to it.
 */
public class GestureOverlay {

    public interface PlaybackCallback {
        void onPlaybackEvent();
    }
}
