/*
 * Walks the settings-related screens through their user paths: general settings, display, theme,
 * share handling, developer options, the donate flow, and the donate-image admin list. Each screen
 * is opened the way the app opens it, its widgets are driven, and the results are checked in
 * stored AppSettings or DeveloperPrefs, in started intents, or in toasts. Features gated by the
 * own server's remote flag "k" are switched by rewriting that server's config file (ownConfig) and
 * then forcing an update check (checkForUpdate), which makes the app fetch and store the flags.
 * Because the config file persists between tests, setUp and tearDown both reset "k" to 0.
 */
package com.pelririo.main.baiduyundownload.setting;

import org.junit.Rule;
import org.junit.rules.TestRule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.TestSupport;
import com.pelririo.main.baiduyundownload.appdownload.AppUpdateCache;
import com.pelririo.main.baiduyundownload.commen.CommonWebViewActivity;
import com.pelririo.main.baiduyundownload.commen.DrawableUtils;
import com.pelririo.main.baiduyundownload.commen.HttpRequest;
import com.pelririo.main.baiduyundownload.commen.StorageUtils;
import com.pelririo.main.baiduyundownload.commen.filechoose.FileChooseActivity;
import com.pelririo.main.baiduyundownload.home.FallbackActivity;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;
import com.pelririo.main.baiduyundownload.search.SearchHomeActivity;
import com.pelririo.main.baiduyundownload.setting.donate.DonateActivity;
import com.pelririo.main.baiduyundownload.setting.donate.DonateQQWechatActivity;
import com.pelririo.main.baiduyundownload.setting.donate.list.DeveloperDonateActivity;
import com.pelririo.main.baiduyundownload.share.ShareSaveFileActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import okhttp3.Request;
import okhttp3.Response;

/** Jobs G1-G7: settings, display, theme, share settings, developer options, donate, donate images admin. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class SettingJobsTest {
    @Rule
    public final TestRule settle = TestSupport.settleAfter();

    /**
     * The admin password the own server's seeded data accepts; g7 expects it to be stored in
     * DeveloperPrefs after a successful login.
     */
    private static final String ADMIN_PWD = "village-admin"; // the own-server stand-in's seeded admin password
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServers();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        serverFlag(0);
    }

    @After
    public void tearDown() throws Exception {
        serverFlag(0);
    }

    /** Sets the remote flag "k" the own-server stand-in hands out with its update answer. */
    private static void serverFlag(int k) throws Exception {
        // Only "remote_config.k" is replaced; every other key in the file is kept.
        ownConfig(json -> json.getJSONObject("remote_config").put("k", k));
    }

    /**
     * Lets the edit lambdas throw the checked JSONException that JSONObject.put declares.
     */
    interface Edit {
        void apply(JSONObject json) throws Exception;
    }

    /** Edits the own-server stand-in's config file, which it reads on every request. */
    static void ownConfig(Edit edit) throws Exception {
        Field dir = TestSupport.class.getDeclaredField("dataDir");
        dir.setAccessible(true);
        File config = new File((File) dir.get(null), "own/config.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
        edit.apply(json);
        Files.write(config.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Runs the main looper for 300 ms of simulated time so posted layout passes, animations and
     * callbacks finish before views are inspected.
     */
    private static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // visible() attaches the window, which the clicks, dialogs and RecyclerView holders below
        // depend on.
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    private static Intent started(Activity activity) {
        // Asserts non-null so a screen that did not start anything fails here and not later with a
        // null-pointer error.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Depth-first, parent before children, returning the first view of the type; null if the tree
     * has none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The main screen as the splash starts it, signed in. */
    private FallbackActivity main() {
        TestSupport.signIn(app);
        new AppSettings(app).recordFirstLaunchAlert();
        return open(FallbackActivity.class, FallbackActivity.launch(app));
    }

    /**
     * Kept so g2 can hand the settings screen's result back to the main screen with the request
     * intent it was started with.
     */
    private Intent settingsIntent;

    /** Settings through the drawer's entry, as the user opens it. */
    private SettingActivity settingsFromDrawer(FallbackActivity main) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.action_setting));
        // The drawer entry starts settings for a result, which is how the display result can later
        // reach the main screen.
        settingsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        return open(SettingActivity.class, settingsIntent);
    }

    /** "检查更新" on the settings screen: the own-server stand-in's answer stores its remote flags. */
    private SettingActivity checkForUpdate(int k) throws Exception {
        // The flag must be written before the check, because the server reads the file on each
        // request.
        serverFlag(k);
        SettingActivity settings = open(SettingActivity.class, new Intent(app, SettingActivity.class));
        // Clearing toasts first keeps a stale "latest version" toast from ending the wait early;
        // that toast appears once the answer, and with it the flags, has been handled.
        ShadowToast.reset();
        settings.findViewById(R.id.setting_update_force).performClick();
        TestSupport.await(() -> "当前为最新版本".equals(ShadowToast.getTextOfLatestToast()));
        return settings;
    }

    private static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        // Lets the list lay out first; findViewHolderForAdapterPosition returns null for rows that
        // are not laid out, and the tall screen from @Config leaves room for them.
        frames();
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void g1_settingsSwitchesStorageUpdateLogAndUpdateCheck() throws Exception {
        SettingActivity settings = settingsFromDrawer(main());
        // The storage label is filled in asynchronously, so the test waits for it before going on.
        TestSupport.await(() -> text(settings, R.id.setting_cache_label).contains("可用/共"));
        assertTrue(text(settings, R.id.setting_version).endsWith("6.6.1"));
        ((SwitchCompat) settings.findViewById(R.id.setting_thumb)).setChecked(false);
        // Turning thumbnails off hides the Wi-Fi-only thumbnail option and is stored right away.
        assertEquals(View.GONE, settings.findViewById(R.id.setting_thumb_on_wifi_container).getVisibility());
        assertFalse(new AppSettings(app).shouldLoadThumb());
        ((SwitchCompat) settings.findViewById(R.id.setting_allowed_download_without_wifi)).setChecked(true);
        assertTrue(new AppSettings(app).isDownloadWithoutWifiAllowed());
        // Any change marks the settings result as OK, which tells the caller something changed.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        SettingActivity again = open(SettingActivity.class, new Intent(app, SettingActivity.class));
        assertFalse(((SwitchCompat) again.findViewById(R.id.setting_thumb)).isChecked());
        assertTrue(((SwitchCompat) again.findViewById(R.id.setting_allowed_download_without_wifi)).isChecked());

        // the download folder is picked in the folder chooser and shown when it returns
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File picked = new File(StorageUtils.getStorageDir(app), "picked");
        assertTrue(picked.mkdirs());
        again.findViewById(R.id.setting_download_path).performClick();
        // A confirming dialog comes before the chooser; only after accepting it is the chooser
        // started for a result.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frames();
        Intent choose = shadowOf(again).getNextStartedActivityForResult().intent;
        FileChooseActivity chooser = open(FileChooseActivity.class, choose);
        RecyclerView folders = chooser.findViewById(R.id.file_choose_recycler_view);
        for (int i = 0; i < folders.getAdapter().getItemCount(); i++) {
            View row = holder(folders, i).itemView;
            if (((TextView) row.findViewById(R.id.file_choose_item_name)).getText().toString().equals("picked")) {
                row.performClick();
                break;
            }
        }
        chooser.findViewById(R.id.file_choose_submit).performClick();
        // The result data is passed as null, so the path shown must come from what the chooser
        // stored, not from the returned intent.
        shadowOf(again).receiveResult(choose, shadowOf(chooser).getResultCode(), null);
        assertEquals(picked.getAbsolutePath(), text(again, R.id.setting_download_path_tv));

        // the update log is the own server's page
        again.findViewById(R.id.setting_update_log).performClick();
        String link = started(again).getStringExtra("link");
        // The changelog link carries a "t" query value after the page address.
        assertTrue(link.startsWith("http://203.0.113.10/html/changelog.html?t="));
        try (Response page = HttpRequest.CLIENT.newCall(new Request.Builder().url(link).build()).execute()) {
            assertTrue(page.body().string().contains("6.2.1"));
        }
        // the forced update check reads the own server and stores its flags
        checkForUpdate(1);
        // With k = 1 the forced check stores a flag that AppUpdateCache reports as set.
        assertTrue(new AppUpdateCache(app).isLollipopFlagSet());
    }

    @Test
    public void g2_displaySwitchRemovesTheHomeTabAfterRecreate() {
        FallbackActivity main = main();
        // Four home tabs before the change; turning off the group display should leave three.
        assertEquals(4, ((ViewPager) main.findViewById(R.id.home_viewPager)).getAdapter().getCount());
        SettingActivity settings = settingsFromDrawer(main);
        settings.findViewById(R.id.setting_share_display).performClick();
        Intent displayIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
        DisplaySettingActivity display = open(DisplaySettingActivity.class, displayIntent);
        ((SwitchCompat) display.findViewById(R.id.setting_display_group)).setChecked(false);
        ((SwitchCompat) display.findViewById(R.id.setting_clipboard_share)).setChecked(false);
        assertFalse(new AppSettings(app).isDisplayGroupEnabled());
        assertFalse(new AppSettings(app).isDetectClipShareEnabled());
        display.onBackPressed();
        Intent result = shadowOf(display).getResultIntent();
        // Back press returns the recreate flag to settings instead of just closing.
        assertEquals(FallbackActivity.FLAG_UPDATE_RECREATE, result.getIntExtra("flag", 0));

        // the result goes up through settings to the main screen, which starts anew without the group tab
        shadowOf(settings).receiveResult(displayIntent, Activity.RESULT_OK, result);
        // Settings forwards that result to the main screen and finishes itself.
        assertTrue(settings.isFinishing());
        shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        // The main screen reacts by starting a fresh copy of itself; here that copy is built from
        // the captured intent.
        FallbackActivity recreated = open(FallbackActivity.class, started(main));
        ViewPager pager = recreated.findViewById(R.id.home_viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        // With the group tab gone, the friends tab moves to index 2.
        assertEquals("好友", pager.getAdapter().getPageTitle(2));
        // and the screen shows the stored state when opened again
        DisplaySettingActivity again = open(DisplaySettingActivity.class, new Intent(app, DisplaySettingActivity.class));
        assertFalse(((SwitchCompat) again.findViewById(R.id.setting_display_group)).isChecked());
        assertTrue(((SwitchCompat) again.findViewById(R.id.setting_display_friend)).isChecked());
    }

    @Test
    public void g3_themesFollowTheServerFlagAndTheChoiceRecolours() throws Exception {
        // With k = 0 the theme list offers 2 items and the display screen hides its theme entry.
        checkForUpdate(0);
        ThemeStyleSettingActivity locked = open(ThemeStyleSettingActivity.class, new Intent(app, ThemeStyleSettingActivity.class));
        assertEquals(2, ((RecyclerView) locked.findViewById(R.id.theme_setting_recyclerview)).getAdapter().getItemCount());
        DisplaySettingActivity display = open(DisplaySettingActivity.class, new Intent(app, DisplaySettingActivity.class));
        assertEquals(View.GONE, display.findViewById(R.id.setting_theme_style_container).getVisibility());

        // With k = 1 the entry shows and the list has one row per theme name plus one more.
        checkForUpdate(1);
        display = open(DisplaySettingActivity.class, new Intent(app, DisplaySettingActivity.class));
        assertEquals(View.VISIBLE, display.findViewById(R.id.setting_theme_style_container).getVisibility());
        display.findViewById(R.id.setting_theme_style_container).performClick();
        ThemeStyleSettingActivity themes = open(ThemeStyleSettingActivity.class, shadowOf(display).getNextStartedActivityForResult().intent);
        RecyclerView list = themes.findViewById(R.id.theme_setting_recyclerview);
        assertEquals(AppSettings.themeNames.length + 1, list.getAdapter().getItemCount());
        // Picking position 1 stores theme style 1, finishes the screen with flag 32, and starts it
        // again so the new colours apply.
        holder(list, 1).itemView.findViewById(R.id.theme_style_item_root).performClick();

        assertEquals(1, new AppSettings(app).getThemeStyle());
        assertTrue(themes.isFinishing());
        assertEquals(32, shadowOf(themes).getResultIntent().getIntExtra("flag", 0));
        ThemeStyleSettingActivity restarted = open(ThemeStyleSettingActivity.class, started(themes));
        // Both the restarted screen and a newly opened settings screen take the green primary
        // colour from theme 1.
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimaryGreen), DrawableUtils.getThemeColor(restarted));
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimaryGreen),
                DrawableUtils.getThemeColor(open(SettingActivity.class, new Intent(app, SettingActivity.class))));
    }

    @Test
    public void g4_shareSettingsAreReadByTheSaveScreen() {
        ShareSettingActivity share = open(ShareSettingActivity.class, new Intent(app, ShareSettingActivity.class));
        // The invalid-share action starts at index 1, and the label shows the matching name.
        assertEquals(AppSettings.invalidShareActionNames[1], text(share, R.id.setting_share_invalid_share_tv));
        share.findViewById(R.id.setting_share_invalid_share).performClick();
        // The third choice (index 2) is stored and shown at once.
        dialog().getListView().performItemClick(null, 2, 2);
        assertEquals(2, new AppSettings(app).getActionWhileInvalidShare());
        assertEquals(AppSettings.invalidShareActionNames[2], text(share, R.id.setting_share_invalid_share_tv));
        ((SwitchCompat) share.findViewById(R.id.setting_share_main)).setChecked(true);
        ((SwitchCompat) share.findViewById(R.id.setting_launch_pro_switch)).setChecked(true);

        // a baiduyun:// link the save screen cannot read goes on to the official app
        Intent link = new Intent(app, ShareSaveFileActivity.class).setData(android.net.Uri.parse("baiduyun://share?x=1"));
        ShareSaveFileActivity save = Robolectric.buildActivity(ShareSaveFileActivity.class, link).setup().get();
        // With the launch switch on, a link the save screen cannot read is handed to an outside
        // package.
        assertEquals("com.baidu.netdisk", started(save).getPackage());
        ((SwitchCompat) share.findViewById(R.id.setting_launch_pro_switch)).setChecked(false);
        save = Robolectric.buildActivity(ShareSaveFileActivity.class, link).setup().get();
        // With the launch switch off, the same link starts nothing and the save screen just
        // finishes.
        assertNull(shadowOf(save).getNextStartedActivity());
        assertTrue(save.isFinishing());
    }

    @Test
    public void g5_developerOptionsFromTheSearchKeyword() {
        SearchHomeActivity search = open(SearchHomeActivity.class, new Intent(app, SearchHomeActivity.class));
        ((EditText) search.findViewById(R.id.search_edit_key)).setText("#开发者选项");
        search.findViewById(R.id.search_submit).performClick();
        DeveloperActivity developer = open(DeveloperActivity.class, started(search));
        ((SwitchCompat) developer.findViewById(R.id.developer_save_share_debug)).setChecked(true);
        assertTrue(new DeveloperPrefs(app).isDevSaveShareDebugEnable());
        ((EditText) developer.findViewById(R.id.developer_uri_edt)).setText("baiduyun://share?shareid=1&uk=2");
        developer.findViewById(R.id.developer_uri_launch).performClick();
        // The launch button fires ACTION_VIEW with exactly the typed URI as its data.
        Intent launched = started(developer);
        assertEquals(Intent.ACTION_VIEW, launched.getAction());
        assertEquals("baiduyun://share?shareid=1&uk=2", launched.getDataString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the gallery insert decodes the saved picture
    public void g6_donateOpensTheWebPageOrTheQrScreenAsTheServerSays() throws Exception {
        // With k = 0 the donate entry opens the web view on the own server's donate page.
        SettingActivity settings = checkForUpdate(0);
        settings.findViewById(R.id.setting_donate).performClick();
        Intent web = started(settings);
        assertEquals(CommonWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("link").startsWith("http://203.0.113.10/html/donate_175.html"));

        // With k = 16 the check also caches donate info, which is fetched separately, so the test
        // waits for it before clicking.
        checkForUpdate(16);
        TestSupport.await(() -> new AppUpdateCache(app).getDonateInfo() != null);
        settings.findViewById(R.id.setting_donate).performClick();
        DonateActivity donate = open(DonateActivity.class, started(settings));
        TestSupport.await(() -> ((ImageView) donate.findViewById(R.id.donate_img)).getDrawable() != null);
        donate.findViewById(R.id.donate_pay_way_container).performClick();
        // Index 1 of the pay-way dialog selects the second pay way, whose name label is asserted
        // next.
        dialog().getListView().performItemClick(null, 1, 1);
        assertEquals("微信", text(donate, R.id.donate_pay_way_name));
        donate.findViewById(R.id.donate_commit).performClick();

        DonateQQWechatActivity qr = open(DonateQQWechatActivity.class, started(donate));
        // Opening the QR screen saves its code to the gallery folder and shows a toast; native
        // graphics mode lets the saved picture be decoded.
        TestSupport.await(() -> "已保存二维码至相册".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(((ImageView) qr.findViewById(R.id.donate_qq_wechat_qrcode)).getDrawable());
        File[] saved = new File(Environment.getExternalStorageDirectory(), "BDY_DOWNLOAD").listFiles();
        assertTrue(saved != null && saved.length > 0);
        qr.findViewById(R.id.donate_qq_wechat_launch).performClick();
        // Without the messaging app installed, the launch button only shows a toast.
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());

        ComponentName wechat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        // Registering a launcher activity for that package makes it look installed, so the button
        // now starts it and shows a how-to toast.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(wechat);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(wechat, filter);
        qr.findViewById(R.id.donate_qq_wechat_launch).performClick();
        assertEquals("打开扫一扫从相册选择二维码", ShadowToast.getTextOfLatestToast());
        assertEquals("com.tencent.mm", started(qr).getComponent().getPackageName());
    }

    /** Opens "#donate" from the search screen and answers the password dialog. */
    private DeveloperDonateActivity donateAdmin(String password) {
        // The "#donate" keyword opens the admin list, which asks for a password in a dialog first.
        SearchHomeActivity search = open(SearchHomeActivity.class, new Intent(app, SearchHomeActivity.class));
        ((EditText) search.findViewById(R.id.search_edit_key)).setText("#donate");
        search.findViewById(R.id.search_submit).performClick();
        DeveloperDonateActivity admin = open(DeveloperDonateActivity.class, started(search));
        // The dialog's EditText has no known id here, so it is found by type in the dialog's view
        // tree.
        find(dialog().getWindow().getDecorView(), EditText.class).setText(password);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return admin;
    }

    private static TextView switchOf(RecyclerView list, int position) {
        // The row's switch is a TextView whose text names the action offered for that image.
        return holder(list, position).itemView.findViewById(R.id.developer_donate_item_switch);
    }

    @Test
    public void g7_donateImagesAdminNeedsTheRightPassword() {
        ShadowToast.reset();
        DeveloperDonateActivity refused = donateAdmin("wrong");
        TestSupport.await(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong password leaves the list empty and is reported by toast.
        assertEquals(0, ((RecyclerView) refused.findViewById(R.id.list_donate_recycler_view)).getAdapter().getItemCount());

        DeveloperDonateActivity admin = donateAdmin(ADMIN_PWD);
        RecyclerView list = admin.findViewById(R.id.list_donate_recycler_view);
        TestSupport.await(() -> list.getAdapter().getItemCount() == 3);
        // A correct password is kept in DeveloperPrefs, and the server's list holds three images.
        assertEquals(ADMIN_PWD, new DeveloperPrefs(app).getDeveloperPwd());
        assertEquals("开启", switchOf(list, 2).getText().toString());
        switchOf(list, 2).performClick();
        // The click goes to the server, and the text changes only after it answers, hence the
        // wait.
        TestSupport.await(() -> "关闭".equals(switchOf(list, 2).getText().toString()));
        // the server now hands the third image out to the donate screen
        DeveloperDonateActivity reopened = donateAdmin(ADMIN_PWD);
        RecyclerView list2 = reopened.findViewById(R.id.list_donate_recycler_view);
        // Reopening shows the state the server kept; the test then toggles it back, leaving the
        // server as it began.
        TestSupport.await(() -> list2.getAdapter().getItemCount() == 3 && "关闭".equals(switchOf(list2, 2).getText().toString()));
        switchOf(list2, 2).performClick();
        TestSupport.await(() -> "开启".equals(switchOf(list2, 2).getText().toString()));
    }
}
