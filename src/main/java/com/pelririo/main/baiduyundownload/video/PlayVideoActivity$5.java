/*
 * Listens to the activity's seek bar. onStartTrackingTouch and onStopTrackingTouch bracket a user
 * drag, and onProgressChanged fires between them, and also on programmatic changes, when fromUser
 * is false.
 */
package com.pelririo.main.baiduyundownload.video;

import android.widget.SeekBar;

import com.ali.fixHelper;

class PlayVideoActivity$5 implements SeekBar.OnSeekBarChangeListener {
    final PlayVideoActivity activity;

    static {
        fixHelper.fixfunc(new int[]{5388, 5389, 5390});
    }

    PlayVideoActivity$5(PlayVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public native void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);

    @Override
    public native void onStartTrackingTouch(SeekBar seekBar);

    @Override
    public native void onStopTrackingTouch(SeekBar seekBar);
}
