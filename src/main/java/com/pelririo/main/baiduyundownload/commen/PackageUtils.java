/*
 * Uses the package manager to read this app's version, test whether a package is installed, and
 * start an app or a URL. Depending on the method, a missing package becomes a default value, a
 * false result or an exception.
 */
package com.pelririo.main.baiduyundownload.commen;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * This app's version and other installed apps.
 */
public class PackageUtils {

    public static int getVersionCode(Context context) {
        try {
            // This reads the version code of the app's own package and gives 0 when the manager
            // cannot find it.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // A package counts as installed exactly when its package info lookup succeeds; a
            // NameNotFoundException means false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens an installed app; throws when it is not installed. */
    public static void launchPackage(Context context, String packageName) {
        // The launch intent is null when the package is missing or has no launcher activity, and
        // both cases are treated as not installed.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            throw new IllegalStateException(packageName + " not installed");
        }
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Opens an installed app; false when it is not installed. */
    public static boolean launchApp(Context context, String packageName) {
        try {
            launchPackage(context, packageName);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean openAlipay(Context context) {
        return launchApp(context, "com.eg.android.AlipayGphone");
    }

    public static void openUrl(Context context, String url) {
        // NEW_TASK allows a context that is not an activity; nothing is caught here, so an
        // unhandled URL throws from startActivity.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
