package com.pelririo.main.baiduyundownload.ui;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import unnamed.UpgradeHandler;

/**
 * IntentService that hands each intent to UpgradeHandler. Intents run one at a time on a worker
 * thread.
 */
public class SettingService extends IntentService {
    /**
     * Uses a fixed title and the "Village.apk" file name, and the caller's own package name.
     */
    public static Intent createUpgradeIntent(Context context, String apkUrl,String upgradeMessage){
        return createServiceIntent(context,"Village下载更新",apkUrl,"Village.apk",context.getPackageName(),upgradeMessage);
    }
    public static Intent createServiceIntent(Context context,String title,String url, String filename, String packageName,String upgradeMessage){
        Intent service = new Intent(context,SettingService.class);
        service.putExtra("url",url);
        service.putExtra("filename",filename);
        service.putExtra("package_name",packageName);
        service.putExtra("title", title);
        service.putExtra("upgrade_data", upgradeMessage);
        return service;
    }
    public SettingService() {
       super("SettingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        new UpgradeHandler(this).handleIntent(intent);
    }
}
