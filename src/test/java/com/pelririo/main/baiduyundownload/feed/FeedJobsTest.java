/*
 * Runs feed jobs F1 to F6 under Robolectric on real activities, services and the app widget, with
 * an account signed in before every test. It covers the feed screen's shares, follow pinning and
 * geek suggestions; the main screen's subscription tab with its category filter and notes-backed
 * follow list; blacklist rules; favourite keywords with the widget's background fetch; and the
 * password-guarded geek admin list. Rows are found by their text, context menus are opened through
 * a recording proxy, and dialogs are read from ShadowDialog. Polling goes through await, which
 * idles the main looper 20 ms before each check so posted work and short delays can run.
 */
package com.pelririo.main.baiduyundownload.feed;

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
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.TestSupport;
import com.pelririo.main.baiduyundownload.commen.TimeFormatter;
import com.pelririo.main.baiduyundownload.feed.follow.geek.GeekCache;
import com.pelririo.main.baiduyundownload.feed.follow.geek.GeekModifyActivity;
import com.pelririo.main.baiduyundownload.feed.follow.store.TopFollowStore;
import com.pelririo.main.baiduyundownload.home.FallbackActivity;
import com.pelririo.main.baiduyundownload.home.feed.DynamicFeedFragment;
import com.pelririo.main.baiduyundownload.home.feed.favor.FavorDetailActivity;
import com.pelririo.main.baiduyundownload.home.feed.favor.FavorListActivity;
import com.pelririo.main.baiduyundownload.home.feed.filter.DynamicBlackActivity;
import com.pelririo.main.baiduyundownload.home.feed.filter.FilterRule;
import com.pelririo.main.baiduyundownload.home.feed.filter.RuleStore;
import com.pelririo.main.baiduyundownload.home.feed.plugin.DynamicWidget;
import com.pelririo.main.baiduyundownload.home.feed.plugin.DynamicWidgetCache;
import com.pelririo.main.baiduyundownload.home.feed.plugin.FavorConnectService;
import com.pelririo.main.baiduyundownload.home.feed.plugin.WidgetInfo;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;
import com.pelririo.main.baiduyundownload.home.utils.CacheStore;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.pelririo.main.baiduyundownload.setting.SettingManager;
import com.pelririo.main.baiduyundownload.share.ShareSaveFileActivity;
import com.pelririo.main.baiduyundownload.share.person.message.PersonInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandIns;

/** Jobs F1-F6, driven through the screens against the stand-in drive and own server. */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {
    @Rule
    public final TestRule settle = TestSupport.settleAfter();

    private Application app;

    /**
     * Runs before every test, so each screen is built for a signed-in account and app is set.
     */
    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.signIn(app);
    }

    /** Runs the main looper, letting frames and short delays pass, until the condition holds. */
    private static <T> T await(java.util.concurrent.Callable<T> condition) {
        // Each poll first advances the main looper by 20 ms of simulated time, so delayed posts
        // and frames move on between checks; TestSupport.await does the repeating.
        return TestSupport.await(() -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return condition.call();
        });
    }

    /** The row of a list whose text view shows the text. */
    private static View row(RecyclerView list, int textId, String text) {
        // Only children currently attached to the list are searched, and the row's root view is
        // returned rather than the text view.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(textId);
            if (t != null && text.equals(t.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    /** Opens a view's context menu and picks the item with the title, as a long press and a tap do. */
    private static boolean contextItem(Activity activity, View view, String title) {
        List<MenuItem> items = new ArrayList<>();
        // Stands in for the menu the listener fills: only four-argument add calls (group id, item
        // id, order, title) are recorded as RoboMenuItems, and every other method returns null.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
                new Class[]{ContextMenu.class}, (p, m, a) -> {
                    if (!m.getName().equals("add") || a.length != 4) return null;
                    RoboMenuItem item = new RoboMenuItem((Integer) a[1]);
                    item.setGroupId((Integer) a[0]);
                    item.setOrder((Integer) a[2]);
                    item.setTitle((CharSequence) a[3]);
                    items.add(item);
                    return item;
                });
        // Calls the view's registered context menu listener directly with no menu info, as a long
        // press would.
        shadowOf(view).getOnCreateContextMenuListener().onCreateContextMenu(menu, view, null);
        for (MenuItem item : items) {
            if (title.equals(item.getTitle().toString())) {
                // Activity routes a FEATURE_CONTEXT_MENU selection to onContextItemSelected, and
                // its return value becomes the result.
                return activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
            }
        }
        // A missing title fails the test rather than returning false.
        throw new AssertionError("no context item " + title);
    }

    private static AlertDialog dialog() {
        // Waits until some dialog has been shown and returns the most recent one.
        return await(() -> (AlertDialog) ShadowDialog.getLatestDialog());
    }

    /** The first text field inside a view (a dialog's content). */
    private static EditText edit(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = edit(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /** The main screen, switched to its subscription tab (once the tab beside the files is made). */
    private FallbackActivity subscriptionTab() {
        // Grants storage and package-install permissions and records the first-launch alert before
        // the main screen is built, so setup runs with them already in place.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        new AppSettings(app).recordFirstLaunchAlert();
        FallbackActivity home = Robolectric.buildActivity(FallbackActivity.class, FallbackActivity.launch(app)).setup().get();
        // The accept button's presence shows the feed page exists before the pager is switched to
        // page 0.
        await(() -> home.findViewById(R.id.home_feed_declare_accept));
        ((ViewPager) home.findViewById(R.id.home_viewPager)).setCurrentItem(0);
        return home;
    }

    // F1: the feed screen: shares of followed users, subscriptions with pin / unpin, a geek
    // suggestion followed, grid / list.
    @Test
    public void feedScreenShowsSharesAndSubscriptions() throws Exception {
        // Uses a name suffix taken from the clock, so the account name differs between runs in
        // most cases.
        long geekUk = StandIns.createAccount("geek" + System.nanoTime() % 100000, "geek123");
        // Seeds the geek cache with one suggestion for that account, dated today; the follow list
        // later shows it with its geek container visible.
        new GeekCache(app).saveList(new JSONArray().put(new JSONObject().put("username", "达人").put("uk", "" + geekUk)
                .put("avatar", "").put("intro", "每日分享").put("follow", 3).put("date", TimeFormatter.formatCurrentDate())));
        FeedActivity activity = Robolectric.buildActivity(FeedActivity.class).setup().get();
        RecyclerView shares = activity.findViewById(R.id.dynamic_recycler_view);
        // Waits for the list to fill and for a known share to be bound before reading the count
        // label.
        await(() -> shares.getChildCount() > 0 && row(shares, R.id.dynamic_item_filename, "山谷日落.png") != null);
        assertTrue(((TextView) activity.findViewById(R.id.dynamic_file_count)).getText().toString().endsWith("个分享"));

        // The layout item toggles: the first tap switches to a grid, the second back to a list.
        shadowOf(activity).clickMenuItem(R.id.action_dynamic_layout);
        assertTrue(shares.getLayoutManager() instanceof GridLayoutManager);
        shadowOf(activity).clickMenuItem(R.id.action_dynamic_layout);
        assertFalse(shares.getLayoutManager() instanceof GridLayoutManager);

        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
        RecyclerView follows = activity.findViewById(R.id.follow_list_recycler_view);
        // The follow list lives on page 1 and loads asynchronously, hence the wait.
        View alice = await(() -> row(follows, R.id.follow_list_item_username, "alice"));
        View geek = row(follows, R.id.follow_list_item_username, "达人");
        assertEquals(View.VISIBLE, geek.findViewById(R.id.follow_list_item_geek_container).getVisibility());

        // Pinning stores the user first in TopFollowStore and marks the rebound row.
        assertTrue(contextItem(activity, alice, "置顶"));
        assertEquals("alice", new TopFollowStore(app).loadTopList().get(0).getDisplayName());
        // The row is looked up again because the list rebinds after pinning.
        View pinned = await(() -> row(follows, R.id.follow_list_item_username, "alice"));
        assertEquals(View.VISIBLE, pinned.findViewById(R.id.follow_list_item_is_top).getVisibility());
        assertTrue(contextItem(activity, pinned, "取消置顶"));
        assertTrue(new TopFollowStore(app).loadTopList().isEmpty());

        // Following the suggestion empties the geek cache, and the user then shows as an ordinary
        // follow without the geek container.
        geek.findViewById(R.id.follow_list_item_geek_feed).performClick();
        await(() -> new GeekCache(app).getUserList().isEmpty());
        View followed = await(() -> row(follows, R.id.follow_list_item_username, "达人"));
        assertEquals(View.GONE, followed.findViewById(R.id.follow_list_item_geek_container).getVisibility());
    }

    // F1: grid / list still switches the shares after the feed screen is recreated.
    @Test
    public void gridToggleWorksAfterTheFeedScreenIsRecreated() {
        ActivityController<FeedActivity> c = Robolectric.buildActivity(FeedActivity.class).setup();
        // The menu click goes to the recreated instance from c.get(), so the toggle has to work on
        // the new activity and its new list.
        c.recreate();
        FeedActivity activity = c.get();
        RecyclerView shares = activity.findViewById(R.id.dynamic_recycler_view);
        shadowOf(activity).clickMenuItem(R.id.action_dynamic_layout);
        assertTrue(shares.getLayoutManager() instanceof GridLayoutManager);
    }

    // F2: the subscription tab: category filter, follow strip, follow list kept in notes.
    @Test
    public void subscriptionTabFiltersAndKeepsFollowsInNotes() {
        FallbackActivity activity = subscriptionTab();
        // The declaration is accepted first, before any shares are awaited.
        activity.findViewById(R.id.home_feed_declare_accept).performClick();
        RecyclerView shares = activity.findViewById(R.id.home_feed_dynamic_recycler_view);
        RecyclerView strip = activity.findViewById(R.id.home_feed_follow_recycler_view);
        await(() -> row(shares, R.id.dynamic_item_filename, "公开资料") != null
                && row(strip, R.id.home_feed_follow_item_uname, "alice") != null);

        activity.findViewById(R.id.dynamic_sort_container).performClick();
        android.widget.ListView categories = dialog().getListView();
        // Picks position 3 with id 3 in the category dialog.
        categories.performItemClick(categories.getAdapter().getView(3, null, categories), 3, 3); // 图片
        // The filter counts as applied only when the non-image share is gone and the image share
        // is shown.
        await(() -> row(shares, R.id.dynamic_item_filename, "公开资料") == null
                && row(shares, R.id.dynamic_item_filename, "山谷日落.png") != null);
        assertEquals("图片", ((TextView) activity.findViewById(R.id.dynamic_sort_label)).getText().toString());

        // the strip's list was saved in notes: with the local copy dropped, it is read back from there
        AtomicReference<List<PersonInfo>> got = new AtomicReference<>();
        AtomicBoolean busy = new AtomicBoolean();
        // Starts at most one load at a time: busy blocks a new request until a callback answers,
        // an error clears busy so a later poll retries, and an empty list is dropped so the load
        // repeats until notes return data. Each try resets the local CacheStore first, so the list
        // must come from notes.
        List<PersonInfo> fromNotes = await(() -> {
            List<PersonInfo> list = got.getAndSet(null);
            if (list != null && !list.isEmpty()) return list;
            if (!busy.getAndSet(true)) {
                new CacheStore(app).reset();
                new CacheStore(activity).loadFollowList(activity, new LinkResolver.ResultCallback<List<PersonInfo>>() {
                    public void onSuccess(List<PersonInfo> result) {
                        // A null result is stored as an empty list, so the next poll clears it and
                        // tries again rather than waiting forever.
                        got.set(result == null ? new ArrayList<>() : result);
                        busy.set(false);
                    }

                    public void onError(String msg) {
                        busy.set(false);
                    }
                });
            }
            return null;
        });
        assertTrue(fromNotes.stream().anyMatch(p -> p.getDisplayName().equals("alice")));
    }

    // F2: a category picked while the first page still loads replaces that load.
    @Test
    public void categoryPickedWhileTheFirstPageLoadsApplies() {
        FallbackActivity activity = subscriptionTab();
        activity.findViewById(R.id.home_feed_declare_accept).performClick();
        RecyclerView shares = activity.findViewById(R.id.home_feed_dynamic_recycler_view);
        activity.findViewById(R.id.dynamic_sort_container).performClick();
        android.widget.ListView categories = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The category is picked without waiting for the first page, so the first load is still in
        // flight.
        categories.performItemClick(categories.getAdapter().getView(3, null, categories), 3, 3); // 图片
        await(() -> row(shares, R.id.dynamic_item_filename, "山谷日落.png"));
        // Another 500 ms lets any late answer to the first load arrive; the text share must stay
        // absent, so that answer must not replace the filtered list.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNull(row(shares, R.id.dynamic_item_filename, "公开资料"));
    }

    // F3: a blacklist rule hides matching feed items and comes back from notes after a restart.
    @Test
    public void blacklistRuleHidesItemsAndSurvivesRestart() throws Exception {
        ActivityController<DynamicBlackActivity> c = Robolectric.buildActivity(DynamicBlackActivity.class).setup();
        DynamicBlackActivity black = c.get();
        RecyclerView rules = black.findViewById(R.id.dynamic_filter_recycler_view);
        await(() -> rules.getChildCount() > 0);
        // A real-time pause, since the notes request runs off the main looper; idling afterwards
        // delivers its result before a rule is added.
        Thread.sleep(300); // the screen first asks notes for rules kept there
        ShadowLooper.idleMainLooper();
        ((android.widget.CompoundButton) black.findViewById(R.id.dynamic_black_header_switch)).setChecked(true);
        black.findViewById(R.id.dynamic_black_list_add_rule).performClick();
        AlertDialog add = dialog();
        ((android.widget.RadioButton) add.findViewById(R.id.dynamic_black_input_radio3)).setChecked(true); // 结尾为
        ((EditText) add.findViewById(R.id.dynamic_black_input_edt)).setText(".png");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(await(() -> row(rules, R.id.dynamic_black_item_text, ".png")));
        black.onBackPressed();
        // Leaving the screen returns flag 1 in the result intent.
        assertEquals(1, shadowOf(black).getResultIntent().getIntExtra("flag", 0));

        // Marks notes as accepted in CacheStore before the home screen is built.
        new CacheStore(app).setNoteAccepted(true);
        FallbackActivity home = subscriptionTab();
        RecyclerView shares = home.findViewById(R.id.home_feed_dynamic_recycler_view);
        await(() -> row(shares, R.id.dynamic_item_filename, "公开资料") != null);
        // The .png share is hidden and the label counts exactly one filtered item.
        assertNull(row(shares, R.id.dynamic_item_filename, "山谷日落.png"));
        assertEquals("已过滤1个", ((TextView) home.findViewById(R.id.dynamic_black_label)).getText().toString());

        // after a fresh install and sign-in the screen fetches the rules from notes
        app.getSharedPreferences("com.download.bus", Context.MODE_PRIVATE).edit().clear().commit();
        TestSupport.signIn(app);
        DynamicBlackActivity again = Robolectric.buildActivity(DynamicBlackActivity.class).setup().get();
        await(() -> new RuleStore(again).loadRules().contains(new FilterRule(2, ".png")));
    }

    // F4: a favourite keyword is added, its matching shares are listed and one is opened.
    @Test
    public void favouriteKeywordListsAndOpensShares() {
        // Creates a widget instance first, so the list screen has a widget id to pass on.
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(DynamicWidget.class, R.layout.dynamic_widget_init);
        FavorListActivity list = Robolectric.buildActivity(FavorListActivity.class).setup().get();
        Intent detailIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(widgetId, detailIntent.getIntExtra("widget_id", -1));
        // The list finishes right after starting the detail screen with
        // FLAG_ACTIVITY_FORWARD_RESULT.
        assertTrue(list.isFinishing()); // so the detail's result goes to the list's caller
        assertEquals(Intent.FLAG_ACTIVITY_FORWARD_RESULT, detailIntent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        FavorDetailActivity detail = Robolectric.buildActivity(FavorDetailActivity.class, detailIntent).setup().get();
        ((ViewGroup) detail.findViewById(R.id.dynamic_favor_detail_keyword_container)).getChildAt(0).performClick();
        AlertDialog add = dialog();
        edit(add.getWindow().getDecorView()).setText("日落");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The keyword is saved in the widget's cached info as soon as the dialog is confirmed.
        assertEquals("[日落]", new DynamicWidgetCache(app).getWidgetInfo(widgetId).getKeywords().toString());
        while (shadowOf(app).getNextStartedService() != null) ;
        detail.onBackPressed();
        Intent fetch = shadowOf(app).getNextStartedService();
        assertEquals(FavorConnectService.class.getName(), fetch.getComponent().getClassName());
        // The service is built and started by hand with the intent from the back press, then
        // polled until it stops itself.
        FavorConnectService service = Robolectric.buildService(FavorConnectService.class, fetch).create().startCommand(0, 1).get();
        await(() -> shadowOf(service).isStoppedBySelf());
        // The fetch stores the one share matching the keyword in the widget's cache.
        assertEquals(1, new DynamicWidgetCache(app).getWidgetInfo(widgetId).getDynamics().size());

        // A second detail screen from the same intent lists the cached share, and tapping it opens
        // the save screen.
        FavorDetailActivity shown = Robolectric.buildActivity(FavorDetailActivity.class, detailIntent).setup().get();
        RecyclerView files = shown.findViewById(R.id.dynamic_favor_detail_recycler_view);
        View share = await(() -> row(files, R.id.dynamic_item_filename, "山谷日落.png"));
        share.findViewById(R.id.dynamic_item_root).performClick();
        assertEquals(ShareSaveFileActivity.class.getName(),
                shadowOf(shown).getNextStartedActivity().getComponent().getClassName());
    }

    // F5: the widget shows keyword matches; the background fetch finds a new share once,
    // notifies once and redraws.
    @Test
    public void widgetFetchFindsNewShareOnceAndRedraws() {
        // Makes the shadow rebuild the widget views on each update, so getViewFor shows the last
        // drawing.
        shadowOf(AppWidgetManager.getInstance(app)).setAlwaysRecreateViewsDuringUpdate(true);
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(DynamicWidget.class, R.layout.dynamic_widget_init);
        WidgetInfo widget = new DynamicWidgetCache(app).getWidgetInfo(widgetId);
        widget.addKeyword(app, "资料");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two fetches with start ids 1 and 2: the share stays a single cached entry, and a
        // notification is posted only on the first run; cancelAll between runs makes the count per
        // run.
        for (int run = 0; run < 2; run++) {
            FavorConnectService service = Robolectric.buildService(FavorConnectService.class).create().startCommand(0, run + 1).get();
            await(() -> shadowOf(service).isStoppedBySelf());
            assertEquals(1, new DynamicWidgetCache(app).getWidgetInfo(widgetId).getDynamics().size());
            assertEquals(run == 0 ? 1 : 0, shadowOf(notifications).size());
            notifications.cancelAll();
        }
        // The redrawn widget shows the keyword and the one matching share.
        View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        assertEquals("资料", ((TextView) view.findViewById(R.id.dynamic_widget_main_keywords)).getText().toString());
        ViewGroup items = view.findViewById(R.id.dynamic_widget_main_items);
        assertEquals(1, items.getChildCount());
        assertEquals("公开资料", ((TextView) items.getChildAt(0).findViewById(R.id.dynamic_widget_main_item_title)).getText().toString());
    }

    // F6: the geek list admin lists with the right password and is refused with a wrong one.
    @Test
    public void geekListNeedsTheAdminPassword() {
        // The wrong password is tried first, and each pass builds a new screen, which asks for the
        // password in a dialog.
        for (String pwd : new String[]{"wrong", "village-admin"}) {
            GeekModifyActivity activity = Robolectric.buildActivity(GeekModifyActivity.class).setup().get();
            AlertDialog ask = dialog();
            edit(ask.getWindow().getDecorView()).setText(pwd);
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            RecyclerView list = activity.findViewById(R.id.geek_modify_recycler_view);
            if (pwd.equals("wrong")) {
                // A wrong password shows a toast and leaves the list empty.
                assertEquals("密码错误", await(ShadowToast::getTextOfLatestToast));
                assertEquals(0, list.getAdapter().getItemCount());
            } else {
                assertNotNull(await(() -> row(list, R.id.geek_modify_item_username, "alice")));
                // The accepted password is kept in SettingManager.
                assertEquals(pwd, new SettingManager(activity).getGeekPwd());
            }
        }
    }
}
