/*
 * Screen that lists the recycle bin page by page. onCreate sets up the toolbar and the list,
 * attaches a scroll listener and requests page 1. Later pages are requested when the user has
 * scrolled down and the list comes to rest with its last item visible. loadNextPage is guarded by
 * the loading flag so only one request runs at a time; it clears the adapter when starting from
 * page 1 and advances the page only after a non-empty result.
 */
package com.pelririo.main.baiduyundownload.recycler;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;

import java.util.List;

public class RecyclerActivity extends BaseActivity {
    private RecycledFileAdapter adapter;
    /**
     * Set while a request is in flight and reset in both callbacks, so a failed page can be
     * retried by scrolling again.
     */
    private boolean loading = false;
    /**
     * Next page to request; it starts at 1 and grows only after a page that returned files.
     */
    private int page = 1;
    private RecyclerView recyclerView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycler_bin);
        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }

        findRecyclerView();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter = new RecycledFileAdapter(this));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Tracks whether the latest scroll delta was downward, so a list that settles at its
            // end after scrolling up does not load.
            boolean scrolledDown = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager layout = (LinearLayoutManager) recyclerView.getLayoutManager();
                // load the next page once scrolling down stops at the last item
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (layout.findLastVisibleItemPosition() == layout.getItemCount() - 1) {
                        if(scrolledDown)loadNextPage();
                    }
                }
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only the latest delta counts: a small upward move just before stopping clears
                // the flag.
                scrolledDown = dy>0;
            }
        });
        loadNextPage();
    }

    private void findRecyclerView() {
        recyclerView = findViewById(R.id.recycler_recycler_view);
    }

    private void loadNextPage() {
        if (!loading) {
            loading = true;
            // Page 1 means a fresh load, so the old items are dropped before the request goes out.
            if(page==1){
                adapter.clearItems();
            }
            LinkResolver.loadRecycleBin(this, page, new LinkResolver.ResultCallback<List<RecycledFile>>() {
                @Override
                public void onSuccess(List<RecycledFile> files) {
                    loading = false;
                    adapter.addItems(files);
                    // An empty page leaves page unchanged, so the next scroll to the bottom asks
                    // for the same page again.
                    if(files.size()!=0)page++;
                }

                @Override
                public void onError(String msg) {
                    loading = false;
                    Toast.makeText(RecyclerActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }
}
