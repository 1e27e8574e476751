/*
 * Checks four pieces of feed logic in a Robolectric run. It covers how FilterRule drops items by
 * title, how WidgetComparator orders widgets, how a WidgetInfo counts and keeps keyword matches
 * across repeated fetches, and how rules saved through RuleStore come back from the server through
 * LinkResolver. One helper builds FeedItem values from JSON, and another turns them into titles
 * for comparison. The rule-sync test creates and signs in a fresh account before it builds the
 * RuleStore.
 */
package com.pelririo.main.baiduyundownload.feed;

import org.junit.Rule;
import org.junit.rules.TestRule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.pelririo.main.baiduyundownload.TestSupport;
import com.pelririo.main.baiduyundownload.feed.model.FeedItem;
import com.pelririo.main.baiduyundownload.home.feed.favor.WidgetComparator;
import com.pelririo.main.baiduyundownload.home.feed.filter.FilterRule;
import com.pelririo.main.baiduyundownload.home.feed.filter.RuleStore;
import com.pelririo.main.baiduyundownload.home.feed.plugin.WidgetInfo;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandIns;

/** The feed's own rules: blacklist matching, widget order, the widget fetch's new items, rule sync. */
@RunWith(RobolectricTestRunner.class)
public class FeedRulesTest {
    @Rule
    public final TestRule settle = TestSupport.settleAfter();


    /**
     * Builds a FeedItem whose shareid is the time as text, so two items made with the same time
     * carry the same shareid; the other fields are fixed filler.
     */
    private static FeedItem feed(String title, long timeMillis) throws Exception {
        return new FeedItem(new JSONObject().put("title", title).put("avatar_url", "").put("username", "alice")
                .put("tCnt", 0).put("category", 6).put("shareid", "" + timeMillis).put("uk", "1")
                .put("feed_time", timeMillis).put("filelist", new JSONArray()));
    }

    /**
     * Maps items to their titles in list order, so assertions check both which items survive and
     * their order.
     */
    private static List<String> titles(List<FeedItem> items) {
        List<String> out = new ArrayList<>();
        for (FeedItem item : items) out.add(item.getTitle());
        return out;
    }

    @Test
    public void blacklistRulesMatchContainsStartsAndEnds() throws Exception {
        // The four titles are chosen so that each single rule below removes exactly one of them.
        List<FeedItem> items = Arrays.asList(feed("Movie.mkv", 1), feed("广告合集.txt", 2), feed("notes.TXT", 3), feed("讲义", 4));
        // Rule type 0 with its text removes the one title holding that text, and the rest keep
        // their order.
        assertEquals(Arrays.asList("Movie.mkv", "notes.TXT", "讲义"),
                titles(FilterRule.filter(items, Collections.singletonList(new FilterRule(0, "广告")))));
        // Type 1 removes "Movie.mkv", the title that begins with the text.
        assertEquals(Arrays.asList("广告合集.txt", "notes.TXT", "讲义"),
                titles(FilterRule.filter(items, Collections.singletonList(new FilterRule(1, "Movie")))));
        // case-sensitive: ".txt" does not end "notes.TXT"
        assertEquals(Arrays.asList("Movie.mkv", "notes.TXT", "讲义"),
                titles(FilterRule.filter(items, Collections.singletonList(new FilterRule(2, ".txt")))));
        // Rules combine: an item goes if any rule matches it, so with "TXT" now catching
        // "notes.TXT" only the fourth title is left.
        assertEquals(Collections.singletonList("讲义"), titles(FilterRule.filter(items,
                Arrays.asList(new FilterRule(0, "广告"), new FilterRule(1, "Movie"), new FilterRule(2, "TXT")))));
        // An empty rule list keeps all four items, and null items with null rules give an empty
        // list rather than an exception.
        assertEquals(4, FilterRule.filter(items, new ArrayList<FilterRule>()).size());
        assertTrue(FilterRule.filter(null, null).isEmpty());
    }

    @Test
    public void widgetsSortNewestFirstEvenMonthsApart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.startServers();
        // One day in milliseconds, as a long; 60 days is 5,184,000,000 ms, beyond the int maximum
        // of 2,147,483,647, which is the gap the test name speaks of.
        long day = 24L * 3600 * 1000;
        // Only old and recent get a keyword and a matching item; the two empty widgets keep none.
        WidgetInfo old = new WidgetInfo(1), recent = new WidgetInfo(2), empty = new WidgetInfo(3), empty2 = new WidgetInfo(4);
        for (WidgetInfo w : new WidgetInfo[]{old, recent}) w.addKeyword(app, "x");
        old.addMatchingDynamics(Collections.singletonList(feed("x old", 1500000000000L)));
        recent.addMatchingDynamics(Collections.singletonList(feed("x new", 1500000000000L + 60 * day)));
        // The input order differs from the expected one, which puts the newest match first and the
        // empty widgets last, id 3 before id 4.
        List<WidgetInfo> widgets = new ArrayList<>(Arrays.asList(empty2, old, empty, recent));
        Collections.sort(widgets, new WidgetComparator());
        assertEquals(Arrays.asList(recent, old, empty, empty2), widgets);
    }

    @Test
    public void widgetFetchAddsOnlyNewMatches() throws Exception {
        TestSupport.startServers();
        WidgetInfo widget = new WidgetInfo(7);
        widget.addKeyword(RuntimeEnvironment.getApplication(), "日落");
        // Two of the three titles hold the keyword, so the first call reports 2.
        List<FeedItem> first = Arrays.asList(feed("日落.png", 2000), feed("readme", 1500), feed("日落旧.png", 1000));
        assertEquals(2, widget.addMatchingDynamics(first));
        // the next fetch starts at the newest item it has already seen
        assertEquals(0, widget.addMatchingDynamics(Collections.singletonList(feed("日落.png", 2000))));
        // Only the item newer than 2000 counts; the repeated one is not added again.
        assertEquals(1, widget.addMatchingDynamics(Arrays.asList(feed("日落新.png", 3000), feed("日落.png", 2000))));
        // Kept items run newest first across all three calls.
        assertEquals(Arrays.asList("日落新.png", "日落.png", "日落旧.png"), titles(widget.getDynamics()));
    }

    @Test
    public void ruleStoreRefusesDuplicatesAndSyncsThroughNotes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestSupport.startServers();
        // The nanoTime suffix, below 100000, keeps reruns from reusing an account name.
        String name = "rules" + System.nanoTime() % 100000;
        StandIns.createAccount(name, "rules123");
        TestSupport.signIn(activity, name, "rules123");
        RuleStore store = new RuleStore(activity);
        // each save syncs in the background; the next rule is added once the notes hold the last
        assertTrue(store.addIfAbsent(new FilterRule(2, ".exe")));
        AtomicReference<List<FilterRule>> synced = new AtomicReference<>();
        awaitSynced(activity, synced, 1);
        // The same type and text is a duplicate, while the next line's same text under type 0 is a
        // new rule.
        assertFalse(store.addIfAbsent(new FilterRule(2, ".exe")));
        assertTrue(store.addIfAbsent(new FilterRule(0, ".exe")));
        awaitSynced(activity, synced, 2);
        // The synced list keeps the order in which rules were added.
        assertEquals(Arrays.asList(new FilterRule(2, ".exe"), new FilterRule(0, ".exe")), synced.get());
    }

    /**
     * Polls until the server's blacklist holds exactly size rules, and leaves that list in synced.
     */
    private static void awaitSynced(Activity activity, AtomicReference<List<FilterRule>> synced, int size) {
        // Clears any earlier result so a list left from the previous wait cannot satisfy this one.
        synced.set(null);
        TestSupport.await(() -> {
            if (synced.get() != null && synced.get().size() == size) return true;
            // Each attempt sends a fresh load, so a slow or failed one is simply followed by
            // another.
            LinkResolver.loadDynamicBlacklist(activity, new LinkResolver.ResultCallback<List<FilterRule>>() {
                public void onSuccess(List<FilterRule> rules) {
                    synced.set(rules);
                }

                public void onError(String msg) {
                }
            });
            // Gives the load's callback time to set synced before the check runs again.
            Thread.sleep(100);
            return false;
        });
    }
}
