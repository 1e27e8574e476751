/*
 * Tests the result filter's matching rules and every configured search source end to end. The
 * search helper stores the chosen source in SearchSourceSettings, runs SearchItem.startSearch and
 * blocks in SearchJobsTest.await until either callback has filled a shared reference. The source
 * test signs in and plants shares through SearchJobsTest. For each source it then checks the first
 * page of hits, follows the first hit's link to the share and compares the first file's name with
 * the hit's title, checks that page two brings only new titles, and checks that an end-of-title
 * filter narrows the results.
 */
package com.pelririo.main.baiduyundownload.search;

import org.junit.Rule;
import org.junit.rules.TestRule;
import static com.pelririo.main.baiduyundownload.search.SearchJobsTest.WORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.TestSupport;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;
import com.pelririo.main.baiduyundownload.home.model.ShareInfo;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.pelririo.main.baiduyundownload.search.adapter.SearchSourceSettings;
import com.pelririo.main.baiduyundownload.search.filter.FilterActivity;
import com.pelririo.main.baiduyundownload.search.filter.model.SearchFilter;
import com.pelririo.main.baiduyundownload.search.sources.SearchItem;
import com.pelririo.main.baiduyundownload.search.sources.WodepanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The result filter's rules, and each source's parsing of its site's answer (the stand-in's). */
@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest {
    @Rule
    public final TestRule settle = TestSupport.settleAfter();


    private static SearchItem item(String title) {
        // Only the title matters to the filter checks; the other two constructor arguments are
        // left empty.
        return new WodepanResult(title, "", "");
    }

    @Test
    public void filterMatchesStartEndAndExcludedWordsIgnoringCase() {
        // A fresh filter has no rules, so it reports empty and accepts any title.
        SearchFilter f = new SearchFilter();
        assertTrue(f.isEmpty());
        assertTrue(f.matches(item("anything")));
        // Rules are stored lower-cased (getStart gives "abc"), and the exclude text " cam  ts"
        // yields two words despite the extra spaces. So "ABC-Cam.mp4" fails on "cam",
        // "abc-1.TS.mp4" fails on "ts", "xabc-1.mp4" fails the start rule, and "abc-1.mkv" fails
        // the end rule.
        f.setStart("ABC");
        f.setEnd(".MP4");
        f.setExclude(" cam  ts");
        assertFalse(f.isEmpty());
        assertEquals("abc", f.getStart());
        assertTrue(f.matches(item("Abc-1.mp4")));
        assertFalse(f.matches(item("ABC-Cam.mp4")));
        assertFalse(f.matches(item("abc-1.TS.mp4")));
        assertFalse(f.matches(item("xabc-1.mp4")));
        assertFalse(f.matches(item("abc-1.mkv")));
        // Null and empty values both count as unset, so clearing all three rules makes the filter
        // empty again.
        f.setStart(null);
        f.setEnd("");
        f.setExclude("");
        assertTrue(f.isEmpty());
    }

    /** One search through the source chosen in settings: {hits or null, count text or error}. */
    private static Object[] search(Activity a, int source, int page, SearchFilter filter) {
        // The search takes its source from the stored setting rather than from an argument, so the
        // setting must be written before startSearch is called.
        new SearchSourceSettings(a).setSource(source);
        // The callback may run on another thread; the reference stays null until either callback
        // fires, and await polls it until it is non-null.
        AtomicReference<Object[]> out = new AtomicReference<>();
        SearchItem.startSearch(a, WORD, page, filter, new SearchItem.SearchCallback() {
            public void onResults(List<SearchItem> items, String found) {
                out.set(new Object[]{items, found});
            }

            public void onError(String message) {
                out.set(new Object[]{null, message});
            }
        });
        return SearchJobsTest.await(out::get);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everySourceParsesItsSiteAndLeadsToTheShare() {
        // The search needs a signed-in session, and plantShares needs an activity context, which
        // FilterActivity provides here.
        TestSupport.signIn(RuntimeEnvironment.getApplication());
        Activity a = Robolectric.buildActivity(FilterActivity.class).setup().get();
        SearchJobsTest.plantShares(a);
        SearchFilter endsWith03 = new SearchFilter();
        // Only titles ending in "03" should survive; the last check in the loop relies on this.
        endsWith03.setEnd("03");
        for (int src = 0; src < SearchSourceSettings.sourceNames.length; src++) {
            String name = SearchSourceSettings.sourceNames[src];
            Object[] first = search(a, src, 1, null);
            List<SearchItem> hits = (List<SearchItem>) first[0];
            assertTrue(name + ": " + first[1], hits != null && hits.size() >= 10);
            // Source 2 is exempt from the count check; every other source must report "11个" or
            // "12个".
            assertTrue(name + ": " + first[1], src == 2 || ((String) first[1]).matches("1[12]个"));
            List<String> titles = new ArrayList<>();
            for (SearchItem hit : hits) {
                assertTrue(name + ": " + hit.getTitle(), hit.getTitle().matches(WORD + "\\d\\d"));
                // Only source 1 may show an icon other than the folder icon.
                assertTrue(name, src == 1 || hit.getIcon() == R.drawable.icon_list_folder);
                titles.add(hit.getTitle());
            }
            // Source 0 hands out redirect links that go through the local server's /go/ path
            // instead of pointing straight at the share.
            if (src == 0) assertTrue(hits.get(0).getLink().startsWith("http://203.0.113.1:8080/go/"));

            // the link leads, through the drive, to the share of that very folder
            ShareInfo share = SearchJobsTest.share(a, hits.get(0));
            // Lists the first page of the resolved share's files, which proves the hit's link
            // reaches the matching folder.
            List<CloudFile> files = SearchJobsTest.call(cb -> LinkResolver.listShareFiles(a, null, share.getShareId(), share.getUk(), null, 1, cb));
            assertEquals(name, hits.get(0).getTitle(), files.get(0).getDisplayName());

            Object[] second = search(a, src, 2, null);
            // Source 6 returns a single page, so asking for page 2 ends in onError, and the hits
            // slot is null.
            if (src == 6) {
                assertNull(name, second[0]); // one page only
                continue;
            }
            for (SearchItem hit : (List<SearchItem>) second[0]) assertFalse(name, titles.contains(hit.getTitle()));
            // Together the two pages must hold at least 11 distinct titles, since the loop above
            // rejects any title repeated from page one.
            assertTrue(name, ((List<SearchItem>) second[0]).size() + titles.size() >= 11);

            // Source 2 is left out of the filter check.
            if (src != 2) {
                List<SearchItem> narrowed = (List<SearchItem>) search(a, src, 1, endsWith03)[0];
                for (SearchItem hit : narrowed) assertEquals(name, WORD + "03", hit.getTitle());
            }
        }
    }
}
