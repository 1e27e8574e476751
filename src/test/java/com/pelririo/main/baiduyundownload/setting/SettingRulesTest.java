/*
 * Robolectric tests that drive the display settings, account, donate QR and developer donate
 * screens through their real views. They check the result codes, result flags, toasts and stored
 * settings each screen leaves behind. Every test starts the servers from TestSupport in setUp
 * before any screen is opened, and a TestSupport rule wraps each test. The tall screen qualifier
 * lets the developer donate list bind its first rows, so their view holders can be looked up by
 * position.
 */
package com.pelririo.main.baiduyundownload.setting;

import org.junit.Rule;
import org.junit.rules.TestRule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.TestSupport;
import com.pelririo.main.baiduyundownload.commen.CommonWebViewActivity;
import com.pelririo.main.baiduyundownload.home.FallbackActivity;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;
import com.pelririo.main.baiduyundownload.setting.donate.DonateQQWechatActivity;
import com.pelririo.main.baiduyundownload.setting.donate.list.DeveloperDonateActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Rules and error paths of the settings and donate screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class SettingRulesTest {
    /**
     * Built by TestSupport and applied around every test method; its work happens after each test
     * body.
     */
    @Rule
    public final TestRule settle = TestSupport.settleAfter();

    private Application app;

    @Before
    public void setUp() {
        // Runs before app is read and before any activity is built, so each screen opened by a
        // test finds the servers already up.
        TestSupport.startServers();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * setup() takes the activity through create, start and resume, and visible() attaches its
     * window, so views are measured and clicks reach them as soon as this returns.
     */
    private static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().visible().get();
    }

    /**
     * Toggling night mode on and then off before leaving counts as no change, and so does changing
     * only the clipboard switch, so back returns RESULT_CANCELED; a net night change returns the
     * recreate flag instead.
     */
    @Test
    public void nightModeToggledTwiceOrClipboardOnlyReportsNoChange() {
        DisplaySettingActivity display = open(DisplaySettingActivity.class);
        SwitchCompat night = display.findViewById(R.id.setting_theme_night);
        night.setChecked(true);
        // The preference and the process-wide night mode change as soon as the switch flips,
        // before the screen is left.
        assertTrue(new AppSettings(app).isThemeNight());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        night.setChecked(false);
        ((SwitchCompat) display.findViewById(R.id.setting_clipboard_group)).setChecked(false);
        display.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(display).getResultCode());
        // A change to the clipboard switch alone is saved even though the screen reports
        // RESULT_CANCELED.
        assertFalse(new AppSettings(app).isDetectClipGroupEnabled());

        display = open(DisplaySettingActivity.class);
        ((SwitchCompat) display.findViewById(R.id.setting_theme_night)).setChecked(true);
        display.onBackPressed();
        assertEquals(FallbackActivity.FLAG_UPDATE_RECREATE, shadowOf(display).getResultIntent().getIntExtra("flag", 0));
        // the next opening starts with no pending change
        display = open(DisplaySettingActivity.class);
        display.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(display).getResultCode());
        // The default night mode is static in AppCompatDelegate, so without this reset later tests
        // would start in night mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    @Test
    public void accountChangeInSettingsClosesThemWithTheChangeUserFlag() {
        SettingActivity settings = open(SettingActivity.class);
        settings.findViewById(R.id.setting_account).performClick();
        // Takes the recorded start for result, so the same request intent can be answered twice
        // below.
        Intent accounts = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(accounts, Activity.RESULT_CANCELED, null);
        assertFalse(settings.isFinishing());
        // Only RESULT_OK from the account screen finishes settings; the cancelled answer above
        // leaves them open.
        shadowOf(settings).receiveResult(accounts, Activity.RESULT_OK, null);
        assertTrue(settings.isFinishing());
        assertEquals(FallbackActivity.getFlagChangeUser(), shadowOf(settings).getResultIntent().getIntExtra("flag", 0));
    }

    @Test
    public void qrScreenWithoutDonateInfoFallsBackToTheWebPage() {
        // Built from the launch intent made with false and without visible(), since the screen is
        // expected to redirect and finish during setup.
        DonateQQWechatActivity qr = Robolectric.buildActivity(DonateQQWechatActivity.class, DonateQQWechatActivity.launch(app, false)).setup().get();
        assertEquals("参数异常", ShadowToast.getTextOfLatestToast());
        assertEquals(CommonWebViewActivity.class.getName(), shadowOf(qr).getNextStartedActivity().getComponent().getClassName());
        assertTrue(qr.isFinishing());
    }

    /**
     * Advances the main looper by 300 ms of virtual time so posted list updates run first; the
     * holder lookup returns null, and this line throws, if the row is not bound yet.
     */
    private static TextView switchOf(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.developer_donate_item_switch);
    }

    @Test
    public void refusedImageToggleKeepsItsStateSoTheNextTapSendsWhatIsShown() throws Exception {
        // A stored password is set before the screen opens, and the dialog shown on opening is
        // then confirmed with its positive button.
        new DeveloperPrefs(app).setDeveloperPwd("village-admin");
        DeveloperDonateActivity admin = open(DeveloperDonateActivity.class);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView list = admin.findViewById(R.id.list_donate_recycler_view);
        TestSupport.await(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("关闭", switchOf(list, 0).getText().toString());

        // Changes the password held in the server config so the next toggle request is refused;
        // the finally block restores it even when the await fails, so later tests see the original
        // value.
        SettingJobsTest.ownConfig(json -> json.put("admin_password", "changed"));
        try {
            switchOf(list, 0).performClick();
            TestSupport.await(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            SettingJobsTest.ownConfig(json -> json.put("admin_password", "village-admin"));
        }
        // After the refusal the switch still shows its old text, so the displayed state and the
        // sent state stay in step.
        assertEquals("关闭", switchOf(list, 0).getText().toString());
        // the image is on, so the next tap turns it off
        switchOf(list, 0).performClick();
        TestSupport.await(() -> "开启".equals(switchOf(list, 0).getText().toString()));
        // A second tap flips the switch back, showing that each tap sends the opposite of the
        // shown state.
        switchOf(list, 0).performClick();
        TestSupport.await(() -> "关闭".equals(switchOf(list, 0).getText().toString()));
    }
}
