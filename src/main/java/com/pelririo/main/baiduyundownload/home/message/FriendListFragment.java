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
import com.pelririo.main.baiduyundownload.share.person.message.PersonInfo;

import java.util.List;

/**
 * Friends tab. A full load fetches unread messages first, then pages through the friend list.
 */
public class FriendListFragment extends BaseFeedFragment {
    View rootView;

    FriendAdapter adapter;

    RecyclerView recyclerView;
    SwipeRefreshLayout refreshLayout;

    private boolean initialized = false;

    /**
     * The next page to request. It only advances when the server reports more.
     */
    private int page = 1;
    /**
     * loading blocks overlapping page requests, and hasMore stops paging at the end. A full load
     * drops the answer of a page request still running.
     */
    private boolean loading = false;
    private boolean hasMore = true;
    private int generation = 0;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Before onCreateView the adapter and refreshLayout are still null.
        if (resultCode != Activity.RESULT_OK || this.rootView == null) {
            return;
        }
        switch (requestCode) {
            case FallbackActivity.REQUEST_UPDATE:
                if (data != null
                        && (data.getIntExtra("flag", 0) & FallbackActivity.FLAG_UPDATE_FRIEND) == FallbackActivity.FLAG_UPDATE_FRIEND) {
                    loadFriends();
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and reused, so the loaded list survives the view being
        // recreated.
        if (rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.activity_home_message_friend, null);

        bindViews();

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter = new FriendAdapter(activity));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Remembers the last scroll direction, so settling at the bottom after scrolling up
            // does not trigger a load.
            boolean scrolledDown = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                // load the next page once scrolling stops near the end of the list
                if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                        layoutManager.findLastVisibleItemPosition() >= layoutManager.getItemCount() - 4 &&
                        scrolledDown) {
                    loadMoreFriends();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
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
                loadFriends();
            }
        });

        return rootView;
    }

    /**
     * Full reset, then the unread list, then page 1. Page 1 is requested even if loading the
     * unread list fails.
     */
    private void loadFriends() {
        if (rootView == null) {
            return;
        }
        initialized = true;

        adapter.clear();
        page = 1;
        hasMore = true;
        loading = false;
        generation++;
        refreshLayout.setRefreshing(true);
        adapter.setLoadingText("正在加载...");

        LinkResolver.loadUnreadMessages(activity, new LinkResolver.ResultCallback<List<PersonInfo>>() {
            @Override
            public void onSuccess(List<PersonInfo> result) {
                adapter.setUnreadList(result);
                loadMoreFriends();
            }

            @Override
            public void onError(String reason) {
                Toast.makeText(activity, reason, Toast.LENGTH_SHORT).show();
                loadMoreFriends();
            }
        });
    }

    private void loadMoreFriends() {
        if (rootView == null || loading || !hasMore) {
            return;
        }
        loading = true;
        final int requestGeneration = generation;
        LinkResolver.loadFollowList(activity, page, new LinkResolver.PairCallback<List<PersonInfo>, Boolean>() {
            @Override
            public void onResult(List<PersonInfo> list, Boolean hasMore) {
                if (requestGeneration != generation) {
                    return;
                }
                refreshLayout.setRefreshing(false);
                loading = false;
                // The server's flag decides paging. The page advances only while more remain.
                FriendListFragment.this.hasMore = hasMore;
                if (FriendListFragment.this.hasMore) {
                    page++;
                }
                adapter.setLoadingText(FriendListFragment.this.hasMore ? "正在加载..." : "没有更多好友了呢~");
                adapter.addFriends(list);
            }

            @Override
            public void onError(String reason) {
                if (requestGeneration != generation) {
                    return;
                }
                loading = false;
                refreshLayout.setRefreshing(false);
                adapter.setLoadingText(reason);
                Toast.makeText(activity, reason, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void bindViews() {
        this.recyclerView = this.rootView.findViewById(R.id.home_message_friend_recycler_view);
        this.refreshLayout = this.rootView.findViewById(R.id.home_message_friend_refresh);
    }

    @Override
    public boolean onBackPressed() {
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
        if (initialized) {
            return;
        }
        loadFriends();
    }
}
