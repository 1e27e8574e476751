/*
 * Robolectric tests drive the search screens: the drive search, the network search over each
 * configured source with paging, the validity check and the filter, and the person search with its
 * captcha loop. Each test signs in first. plantShares makes twelve shared folders through
 * LinkResolver so that every source has hits for WORD. await idles the main looper between polls,
 * while call and share turn LinkResolver's callbacks into plain return values that fail the test
 * on error.
 */
package com.pelririo.main.baiduyundownload.search;

import org.junit.Rule;
import org.junit.rules.TestRule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.TestSupport;
import com.pelririo.main.baiduyundownload.feed.follow.geek.GeekModifyActivity;
import com.pelririo.main.baiduyundownload.home.FallbackActivity;
import com.pelririo.main.baiduyundownload.home.FileDetailActivity;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;
import com.pelririo.main.baiduyundownload.home.model.ShareInfo;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.pelririo.main.baiduyundownload.search.adapter.NetSearchResultAdapter;
import com.pelririo.main.baiduyundownload.search.adapter.SearchSourceSettings;
import com.pelririo.main.baiduyundownload.search.filter.FilterActivity;
import com.pelririo.main.baiduyundownload.search.filter.model.SearchFilter;
import com.pelririo.main.baiduyundownload.search.sources.SearchItem;
import com.pelririo.main.baiduyundownload.setting.DeveloperActivity;
import com.pelririo.main.baiduyundownload.setting.donate.list.DeveloperDonateActivity;
import com.pelririo.main.baiduyundownload.share.ShareSaveFileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import standin.StandIns;

/** Jobs E1-E5, driven through the search screens against the stand-in drive and search sites. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
    @Rule
    public final TestRule settle = TestSupport.settleAfter();

    /**
     * Every planted folder name starts with this word, so net results are checked with startsWith
     * on it.
     */
    static final String WORD = "教程资料";
    private Application app;

    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        // Signs in before every test, since each search needs the account.
        TestSupport.signIn(app);
    }

    /** Runs the main looper, letting frames and short delays pass, until the condition holds. */
    static <T> T await(Callable<T> condition) {
        return TestSupport.await(() -> {
            // Each poll first idles 100 ms of main-looper time, so callbacks posted to the main
            // thread run before the condition is read.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.call();
        });
    }

    /** One LinkResolver call, waited for; an error fails the test. */
    @SuppressWarnings("unchecked")
    static <T> T call(Consumer<LinkResolver.ResultCallback<T>> op) {
        // out stays null until a callback fires; await polls it until it isn't null.
        AtomicReference<Object> out = new AtomicReference<>();
        op.accept(new LinkResolver.ResultCallback<T>() {
            public void onSuccess(T result) {
                // A null result is stored as "" so it still ends the wait; callers of the Void
                // form ignore the value returned.
                out.set(result == null ? "" : result);
            }

            public void onError(String msg) {
                // An error is stored as an AssertionError instead of being thrown inside the
                // callback, then thrown on the test thread below.
                out.set(new AssertionError(msg));
            }
        });
        Object r = await(out::get);
        if (r instanceof AssertionError) throw (AssertionError) r;
        return (T) r;
    }

    /** The share behind a search hit, as the app resolves it. */
    static ShareInfo share(Activity a, SearchItem item) {
        // Two steps: the hit's own resolveLink gives a link, which resolveShareUrl turns into a
        // ShareInfo. An error message from either step is stored instead and shows up in the
        // assertion text.
        AtomicReference<Object> out = new AtomicReference<>();
        item.resolveLink(a, new SearchItem.LinkCallback() {
            public void onLink(String link) {
                LinkResolver.resolveShareUrl(a, link, new LinkResolver.ShareResolvedCallback() {
                    public void onShareResolved(ShareInfo info) {
                        out.set(info);
                    }

                    public void onError(String msg) {
                        out.set(msg);
                    }
                });
            }

            public void onError(String msg) {
                out.set(msg);
            }
        });
        Object r = await(out::get);
        assertTrue("not resolved: " + r, r instanceof ShareInfo);
        return (ShareInfo) r;
    }

    /** Twelve folders 教程资料01..12 in the demo drive, each shared publicly, made through the app's calls. */
    static void plantShares(Activity a) {
        for (int i = 1; i <= 12; i++) {
            // %02d gives the suffixes 01 to 12, which the filter tests rely on: starting with WORD
            // + "0" picks 01 to 09.
            String path = String.format("/教程合集/%s%02d", WORD, i);
            SearchJobsTest.<Void>call(cb -> LinkResolver.createFolder(a, path, cb));
        }
        // One page of the drive search must find all twelve folders.
        List<CloudFile> folders = call(cb -> LinkResolver.searchFiles(a, WORD, 1, cb));
        assertEquals(12, folders.size());
        for (CloudFile f : folders) {
            // Each folder gets its own share link.
            SearchJobsTest.<LinkResolver.ShareLinkInfo>call(cb -> LinkResolver.createShareLink(a, Collections.singletonList(f), 0, null, cb));
        }
    }

    private SearchHomeActivity open(int tab) {
        // A fresh search screen each time, switched to a tab: 0 is the drive, 1 the net and 2 the
        // person search, as the tests use them.
        SearchHomeActivity s = Robolectric.buildActivity(SearchHomeActivity.class).setup().get();
        ((ViewPager) s.findViewById(R.id.viewPager)).setCurrentItem(tab);
        return s;
    }

    private static void submit(SearchHomeActivity s, String keyword) {
        ((EditText) s.findViewById(R.id.search_edit_key)).setText(keyword);
        s.findViewById(R.id.search_submit).performClick();
    }

    private static View row(RecyclerView list, int textId, String text) {
        // Unlike the home tests' row, this returns the whole row view.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(textId);
            if (t != null && text.equals(t.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    private static List<String> titles(NetSearchResultAdapter adapter) {
        List<String> out = new ArrayList<>();
        // Reads until getItem gives null. The adapter's count includes one row beyond the results,
        // which the paging test subtracts.
        for (int i = 0; adapter.getItem(i) != null; i++) out.add(adapter.getItem(i).getTitle());
        return out;
    }

    private static String started(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    // E1: the search screen opens from the toolbar and the drawer, has three tabs, and "#" keywords open their screens.
    @Test
    public void searchHomeOpensWithThreeTabsAndHiddenKeywords() {
        FallbackActivity home = Robolectric.buildActivity(FallbackActivity.class, FallbackActivity.launch(app, false)).setup().get();
        // The toolbar action and the drawer item both start the search screen.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        assertEquals(SearchHomeActivity.class.getName(), started(home));
        home.onNavigationItemSelected(new RoboMenuItem(R.id.nav_search));
        assertEquals(SearchHomeActivity.class.getName(), started(home));

        SearchHomeActivity s = open(1);
        ViewPager pager = s.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("找资源", pager.getAdapter().getPageTitle(1));
        pager.setCurrentItem(2);
        assertEquals("输入完整用户名/邮箱", ((EditText) s.findViewById(R.id.search_edit_key)).getHint().toString());

        // Keywords starting with "#" open screens instead of searching; the last one opens for a
        // result with request code 1000.
        submit(s, "#开发者选项");
        assertEquals(DeveloperActivity.class.getName(), started(s));
        submit(s, "#donate");
        assertEquals(DeveloperDonateActivity.class.getName(), started(s));
        submit(s, "#更多分享达人");
        ShadowActivity.IntentForResult geek = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(GeekModifyActivity.class.getName(), geek.intent.getComponent().getClassName());
        assertEquals(1000, geek.requestCode);
    }

    // E2: my drive: a file opens its detail, a folder returns its path to My files.
    @Test
    public void myDriveSearchOpensFilesAndReturnsFolders() {
        SearchHomeActivity s = open(0);
        RecyclerView list = s.findViewById(R.id.search_recycler_view);
        submit(s, "notes");
        // A file hit opens its detail screen. A folder hit finishes the search with its path as an
        // OK result.
        await(() -> row(list, R.id.search_item_filename, "notes.md")).performClick();
        assertEquals(FileDetailActivity.class.getName(), started(s));

        submit(s, "photos");
        await(() -> row(list, R.id.search_item_filename, "photos")).performClick();
        assertTrue(s.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        assertEquals("/photos", shadowOf(s).getResultIntent().getStringExtra("path"));
    }

    // E2: a second keyword submitted while the first one loads is the one listed.
    @Test
    public void myDriveSecondKeywordWhileLoadingWins() {
        SearchHomeActivity s = open(0);
        RecyclerView list = s.findViewById(R.id.search_recycler_view);
        submit(s, "notes");
        // Submitted at once, before the first answer has come in.
        submit(s, "photos"); // the first answer is not in yet
        await(() -> row(list, R.id.search_item_filename, "photos"));
        // Another 500 ms lets a late answer for notes arrive; it must not replace the list.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNull(row(list, R.id.search_item_filename, "notes.md"));
    }

    // E3: every source lists matching shares with paging; a result opens the save-share screen.
    @Test
    public void netSearchOnEverySourcePagesAndOpens() {
        // The shares are planted once; each source then searches the same shares.
        plantShares(open(1));
        for (int src = 0; src < SearchSourceSettings.sourceNames.length; src++) {
            // The source is stored in the settings before the screen opens, and the screen reads
            // it there.
            new SearchSourceSettings(app).setSource(src);
            SearchHomeActivity s = open(1);
            RecyclerView list = s.findViewById(R.id.search_net_recycler_view);
            NetSearchResultAdapter adapter = (NetSearchResultAdapter) list.getAdapter();
            submit(s, WORD);
            // first is the number of results on the first page: the count minus the extra row,
            // read once there is more than that row.
            int first = await(() -> adapter.getItemCount() > 1 ? adapter.getItemCount() - 1 : null);
            String name = SearchSourceSettings.sourceNames[src];
            for (String t : titles(adapter)) assertTrue(name + ": " + t, t.startsWith(WORD));
            if (src == 6) {
                assertTrue(name, first >= 11); // one page holds every hit
            } else {
                // Other sources give ten results per page. Scrolling to the end and tapping the
                // bottom hint loads the next page, which must add results without repeating a
                // title.
                assertEquals(name, 10, first);
                list.scrollToPosition(first);
                await(() -> list.<View>findViewById(R.id.search_net_bottom_hint)).performClick();
                await(() -> adapter.getItemCount() - 1 > first);
                assertEquals(name, titles(adapter).size(), new java.util.HashSet<>(titles(adapter)).size());
                list.scrollToPosition(0);
            }
            // Tapping the first result starts the save screen, whose shareid must match the share
            // that hit resolves to.
            await(() -> list.findViewHolderForAdapterPosition(0)).itemView.performClick();
            Intent save = await(() -> shadowOf(s).getNextStartedActivity());
            assertEquals(name, ShareSaveFileActivity.class.getName(), save.getComponent().getClassName());
            assertEquals(name, share(s, adapter.getItem(0)).getShareId(), save.getStringExtra("shareid"));
        }
    }

    // E3: the validity check marks the share the drive has cancelled and keeps the others valid.
    @Test
    public void validityCheckMarksCancelledShare() {
        plantShares(open(1));
        new SearchSourceSettings(app).setSource(3);
        SearchHomeActivity s = open(1);
        RecyclerView list = s.findViewById(R.id.search_net_recycler_view);
        NetSearchResultAdapter adapter = (NetSearchResultAdapter) list.getAdapter();
        submit(s, WORD);
        await(() -> adapter.getItemCount() > 1);
        SearchItem gone = adapter.getItem(0);
        // After the list is shown, the first hit's share is cancelled on the drive.
        String shareId = share(s, gone).getShareId();
        SearchJobsTest.<Void>call(cb -> LinkResolver.cancelShare(s, shareId, cb));

        TextView hint = s.findViewById(R.id.search_net_header_valid_check_hint);
        await(() -> list.findViewHolderForAdapterPosition(0));
        s.findViewById(R.id.search_net_header_valid_checker).performClick();
        // The hint shows its in-progress text during the check and returns to the header label
        // afterwards.
        assertEquals("检查中", hint.getText().toString());
        await(() -> hint.getText().toString().equals("有效性"));
        // Validity is 3 for the cancelled share and 2 for every other one, and the first row shows
        // the invalid label.
        assertEquals(3, gone.getValidity());
        for (int i = 1; adapter.getItem(i) != null; i++) assertEquals(2, adapter.getItem(i).getValidity());
        assertEquals("失效", ((TextView) await(() -> list.findViewHolderForAdapterPosition(0)).itemView
                .findViewById(R.id.search_net_item_valid)).getText().toString());
    }

    // E4: a user search lists the person; the captcha screen appears when the drive asks, a wrong code is refused.
    @Test
    public void personSearchGoesOnAfterTheRightCaptcha() {
        SearchHomeActivity s = open(2);
        TextView hint = s.findViewById(R.id.search_person_hint);
        TextView name = s.findViewById(R.id.search_person_username);
        ShadowActivity.IntentForResult captcha = null;
        // Up to five searches for alice. Each one either shows alice with the hint hidden or
        // leaves another message; the loop stops at the first captcha request.
        for (int i = 0; i < 5 && captcha == null; i++) {
            submit(s, "alice");
            await(() -> hint.getVisibility() == View.GONE || !hint.getText().toString().equals("正在搜索..."));
            if (hint.getVisibility() == View.GONE) assertEquals("alice", name.getText().toString());
            captcha = shadowOf(s).getNextStartedActivityForResult();
        }
        assertNotNull(captcha);
        assertEquals("操作频繁，需要输入验证码", hint.getText().toString());
        // Cleared so later checks show whether the name was filled in again.
        name.setText("");

        // StandIns.captchaAnswer gives the right code for the vcode extra. The wrong code is 0000
        // unless that is right, then 1111, so it always differs.
        String right = StandIns.captchaAnswer(captcha.intent.getStringExtra("vcode"));
        ShadowActivity.IntentForResult again = answer(s, captcha, right.equals("0000") ? "1111" : "0000");
        // A wrong code brings another captcha screen and no result.
        assertEquals(VCodeInputActivity.class.getName(), again.intent.getComponent().getClassName());
        assertEquals("", name.getText().toString());

        // The right code leads to no further request, and alice is shown.
        assertNull(answer(s, again, StandIns.captchaAnswer(again.intent.getStringExtra("vcode"))));
        assertEquals("alice", name.getText().toString());
        assertEquals(View.GONE, hint.getVisibility());
    }

    // E4: the person card of a former search hides when the next search finds nobody.
    @Test
    public void personCardHidesWhenTheNextSearchFindsNobody() {
        SearchHomeActivity s = open(2);
        TextView hint = s.findViewById(R.id.search_person_hint);
        submit(s, "alice");
        await(() -> hint.getVisibility() == View.GONE); // alice's card is shown
        submit(s, "nobody_here_42");
        await(() -> hint.getText().toString().equals("搜索不到结果"));
        assertEquals(View.GONE, s.findViewById(R.id.search_person_root).getVisibility());
    }

    /** Types the code on the captcha screen, returns it to the search, and gives the next captcha request or null. */
    private static ShadowActivity.IntentForResult answer(SearchHomeActivity s, ShadowActivity.IntentForResult req, String code) {
        // Runs the captcha screen on the request's intent, hands its result intent back to the
        // search, and waits until the search leaves its searching text before reading the next
        // request.
        assertEquals(SearchHomeActivity.REQUEST_VCODE_INPUT, req.requestCode);
        VCodeInputActivity v = Robolectric.buildActivity(VCodeInputActivity.class, req.intent).setup().get();
        ((EditText) v.findViewById(R.id.input_vcode_edit)).setText(code);
        v.findViewById(R.id.input_vcode_submit).performClick();
        assertTrue(v.isFinishing());
        shadowOf(s).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(v).getResultIntent());
        TextView hint = s.findViewById(R.id.search_person_hint);
        await(() -> hint.getVisibility() == View.GONE || !hint.getText().toString().equals("正在搜索..."));
        return shadowOf(s).getNextStartedActivityForResult();
    }

    // E5: the filter screen's starts-with and excluded words narrow the net results, on the
    // sources that parse each hit themselves (panc, jiumodiary) too.
    @Test
    public void filterNarrowsNetResults() {
        plantShares(open(1));
        // Sources 0, 2 and 6.
        for (int source : new int[]{0, 2, 6}) {
            new SearchSourceSettings(app).setSource(source);
            SearchHomeActivity s = open(1);
            NetSearchResultAdapter adapter = (NetSearchResultAdapter) ((RecyclerView) s.findViewById(R.id.search_net_recycler_view)).getAdapter();
            submit(s, WORD);
            await(() -> adapter.getItemCount() > 1);
            List<String> expected = new ArrayList<>();
            // The expected list comes from the unfiltered titles by the filter's own rule: of 01
            // to 12, 03 to 09 remain, in listed order.
            for (String t : titles(adapter)) if (t.startsWith(WORD + "0") && !t.endsWith("1") && !t.endsWith("2")) expected.add(t);

            s.findViewById(R.id.search_net_header_filter).performClick();
            ShadowActivity.IntentForResult req = shadowOf(s).getNextStartedActivityForResult();
            assertEquals(SearchHomeActivity.REQUEST_FILTER, req.requestCode);
            FilterActivity f = Robolectric.buildActivity(FilterActivity.class, req.intent).setup().get();
            ((EditText) f.findViewById(R.id.filter_edt_start)).setText(WORD + "0");
            ((EditText) f.findViewById(R.id.filter_edt_exclude)).setText("01  02");
            // The exclude field holds two words separated by two spaces.
            f.findViewById(R.id.filter_submit).performClick();
            shadowOf(s).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(f).getResultIntent());
            // Waits until the list has shrunk below ten titles, then compares the order too.
            await(() -> !titles(adapter).isEmpty() && titles(adapter).size() < 10);
            assertEquals("source " + source, expected, titles(adapter));
        }
    }

    // E5: a filter returned while a search is still on its way applies to the list shown.
    @Test
    public void filterReturnedWhileSearchingApplies() {
        plantShares(open(1));
        new SearchSourceSettings(app).setSource(0);
        SearchHomeActivity s = open(1);
        NetSearchResultAdapter adapter = (NetSearchResultAdapter) ((RecyclerView) s.findViewById(R.id.search_net_recycler_view)).getAdapter();
        submit(s, WORD);
        // The filter screen is opened while the search is still loading. Its result is handed back
        // directly as a SearchFilter in the filter extra, without building the filter screen.
        s.findViewById(R.id.search_net_header_filter).performClick();
        ShadowActivity.IntentForResult req = shadowOf(s).getNextStartedActivityForResult();
        SearchFilter filter = new SearchFilter();
        filter.setStart(WORD + "0");
        filter.setExclude("01  02");
        shadowOf(s).receiveResult(req.intent, Activity.RESULT_OK, new Intent().putExtra("filter", filter));
        await(() -> !titles(adapter).isEmpty());
        // Another second lets any late page arrive; every title must still pass the filter.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        for (String t : titles(adapter)) assertTrue(t, t.startsWith(WORD + "0") && !t.endsWith("1") && !t.endsWith("2"));
    }
}
