/*
 * Checks that the download settings screen stores a new per-server thread count, and that once the
 * download service is reported as running, both this screen and the download centre refuse
 * changes. A running service is simulated by seeding the shadow ActivityManager's service list
 * with the service component, so no real service is started.
 */
package com.pelririo.main.baiduyundownload.setting;

import org.junit.Rule;
import org.junit.rules.TestRule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.TestSupport;
import com.pelririo.main.baiduyundownload.advdownload.background.AdvDownloadService;
import com.pelririo.main.baiduyundownload.advdownload.manager.DownloadCenterActivity;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** B6: download settings change the thread count, and are refused while the service runs. */
@RunWith(RobolectricTestRunner.class)
public class DownloadSettingActivityTest {
    @Rule
    public final TestRule settle = TestSupport.settleAfter();


    @Test
    public void changesThreadCountAndIsRefusedWhileDownloading() {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.startServers();
        DownloadSettingActivity settings = Robolectric.buildActivity(DownloadSettingActivity.class).setup().get();
        settings.findViewById(R.id.download_setting_thread_count_container).performClick();
        // Index 1 of the thread-count dialog's list is the "2" choice, as the stored value and the
        // label assert next.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        assertEquals(2, new AppSettings(app).getDownloadConfig().getThreadNumPerServer());
        assertEquals("2条", ((TextView) settings.findViewById(R.id.download_setting_thread_count_tv)).getText().toString());
        // the download service runs: nothing can be changed, and the centre does not open the settings
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, AdvDownloadService.class);
        // The settings code reads the running-service list from ActivityManager, so seeding the
        // shadow with the service component is enough to look busy.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        // Kept to prove that the next click opens no new dialog: the latest dialog must still be
        // this one.
        Dialog before = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.download_setting_task_count_container).performClick();
        assertEquals("暂停下载后方可修改", ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog());
        // The task count keeps its default of 1 because the click was refused.
        assertEquals(1, new AppSettings(app).getDownloadConfig().getMaxTaskNum());
        DownloadCenterActivity centre = Robolectric.buildActivity(DownloadCenterActivity.class).setup().get();
        shadowOf(centre).clickMenuItem(R.id.action_download_setting);
        assertEquals("暂停下载后方可修改设置", ShadowToast.getTextOfLatestToast());
        // The centre's settings menu shows only a toast and starts no activity while the service
        // is listed as running.
        assertNull(shadowOf(centre).getNextStartedActivity());
    }
}
