/*
 * Shows a paged feed of shared files under a row of followed users, gated by a one-time notice the
 * user must accept. onCreateView builds the views once and wires the follow adapter, feed adapter,
 * scroll listener and pull-to-refresh. loadIfNeeded then either shows the notice or calls
 * refreshData, which reloads the black list rules, the follow list and page 1 of the feed.
 * loadFeedPage fetches one page through LinkResolver, runs it through FilterRule.filter when
 * filtering is on, passes it to FeedAdHelper.loadNativeAds and appends the list that step returns.
 * The two flags feedLoading and followLoading together drive the refresh spinner through
 * updateRefreshing.
 */
package com.pelririo.main.baiduyundownload.home.feed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.Callback;
import com.pelririo.main.baiduyundownload.commen.DrawableUtils;
import com.pelririo.main.baiduyundownload.commen.LogUtil;
import com.pelririo.main.baiduyundownload.feed.dynamic.DynamicAdapter;
import com.pelririo.main.baiduyundownload.feed.model.FeedItem;
import com.pelririo.main.baiduyundownload.home.BaseFeedFragment;
import com.pelririo.main.baiduyundownload.home.FallbackActivity;
import com.pelririo.main.baiduyundownload.home.feed.favor.FavorListActivity;
import com.pelririo.main.baiduyundownload.home.feed.filter.DynamicBlackActivity;
import com.pelririo.main.baiduyundownload.home.feed.filter.FilterRule;
import com.pelririo.main.baiduyundownload.home.feed.filter.RuleStore;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;
import com.pelririo.main.baiduyundownload.home.utils.CacheStore;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.pelririo.main.baiduyundownload.share.person.PersonCenterActivity;
import com.pelririo.main.baiduyundownload.share.person.message.PersonInfo;
import com.pelririo.main.baiduyundownload.splash.SplashActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class DynamicFeedFragment extends BaseFeedFragment {

    /**
     * Labels for the category dialog; the chosen position, not the text, is what reaches
     * LinkResolver.loadFeed as sortIndex.
     */
    private static final String[] CATEGORY_NAMES = {"不限", "视频", "音乐", "图片", "文档", "安装包", "文件夹"};
    /**
     * Inflated once in onCreateView and then reused; the entry points return early while it is
     * null, because the view fields below are only set by findViews.
     */
    View rootView;
    TextView sortLabel;
    ImageView sortIcon;
    View sortContainer;
    ImageView favorIcon;
    TextView blackLabel;
    ImageView blackIcon;
    View blackContainer;
    private RecyclerView dynamicRecycler, followRecycler;
    private SwipeRefreshLayout swipeRefresh;
    private DynamicAdapter dynamicAdapter;
    private FollowAdapter followAdapter;
    private View declareContainer;
    private TextView declareDetail, declareAccept;
    private TextView fileCountText;
    /**
     * Set while the feed page or the follow list is loading; updateRefreshing keeps the spinner on
     * while either one is true.
     */
    private boolean feedLoading, followLoading;
    /**
     * Incremented for every feed request; callbacks whose captured id no longer matches are
     * dropped, so only the newest request changes the list.
     */
    private int feedRequestId = 0;
    /**
     * Next feed page to request, starting at 1; reset to 1 before each full reload and advanced
     * after each successful result.
     */
    private int page = 1;
    /**
     * Last more-pages flag from the server; once false, loadFeedPage fetches nothing until a reset
     * sets it back to true.
     */
    private boolean hasMore = true;
    private boolean filterEnabled;
    /**
     * Number of items the black list removed since page 1 was last loaded, shown in blackLabel.
     */
    private int filteredCount = 0;
    /**
     * Makes loadIfNeeded do its work only once; refreshData sets it as well.
     */
    private boolean initialized = false;
    private int sortIndex = 0;
    /**
     * Uk and intended state of the last follow toggle, checked against the reloaded follow list;
     * null means no check is pending.
     */
    private String followTarget = null;
    private boolean followFlag = false;
    private List<FilterRule> blackList = new ArrayList<>();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored, as is anything arriving before the view exists, because
        // refreshData needs the views.
        if (resultCode != Activity.RESULT_OK || rootView == null) {
            return;
        }

        // Both the black list screen and the favorites screen are started with REQUEST_UPDATE, so
        // both report back here.
        switch (requestCode) {
            case FallbackActivity.REQUEST_UPDATE:
                if (data != null) {
                    int flag = data.getIntExtra("flag", 0);
                    LogUtil.logDebug("black", flag + "|");
                    // lowest bit: the black list rules were changed
                    if ((flag & FallbackActivity.FLAG_UPDATE_DYNAMIC) == FallbackActivity.FLAG_UPDATE_DYNAMIC) {
                        refreshData();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (rootView == null) {
            return true;
        }
        // The feed adapter is asked first, and the follow adapter only sees items the feed adapter
        // did not handle; a missing adapter counts as handled.
        if (dynamicAdapter == null || dynamicAdapter.handleMenuItem(item)) {
            return true;
        }

        if (followAdapter == null) {
            return true;
        }

        return followAdapter.handleMenuItem(item);
    }

    @Override
    public boolean onBackPressed() {
        if (rootView == null) {
            return false;
        }
        // Back presses are never consumed, whether or not the view exists.
        return false;
    }

    @Override
    public boolean onClick(View v) {
        if (rootView == null) {
            return false;
        }

        switch (v.getId()) {
            case R.id.dynamic_sort_container:
                // Picking a different category restarts the feed from page 1 with the new
                // sortIndex; picking the current one only closes the dialog.
                new AlertDialog.Builder(activity).setTitle("筛选类型").setSingleChoiceItems(CATEGORY_NAMES, sortIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which != sortIndex) {
                            sortIndex = which;
                            sortLabel.setText(CATEGORY_NAMES[sortIndex]);
                            page = 1;
                            hasMore = true;
                            loadFeedPage();
                        }
                    }
                }).show();
                // All branches of this switch return false.
                return false;
            case R.id.dynamic_black_container:
                // The result comes back through onActivityResult, which reloads when the rules
                // changed.
                activity.startActivityForResult(new Intent(activity, DynamicBlackActivity.class), FallbackActivity.REQUEST_UPDATE);
                return false;
            case R.id.dynamic_favor_entry:
                activity.startActivityForResult(FavorListActivity.launch(activity), FallbackActivity.REQUEST_UPDATE);
                return false;
            default:
                return false;
        }
    }


    @Override
    public void loadIfNeeded() {
        // The notice must be accepted before anything is fetched; the accept button set up in
        // showDeclare then starts the first refresh.
        if (!initialized && rootView != null) {
            initialized = true;

            CacheStore cacheStore = new CacheStore(activity);
            if (!cacheStore.isNoteAccepted()) {
                showDeclare();
            } else {
                declareContainer.setVisibility(View.GONE);
                refreshData();
            }
        }
    }

    private void showDeclare() {
        if (rootView == null) {
            return;
        }
        declareContainer.setVisibility(View.VISIBLE);
        declareDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(activity).setTitle("授权说明").setMessage(R.string.baidu_note_declare)
                        .setPositiveButton("我知道了", null)
                        .show();
            }
        });
        declareAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acceptance is stored, so later calls to loadIfNeeded skip the notice and go
                // straight to refreshData.
                new CacheStore(activity).setNoteAccepted(true);
                declareContainer.setVisibility(View.GONE);
                refreshData();
            }
        });
    }


    private void refreshData() {
        if (rootView == null) {
            return;
        }
        // Marking initialized here keeps a later loadIfNeeded from starting a second load.
        initialized = true;
        CacheStore cacheStore = new CacheStore(activity);
        // Without an accepted notice nothing is loaded and the spinner is left as it was.
        if (cacheStore.isNoteAccepted()) {
            swipeRefresh.setRefreshing(true);

            AppSettings appSettings = new AppSettings(activity);
            // loadFollowList checks the same setting and returns at once when it is off, so a
            // hidden list is not fetched.
            if (appSettings.isDisplaySubscribeFollowEnabled()) {
                followRecycler.setVisibility(View.VISIBLE);
            } else {
                followRecycler.setVisibility(View.GONE);
            }
            // The rules are reloaded before page 1 is requested, so the new page is filtered with
            // the current rules.
            updateBlackInfo();
            loadFollowList();

            page = 1;
            hasMore = true;
            loadFeedPage();
        }
    }

    private void initSortViews() {
        sortLabel.setText(CATEGORY_NAMES[sortIndex]);

        sortIcon.setImageDrawable(DrawableUtils.getTintedDrawable(activity, R.drawable.ic_filter, R.color.colorMyTextSecondary));
        favorIcon.setImageDrawable(DrawableUtils.getTintedDrawable(activity, R.drawable.ic_favor, R.color.colorMyTextSecondary));
    }

    private void updateBlackInfo() {
        RuleStore ruleStore = new RuleStore(activity);
        // The rules and the enabled flag are read fresh on every call, which is how edits made in
        // the black list screen reach the filter.
        blackList = ruleStore.loadRules();
        filterEnabled = ruleStore.isEnabled();

        blackIcon.setImageDrawable(DrawableUtils.getTintedDrawable(activity, R.drawable.ic_black_list, R.color.colorMyTextSecondary));
        // A disabled filter takes precedence over an empty rule list; only with rules and
        // filtering on is the filtered count shown.
        if (!filterEnabled) {
            blackLabel.setText("未开启黑名单");
        } else if (blackList.size() == 0) {
            blackLabel.setText("请添加规则");
        } else {
            blackLabel.setText("已过滤" + filteredCount + "个");
        }
    }

    private void findViews() {
        sortLabel = rootView.findViewById(R.id.dynamic_sort_label);
        sortIcon = rootView.findViewById(R.id.dynamic_sort_icon);
        sortContainer = rootView.findViewById(R.id.dynamic_sort_container);
        favorIcon = rootView.findViewById(R.id.dynamic_favor_entry);
        blackLabel = rootView.findViewById(R.id.dynamic_black_label);
        blackIcon = rootView.findViewById(R.id.dynamic_black_icon);
        blackContainer = rootView.findViewById(R.id.dynamic_black_container);

        declareContainer = rootView.findViewById(R.id.home_feed_declare_container);
        swipeRefresh = rootView.findViewById(R.id.home_feed_dynamic_swipe_refresh);
        dynamicRecycler = rootView.findViewById(R.id.home_feed_dynamic_recycler_view);
        followRecycler = rootView.findViewById(R.id.home_feed_follow_recycler_view);
        fileCountText = rootView.findViewById(R.id.dynamic_file_count);
        declareAccept = rootView.findViewById(R.id.home_feed_declare_accept);
        declareDetail = rootView.findViewById(R.id.home_feed_declare_detail);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the cached view keeps the adapters, listeners and loaded items when the view
        // is requested again.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.activity_home_feed, null);
        findViews();

        initSortViews();

        followRecycler.setLayoutManager(new LinearLayoutManager(activity));
        followRecycler.setAdapter(followAdapter = new FollowAdapter(activity, new FollowAdapter.FollowListener() {
            @Override
            public void onBusyChanged(boolean busy) {
                swipeRefresh.setRefreshing(busy);
            }

            @Override
            public void onFollowChanged(String uk, boolean action) {
                followTarget = uk;
                followFlag = action;
                loadFollowList();
                page = 1;
                hasMore = true;
                loadFeedPage();
            }
        }));

        dynamicRecycler.setLayoutManager(new LinearLayoutManager(activity));
        dynamicRecycler.setAdapter(dynamicAdapter = new DynamicAdapter(activity, new DynamicAdapter.ItemClickListener() {
            @Override
            public void onItemClick(FeedItem item) {
                // Items without a user key open nothing.
                if (item.getUserKey() != null) {
                    activity.startActivity(PersonCenterActivity.launch(activity, item.getUserKey()));
                }
            }
        }));
        dynamicRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Direction of the latest scroll step, so only a scroll moving down toward the end
            // loads more.
            boolean scrolledDown = false;

            // load the next page when scrolling down stops near the end of the list
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // With 20 items, stopping while position 16 or later is visible asks for the next
                // page; loadFeedPage itself drops the call while a page is loading or when no more
                // pages exist.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager.findLastVisibleItemPosition() >= layoutManager.getItemCount() - 4 && scrolledDown) {
                    loadFeedPage();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrolledDown = dy > 0;
            }
        });

        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull to refresh does the same full reload as accepting the notice, including the
                // black list rules and the follow list.
                refreshData();
            }
        });

        return rootView;
    }


    /**
     * Only one feed request runs at a time, except that a page 1 request replaces a running one,
     * whose result is then ignored. Nothing is fetched once the server reports no more
     * pages. Page 1 clears the list first, so a refresh replaces the items rather than appending
     * to them.
     */
    private void loadFeedPage() {
        if (!hasMore) {
            updateRefreshing();
            return;
        }
        // A later page waits for the running request, but a page 1 request goes ahead and its new
        // id makes the older result stale.
        if (feedLoading && page != 1) {
            updateRefreshing();
            return;
        }
        feedLoading = true;
        // Captured by the callbacks below to detect stale results.
        final int requestId = ++feedRequestId;
        if (page == 1) {
            // Clearing before the fetch means a refresh replaces the old items instead of adding
            // to them.
            dynamicAdapter.clear();
        }

        swipeRefresh.setRefreshing(true);
        LinkResolver.loadFeed(activity, sortIndex, null, page, new LinkResolver.PairCallback<List<FeedItem>, Boolean>() {
            @Override
            public void onResult(List<FeedItem> items, final Boolean hasMore) {
                if (requestId != feedRequestId) {
                    return;
                }
                if (filterEnabled) {
                    int originCount = items.size();
                    // If 20 items arrive and 3 match a rule, 17 remain and filteredCount grows by
                    // 3; on page 1 the count is reset first, so a reload does not add to the old
                    // total.
                    items = FilterRule.filter(items, blackList);

                    if (page == 1) {
                        filteredCount = 0;
                    }
                    filteredCount += (originCount - items.size());
                }

                FeedAdHelper.loadNativeAds(activity, items, new Callback<List<Object>>() {
                    @Override
                    public void accept(List<Object> list) {
                        if (requestId != feedRequestId) {
                            return;
                        }
                        // The loading flag is cleared only after the ads step returns. Until then,
                        // scroll calls are ignored, which keeps one page from being
                        // requested twice.
                        feedLoading = false;
                        // The parameter hides the field of the same name, so the field is reached
                        // through the outer instance.
                        DynamicFeedFragment.this.hasMore = hasMore;
                        updateRefreshing();
                        dynamicAdapter.addItems(list);
                        // The count is taken from all items the adapter holds, not only this page.
                        fileCountText.setText(dynamicAdapter.getItemCount() + "个分享");
                        // Updates the label so the new filteredCount is shown.
                        updateBlackInfo();

                        // The page advances after every result, so the next scroll asks for the
                        // following page even when this one was filtered empty.
                        if (list.size() != 0) {
                            // The analytics event name carries the page number and is sent only
                            // for non-empty pages.
                            MobclickAgent.onEvent(activity, SplashActivity.EVENT_DYNAMIC_PAGE + page);
                        }
                        page++;
                    }
                });
            }

            @Override
            public void onError(String msg) {
                if (requestId != feedRequestId) {
                    return;
                }
                // On error the page number is not advanced, so the next scroll asks for the same
                // page again.
                feedLoading = false;
                updateRefreshing();
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The spinner stays on while either the feed or the follow list is still loading.
     */
    private synchronized void updateRefreshing() {
        swipeRefresh.setRefreshing(feedLoading || followLoading);
    }

    private void loadFollowList() {
        AppSettings appSettings = new AppSettings(activity);
        if (!appSettings.isDisplaySubscribeFollowEnabled()) {
            return;
        }

        followLoading = true;
        // Two steps: the list from CacheStore.loadFollowList comes first, then the cloud friend
        // list, and FollowAdapter.setData merges the two.
        new CacheStore(activity).loadFollowList(activity, new LinkResolver.ResultCallback<List<PersonInfo>>() {
            @Override
            public void onSuccess(final List<PersonInfo> subscribed) {
                LinkResolver.loadFriendList(activity, new LinkResolver.PairCallback<Integer, List<PersonInfo>>() {
                    @Override
                    public void onResult(Integer integer, List<PersonInfo> cloud) {
                        followAdapter.setData(subscribed, cloud);
                        followLoading = false;
                        updateRefreshing();
                        // With no pending toggle followTarget is null, isFollowState returns true
                        // and no message is shown; otherwise a mismatch means the requested state
                        // did not stick.
                        if (!followAdapter.isFollowState(followTarget, followFlag)) {
                            Toast.makeText(activity, (followFlag ? "订阅" : "取消订阅") + "失败，操作过于频繁,请稍候再试", Toast.LENGTH_SHORT).show();
                        }
                        // Cleared so each toggle is checked only once; on the error paths it is
                        // kept.
                        followTarget = null;
                    }

                    @Override
                    public void onError(String msg) {
                        // Both error paths clear the loading flag so the spinner can stop.
                        followLoading = false;
                        updateRefreshing();
                        Toast.makeText(activity, "获取最新订阅列表失败," + msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onError(String msg) {
                followLoading = false;
                updateRefreshing();
                Toast.makeText(activity, "获取云端订阅列表失败," + msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
