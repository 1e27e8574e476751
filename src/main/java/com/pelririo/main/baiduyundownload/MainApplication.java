package com.pelririo.main.baiduyundownload;

import android.app.Application;
import android.support.v7.app.AppCompatDelegate;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;

/**
 * The application: sets up the image loader and the saved night mode, and holds the flags the
 * screens share.
 */
public class MainApplication extends Application {

    /** True once the splash screen has handed off to the main screen. */
    public static boolean hasSplashed = false;

    /** True while the app itself is using the clipboard, so the clipboard watcher skips a scan. */
    public static boolean usingClipboard = false;

    @Override
    public void onCreate() {
        super.onCreate();
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(options).build());
        AppCompatDelegate.setDefaultNightMode(new AppSettings(this).isThemeNight()
                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }
}
