/*
 * Robolectric tests walk the app's main flows end to end: guide and splash, sign-in and account
 * switching, the drawer and toolbar, browsing and editing files in the home list, direct links,
 * the web view screen, clipboard checks, the update check and the older home screen. Before each
 * test, setUp starts the servers through TestSupport and grants storage permissions. The helpers
 * sign in through LoginActivity, build the main screen, find list rows and drive the latest
 * dialog. Asynchronous results are polled with TestSupport.await while frames advances the main
 * looper. Tests that create folders give them a nanoTime suffix and delete them again, so later
 * tests still find notes.md at the root.
 */
package com.pelririo.main.baiduyundownload.home;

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
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelririo.main.baiduyundownload.LoginActivity;
import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.TestSupport;
import com.pelririo.main.baiduyundownload.appdownload.UpdateChecker;
import com.pelririo.main.baiduyundownload.commen.BusPreferenceBase;
import com.pelririo.main.baiduyundownload.commen.CommonWebViewActivity;
import com.pelririo.main.baiduyundownload.commen.CustomWebViewClient;
import com.pelririo.main.baiduyundownload.commen.HttpRequest;
import com.pelririo.main.baiduyundownload.commen.IWutWebView;
import com.pelririo.main.baiduyundownload.commen.ShareLinkUtils;
import com.pelririo.main.baiduyundownload.feedback.StartFeedBackService;
import com.pelririo.main.baiduyundownload.advdownload.background.AdvDownloadService;
import com.pelririo.main.baiduyundownload.home.model.UserAccount;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;
import com.pelririo.main.baiduyundownload.setting.SettingActivity;
import com.pelririo.main.baiduyundownload.share.ShareSaveFileActivity;
import com.pelririo.main.baiduyundownload.splash.GuideActivity;
import com.pelririo.main.baiduyundownload.splash.SplashActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Jobs A1-A13, driven from the program's screens against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class StartHomeJobsTest {
    /**
     * The rule from TestSupport.settleAfter wraps each test in this class.
     */
    @Rule
    public final TestRule settle = TestSupport.settleAfter();

    private Application app;

    @Before
    public void setUp() {
        // Started before each test, because sign-in, listings and links all depend on the servers'
        // answers.
        TestSupport.startServers();
        app = RuntimeEnvironment.getApplication();
        // Granting both storage permissions up front keeps screens from stopping at a permission
        // request; a1 relies on this to reach the tabs.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Lets the package manager report that this app may request package installs.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    /**
     * Advances the main looper by 300 ms of virtual time, enough for posted work, layout and short
     * animations to run.
     */
    private static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Signs in through the sign-in screen; returns it (finished on success). */
    private LoginActivity login(String username, String password) {
        // Each call builds a fresh sign-in screen. The wait ends when the screen finishes after a
        // success or when the submit button is enabled again after a refusal, so callers check
        // isFinishing to tell which happened.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, LoginActivity.launch(app, 0)).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText(username);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_submit).performClick();
        TestSupport.await(() -> login.isFinishing() || login.findViewById(R.id.login_submit).isEnabled());
        return login;
    }

    /** The main screen as the splash starts it, signed in, with the files tab showing the root. */
    private ActivityController<FallbackActivity> main() {
        // Signs in as demo and records the first-launch alert beforehand; a1 builds the main
        // screen without this step and must accept a dialog first.
        login("demo", "demo123");
        new AppSettings(app).recordFirstLaunchAlert();
        ActivityController<FallbackActivity> main = Robolectric.buildActivity(FallbackActivity.class, FallbackActivity.launch(app)).setup().visible();
        SwipeRefreshLayout refresh = main.get().findViewById(R.id.home_swipe_refresh_layout);
        // Ready once the refresh spinner has stopped and the root listing shows notes.md, which
        // every test here expects at the root.
        TestSupport.await(() -> !refresh.isRefreshing() && row(main.get(), "notes.md") != null);
        return main;
    }

    /** The row showing this name, once the list has it. */
    private static View row(Activity activity, String name) {
        // Runs frames first so the list has laid out the latest data. Only attached children are
        // searched, so a row scrolled off screen reads as null; the tall screen qualifier on the
        // class keeps more rows attached.
        frames();
        RecyclerView list = activity.findViewById(R.id.home_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.home_item_name);
            // Matches the whole name text exactly and returns the item's container, the view that
            // takes clicks and long presses.
            if (text != null && text.getText().toString().equals(name))
                return list.getChildAt(i).findViewById(R.id.home_item_container);
        }
        return null;
    }

    private static AlertDialog dialog() {
        // The most recent dialog from any screen; callers assume that one has been shown.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static EditText input() {
        // The first EditText in a depth-first walk of the dialog's window, which is the single
        // input of the name dialogs used here.
        return find(dialog().getWindow().getDecorView(), EditText.class);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first: the view itself matches first, then each child subtree in order; the result
        // is null when nothing matches.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static String text(int id) {
        TextView view = dialog().findViewById(id);
        // Gives "" when the dialog has no view with that id, so awaits can poll for a title or
        // message that hasn't appeared yet.
        return view == null ? "" : view.getText().toString();
    }

    /** New folder through the list header's button and its dialog. */
    private static void newFolder(Activity main, String name) {
        // The header button opens a name dialog; the await returns only once the new folder's row
        // is listed.
        main.findViewById(R.id.home_header_md_dir).performClick();
        input().setText(name);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> row(main, name));
    }

    private String clipboard() {
        // Reads through the app's own ShareLinkUtils, the same way the screens read the clipboard.
        return ShareLinkUtils.readClipboard(app);
    }

    @Test
    public void a1_startShowsGuideThenMainScreen() {
        // The splash first starts the guide, for a result.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent guideIntent = shadowOf(splash.get()).getNextStartedActivityForResult().intent;
        assertEquals(GuideActivity.class.getName(), guideIntent.getComponent().getClassName());
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, guideIntent).setup().visible().get();
        ViewPager pager = guide.findViewById(R.id.guide_pager);
        assertEquals("1/3", ((TextView) guide.findViewById(R.id.guide_counter)).getText().toString());
        // Three taps on next: the first two move to pages 2 and 3, and the third finishes the
        // guide. Each tap gets ten rounds of frames and computeScroll so the pager's scroll
        // completes.
        for (int i = 0; i < 3; i++) {
            guide.findViewById(R.id.guide_iv_next_page).performClick();
            for (int n = 0; n < 10; n++) {
                frames();
                pager.computeScroll();
            }
        }
        assertTrue(guide.isFinishing());
        // Handing the guide's OK result back and resuming the splash makes it start the main
        // screen.
        shadowOf(splash.get()).receiveResult(guideIntent, Activity.RESULT_OK, null);
        splash.resume();
        Intent mainIntent = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(FallbackActivity.class.getName(), mainIntent.getComponent().getClassName());
        // signed intent, permissions granted, first-launch notice accepted: the tabs are built
        FallbackActivity main = Robolectric.buildActivity(FallbackActivity.class, mainIntent).setup().get();
        assertFalse(main.isFinishing());
        // The first-launch dialog must be accepted before the tabs are built; after that the home
        // pager has four pages.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frames();
        assertEquals(4, ((ViewPager) main.findViewById(R.id.home_viewPager)).getAdapter().getCount());
    }

    @Test
    public void a1_adGateGoesOnWhenTheAdSdkHasNoAd() {
        // With guide version 61 recorded, the splash goes on without showing the guide.
        new AppSettings(app).setGuideShowVersion(61);
        // the remote config (UpdateChecker's keys c, l, m) has turned the full-screen ad on
        SharedPreferences bus = new BusPreferenceBase(app) {
            SharedPreferences get() {
                return preferences;
            }
        }.get();
        // One allowed showing, both launch percentages at 200 and an install time one hour back
        // make the splash try the ad.
        bus.edit().putInt("ad_max_show_times", 1)
                .putInt("ad3_first_launch_percent", 200).putInt("ad3_second_launch_percent", 200).putLong("i_install_timestamp", System.currentTimeMillis() / 1000 - 3600).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        frames();
        // With no ad to show, the splash still starts the main screen, keeps its container and
        // counts one failure under i3_fail_counter.
        assertEquals(FallbackActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(splash.findViewById(R.id.splash_container));
        assertEquals(1, bus.getInt("i3_fail_counter", 0));
    }

    @Test
    public void a2_signInSavesTheAccountAndAWrongPasswordIsRefused() {
        // The wrong password leaves the sign-in screen open and shows the error toast.
        LoginActivity refused = login("demo", "wrong-password");
        assertFalse(refused.isFinishing());
        assertEquals("用户名或密码有误，请重新输入", ShadowToast.getTextOfLatestToast());

        LoginActivity login = login("demo", "demo123");
        assertTrue(login.isFinishing());
        // On success, the result carries the change-user flag that the main screen reads.
        assertEquals(FallbackActivity.getFlagChangeUser(), shadowOf(login).getResultIntent().getIntExtra("flag", 0));
        UserAccount user = new AppSettings(app).getCurrentUser();
        assertEquals("demo", user.getUsername());
        // The saved account holds both session cookies and a non-empty bdstoken.
        assertTrue(user.getCookie().contains("BDUSS=") && user.getCookie().contains("STOKEN="));
        assertFalse(user.getBdstoken().isEmpty());
        // the quota comes with the account, for the drawer header and the accounts list
        assertTrue(user.getTotalSpace() > 0 && user.getUsedSpace() > 0);
    }

    @Test
    public void a3_accountsSwitchDeleteAndAdd() {
        // alice signs in first, so the accounts list starts with a single account.
        login("alice", "alice123");
        ChangeUserActivity accounts = Robolectric.buildActivity(ChangeUserActivity.class).setup().visible().get();
        // Waits until alice's quota has been fetched for the list.
        TestSupport.await(() -> new AppSettings(app).getCurrentUser().getTotalSpace() > 0);
        frames();
        RecyclerView list = accounts.findViewById(R.id.change_user_recycler_view);
        // Position 1 is the row after the only account; its add button starts sign-in for a
        // result.
        list.getChildAt(1).findViewById(R.id.change_user_bottom_add).performClick();
        Intent add = shadowOf(accounts).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), add.getComponent().getClassName());
        // The second sign-in runs on its own screen, and its OK result is then handed to the
        // accounts list.
        login("demo", "demo123");
        shadowOf(accounts).receiveResult(add, Activity.RESULT_OK, new Intent());
        frames();
        // Three items: the two accounts plus the add row.
        assertEquals(3, list.getAdapter().getItemCount());
        View alice = null;
        // The test doesn't assume an order for the two account rows, so it finds alice by name.
        for (int i = 0; i < 2; i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.change_user_username)).getText().toString().equals("alice"))
                alice = list.getChildAt(i);
        }
        // Choosing alice finishes the list and makes her the current user.
        alice.findViewById(R.id.change_user_submit).performClick();
        assertTrue(accounts.isFinishing());
        assertEquals("alice", new AppSettings(app).getCurrentUser().getUsername());

        accounts = Robolectric.buildActivity(ChangeUserActivity.class).setup().visible().get();
        frames();
        list = accounts.findViewById(R.id.change_user_recycler_view);
        // After a long press on the first row, whichever row shows a delete button gets clicked;
        // afterwards demo must be gone.
        list.getChildAt(0).findViewById(R.id.change_user_root).performLongClick();
        frames();
        for (int i = 0; i < 2; i++) {
            View delete = list.getChildAt(i).findViewById(R.id.change_user_del_user);
            if (delete.getVisibility() == View.VISIBLE) delete.performClick();
        }
        assertNull(new AppSettings(app).findUser("demo"));
    }

    @Test
    public void a4_drawerAndToolbar() {
        FallbackActivity main = main().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The menu key opens the drawer; frames plus computeScroll let its slide finish.
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        for (int n = 0; n < 10; n++) {
            frames();
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertEquals("demo", ((TextView) nav.getHeaderView(0).findViewById(R.id.home_username)).getText().toString());
        // The quota line must not end in "/0 B", which shows the quota fetched at sign-in reached
        // the header.
        assertFalse(((TextView) nav.getHeaderView(0).findViewById(R.id.home_quota_tv)).getText().toString().endsWith("/0 B"));
        // items and screens are parallel arrays: selecting items[i] must start the activity whose
        // simple name is screens[i]. Two of the items open the web view screen.
        int[] items = {R.id.nav_search, R.id.action_share_history, R.id.action_donate, R.id.action_setting,
                R.id.action_recycler_bin, R.id.action_help, R.id.action_app_desc, R.id.action_cloud,
                R.id.action_more_function, R.id.action_dynamic};
        String[] screens = {"SearchHomeActivity", "MyShareHistoryActivity", "CommonWebViewActivity", "SettingActivity",
                "RecyclerActivity", "GuideActivity", "CommonWebViewActivity", "TaskManagerActivity",
                "DisplaySettingActivity", "FeedActivity"};
        for (int i = 0; i < items.length; i++) {
            main.onNavigationItemSelected(nav.getMenu().findItem(items[i]));
            assertTrue(screens[i], shadowOf(main).getNextStartedActivity().getComponent().getClassName().endsWith("." + screens[i]));
        }
        // Tapping the drawer header opens the accounts screen.
        nav.getHeaderView(0).findViewById(R.id.navi_root).performClick();
        assertEquals(ChangeUserActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // A12: share the app through the share SDK
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.action_share_app));
        // The share call logs under the ShareAction tag, and its first message starts with the
        // target and the app's share title.
        assertTrue(ShadowLog.getLogsForTag("ShareAction").get(0).msg.startsWith("share to QQ: 软件分享 Village客户端"));
        // The drawer is closed without animation so the back presses reach the activity. The first
        // press leaves the screen open and the second finishes it.
        drawer.closeDrawer(Gravity.START, false);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void a5_myFilesBrowseSortGridAndNewFolder() {
        FallbackActivity main = main().get();
        // Opening photos lists sunset.png; back returns to the root listing.
        row(main, "photos").performClick();
        assertNotNull(TestSupport.await(() -> row(main, "sunset.png")));
        main.onBackPressed();
        TestSupport.await(() -> row(main, "notes.md"));

        // The nanoTime suffix keeps the name unique across runs.
        String name = "A5文件夹" + System.nanoTime();
        newFolder(main, name);

        main.findViewById(R.id.home_sort_container).performClick();
        ListView items = dialog().getListView();
        // Item 1 of the sort dialog is file-name ascending. Choosing it updates the label and
        // stores 1 as the sort type.
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        assertEquals("文件名升序", ((TextView) main.findViewById(R.id.home_sort_label)).getText().toString());
        assertEquals(1, new AppSettings(app).getFileSortType());
        TestSupport.await(() -> row(main, "notes.md"));

        // The layout button swaps the list to a grid.
        main.findViewById(R.id.home_layout_mode).performClick();
        assertTrue(((RecyclerView) main.findViewById(R.id.home_recycler_view)).getLayoutManager() instanceof GridLayoutManager);
        // the new folder goes again, so the drive stays as seeded
        TestSupport.await(() -> row(main, name)).performLongClick();
        main.findViewById(R.id.home_select_bottom_delete).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Done once the folder is gone and the root has reloaded.
        TestSupport.await(() -> row(main, name) == null && row(main, "notes.md") != null);
    }

    @Test
    public void a6_selectionRenameMoveDelete() {
        ActivityController<FallbackActivity> controller = main();
        FallbackActivity main = controller.get();
        String name = "A6文件夹" + System.nanoTime();
        newFolder(main, name);

        // A long press selects the folder, and rename reuses the single-input name dialog.
        row(main, name).performLongClick();
        main.findViewById(R.id.home_select_bottom_rename).performClick();
        input().setText(name + "改");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> row(main, name + "改"));

        row(main, name + "改").performLongClick();
        main.findViewById(R.id.home_select_bottom_move).performClick();
        // Move starts a folder chooser for a result. The test answers with the target path itself
        // instead of running the chooser.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("path", "/电影"));
        // The move is done when the folder leaves the root; it is then found again inside the
        // target folder.
        TestSupport.await(() -> row(main, name + "改") == null && row(main, "notes.md") != null);
        row(main, "电影").performClick();
        TestSupport.await(() -> row(main, name + "改"));

        row(main, name + "改").performLongClick();
        main.findViewById(R.id.home_select_bottom_delete).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the delete success toast before checking that the row is gone.
        TestSupport.await(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(row(main, name + "改"));
    }

    /** A6 -> B1: a file selected in My files is downloaded by the service into the download folder. */
    @Test
    public void a6_selectionDownloadsTheFile() throws Exception {
        // Mounted external storage and permission to download off Wi-Fi let the service write
        // without waiting.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new AppSettings(app).setDownloadWithoutWifiAllowed(true);
        FallbackActivity main = main().get();
        row(main, "notes.md").performLongClick();
        main.findViewById(R.id.home_select_bottom_download).performClick();
        // Download hands the selection to AdvDownloadService. Robolectric records the start but
        // doesn't run the service, so the test builds and starts it itself.
        Intent add = shadowOf(app).getNextStartedService();
        assertEquals(AdvDownloadService.class.getName(), add.getComponent().getClassName());
        Robolectric.buildService(AdvDownloadService.class, add).create().startCommand(0, 1);
        File done = TestSupport.await(() -> {
            // The saved name starts with notes_ and ends with .md; exactly one such file ends the
            // wait.
            File[] files = new AppSettings(app).getDownloadPath().listFiles((dir, n) -> n.startsWith("notes_") && n.endsWith(".md"));
            return files != null && files.length == 1 ? files[0] : null;
        });
        // Read as UTF-8, the download must hold the seeded notes.md text.
        assertEquals("# 笔记\n山寨云测试\n", new String(java.nio.file.Files.readAllBytes(done.toPath()), "UTF-8"));
    }

    @Test
    public void a7_fileDetailMakesDirectLinks() {
        FallbackActivity main = main().get();
        row(main, "notes.md").performClick();
        // Tapping a file opens its detail screen for a result.
        Intent detailIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        FileDetailActivity detail = Robolectric.buildActivity(FileDetailActivity.class, detailIntent).setup().get();
        detail.findViewById(R.id.detail_create_link).performClick();
        LinearLayout links = detail.findViewById(R.id.detail_main_container);
        // Links arrive later as rows in the container; the first row's copy button puts a URL on
        // the clipboard.
        TestSupport.await(() -> links.getChildCount() > 0);
        links.getChildAt(0).findViewById(R.id.detail_item_copy).performClick();
        assertTrue(clipboard().startsWith("http"));

        // The link view answers again once links are in, and its long-press copies each link once.
        TextView make = detail.findViewById(R.id.detail_create_link);
        assertTrue(make.isEnabled());
        make.performClick();
        // Another click re-enables the view once the links are back.
        TestSupport.await(make::isEnabled);
        make.performLongClick();
        // The long press copies one line more than there are link rows.
        assertEquals(1 + links.getChildCount(), clipboard().split("\n").length);
    }

    @Test
    public void a8_batchDirectLinks() {
        FallbackActivity main = main().get();
        // The long press starts selection with notes.md, and a plain click then adds archive.zip.
        row(main, "notes.md").performLongClick();
        row(main, "archive.zip").performClick();
        main.findViewById(R.id.home_select_bottom_create_link).performClick();
        MultiCreateLinkActivity links = Robolectric.buildActivity(MultiCreateLinkActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        TestSupport.await(() -> links.findViewById(R.id.multi_create_link_copy).isEnabled());
        links.findViewById(R.id.multi_create_link_copy).performClick();
        // Two selected files give two lines joined by CRLF.
        assertEquals(2, clipboard().split("\r\n").length);
    }

    @Test
    public void a9_webViewScreenCarriesTheReloadFlag() {
        // Signing in first gives the web view's cookie manager the session cookie.
        login("demo", "demo123");
        CommonWebViewActivity web = Robolectric.buildActivity(CommonWebViewActivity.class,
                CommonWebViewActivity.getLaunch(app, "上传文件", true)).setup().get();
        assertEquals("上传文件", ((TextView) web.findViewById(R.id.common_web_title)).getText().toString());
        // Launched with true, the screen sets result flag 4 up front.
        assertEquals(4, shadowOf(web).getResultIntent().getIntExtra("flag", 0));
        assertTrue(com.tencent.smtt.sdk.CookieManager.getInstance().getCookie("https://pan.baidu.com/").contains("BDUSS="));
        // a baiduyun:// link in a page opens the save screen
        new CustomWebViewClient("https://pan.baidu.com/wap/home", web).shouldOverrideUrlLoading(
                (IWutWebView) web.findViewById(R.id.commonWebView), "baiduyun://s/1abc");
        // The save screen is started for a result.
        assertEquals(ShareSaveFileActivity.class.getName(), shadowOf(web).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void a9_fileInputOfAnyTypeOffersFilesOfAnyType() {
        CommonWebViewActivity web = Robolectric.buildActivity(CommonWebViewActivity.class,
                CommonWebViewActivity.getLaunch(app, "上传文件", true)).setup().get();
        IWutWebView page = web.findViewById(R.id.commonWebView);
        // With null parameters the page asks for no particular file type.
        page.getWebChromeClient().onShowFileChooser(page, uris -> { }, null); // an input with no accept type: */*
        ListView choices = dialog().getListView();
        // Item 1 of the choice dialog starts the system chooser around a content intent.
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1); // 选择文件
        Intent chooser = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals("*/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    public void a10_shareLinkOnTheClipboardOffersTheSaveScreen() throws Exception {
        ActivityController<FallbackActivity> controller = main();
        FallbackActivity main = controller.get();
        // a public share of the drive: the one the own server names for the app's release
        String link = new JSONObject(new HttpRequest("http://203.0.113.10/version/check.php?app_name=szy&version=61")
                .fetchJson().getString("extra")).getString("link");
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("text", link));
        // Stopping and restarting the screen makes it check the clipboard again on resume. The
        // link read from the update answer's extra field then brings up the save dialog.
        controller.pause().stop().restart().start().resume();
        TestSupport.await(() -> "转存文件".equals(text(R.id.alertTitle)));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frames();
        assertEquals(ShareSaveFileActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void a10_clipboardCommandAndGroupInvite() {
        ActivityController<FallbackActivity> controller = main();
        FallbackActivity main = controller.get();
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clip.setPrimaryClip(ClipData.newPlainText("text", "#山口令#1a2b长按"));
        controller.pause().stop().restart().start().resume();
        // The command text opens the person center for a result and clears the clipboard.
        assertTrue(shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName().endsWith(".PersonCenterActivity"));
        assertEquals("", clipboard());

        clip.setPrimaryClip(ClipData.newPlainText("text", "https://pan.baidu.com/mbox/homepage?short=villagegroup"));
        controller.pause().stop().restart().start().resume();
        // The invite link brings a message dialog; accepting it opens the group center.
        TestSupport.await(() -> text(android.R.id.message).contains("群组邀请链接"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frames();
        assertTrue(shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName().endsWith(".GroupCenterActivity"));
    }

    @Test
    public void a11_updateCheckReadsTheOwnServer() {
        FallbackActivity main = main().get();
        // A check that finds no newer version shows the up-to-date toast.
        UpdateChecker.checkForUpdate(main, true);
        TestSupport.await(() -> "当前为最新版本".equals(ShadowToast.getTextOfLatestToast()));
        // The same answer stores the app intro page URL in the settings.
        assertEquals("http://203.0.113.10/html/szy.html", new AppSettings(app).getAppIntroUrl());
    }

    @Test
    public void a13_legacyHomeScreenListsTheDrive() {
        login("demo", "demo123");
        // The same first-launch record as main(), so the older home screen opens straight to the
        // list.
        new AppSettings(app).recordFirstLaunchAlert();
        HomeFileActivity legacy = Robolectric.buildActivity(HomeFileActivity.class).setup().visible().get();
        TestSupport.await(() -> row(legacy, "notes.md"));
        // The older screen lists the same drive and shows the user name as its title.
        assertEquals("demo", ((TextView) legacy.findViewById(R.id.home_title)).getText().toString());
        // feedback: the notification's service opens the feedback SDK
        Robolectric.buildService(StartFeedBackService.class).create().startCommand(0, 1);
        assertEquals(1, ShadowLog.getLogsForTag("FeedbackAPI").size());
    }
}
