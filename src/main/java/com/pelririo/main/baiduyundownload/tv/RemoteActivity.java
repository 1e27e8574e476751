/*
 * Screen for sending remote-control keys. RemoterView reports key taps through KeyClickListener,
 * which holds this activity. Bind results arrive through BindResultCallback. DialogClickListener
 * holds that callback rather than the activity, and reaches the activity through the callback's
 * field. bindCode holds the code string this screen works with. The lifecycle, menu and key
 * methods are native.
 */
package com.pelririo.main.baiduyundownload.tv;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.ali.fixHelper;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.tv.view.RemoterView;

public class RemoteActivity extends BaseActivity {

    RemoterView remoterView;
    String bindCode;

    @Override
    public native boolean onCreateOptionsMenu(Menu menu);

    @Override
    public native boolean onOptionsItemSelected(MenuItem item);

    @Override
    protected native void onCreate(@Nullable Bundle savedInstanceState);

    public native void onClick(View v);

    /**
     * b takes an integer key code, the same kind of value RemoterView passes to its listener.
     */
    private native void c();
    private native void b(int keycode);
    private native void d();

    /**
     * Adapts RemoterView.OnKeyClickListener to this activity; the keyCode it gets comes straight
     * from the view.
     */
    private static class KeyClickListener implements RemoterView.OnKeyClickListener {

        final RemoteActivity activity;

        static {
            fixHelper.fixfunc(new int[]{3325, 1});
        }

        @Override
        public native void a(int keyCode);

        KeyClickListener(RemoteActivity activity) {
            this.activity = activity;
        }
    }
    /**
     * Implements both result overloads: a() with no data, and a(int, String) with a numeric code
     * and a message.
     */
    private static class BindResultCallback implements TvRemoteClient.ResultCallback {

        final RemoteActivity activity;

        static {
            fixHelper.fixfunc(new int[]{3304, 3305});
        }

        @Override
        public native void a();

        @Override
        public native void a(int code, String msg);

        BindResultCallback(RemoteActivity activity) {
            this.activity = activity;
        }
    }
    /**
     * Wraps the bind callback instead of the activity, so a dialog answer is handled in the
     * context of that bind result.
     */
    private static class DialogClickListener implements DialogInterface.OnClickListener {

        final BindResultCallback callback;

        static {
            fixHelper.fixfunc(new int[]{2284, 1});
        }

        @Override
        public native void onClick(DialogInterface dialog, int which);

        DialogClickListener(BindResultCallback callback) {
            this.callback = callback;
        }
    }

    static {
        // Runs once when the class is first initialized.
        fixHelper.fixfunc(new int[]{6133, 6134, 6135, 6136, 6137, 6138, 6139});
    }
}
