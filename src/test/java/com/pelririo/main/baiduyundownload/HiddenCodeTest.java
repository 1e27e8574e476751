/*
 * Runs under Robolectric. For each listed activity name, it checks that the app's package manager
 * has an activity entry and that Class.forName can load and initialise the class. It then loads
 * one more class the same way.
 */
package com.pelririo.main.baiduyundownload;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;

/**
 * The screens whose bodies are hidden are declared, and their classes load with the packer's
 * runtime stand-in (their static blocks call it).
 */
@RunWith(RobolectricTestRunner.class)
public class HiddenCodeTest {

    @Test
    public void hiddenScreensAreDeclaredAndLoad() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        String[] screens = {"advdownload.FileDownloadingActivity", "home.feed.filter.DynamicFilterActivity",
                "video.PlayVideoActivity", "tv.TvBindActivity", "tv.RemoteActivity"};
        for (String screen : screens) {
            String name = "com.pelririo.main.baiduyundownload." + screen;
            // getActivityInfo throws NameNotFoundException for an undeclared activity, which fails
            // the test before the null check is reached.
            assertNotNull(pm.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), name), 0));
            // Class.forName initialises the class, so its static blocks run here, and an exception
            // from them fails the test.
            Class.forName(name);
        }
        Class.forName("com.pelririo.main.baiduyundownload.commen.MIUIListView");
    }
}
