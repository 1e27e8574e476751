/*
 * Searches the user's own drive by keyword and shows paged results. search() resets paging and
 * starts page 1. loadNextPage() asks LinkResolver.searchFiles for the current page, and the scroll
 * listener set up in onCreateView calls it again when the user scrolls down to the last row.
 * loading allows only one request in flight, and requestId lets a callback tell whether a newer
 * search has replaced its request. search() needs onCreateView to have run, since loadNextPage()
 * uses adapter.
 */
package com.pelririo.main.baiduyundownload.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.LogUtil;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.pelririo.main.baiduyundownload.search.adapter.SearchCache;
import com.pelririo.main.baiduyundownload.search.adapter.SearchResultAdapter;

import java.util.List;

public class MyDriveSearchFragment extends SearchBaseFragment {
    private LinearLayout rootView;
    private RecyclerView recyclerView;

    private SearchResultAdapter adapter;
    private String keyword = "";
    /**
     * Next page to request, starting at 1.
     */
    private int page = 1;
    private boolean loading = false;
    /**
     * Bumped on each search; callbacks holding an older value are dropped.
     */
    private int requestId = 0;

    @Override
    void search(final String keyword) {
        this.keyword = keyword;
        page = 1;
        // Clearing loading lets the new search start even while an older request is pending.
        // Example: searching "a" and then "b" before "a" answers moves requestId from 1 to 2, so
        // the reply tagged 1 is ignored.
        requestId++;
        loading = false;

        loadNextPage();
    }
    private void findViews() {
        recyclerView = rootView.findViewById(R.id.search_recycler_view);
    }

    private void loadNextPage() {
        // Only one request is awaited at a time, and an empty keyword sends nothing.
        if (loading || keyword == null || keyword.equals("")) return;
        // A first page replaces earlier results instead of being appended to them.
        if(page == 1)
            adapter.reload();
        loading = true;
        final int id = requestId;

        LinkResolver.searchFiles(activity, keyword, page, new LinkResolver.ResultCallback<List<CloudFile>>() {
            @Override
            public void onSuccess(List<CloudFile> result) {
                if (id != requestId) return;
                loading = false;

                // page advances only when adapter.addItems reports true; otherwise the same page
                // number is requested next time.
                if (adapter.addItems(result)) page ++;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String msg) {
                if (id != requestId) return;
                loading = false;
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A recreated view reuses the existing root, adapter and scroll listener instead of
        // inflating again.
        if(rootView != null) return rootView;
        rootView = (LinearLayout) inflater.inflate(R.layout.activity_search_fragment_my, null);
        findViews();
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        SearchResultAdapter.ItemClickListener onClickListener = new SearchResultAdapter.ItemClickListener() {
            @Override
            public void onItemClick(CloudFile file, int position) {
                Intent intent = new Intent();
                intent.putExtra("path", file.getPath());
                // Stores the tapped row so a later opening of this tab scrolls back to it, while
                // the file path goes back to the caller as the result.
                SearchCache.scrollPosition = position;
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        };
        recyclerView.setAdapter(adapter = new SearchResultAdapter(activity, onClickListener));
        LogUtil.logDebug("adapter", (adapter == null) + "|");
        int cachedPosition = SearchCache.scrollPosition;
        // A SearchCache.scrollPosition of 0 means nothing was stored.
        if (cachedPosition != 0) recyclerView.scrollToPosition(cachedPosition);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            boolean scrollingDown = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                LinearLayoutManager manager = ((LinearLayoutManager) recyclerView.getLayoutManager());
                // Loads more only when scrolling has stopped with the last row visible, the last
                // movement was downward, and the adapter reports more results.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && manager.findLastVisibleItemPosition() == (manager.getItemCount() - 1)
                        && scrollingDown && adapter.hasMore())
                    loadNextPage();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Keeps the direction of the latest scroll step, so an upward scroll that ends at
                // the bottom loads nothing.
                scrollingDown = dy > 0;
            }
        });

        return rootView;
    }
}
