package com.pelririo.main.baiduyundownload.video.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The video player's view in PlayVideoActivity, whose bodies are hidden; the player library is not
 * available, so it shows nothing.
 */
public class IjkVideoView extends FrameLayout {

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
