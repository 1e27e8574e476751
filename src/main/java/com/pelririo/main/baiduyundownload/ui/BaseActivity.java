package com.pelririo.main.baiduyundownload.ui;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.d;
import android.view.MenuItem;

import com.pelririo.main.baiduyundownload.MainApplication;
import com.pelririo.main.baiduyundownload.R;

import unnamed.ExitReporter;
import unnamed.NightModeChecker;
import unnamed.OfflineDownloadChecker;
import unnamed.ReporterFactory;
import unnamed.StatsLogger;
import unnamed.StatusBarHelper;
import unnamed.ThemeColors;

public abstract class BaseActivity extends AppCompatActivity {

    static {
        d.a(true);
    }

    protected boolean themeChecked = false;

    /**
     * Static, so shared by every subclass. Counts activities created but not yet destroyed in this
     * process.
     */
    private static int createdCount = 0;

    /**
     * Static count of started but not stopped activities. Zero means none is visible.
     */
    private static int startedCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createdCount++;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setTheme runs after super.onCreate, so it only works if subclasses call
            // setContentView after super.onCreate.
            if (!ThemeColors.hasCustomTheme(this)
                    && !(this instanceof SplashActivity)
                    && !(this instanceof GuideActivity)
                    && (new OfflineDownloadChecker(this).isEnabled())) {
                int windowBackground = ThemeColors.resolveColor(this, android.R.attr.windowBackground);
                int currentIndex = new NightModeChecker(this).getCurrentIndex(false);
                if (windowBackground == android.R.color.transparent) {
                    setTheme(NightModeChecker.transparentThemes[currentIndex]);
                } else {
                    setTheme(NightModeChecker.themes[currentIndex]);
                }
            }
            try {
                // Failures while tinting the navigation bar are ignored; the bar keeps its default
                // color.
                getWindow().setNavigationBarColor(getResources().getColor(ThemeColors.resolveColor(this, R.attr.colorPrimary)));
            } catch (Exception e) {
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (!(this instanceof PicViewerActivity)
                    && !(this instanceof SplashActivity)) {
                StatusBarHelper.setTranslucent(this);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        StatsLogger.pageResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatsLogger.pagePause(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home acts as back. The item is still passed on to super.
            case android.R.id.home:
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
        // The last visible activity has stopped. A leave hint within 1000 ms on this same instance
        // counts as leaving by the home button; anything else is logged as another exit.
        if (startedCount == 0) {
            if (Math.abs(System.currentTimeMillis() - lastLeaveTime) < 1000) {
                StatsLogger.logEvent(this, "report_exit_by_home");
                ExitReporter reporter = new ReporterFactory(this).getReporter();
                if (reporter != null) {
                    reporter.report(this, true, this.getClass().getSimpleName());
                }
            } else {
                StatsLogger.logEvent(this, "report_exit_by_other");
            }
            MainApplication.usingClipboard = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        createdCount--;
        // The last activity is gone, so it is logged as a back exit and the saved night-mode index
        // is reset to -1.
        if (createdCount == 0) {
            StatsLogger.logEvent(this, "report_exit_by_back");
            NightModeChecker.savedIndex = -1;
            ExitReporter reporter = new ReporterFactory(this).getReporter();
            if (reporter != null) {
                reporter.report(this, false, this.getClass().getSimpleName());
            }
        }
    }

    private long lastLeaveTime = 0;

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        lastLeaveTime = System.currentTimeMillis();
    }
}
