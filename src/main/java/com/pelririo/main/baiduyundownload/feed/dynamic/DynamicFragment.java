/*
 * Shows a paged, pull-to-refresh feed in a RecyclerView backed by DynamicAdapter. loadFeeds is the
 * single entry point for fetching. It runs 100 ms after the view is created, on a swipe refresh
 * and when an idle downward scroll nears the end. It shares loading, page and hasMore with the
 * refresh listener and the request callback. Page 1 clears the adapter before its request, and
 * each non-empty result advances the page. setGridMode swaps between a list and a two-column grid
 * and tells the adapter to re-read the mode.
 */
package com.pelririo.main.baiduyundownload.feed.dynamic;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.feed.BaseFeedFragment;
import com.pelririo.main.baiduyundownload.feed.model.FeedItem;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.pelririo.main.baiduyundownload.share.person.PersonCenterActivity;

import java.util.List;

public class DynamicFragment extends BaseFeedFragment {
    private DynamicAdapter adapter;
    private View rootView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private TextView fileCountView;

    /**
     * loading blocks overlapping requests; page is the next page to request; hasMore comes from
     * the last successful response and stops further loads once it is false.
     */
    private boolean loading = false;
    private int page = 1;
    private boolean hasMore = true;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context-menu choices are resolved by the adapter; with no adapter yet the event is
        // reported as handled.
        return adapter != null ? adapter.handleMenuItem(item) : true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_dynamic, null);

        bindViews();

        // The layout manager is set before the adapter, so the adapter's onAttachedToRecyclerView
        // sees a linear manager and picks the list layout.
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter = new DynamicAdapter(context, new DynamicAdapter.ItemClickListener() {
            @Override
            public void onItemClick(FeedItem item) {
                // Feeds without a user key ignore the avatar tap.
                if (item.getUserKey() != null) {
                    startActivityForResult(PersonCenterActivity.launch(context, item.getUserKey()), 1000);
                }
            }
        }));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // Holds the direction of the latest scroll step, so that reaching the end by scrolling
            // upward does not trigger a load.
            boolean scrolledDown = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The cast also works in grid mode, since GridLayoutManager extends
                // LinearLayoutManager.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Triggers within the last four rows: with 20 items, last visible position 16
                // meets 16 >= 20 - 4.
                if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                        layoutManager.findLastVisibleItemPosition() >= layoutManager.getItemCount() - 4) {
                    if (scrolledDown)
                        loadFeeds();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrolledDown = dy > 0;
            }
        });
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resets paging so loadFeeds clears the list and starts again. If a load is
                // already running, this refresh only stops the indicator and leaves paging as is.
                if (loading) {
                    refreshLayout.setRefreshing(false);
                    return;
                }
                page = 1;
                hasMore = true;
                loadFeeds();
            }
        });

        // The delay lets the layout settle before the refresh indicator is shown and the first
        // page is requested.
        new Handler()
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(true);
                        loadFeeds();
                    }
                }, 100);
        return rootView;
    }

    private void bindViews() {
        refreshLayout = rootView.findViewById(R.id.dynamic_refresh_layout);
        recyclerView = rootView.findViewById(R.id.dynamic_recycler_view);
        fileCountView = rootView.findViewById(R.id.dynamic_file_count);
    }

    private void loadFeeds() {
        if (!hasMore)
            return;
        if (loading) {
            refreshLayout.setRefreshing(false);
            return;
        }
        loading = true;
        // Clearing happens before the request, so a refresh empties the list at once even if the
        // request later fails.
        if (page == 1) {
            adapter.clear();
        }
        refreshLayout.setRefreshing(true);
        LinkResolver.loadFeed(context, 0, null, page, new LinkResolver.PairCallback<List<FeedItem>, Boolean>() {
            @Override
            public void onResult(List<FeedItem> feedItems, Boolean hasNextPage) {
                loading = false;
                // A false here makes every later loadFeeds return at once until a refresh sets
                // hasMore back to true.
                hasMore = hasNextPage;
                refreshLayout.setRefreshing(false);
                adapter.addItems(feedItems);
                // Shows the adapter's total count after the append, not the size of this page.
                fileCountView.setText(adapter.getItemCount() + "个分享");
                // An empty page leaves page unchanged, so the next load asks for the same page
                // again.
                if (feedItems.size() != 0) {
                    page += 1;
                }
            }

            @Override
            public void onError(String error) {
                // page and hasMore stay as they were, so the next scroll or refresh retries the
                // same page.
                loading = false;
                refreshLayout.setRefreshing(false);
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void setGridMode(boolean linear) {
        // true gives a vertical list and false a two-column grid.
        recyclerView.setLayoutManager(linear ?
                new LinearLayoutManager(context) :
                new GridLayoutManager(context, 2));
        // Recomputes the adapter's grid flag so later binds use the matching row layout.
        adapter.onAttachedToRecyclerView(recyclerView);
    }
}
