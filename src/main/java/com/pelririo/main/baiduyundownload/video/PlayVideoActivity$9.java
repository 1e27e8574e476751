/*
 * Thread subclass holding the activity; its run is native, and as with any Thread nothing runs
 * until start() is called.
 */
package com.pelririo.main.baiduyundownload.video;

import com.ali.fixHelper;

class PlayVideoActivity$9 extends Thread {
    final PlayVideoActivity activity;

    static {
        fixHelper.fixfunc(new int[]{5597, 1});
    }

    PlayVideoActivity$9(PlayVideoActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public native void run();
}
