/*
 * Shows the recycle bin one page at a time. loadNextPage asks FileDeleter.loadRecycleBin for the
 * current page and appends the items to RecycleBinAdapter. A scroll listener calls it again when
 * scrolling settles after a downward move and the layout manager check passes. The loading flag
 * and the page counter are shared by the listener and both callbacks.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;

import java.util.List;

import unnamed.FileDeleter;
import unnamed.LoadCallback;
import unnamed.RecycleBinAdapter;
import unnamed.RecycleItem;

/**
 * 回收站
 */
public class RecyclerActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private RecycleBinAdapter adapter;
    /**
     * Stops overlapping requests. Both callbacks clear it, so the next load can start.
     */
    private boolean loading = false;
    /**
     * Starts at 1 and goes up only when a page returns items. After an empty page, later scrolls
     * ask for the same page again.
     */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycler_bin);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().a(true);
        if(toolbar.getNavigationIcon() != null){
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }

        initViews();

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RecycleBinAdapter(this);
        recyclerView.setAdapter(adapter);

        recyclerView.a(new RecyclerView.OnScrollListener() {

            // Remembers the direction of the last scroll delta. A positive dy means the user
            // scrolled down.
            private boolean scrolledDown = false;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrolledDown = dy > 0;
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && layoutManager.p() == layoutManager.H() - 1
                        && scrolledDown) {

                    loadNextPage();
                }
            }
        });

        // The first page is loaded right away instead of waiting for a scroll.
        loadNextPage();
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_recycler_view);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * 获取下一页
     */
    private void loadNextPage(){
        if(loading) return;
        loading = true;
        // Page 1 clears the adapter, so the first load starts from an empty list.
        if(page==1) adapter.clear();

        FileDeleter.loadRecycleBin(this,page, new LoadCallback<List<RecycleItem>>(this){
            @Override
            public void onSuccess(List<RecycleItem> data) {

                loading = false;
                adapter.addItems(data);
                // An empty page leaves page unchanged, so no page number is skipped.
                if(data.size()==0){

                }else{
                    page++;
                }
            }

            @Override
            public void onError(String errorMessage) {

                loading = false;
                Toast.makeText(RecyclerActivity.this,errorMessage,Toast.LENGTH_LONG).show();
            }
        });
    }
}
