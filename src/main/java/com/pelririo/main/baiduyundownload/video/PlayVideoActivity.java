/*
 * Plays a CloudFile through an IjkVideoView. launch builds the Intent that opens the activity,
 * while the lifecycle callbacks, click and touch handling, player setup and release, and the
 * volume, brightness and control-bar helpers are all native. The listener classes of this package
 * each hold a PlayVideoActivity reference. The static access methods below let outside code read
 * or set private views and shared flags such as seeking, locked and controlsVisible, or call the
 * private helpers.
 */
package com.pelririo.main.baiduyundownload.video;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ali.fixHelper;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;
import com.pelririo.main.baiduyundownload.video.views.IjkVideoView;

/**
 * 视频播放页
 */
public class PlayVideoActivity extends BaseActivity {
    private ImageView topBarLeft;
    private View topBar;
    private View bottomBar;
    private AppCompatSeekBar seekBar;
    private CloudFile videoItem;
    private ProgressDialog progressDialog;
    /**
     * Readable outside only through access$3700; no accessor sets it, so only code inside this
     * class body can change it.
     */
    private long lastPosition;
    private ImageView lockButton;
    private TextView speedView;
    private TextView percentView;
    private int maxVolume;
    private DisplayMetrics displayMetrics;
    private AudioManager audioManager;
    /**
     * Package-private, unlike its neighbours, so classes in this package reach it without an
     * accessor.
     */
    GestureDetector gestureDetector;
    private IjkVideoView videoView;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView timeView;
    /**
     * Starts at 1.0; outside code can only read it, through access$3300, since no accessor changes
     * it.
     */
    private float playbackSpeed = 1.0F;
    private boolean seeking = false;
    private long lastTapTime = 0L;
    private int seekTarget = 0;
    /**
     * Built with each activity instance; a BroadcastReceiver gets no broadcasts until it is
     * registered with an intent filter.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        static {
            fixHelper.fixfunc(new int[]{23, 1});
        }

        @Override
        public native void onReceive(Context context, Intent intent);
    };
    private boolean controlsVisible = true;
    private boolean locked = false;
    private boolean touchHandled = false;
    /**
     * Starts at -1, as brightness below does; neither field has an accessor, so only code inside
     * this class body uses them.
     */
    private int pendingSeek = -1;
    private float brightness = -1.0F;
    /**
     * Handler() binds to the Looper of the thread that constructs it. Field initializers run while
     * the activity is built on the main thread, so handleMessage runs on the UI thread, where
     * views may be changed.
     */
    private Handler handler = new Handler() {
        static {
            fixHelper.fixfunc(new int[]{5378, 1});
        }

        @Override
        public native void handleMessage(Message msg);
    };

    // 本地方法的实现由 fixHelper 在类加载时注册
    static {
        fixHelper.fixfunc(new int[]{5169, 5170, 5171, 5172, 5173, 5174, 5175, 5176, 5177, 5178, 5179, 5180, 5181, 5182,
                5183});
    }

    /**
     * Setter-style accessors assign the private field and return that same value, so a call can
     * stand where an assignment expression would; for example, access$2000(a, 5) leaves seekTarget
     * at 5 and yields 5.
     */
    static int access$2000(PlayVideoActivity activity, int value) {
        activity.seekTarget = value;
        return value;
    }

    static ProgressDialog access$2100(PlayVideoActivity activity, ProgressDialog dialog) {
        activity.progressDialog = dialog;
        return dialog;
    }

    /**
     * Getter-style accessors hand back the field's object itself, so changes made through the
     * result affect the activity's own view or dialog.
     */
    static IjkVideoView access$2200(PlayVideoActivity activity) {
        return activity.videoView;
    }

    /**
     * Passes delta unchanged to the private native helper, so outside code can trigger it.
     */
    static void access$2300(PlayVideoActivity activity, float delta) {
        activity.adjustVolume(delta);
    }

    static boolean access$2400(PlayVideoActivity activity, boolean value) {
        activity.seeking = value;
        return value;
    }

    static AppCompatSeekBar access$2500(PlayVideoActivity activity) {
        return activity.seekBar;
    }

    static void access$2600(PlayVideoActivity activity, float delta) {
        activity.adjustBrightness(delta);
    }

    static boolean access$2700(PlayVideoActivity activity, boolean value) {
        activity.locked = value;
        return value;
    }

    static boolean access$2800(PlayVideoActivity activity) {
        return activity.locked;
    }

    /**
     * touchHandled has this setter but no getter, so outside code can set the flag but never read
     * it.
     */
    static boolean access$2900(PlayVideoActivity activity, boolean value) {
        activity.touchHandled = value;
        return value;
    }

    static void access$3000(PlayVideoActivity activity, boolean visible) {
        activity.setControlsVisible(visible);
    }

    static boolean access$3100(PlayVideoActivity activity) {
        return activity.controlsVisible;
    }

    static ProgressDialog access$3200(PlayVideoActivity activity) {
        return activity.progressDialog;
    }

    static float access$3300(PlayVideoActivity activity) {
        return activity.playbackSpeed;
    }

    static boolean access$3400(PlayVideoActivity activity) {
        return activity.seeking;
    }

    static void access$3500(PlayVideoActivity activity) {
        activity.hideControls();
    }

    static TextView access$3600(PlayVideoActivity activity) {
        return activity.currentTimeView;
    }

    static long access$3700(PlayVideoActivity activity) {
        return activity.lastPosition;
    }

    static int access$3800(PlayVideoActivity activity) {
        return activity.seekTarget;
    }

    static TextView access$3900(PlayVideoActivity activity) {
        return activity.totalTimeView;
    }

    static DisplayMetrics access$4000(PlayVideoActivity activity) {
        return activity.displayMetrics;
    }

    static TextView access$4100(PlayVideoActivity activity) {
        return activity.percentView;
    }

    /**
     * Only builds the Intent; the caller still has to start it. The file travels as its toString
     * form under the key "file", and a null videoItem throws NullPointerException here.
     */
    public static Intent launch(Context context, CloudFile videoItem) {
        Intent intent = new Intent(context, PlayVideoActivity.class);
        intent.putExtra("file", videoItem.toString());
        return intent;
    }

    private native void adjustVolume(float delta);

    private native void adjustBrightness(float delta);

    private native void setControlsVisible(boolean visible);

    private native void hideControls();

    private native void initPlayer();

    private native void releasePlayer();

    protected native void initViews();

    public native void onClick(View v);

    @Override
    protected native void onCreate(Bundle savedInstanceState);

    @Override
    protected native void onDestroy();

    @Override
    public native boolean onOptionsItemSelected(MenuItem item);

    @Override
    protected native void onPause();

    @Override
    protected native void onResume();

    @Override
    protected native void onStop();

    /**
     * Activity.onTouchEvent receives only the touches that no view in the window consumed.
     */
    @Override
    public native boolean onTouchEvent(MotionEvent event);

    /**
     * Being an inner class, each instance is tied to an activity. Inherited methods it does not
     * override return false, and onSingleTapConfirmed fires only once a tap is known not to be the
     * first of a double tap.
     */
    private class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
        static {
            fixHelper.fixfunc(new int[]{5829, 5830, 5831});
        }

        @Override
        public native boolean onDoubleTap(MotionEvent e);

        @Override
        public native boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

        @Override
        public native boolean onSingleTapConfirmed(MotionEvent e);
    }
}
