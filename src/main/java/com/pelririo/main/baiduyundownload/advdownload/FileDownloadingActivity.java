/*
 * Builds the intents that open a download screen for one cloud file, and defines the listener,
 * callback and Runnable types that screen uses. launch packs the file as its string form plus an
 * auto-open flag. The activity's lifecycle, click and helper methods are native. FileListCallback
 * receives load results from ResultDispatcher. FileListUpdater and ErrorUpdater each carry a list
 * or a message together with that callback as a Runnable. Each helper keeps a back-reference to
 * the activity, directly or through the callback.
 */
package com.pelririo.main.baiduyundownload.advdownload;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ali.fixHelper;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;
import com.pelririo.main.baiduyundownload.home.utils.ResultDispatcher;

import java.util.List;

public class FileDownloadingActivity extends BaseActivity {

    /**
     * The file travels as info.toString() under the key "bdfile" and the flag under "open", so the
     * reading side must parse that string form back; a null info throws before the intent is
     * returned.
     */
    public static Intent launch(Context context, CloudFile info, boolean autoOpen) {
        Intent intent = new Intent(context, FileDownloadingActivity.class);
        intent.putExtra("bdfile", info.toString());
        intent.putExtra("open", autoOpen);
        return intent;
    }

    /**
     * Same as the three-argument form with autoOpen set to false, so the screen does not open the
     * file on its own.
     */
    public static Intent launch(Context context, CloudFile info) {
        return launch(context, info, false);
    }

    private ProgressBar progressBar;
    private TextView nameView;
    private TextView sizeView;
    private TextView statusView;
    private CloudFile fileInfo;

    boolean autoOpen = false;

    static {
        // Runs once when the class is first initialized, before any of the native members below
        // are reached.
        fixHelper.fixfunc(new int[]{2770, 2771, 2772, 2773, 2774, 2775});
    }

    public native void onClick(View v);
    private native void c();
    private native void d();
    @Override
    public native void onBackPressed();
    @Override
    public native void finish();
    @Override
    protected native void onCreate(@Nullable Bundle savedInstanceState);

    /**
     * Keeps the activity so that a dialog button press can act on the activity's state.
     */
    private static class CancelClickListener implements DialogInterface.OnClickListener {

        final FileDownloadingActivity activity;

        static {
            fixHelper.fixfunc(new int[]{2909, 1});
        }

        @Override
        public native void onClick(DialogInterface dialog, int which);

        CancelClickListener(FileDownloadingActivity activity) {
            this.activity = activity;
        }
    }
    /**
     * Keeps the activity in a final field. The list overload takes CloudFile entries.
     */
    private static class FileListCallback implements ResultDispatcher.LoadCallback {

        final FileDownloadingActivity activity;

        static {
            fixHelper.fixfunc(new int[]{2937, 2938, 2939});
        }

        @Override
        public native void a(Object tag);

        @Override
        public native void a(String error);

        public native void a(List<CloudFile> list);

        FileListCallback(FileDownloadingActivity activity) {
            this.activity = activity;
        }
    }
    /**
     * Bundles a raw List with the callback so the list can be delivered later by whatever thread
     * runs this Runnable.
     */
    private static class FileListUpdater implements Runnable {

        final FileListCallback callback;
        final List items;

        static {
            fixHelper.fixfunc(new int[]{4662, 1});
        }

        @Override
        public native void run();

        FileListUpdater(FileListCallback callback, List items) {
            this.callback = callback;
            this.items = items;
        }
    }
    /**
     * Counterpart of FileListUpdater for failures: it carries the error text instead of a list,
     * paired with the same callback type.
     */
    private static class ErrorUpdater implements Runnable {

        final FileListCallback callback;
        final String message;

        static {
            fixHelper.fixfunc(new int[]{4656, 1});
        }

        @Override
        public native void run();

        ErrorUpdater(FileListCallback callback, String message) {
            this.callback = callback;
            this.message = message;
        }
    }
}
