/*
 * Walks a fixed list of permission rules. When every rule passes it calls back. Otherwise it shows
 * a blocking dialog for the last failed rule and, alongside it, asks the system for each runtime
 * permission still missing. The retry and settings buttons call requestPermissions again, so the
 * check repeats until all rules pass or the user taps exit, which finishes the activity. Each rule
 * knows how to test itself, which manifest permission it maps to, its dialog text and which
 * settings screen to open. Those screens fall back from vendor-specific pages to the standard
 * app-details page.
 */
package com.pelririo.main.baiduyundownload.commen;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks every rule in PERMISSION_RULES and keeps asking until all pass or the user quits.
 */
public class PermissionUtils {
    /**
     * Shows an AlertDialog, so it must run on the UI thread with a live activity. When several
     * rules fail, only the last one's rationale and settings target are used: with both storage
     * rules failing, the write-storage rule is shown.
     */
    public static void requestPermissions(Activity activity, PermissionCallback callback) {
        PermissionRule failedRule = null;
        List<String> notGrantedPermissions = new ArrayList<>();
        // Every rule is checked, not just the first failure, so all missing permissions go into a
        // single system request.
        for (PermissionRule permissionCheck : PERMISSION_RULES) {
            if (!permissionCheck.isGranted(activity)) {
                LogUtil.logDebug("PermissionUtils", "notGranted:" + permissionCheck.toString());
                failedRule = permissionCheck;
                // Rules that have no runtime permission on this SDK return null. They are left out
                // of the system request and can only be fixed through settings.
                if (permissionCheck.getPermission() != null) {
                    notGrantedPermissions.add(permissionCheck.getPermission());
                }
            }
        }
        if (failedRule != null) {
            // A finishing activity cannot host the dialog, so the call returns without ever
            // calling back.
            if (activity.isFinishing()) {
                return;
            }
            LogUtil.logDebug("PermissionUtils", "notGrantedPermission=" + failedRule.toString());
            // Copied into a final local so the anonymous listener below can capture it.
            final PermissionRule finalFailedRule = failedRule;
            new AlertDialog.Builder(activity)
                    .setTitle("必备权限授权")
                    .setMessage(failedRule.getRationale())
                    .setCancelable(false)
                    .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The button press has already dismissed the dialog. Re-running the
                            // check either fires the callback or shows a fresh dialog.
                            requestPermissions(activity, callback);
                        }
                    })
                    .setNegativeButton("退出", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The exit path never calls the callback.
                            activity.finish();
                        }
                    })
                    .setNeutralButton("前往设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The check runs first, so a fresh dialog is waiting under the
                            // settings screen when the user comes back. The settings screen then
                            // opens on top of it.
                            requestPermissions(activity, callback);
                            finalFailedRule.openSettings(activity);
                        }
                    })
                    .show();
            // Request code 1 is fixed. The system prompt appears together with the dialog, and the
            // next retry or settings tap re-checks the actual state.
            String[] permissions = notGrantedPermissions.toArray(new String[] {});
            if (permissions.length != 0) {
                ActivityCompat.requestPermissions(activity, permissions, 1);
            }
        } else {
            // Reached only when every rule reports granted.
            callback.onGranted();
        }
    }

    /**
     * Opens the system screen that allows installs from unknown sources. If no activity handles
     * it, startActivity throws, and the caller catches that to fall back.
     */
    private static void openUnknownSourcesSettings(Context context) throws Exception {
        context.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES));
    }

    /**
     * First link of the settings fallback chain. It tries a vendor permission editor for this
     * package; if that cannot be started, it moves on to the next vendor screen.
     */
    private static void openMiuiPermissionSettings(Context context) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity"));
        intent.putExtra("extra_pkgname", context.getPackageName());
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            openMeizuPermissionSettings(context);
        }
    }

    /**
     * Second link: another vendor security screen. On failure it passes to the third link.
     */
    private static void openMeizuPermissionSettings(Context context) {
        Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            openHuaweiPermissionSettings(context);
        }
    }

    /**
     * Third link: a further vendor permission manager. If that also fails, the standard
     * app-details page is opened, and a failure there reaches the caller.
     */
    private static void openHuaweiPermissionSettings(Context context) {
        try {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName comp = new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity");
            intent.setComponent(comp);
            context.startActivity(intent);
        } catch (Exception e) {
            context.startActivity(buildAppDetailsIntent(context));
        }
    }

    /**
     * Builds the standard settings page for this app, addressed by a package: URI. NEW_TASK lets
     * it start from a non-activity context.
     */
    private static Intent buildAppDetailsIntent(Context context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        return intent;
    }

    /**
     * One requirement. getPermission returns null when no runtime permission applies on the
     * current SDK level.
     */
    private interface PermissionRule {
        boolean isGranted(Context context);
        String getPermission();
        String getRationale();
        void openSettings(Context context);
    }

    /**
     * Below API 16 read access counts as granted and no permission is asked for, since
     * READ_EXTERNAL_STORAGE only exists from that level.
     */
    private static class ReadStoragePermission implements PermissionRule {
        @Override
        public boolean isGranted(Context context) {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ||
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }

        @Override
        public String getPermission() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? Manifest.permission.READ_EXTERNAL_STORAGE : null;
        }

        @Override
        public String getRationale() {
            return "读写手机存储权限为必需权限，用于网盘文件下载存储\n请允许存储权限后点击重试";
        }

        @Override
        public void openSettings(Context context) {
            openMiuiPermissionSettings(context);
        }
    }

    /**
     * Checked on every SDK level, and always maps to WRITE_EXTERNAL_STORAGE.
     */
    private static class WriteStoragePermission implements PermissionRule {
        @Override
        public boolean isGranted(Context context) {
            return ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }

        @Override
        public String getPermission() {
            return Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }

        @Override
        public String getRationale() {
            return "读写手机存储权限为必需权限，用于网盘文件下载存储\n请允许存储权限后点击重试";
        }

        @Override
        public void openSettings(Context context) {
            openMiuiPermissionSettings(context);
        }
    }

    /**
     * Below API 26 this passes without asking. From 26 on, the package manager decides whether
     * this app may install packages.
     */
    private static class UnknownSourcesPermission implements PermissionRule {
        @Override
        public boolean isGranted(Context context) {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                    context.getPackageManager().canRequestPackageInstalls();
        }

        @Override
        public String getPermission() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Manifest.permission.REQUEST_INSTALL_PACKAGES : null;
        }

        @Override
        public String getRationale() {
            return "需要应用安装权限用于打开您下载的apk类型文件\n请前往设置允许未知来源后点击重试";
        }

        /**
         * On API 26 and later it opens the unknown-sources screen and falls back to the vendor
         * chain if that fails. Older levels go straight to the chain.
         */
        @Override
        public void openSettings(Context context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    openUnknownSourcesSettings(context);
                } catch (Exception e) {
                    openMiuiPermissionSettings(context);
                }
            } else {
                openMiuiPermissionSettings(context);
            }
        }
    }

    /**
     * The order matters only for the dialog: the last failing rule in this array supplies the
     * rationale and the settings target.
     */
    private static final PermissionRule[] PERMISSION_RULES = new PermissionRule[] {
            new ReadStoragePermission(),
            new WriteStoragePermission(),
            new UnknownSourcesPermission(),
    };

    /**
     * Invoked when a check finds every rule granted.
     */
    public interface PermissionCallback {
        void onGranted();
    }
}
