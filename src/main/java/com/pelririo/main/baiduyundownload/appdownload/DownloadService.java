/*
 * Builds an intent that starts this IntentService with download details as extras, and hands each
 * delivered intent to UpgradeHandler on the service's worker thread.
 */
package com.pelririo.main.baiduyundownload.appdownload;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public class DownloadService extends IntentService {
    /**
     * Fills in a fixed title and file name and the caller's own package name, so callers supply
     * only the download URL and the upgrade text.
     */
    public static Intent newIntent(Context context, String apkUrl,String upgradeMessage){
        return createDownloadIntent(context,"Village下载更新",apkUrl,"Village.apk",context.getPackageName(),upgradeMessage);
    }
    public static Intent createDownloadIntent(Context context,String title,String url, String filename, String packageName,String upgradeMessage){
        Intent service = new Intent(context,DownloadService.class);
        service.putExtra("url",url);
        service.putExtra("filename",filename);
        service.putExtra("package_name",packageName);
        service.putExtra("title", title);
        service.putExtra("upgrade_data", upgradeMessage);
        return service;
    }
    public DownloadService() {
       super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this off the main thread, one intent at a time, and stops itself once
        // its queue is empty.
        new UpgradeHandler(this).handleIntent(intent);
    }
}
