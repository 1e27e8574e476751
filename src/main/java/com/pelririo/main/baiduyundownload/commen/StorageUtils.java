/*
 * Resolves and inspects storage locations for downloads. getStorageDir is the base of the
 * configured-path helpers: it throws a DataException unless external storage is mounted, then
 * returns the path from the app settings. getStorageFile builds on it, and the size helpers report
 * 0 when it throws. findDownloadDir climbs from a start directory looking for an app-specific
 * download folder that canWriteTo confirms. The remaining helpers list files, pick a cache
 * directory and turn a content or file URI into a path.
 */
package com.pelririo.main.baiduyundownload.commen;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.format.Formatter;

import com.pelririo.main.baiduyundownload.home.utils.AppSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageUtils {

    /**
     * Only the mounted state is checked; the settings path itself is not tested for existence or
     * write access.
     */
    public static File getStorageDir(Context context) throws DataException
    {
        String sdcardState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(sdcardState)) {
            throw new DataException("存储权限不足!");
        }
        return new AppSettings(context).getDownloadPath();
    }

    /**
     * Proves write access by creating and then deleting a probe file named with the current time.
     * A null directory, an already existing probe name or any exception gives false.
     */
    public static boolean canWriteTo(File file){
        boolean result = false;
        if (file != null) {
            File tempFile = new File(file.getPath() + "/test_" + System.currentTimeMillis());
            if (!tempFile.exists()) {
                try {
                    tempFile.createNewFile();
                    if (tempFile.exists()) {
                        tempFile.delete();
                        result = true;
                    }
                } catch (Exception ignore) {}
            }
        }
        return result;
    }

    /**
     * Climbs from dir toward the root. At each level it looks for a child directory named
     * "Android" and tries Android/data/<package>/下载 beneath it, creating the folder if needed. For
     * example, starting at /storage/emulated/0/Music, it reaches /storage/emulated/0, finds
     * Android, and returns the folder if it is writable. Returns null when no level yields a
     * writable folder.
     */
    public static String findDownloadDir(Context context, File dir){
        if (dir != null) {
            do {
                try {
                    File[] children = dir.listFiles();
                    if (children != null) {
                        for (File child : children) {
                            if (child.isDirectory() && child.getName().equals("Android")) {
                                File downloadDir = new File(child.getAbsolutePath() + "/data/" + context.getPackageName() + "/下载");
                                if (!downloadDir.exists()) {
                                    downloadDir.mkdirs();
                                }
                                if (downloadDir.exists() && StorageUtils.canWriteTo(downloadDir)) {
                                    return downloadDir.getAbsolutePath();
                                }
                            }
                        }
                    }
                } catch (Exception ignore) {}
                dir = dir.getParentFile();
            } while (dir != null);
        }
        return null;
    }

    /**
     * Skips hidden entries, and with justDir also skips anything that is not a directory. An
     * unreadable directory gives an empty list; directory itself must not be null.
     */
    public static List<File> listVisibleFiles(File directory, boolean justDir) {
        List<File> list = new ArrayList<>();
        File[] files = directory.listFiles();
        if (files != null) {
            for (File f : files) {
                if ((!justDir || f.isDirectory()) && !f.isHidden())
                    list.add(f);
            }
        }
        return list;
    }

    public static String formatTotalSize(Context context) {
        return Formatter.formatFileSize(context,getTotalBytes(context));
    }

    /**
     * Total bytes are block size times block count, computed in long. On older levels the cast
     * comes before the multiply so it cannot overflow int: 4096-byte blocks × 2,000,000 blocks =
     * 8,192,000,000 bytes.
     */
    public static long getTotalBytes(Context context) {
        long result = 0;
        try {
            File path = getStorageDir(context);
            StatFs stat = new StatFs(path.getPath());
            result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? stat.getBlockSizeLong() * stat.getBlockCountLong() : (long) stat.getBlockSize() * stat.getBlockCount() ;
        } catch (DataException ignore) {
        }
        return result;
    }

    public static String formatAvailableSize(Context context) {
        return Formatter.formatFileSize(context,getAvailableBytes(context));
    }

    /**
     * Same as getTotalBytes, but counts only the blocks available to apps instead of all blocks.
     */
    public static long getAvailableBytes(Context context) {
        long result = 0;
        try {
            File path = getStorageDir(context);
            StatFs stat = new StatFs(path.getPath());
            result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? stat.getBlockSizeLong() * stat.getAvailableBlocksLong() : (long) stat.getBlockSize() *stat.getAvailableBlocks();
        } catch (DataException ignore) {
        }
        return result;
    }

    /**
     * Joins the directory and the name; the file is neither checked nor created.
     */
    public static File getStorageFile(Context context, String fileName) throws DataException
    {
        File downloadPath = getStorageDir(context);
        return new File(downloadPath.getAbsolutePath() + "/" + fileName);
    }

    /**
     * Uses the internal cache only when external storage is both unmounted and removable;
     * otherwise it uses the external cache. Returns null when no directory exists and none can be
     * created.
     */
    public static File getCacheDirectory(Context context) {
        File appCacheDir;
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable()) {
            appCacheDir = context.getCacheDir();
        } else {
            try {
                appCacheDir = context.getExternalCacheDir();
            } catch (NullPointerException e) {
                return null;
            }
        }
        if (appCacheDir == null || (!appCacheDir.exists() && !appCacheDir.mkdirs()) || !appCacheDir.isDirectory()) {
            return null;
        }
        return appCacheDir;
    }

    /**
     * Handles only content and file URIs. Any other scheme, a query with no row, or a query error
     * gives null.
     */
    public static String getPathFromUri(Context context, Uri uri) {

        if (uri == null) {
            return null;
        }

        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            // Reads the DATA column, which holds a filesystem path on providers that expose it.
            // The finally block closes the cursor on every path.
            String[] projection = {MediaStore.Images.Media.DATA};

            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null) {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    if (cursor.moveToFirst()) {
                        return cursor.getString(column_index);
                    }
                }
            } catch (Exception ex) {
            } finally {
                if (cursor != null){
                    cursor.close();
                }
            }
        }

        else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();
        return null;
    }
}
