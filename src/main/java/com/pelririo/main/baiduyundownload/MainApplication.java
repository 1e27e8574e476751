package com.pelririo.main.baiduyundownload;

import android.app.Application;
import android.support.v7.app.AppCompatDelegate;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.pelririo.main.baiduyundownload.commen.HttpRequest;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Request;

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
        // Images are fetched with the app's HTTP client, like every other request.
        BaseImageDownloader downloader = new BaseImageDownloader(this) {
            @Override
            protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
                return HttpRequest.CLIENT.newCall(new Request.Builder().url(imageUri).build()).execute().body().byteStream();
            }
        };
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(options)
                .imageDownloader(downloader).build());
        AppCompatDelegate.setDefaultNightMode(new AppSettings(this).isThemeNight()
                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }
}
