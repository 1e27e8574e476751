/*
 * Asks a server whether a newer app version exists and handles the answer on the UI thread.
 * checkForUpdate first consumes any pending extra JSON from AppUpdateCache. If that JSON yields a
 * shared link, it resolves the file, queues a download and returns. Otherwise it reports a stored
 * failed-package event, limits checks to one per four hours unless forced, and calls
 * requestUpdateCheck. requestUpdateCheck parses the reply into UpdateInfo, copies the extra
 * settings into AppUpdateCache, and then reports no update, lets the callback intercept, or shows
 * an upgrade dialog; forced updates make that dialog non-cancelable and record a required version
 * that later errors enforce.
 */
package com.pelririo.main.baiduyundownload.appdownload;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.advdownload.background.AdvDownloadService;
import com.pelririo.main.baiduyundownload.commen.HttpRequest;
import com.pelririo.main.baiduyundownload.commen.LogUtil;
import com.pelririo.main.baiduyundownload.commen.PackageUtils;
import com.pelririo.main.baiduyundownload.commen.ShareLinkUtils;
import com.pelririo.main.baiduyundownload.commen.StringUtils;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;
import com.pelririo.main.baiduyundownload.home.model.ShareInfo;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.pelririo.main.baiduyundownload.splash.SplashActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {
    /**
     * requestUpdateCheck calls every method of this interface from inside Activity.runOnUiThread,
     * and never after the activity has started finishing.
     */
    public interface UpdateCallback {
        /**
         * 如果进入了新版特性的对话框，则不执行noUpdate回调
         */
        void onNoUpdate();

        /**
         * 在解析版本更新的信息后，可以执行拦截。
         *
         * @param updateInfo 包含已经解析的update信息
         * @return 是否需要拦截，如果返回true，则意味着该回调已经处理过更新请求，更新提示框以及点击更新后的回调将不再执行，
         * 返回false，则继续执行原有的版本更新回调
         */
        boolean interceptUpdate(UpdateInfo updateInfo);

        /**
         * Receives the HTTP failure message, or a parse-error message when the reply lacks a
         * required UpdateInfo field.
         */
        void onError(String msg);

    }

    /**
     * updateName goes into the request query; appName is used only in the dialog title.
     */
    private static void requestUpdateCheck(final Activity activity,
                                           final String appName, final String updateName, final int versionCode,
                                           final UpdateCallback callback) {
        final HttpRequest requestUpdate = new HttpRequest("https://203.0.113.10/version" +
                "/check.php?app_name=" + updateName + "&version=" + versionCode);
        requestUpdate.execute(new HttpRequest.HttpCallback() {
            @Override
            public void onSuccess(final JSONObject dataObject) {
                // The thread that runs the HTTP callback is not guaranteed, so the work moves to
                // the UI thread, where dialogs and toasts can be created. It is skipped once the
                // activity is finishing.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.isFinishing()) return;
                        try {
                            final UpdateInfo updateInfo = new UpdateInfo(dataObject);
                            try {
                                // A missing extra throws on purpose to skip the settings block.
                                // Any exception inside the block, including malformed extra JSON,
                                // is swallowed, so the version comparison still runs.
                                if(updateInfo.getExtra()==null||updateInfo.getExtra().equals(""))throw new Exception();
                                JSONObject extraJson = new JSONObject(updateInfo.extra);
                                String intro=extraJson.optString("intro", "");
                                if(intro!=null&&!intro.equals(""))new AppSettings(activity).setAppIntroUrl(intro);
                                AppUpdateCache appUpdateCache=new AppUpdateCache(activity);
                                // Single-letter keys map to cache settings. The defaults given
                                // here apply when a key is absent; for example, "d" falls back to
                                // 24 hours.
                                appUpdateCache.setAdMaxShowTimes(extraJson.optInt("c", 0));
                                appUpdateCache.setAdLimitShowDelays(extraJson.optInt("d", 24));
                                appUpdateCache.setAdFirstLaunchPercent(extraJson.optInt("a", 0));
                                appUpdateCache.setAdSecondLaunchPercent(extraJson.optInt("b", 0));
                                appUpdateCache.setWaitDelay(extraJson.optInt("e", 0));
                                appUpdateCache.setWait2Delay(extraJson.optInt("f", 0));
                                appUpdateCache.setAd2FirstLaunchPercent(extraJson.optInt("g", 0));
                                appUpdateCache.setAd2SecondLaunchPercent(extraJson.optInt("h", 0));
                                appUpdateCache.setMaxFailCounter(extraJson.optInt("i", 0));
                                appUpdateCache.setAppInfoVersion(extraJson.optInt("j", 0));
                                appUpdateCache.setAppUpdateFlag(extraJson.optInt("k", 0));

                                appUpdateCache.setAd3FirstLaunchPercent(extraJson.optInt("l", 0));
                                appUpdateCache.setAd3SecondLaunchPercent(extraJson.optInt("m", 0));
                                appUpdateCache.setWait3Delay(extraJson.optInt("n", 0));
                                appUpdateCache.setMax3FailCounter(extraJson.optInt("o", 0));

                                appUpdateCache.setEventInfoVersion(extraJson.optInt("p", 0));
                                // These run after the new versions are stored, so each one
                                // compares its cache against fresh values. Each may start its own
                                // background fetch.
                                appUpdateCache.getAppInfo();
                                appUpdateCache.getDonateInfo();
                                appUpdateCache.getEventInfo();
                            } catch (Exception e) {
                            }
                            LogUtil.logDebug("checkUpdate", "version:" + versionCode + " newversion:" + updateInfo.versionCode);
                            // An equal or higher local version counts as no update, and no dialog
                            // is shown.
                            if (versionCode >= updateInfo.versionCode) {
                                if (callback != null) callback.onNoUpdate();
                                return;
                            }
                            if (callback != null) {
                                // Returning true here suppresses the dialog entirely.
                                if (callback.interceptUpdate(updateInfo)) {
                                    return;
                                }
                            }
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity)
                                    .setTitle("发现" + appName + "新版本" + updateInfo.versionName)
                                    .setMessage("新版特性:\r\n\r\n" + updateInfo.describe)
                                    .setPositiveButton("升级", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // With no url, the extra's "link" and "from" are used
                                            // to locate a transferred file and queue it through
                                            // AdvDownloadService. If locating fails, the link is
                                            // opened in a browser, or a toast is shown when the
                                            // link is empty. A missing key throws JSONException
                                            // and also ends in the toast.
                                            if (updateInfo.url == null || updateInfo.url.equals("")) {
                                                try {
                                                    if (updateInfo.getExtra() != null && !updateInfo.getExtra().equals("")) {
                                                        JSONObject extraJson = new JSONObject(updateInfo.extra);
                                                        final String link = extraJson.getString("link");
                                                        ShareInfo shareInfo = new ShareInfo(link, extraJson);
                                                        String from = extraJson.getString("from");
                                                        LogUtil.logDebug("update", link + "|" + from + "|" + shareInfo.getShareId() + "|" + shareInfo.getUk());
                                                        LinkResolver.findTransferredFile(activity, shareInfo, from,
                                                                new LinkResolver.ResultCallback<CloudFile>() {
                                                                    @Override
                                                                    public void onSuccess(CloudFile file) {
                                                                        activity.startService(AdvDownloadService.buildAddIntent(activity, file, true));
                                                                    }

                                                                    @Override
                                                                    public void onError(String msg) {
                                                                        if (link == null || link.equals("")) {
                                                                            Toast.makeText(activity, "下载链接不存在", Toast.LENGTH_SHORT).show();
                                                                        } else {
                                                                            PackageUtils.openUrl(activity, link);
                                                                        }
                                                                    }
                                                                });
                                                        return;
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                Toast.makeText(activity, "下载链接不存在", Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                            // Baidu pan http pages are opened externally rather
                                            // than downloaded directly.
                                            if (updateInfo.url.startsWith("http://pan.baidu.com/")) {
                                                PackageUtils.openUrl(activity, updateInfo.url);
                                            } else if (!updateInfo.url.startsWith("http")) {
                                                if (updateInfo.url.contains("链接：") && updateInfo.url.contains("密码")) {
                                                    String link = StringUtils.substringBetween(updateInfo.url, "链接：", " ");
                                                    String pwd = StringUtils.substringAfter(updateInfo.url, "密码：");
                                                    PackageUtils.openUrl(activity, link);
                                                    ShareLinkUtils.copyToClipboard(activity, pwd);
                                                    Toast.makeText(activity, "密码已复制到剪贴板，直接粘贴即可", Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(activity, updateInfo.url, Toast.LENGTH_LONG).show();
                                                }
                                                return;
                                            } else {
                                                // Any other http or https url is passed to
                                                // DownloadService together with the raw extra.
                                                activity.startService(DownloadService.newIntent
                                                        (activity, updateInfo.url, updateInfo.extra));
                                            }
                                        }
                                    })
                                    .setNeutralButton("手动下载", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Both branches open the url in a browser, so manual
                                            // download never goes through a download service.
                                            if (updateInfo.url.startsWith("http://pan.baidu.com/")) {
                                                PackageUtils.openUrl(activity, updateInfo.url);
                                                return;
                                            } else PackageUtils.openUrl(activity, updateInfo.url);
                                        }
                                    })
                                    .setCancelable(!updateInfo.force);
                            // A forced update gets no dismiss button, and setCancelable(false)
                            // above blocks the back button too.
                            if (!updateInfo.force) {
                                alertDialogBuilder.setNegativeButton("下次再说",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                            } else {
                                // Records the forced version. If a later check fails,
                                // checkForUpdate's onError compares against this value and only
                                // offers exiting.
                                AppSettings appSettings = new AppSettings(activity);
                                appSettings.setRequireVersion(updateInfo.versionCode);
                            }
                            alertDialogBuilder.show();
                        } catch (JSONException e) {
                            if (callback != null) {
                                callback.onError("网络解析异常");
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(int errCode, final String errMsg) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.isFinishing()) return;
                        if (callback != null) {
                            callback.onError(errMsg);
                        }
                    }
                });
            }
        });
    }

    /**
     * force skips the four-hour limit and also shows a toast when the app is already current.
     */
    public static void checkForUpdate(final Activity activity, final boolean force) {
        AppUpdateCache appUpdateCache =new AppUpdateCache(activity);
        // The pending JSON is cleared right away, even if parsing it fails below, so a bad value
        // is not retried.
        String json = appUpdateCache.getAndClearUpdateExtraJson();
        try{
            // Throwing on an empty value, or any failure while parsing, falls through to the
            // normal update check.
            if(json.equals(""))throw new Exception();
            JSONObject extraJson = new JSONObject(json);
            final String link = extraJson.getString("link");
            ShareInfo shareInfo = new ShareInfo(link, extraJson);
            String from = extraJson.getString("from");
            LogUtil.logDebug("update", link + "|" + from + "|" + shareInfo.getShareId() + "|" + shareInfo.getUk());
                LinkResolver.findTransferredFile(activity, shareInfo, from,
                        new LinkResolver.ResultCallback<CloudFile>() {
                            @Override
                            public void onSuccess(CloudFile file) {
                                activity.startService(AdvDownloadService.buildAddIntent(activity, file, true));
                            }

                            @Override
                            public void onError(String msg) {
                                if (link != null && !link.equals("")) {
                                    PackageUtils.openUrl(activity, link);
                                }
                            }
                        });
            // A pending download was started, so no version check runs on this call.
            return;
        }catch (Exception e){
        }
        // Reported once per stored name, then cleared by the getter.
        String errorPackage = appUpdateCache.getAndClearErrorPackageName();
        if(!errorPackage.equals("")){
            HashMap<String,String> map=new HashMap<>();
            map.put("package",errorPackage);
            com.umeng.analytics.MobclickAgent.onEvent(activity,SplashActivity.EVENT_UPGRADE_FAIL,map);
        }
        AppSettings appSettings = new AppSettings(activity);
        long lastCheck = appSettings.getLastCheckUpdateTime();
        long now = System.currentTimeMillis();
        // Four hours is 14,400,000 ms. Example: a check 3 hours ago returns here without updating
        // the last-check time.
        if (!force && now - lastCheck < 1000 * 60 * 60 * 4) {
            return;
        }
        // Marked before the request, so failed requests also count toward the four-hour limit.
        appSettings.markUpdateChecked();
        final int versionCode = PackageUtils.getVersionCode(activity);
        final String appCnName = activity.getResources().getString(R.string.app_name);
        requestUpdateCheck(activity, appCnName, "szy", versionCode,
                new UpdateCallback() {
                    @Override
                    public void onNoUpdate() {
                        // Callbacks already run on the UI thread, and runOnUiThread then executes
                        // the Runnable immediately.
                        if (force) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (activity.isFinishing()) return;
                                    Toast.makeText(activity, "当前为最新版本", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }

                    @Override
                    public boolean interceptUpdate(UpdateInfo updateInfo) {
                        // Never intercepts, so a newer version always leads to the dialog.
                        return false;
                    }

                    @Override
                    public void onError(String msg) {
                        // Only after a forced update has recorded a higher required version does
                        // an error block the app: a non-cancelable dialog whose only button
                        // finishes the activity. Without that recorded version, errors are
                        // ignored.
                        if (versionCode < new AppSettings(activity).getRequireVersion()
                                && !activity.isFinishing())
                            new AlertDialog.Builder(activity)
                                    .setTitle("需要升级到新版本")
                                    .setMessage(msg)
                                    .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            activity.finish();
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                    }
                });
    }
}
