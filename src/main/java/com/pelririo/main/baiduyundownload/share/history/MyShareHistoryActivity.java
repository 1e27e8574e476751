/*
 * Hosts the share-history list. onCreate sets up the toolbar and the RecyclerView with a
 * HistoryAdapter, then starts a load, and each pull-to-refresh starts another. loadHistory turns
 * the refresh spinner on and asks LinkResolver for the history. On either reply it turns the
 * spinner off, then replaces the adapter's items on success or shows the error text as a toast.
 */
package com.pelririo.main.baiduyundownload.share.history;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.pelririo.main.baiduyundownload.share.history.model.ShareRecord;

import java.util.List;

public class MyShareHistoryActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private HistoryAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_history);
        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow is tinted white only when the toolbar actually has a navigation icon, which
        // avoids a null dereference.
        if (toolbar.getNavigationIcon() != null)
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        // initViews must run before the next lines, since it assigns the recyclerView and
        // swipeRefresh fields they use.
        initViews();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter = new HistoryAdapter(this));

        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadHistory();
            }
        });
        loadHistory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button is handled, and it closes the screen; true is returned for every
        // item, so none is passed on.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    private void initViews() {
        recyclerView = findViewById(R.id.share_history_recycler_view);
        swipeRefresh = findViewById(R.id.share_history_swipe);
    }

    private void loadHistory(){
        // The spinner is turned on here as well as by the swipe, so the first load from onCreate
        // also shows it.
        swipeRefresh.setRefreshing(true);
        LinkResolver.loadShareHistory(this, new LinkResolver.ResultCallback<List<ShareRecord>>() {
            @Override
            public void onSuccess(List<ShareRecord> result) {
                swipeRefresh.setRefreshing(false);
                adapter.setItems(result);
            }

            @Override
            public void onError(String errorText) {
                swipeRefresh.setRefreshing(false);
                Toast.makeText(MyShareHistoryActivity.this, errorText, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
