/*
 * Reports whether a service of the given class is in the system's list of running services,
 * matching on fully qualified class names.
 */
package com.pelririo.main.baiduyundownload.commen;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceUtils {

    /**
     * Returns false when the activity manager is unavailable. Integer.MAX_VALUE asks for the whole
     * list. From API 26 on, the list holds only the caller's own services.
     */
    public static boolean isServiceRunning(Context context, Class serviceClass) {
        boolean isRunning = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo runningServiceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(runningServiceInfo.service.getClassName())) {
                    isRunning = true;
                }
            }
        }
        return isRunning;
    }

}
