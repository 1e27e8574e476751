/*
 * Runnable owned by the update thread PlayVideoActivity$9; it holds no activity of its own and
 * reaches it only by way of updateThread.activity.
 */
package com.pelririo.main.baiduyundownload.video;

import com.ali.fixHelper;

class PlayVideoActivity$9$1 implements Runnable {
    final PlayVideoActivity$9 updateThread;

    static {
        fixHelper.fixfunc(new int[]{3583, 1});
    }

    PlayVideoActivity$9$1(PlayVideoActivity$9 updateThread) {
        this.updateThread = updateThread;
    }

    @Override
    public native void run();
}
