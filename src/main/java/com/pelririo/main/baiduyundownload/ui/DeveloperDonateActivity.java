/*
 * Shows a paged list of DonateItem rows loaded through DonateApi for a keyword the user enters in
 * a dialog that opens on start. The dialog is pre-filled from DebugPrefs. Confirming it reports a
 * "report_entry" event, saves a non-empty keyword, gives the keyword to the adapter and loads the
 * first page. Its "返回" button closes the screen. Loads start from the dialog, from
 * swipe-to-refresh, and from a downward scroll that comes to rest on the last row. All three go
 * through loadDonations, which uses the shared loading, page and hasMore fields to drop
 * overlapping requests and stop once a page comes back empty.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;

import java.util.HashMap;
import java.util.List;

import unnamed.DebugPrefs;
import unnamed.DonateAdapter;
import unnamed.DonateApi;
import unnamed.DonateItem;
import unnamed.LoadCallback;
import unnamed.StatsLogger;

public class DeveloperDonateActivity extends BaseActivity {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private DonateAdapter adapter;

    /**
     * loading blocks a second request while one is running. page is the next page to request,
     * starting at 1. hasMore turns false once a page comes back empty.
     */
    private boolean loading = false;
    private int page = 1;
    private boolean hasMore = true;
    /**
     * Sent with every request. Until the dialog is confirmed, any load uses the empty string.
     */
    private String keyword = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_developer_donate);
        initViews();

        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resets paging. If a request is still running, this refresh starts nothing and
                // paging is left as it is.
                if (loading)
                    return;
                // Going back to page 1 makes the next non-empty result clear the adapter, so the
                // old rows stay visible until the new ones arrive.
                page = 1;
                hasMore = true;
                loadDonations();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter = new DonateAdapter(this));
        recyclerView.a(new RecyclerView.OnScrollListener() {

            // Records whether the most recent scroll step moved down. A stop at the last row loads
            // more only after a downward scroll.
            boolean scrolledDown = false;

            // load the next page once scrolling down stops at the last item
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int last = manager.p();
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (last == manager.H() - 1) {
                        if (scrolledDown) {
                            loadDonations();
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A positive dy means the content moved down. A scroll up that ends at the bottom
                // leaves this false and starts no load.
                scrolledDown = dy > 0;
            }

        });

        final EditText inputText = new EditText(this);
        // The field starts with the last saved keyword, so returning users can confirm without
        // typing.
        inputText.setText(new DebugPrefs(this).getDonatePassword());
        new AlertDialog.Builder(this)
                .b(inputText)
                .a("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        keyword = inputText.getText().toString();

                        HashMap<String, String> params = new HashMap<>();
                        params.put("entry", "donate_img");
                        params.put("extra", "pwd=" + keyword);
                        StatsLogger.report(DeveloperDonateActivity.this, "report_entry", params);

                        // An empty keyword is not saved, so the earlier stored value is kept and
                        // pre-fills the dialog next time.
                        if(!keyword.equals("")) {
                            new DebugPrefs(DeveloperDonateActivity.this).setDonatePassword(keyword);
                        }
                        adapter.setKeyword(keyword);
                        loadDonations();
                    }
                })
                .b("返回", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .a(false)
                .c();
    }

    private void initViews() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.list_donate_refresh);
        recyclerView = (RecyclerView) findViewById(R.id.list_donate_recycler_view);
    }

    private void loadDonations(){
        // Returns without doing anything while a request is running, or after an empty page, until
        // a refresh resets hasMore.
        if(loading || !hasMore)
            return;
        loading = true;
        refreshLayout.setRefreshing(true);

        DonateApi.load(this, keyword, page, new LoadCallback<List<DonateItem>>(this) {
            @Override
            public void onSuccess(List<DonateItem> result) {
                refreshLayout.setRefreshing(false);
                loading = false;

                // Trace: page 1 returns 10 items, so the list is cleared and filled and page
                // becomes 2. Page 2 returns 0 items, so hasMore becomes false and page stays at 2.
                // A swipe refresh then sets page back to 1 and hasMore back to true.
                if (result.size() == 0) {
                    hasMore = false;
                } else {
                    // The list is cleared only when page 1 comes back non-empty, so a refresh
                    // replaces rows and later pages append. An empty page 1 leaves the old rows in
                    // place.
                    if (page == 1)
                        adapter.clear();
                    adapter.addItems(result);
                    adapter.notifyDataSetChanged();
                    page += 1;
                }
            }

            @Override
            public void onError(String err) {
                refreshLayout.setRefreshing(false);
                // page and hasMore are left unchanged, so the next trigger asks for the same page
                // again.
                loading = false;
                Toast.makeText(DeveloperDonateActivity.this, err, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
