/*
 * Base for the app's activities. On Lollipop and later it applies the saved theme, except on the
 * splash and guide screens, and colours the navigation bar. On KitKat it makes the status bar
 * translucent. It reports resume and pause to Umeng analytics and makes the toolbar's home button
 * act as back. Static counters shared by all subclasses track created and started instances. When
 * the last started instance stops, one of two exit events is logged, chosen by whether
 * onUserLeaveHint fired within the last second; when the last created instance is destroyed, a
 * back exit is logged.
 */
package com.pelririo.main.baiduyundownload.commen;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuItem;
import android.view.WindowManager;

import com.pelririo.main.baiduyundownload.MainApplication;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;
import com.pelririo.main.baiduyundownload.picture.PicViewerActivity;
import com.pelririo.main.baiduyundownload.splash.GuideActivity;
import com.pelririo.main.baiduyundownload.splash.SplashActivity;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends AppCompatActivity {

    static {
        // Runs once when the class loads, before any subclass inflates layouts, so vector
        // drawables from resources work in every activity.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    protected boolean themeChecked = false;

    /**
     * Shared by every subclass instance. It goes up in onCreate and down in onDestroy, so 0 means
     * no BaseActivity is alive.
     */
    private static int createdCount = 0;

    /**
     * Goes up in onStart and down in onStop, so reaching 0 in onStop means no BaseActivity is
     * visible any more.
     */
    private static int startedCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createdCount++;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!(this instanceof SplashActivity)
                    && !(this instanceof GuideActivity)) {
                // The stored setting is an index into themeStyles. Subclasses call setContentView
                // after super.onCreate, so the style is set before their views are inflated.
                setTheme(AppSettings.themeStyles[new AppSettings(this).getThemeStyle()]);
            }
            try {
                // Any failure to read or apply the colour is swallowed, so creation always
                // continues.
                getWindow().setNavigationBarColor(DrawableUtils.getThemeColor(this));
            } catch (Exception e) {
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (!(this instanceof PicViewerActivity)
                    && !(this instanceof SplashActivity)) {
                // The picture viewer and the splash screen keep an opaque status bar.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with onPause so the analytics session covers only the time this screen is in the
        // foreground.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Still falls through to super, so the returned value is whatever the framework
                // decides.
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        startedCount++;
    }

    @Override
    protected void onStop() {
        super.onStop();
        startedCount--;
        if (startedCount == 0) {
            // Example: Home is pressed at 5000 ms, so onUserLeaveHint stores 5000. If onStop runs
            // at 5300, the gap is 300, which is under 1000, so the home exit is logged. With
            // lastLeaveTime still 0, the gap is the whole clock value, so the other exit is
            // logged.
            if (Math.abs(System.currentTimeMillis() - lastLeaveTime) < 1000) {
                MobclickAgent.onEvent(this, "report_exit_by_home");
            } else {
                MobclickAgent.onEvent(this, "report_exit_by_other");
            }
            // Clears the clipboard flag whenever the app leaves the screen.
            MainApplication.usingClipboard = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        createdCount--;
        // The last activity is gone, so it is logged as a back exit.
        if (createdCount == 0) {
            MobclickAgent.onEvent(this, "report_exit_by_back");
        }
    }

    /**
     * Per instance, not static, so onStop compares only against this activity's own leave hint.
     */
    private long lastLeaveTime = 0;

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        lastLeaveTime = System.currentTimeMillis();
    }
}
