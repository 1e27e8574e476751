/*
 * Shows the user's groups in a paged RecyclerView, fetching one page at a time through
 * LinkResolver.loadGroupList. The first load starts from loadIfNeeded. Further pages load when the
 * user scrolls down near the end of the list, and pull-to-refresh or a FallbackActivity result
 * carrying the group flag restarts from page one. The fields page, loading, hasMore and generation
 * work together to block duplicate next-page requests and to make callbacks from a superseded load
 * do nothing.
 */
package com.pelririo.main.baiduyundownload.home.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.home.BaseFeedFragment;
import com.pelririo.main.baiduyundownload.home.FallbackActivity;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.pelririo.main.baiduyundownload.share.group.model.GroupInfo;

import java.util.List;

public class GroupListFragment extends BaseFeedFragment {
    View rootView;

    GroupAdapter adapter;

    RecyclerView recyclerView;
    SwipeRefreshLayout refreshLayout;

    /**
     * Set by the first loadGroups call that finds a view, so loadIfNeeded performs the initial
     * load only once.
     */
    private boolean initialized = false;

    private int page = 1;
    private boolean loading = false;
    private boolean hasMore = true;
    /**
     * Bumped on every reset. Each request captures the value, and its callbacks return early if it
     * has changed, so a slow reply from before a refresh cannot append stale groups or clear the
     * new request's loading flag.
     */
    private int generation = 0;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignored before the view exists, because reloading needs the adapter and refresh layout
        // created in onCreateView.
        if (rootView == null || resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case FallbackActivity.REQUEST_UPDATE:
                // flag is a bit set, and the list reloads only when the FLAG_UPDATE_GROUP bit is
                // present, so results meant only for other tabs leave this list alone.
                if (data != null
                        && (data.getIntExtra("flag", 0) & FallbackActivity.FLAG_UPDATE_GROUP) == FallbackActivity.FLAG_UPDATE_GROUP) {
                    loadGroups(true);
                }
                break;
        }
    }

    private void loadGroups(boolean loadFromBegin) {
        // Without a view there is no adapter, so calls made before onCreateView do nothing and
        // initialized stays false, which lets loadIfNeeded try again later.
        if (rootView == null) {
            return;
        }
        initialized = true;

        if (loadFromBegin) {
            this.adapter.clear();
            page = 1;
            hasMore = true;
            loading = false;
            generation++;
        }

        // After a reset neither flag is set, so only a next-page call can stop here.
        if (!hasMore || loading) {
            return;
        }

        loading = true;
        final int requestGeneration = generation;
        LinkResolver.loadGroupList(activity, page, new LinkResolver.PairCallback<List<GroupInfo>, Integer>() {
            @Override
            public void onResult(List<GroupInfo> list, Integer total) {
                if (requestGeneration != generation) {
                    return;
                }
                loading = false;
                adapter.addGroups(list);

                // The end is reached when a page comes back empty or the adapter holds as many
                // groups as the reported total; for example, with a total of 25, holding 20 moves
                // on to the next page and holding 25 stops.
                if (list.size() == 0 || adapter.getGroupCount() == total) {
                    hasMore = false;
                } else {
                    page++;
                }

                refreshLayout.setRefreshing(false);
                // The footer shows the loading hint while more pages remain and the end message
                // once hasMore is false.
                adapter.setLoadingText(hasMore ? "正在加载..." : "没有更多群组了呢~");
            }

            @Override
            public void onError(String reason) {
                if (requestGeneration != generation) {
                    return;
                }
                // page and hasMore are left unchanged on error, so the next scroll to the end
                // retries the same page.
                loading = false;
                refreshLayout.setRefreshing(false);
                adapter.setLoadingText(reason);
                Toast.makeText(activity, reason, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept across onCreateView calls, so the adapter, its loaded groups and the
        // paging state survive when the fragment's view is recreated.
        if (rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.activity_home_message_group, null);

        bindViews();

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter = new GroupAdapter(activity));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            boolean scrolledDown = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                // load the next page once scrolling stops near the end of the list
                if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                        layoutManager.findLastVisibleItemPosition() >= layoutManager.getItemCount() - 4 &&
                        scrolledDown) {
                    loadGroups(false);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only the direction of the latest scroll step is kept, so a scroll that ends near
                // the bottom while moving up does not load.
                scrolledDown = dy > 0;
            }
        });

        refreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadGroups(true);
            }
        });

        return rootView;
    }

    private void bindViews() {
        this.recyclerView = this.rootView.findViewById(R.id.home_message_group_recycler_view);
        this.refreshLayout = this.rootView.findViewById(R.id.home_message_group_refresh);
    }

    @Override
    public boolean onBackPressed() {
        // Returns false on every path, so this tab never consumes the back press.
        if (rootView == null) {
            return false;
        }
        return false;
    }

    @Override
    public boolean onClick(View view) {
        if (rootView == null) {
            return false;
        }
        return false;
    }

    @Override
    public void loadIfNeeded() {
        // Once any load has started this returns at once; before that, it performs a full reset
        // load.
        if (initialized) {
            return;
        }
        loadGroups(true);
    }
}
