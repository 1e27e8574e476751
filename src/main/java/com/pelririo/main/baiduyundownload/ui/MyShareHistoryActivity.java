/*
 * Shows the user's share history in a pull-to-refresh list. onCreate sets up the toolbar, the list
 * with its adapter and the refresh listener, then calls loadShareHistory once, and every pull on
 * the list calls it again. Each load turns the spinner on and asks FileApi for the list; either
 * callback turns the spinner off and then hands the list to the adapter or shows the error text in
 * a toast.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;

import java.util.List;

import unnamed.FileApi;
import unnamed.LoadCallback;
import unnamed.ShareHistory;
import unnamed.ShareHistoryAdapter;

public class MyShareHistoryActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ShareHistoryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_history);
        Toolbar toolBar=(Toolbar)findViewById(R.id.toolBar);
        setSupportActionBar(toolBar);
        getSupportActionBar().a(true);
        // The navigation icon can be absent, so it is tinted white only when there is one.
        if(toolBar.getNavigationIcon()!=null)
            toolBar.getNavigationIcon().setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
        initViews();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter must be created here, before the first loadShareHistory, because onSuccess
        // writes into it.
        recyclerView.setAdapter(adapter=new ShareHistoryAdapter(this));
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadShareHistory();
            }
        });
        loadShareHistory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The home (up) button closes the screen; every item returns true, handled or not.
            case android.R.id.home:finish();break;
        }
        return true;
    }

    /**
     * Must run before the list and refresh layout are configured, since those steps use both
     * fields.
     */
    private void initViews() {
        recyclerView=(RecyclerView)findViewById(R.id.share_history_recycler_view);
        swipeRefreshLayout=(SwipeRefreshLayout)findViewById(R.id.share_history_swipe);
    }

    private void loadShareHistory(){
        // The spinner is switched on before the request, and both callbacks switch it off, so an
        // error does not leave it spinning.
        swipeRefreshLayout.setRefreshing(true);
        FileApi.loadShareHistory(this, new LoadCallback<List<ShareHistory>>(this) {
            @Override
            public void onSuccess(List<ShareHistory> data) {
                swipeRefreshLayout.setRefreshing(false);
                adapter.setData(data);
            }

            @Override
            public void onError(String errorMsg) {
                swipeRefreshLayout.setRefreshing(false);
                Toast.makeText(MyShareHistoryActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
