/*
 * Builds a view intent for a local file, choosing its MIME type from the file's extension and its
 * URI by platform version.
 */
package com.pelririo.main.baiduyundownload.commen;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Intents that open a local file (an APK installs) with the app that handles its type.
 */
public class InstallIntents {

    public static final String AUTHORITY = "com.pelririo.main.fileprovider";

    public static Intent getOpenFileIntent(Context context, File file) {
        String name = file.getName();
        // The extension is the text after the last dot, lowercased, so "Setup.APK" gives "apk".
        String extension = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if ("apk".equals(extension)) {
            type = "application/vnd.android.package-archive";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        // From Android N on, a FileProvider content URI with read permission granted to the
        // receiver replaces the plain file URI, and AUTHORITY must match the provider the app
        // declares.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, AUTHORITY, file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, type == null ? "*/*" : type);
        // NEW_TASK lets a context that is not an activity start the intent.
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
