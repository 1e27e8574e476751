/*
 * Runs the whole start flow in one Robolectric test with native graphics. SplashActivity starts
 * GuideActivity for a result, the guide is swiped page by page until it finishes, and the OK
 * result handed back to the splash makes it start FallbackActivity and finish. The main screen's
 * first-launch notice is then accepted so its tabs get built. Storage and install permissions are
 * granted before anything is built, and each screen is drawn into a PNG along the way.
 */
package com.pelririo.main.baiduyundownload;

import org.junit.Rule;
import org.junit.rules.TestRule;
import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.pelririo.main.baiduyundownload.home.FallbackActivity;
import com.pelririo.main.baiduyundownload.splash.GuideActivity;
import com.pelririo.main.baiduyundownload.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: SplashActivity, the guide on the first run, then the main screen, with the stand-in
 * servers on loopback. A PNG of each screen shown is saved under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    /**
     * Cancels leftover requests and main-looper work once the test ends.
     */
    @Rule
    public final TestRule settle = TestSupport.settleAfter();


    @Test
    public void splashShowsTheGuideThenTheMainScreen() throws Exception {
        // Called before any activity is built, since it resets the cached preferences they read.
        TestSupport.startServers();
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the main screen exists; StartHomeRulesTest shows that without permissions
        // a dialog comes first and holds the tabs back.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        save(splash.get(), "1-splash");
        // The splash uses startActivityForResult, so the guide intent is taken from the for-result
        // queue, not the plain one.
        Intent guideIntent = shadowOf(splash.get()).getNextStartedActivityForResult().intent;
        assertEquals(GuideActivity.class.getName(), guideIntent.getComponent().getClassName());

        ActivityController<GuideActivity> guide = Robolectric.buildActivity(GuideActivity.class, guideIntent).setup();
        save(guide.get(), "2-guide");
        ViewPager pager = (ViewPager) guide.get().findViewById(R.id.guide_pager);
        // the user swipes through to the blank last page, which ends the guide
        while (!guide.get().isFinishing()) {
            pager.beginFakeDrag();
            // Dragging by the full pager width moves one page to the left on each pass.
            pager.fakeDragBy(-pager.getWidth());
            pager.endFakeDrag();
            // With a condition that is always true, await just idles the main looper once and
            // returns, letting the drag settle.
            TestSupport.await(() -> true);
            // Advancing the clock one second runs delayed posts so the page change completes; the
            // loop ends once the guide has called finish.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        }

        // The result is delivered between pause and resume, as when the guide closes over the
        // splash, so the splash has it before it resumes.
        splash.pause();
        shadowOf(splash.get()).receiveResult(guideIntent, Activity.RESULT_OK, null);
        splash.resume();
        // With the guide's OK result the splash starts the main screen and finishes itself.
        Intent mainIntent = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(FallbackActivity.class.getName(), mainIntent.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        ActivityController<FallbackActivity> main = Robolectric.buildActivity(FallbackActivity.class, mainIntent).setup();
        TestSupport.await(() -> true);
        // the first-launch notice: "好的,不再提示" builds the tabs
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        save(notice.getWindow().getDecorView(), "3-notice");
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> true);
        save(main.get(), "4-main");
        ViewPager tabs = (ViewPager) main.get().findViewById(R.id.home_viewPager);
        // At least one tab page exists once the notice is accepted.
        assertTrue(tabs.getAdapter().getCount() > 0);
    }

    /**
     * Draws the activity's whole window, decor included.
     */
    private static void save(Activity activity, String name) throws Exception {
        save(activity.getWindow().getDecorView(), name);
    }

    private static void save(View root, String name) throws Exception {
        // A view not yet laid out has zero size, and createBitmap throws for a zero width or
        // height, so each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory of the test run; mkdirs does nothing when
        // the folder already exists.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
