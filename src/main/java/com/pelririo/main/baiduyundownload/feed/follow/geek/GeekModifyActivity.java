/*
 * Lists geek profiles page by page after asking for a password in a dialog that cannot be
 * dismissed without picking a button. Confirming stores a non-empty password in settings and loads
 * page 1, while going back closes the screen. Later pages load when a downward scroll stops at the
 * last row, and pull-to-refresh restarts from page 1. The shared fields loading, page, hasMore and
 * requestId keep one request in flight at a time and make callbacks from superseded requests do
 * nothing.
 */
package com.pelririo.main.baiduyundownload.feed.follow.geek;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.pelririo.main.baiduyundownload.setting.SettingManager;
import com.pelririo.main.baiduyundownload.splash.SplashActivity;

import java.util.HashMap;
import java.util.List;

public class GeekModifyActivity extends BaseActivity {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private GeekAdapter adapter;

    /**
     * True while a request is in flight. loadNextPage refuses to start another until a callback
     * clears it or a refresh resets it.
     */
    private boolean loading = false;
    /**
     * Next page to request, starting at 1. It advances only after a non-empty page arrives.
     */
    private int page = 1;
    /**
     * Cleared when a page comes back empty, which stops scroll loading until a refresh.
     */
    private boolean hasMore = true;
    private String pwd = "";
    /**
     * Bumped for each request. Callbacks compare their captured id with it, so only the latest
     * request's result is applied.
     */
    private int requestId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geek_modify);
        findViews();

        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting loading lets a refresh start a new request even while one is in
                // flight. The new requestId then makes the older request's callbacks return early.
                page = 1;
                hasMore = true;
                loading = false;
                loadNextPage();
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter = new GeekAdapter(this));
        // Load the next page once scrolling down stops at the last item
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Holds the direction of the latest scroll step, so an idle state reached by scrolling
            // up does not trigger loading.
            boolean scrollingDown = false;
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Loads only when scrolling has stopped, the last adapter row is visible and the
                // last movement was downward. With 20 rows, position 19 must be visible.
                if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                        layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount() - 1 && scrollingDown) {
                    loadNextPage();
                }
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollingDown = dy > 0;
            }
        });

        final EditText editText = new EditText(this);
        // Prefilled with the saved password so the user can usually just confirm.
        editText.setText(new SettingManager(this).getGeekPwd());
        new AlertDialog.Builder(this)
                .setView(editText)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pwd = editText.getText().toString();
                        // Reports an entry event tagged geek to the analytics library before
                        // loading.
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("entry", "geek");
                        com.umeng.analytics.MobclickAgent.onEvent(GeekModifyActivity.this, SplashActivity.EVENT_REPORT_ENTRY, map);
                        // An empty entry is not saved, so the stored password stays unchanged, but
                        // the request still goes out with the empty value.
                        if (!pwd.equals("")) {
                            new SettingManager(GeekModifyActivity.this).setGeekPwd(pwd);
                        }
                        loadNextPage();
                    }
                })
                .setNegativeButton("返回", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void findViews() {
        refreshLayout = findViewById(R.id.geek_modify_refresh);
        recyclerView = findViewById(R.id.geek_modify_recycler_view);
    }

    private void loadNextPage() {
        if (loading || !hasMore) {
            return;
        }
        loading = true;
        // The spinner is shown for scroll-triggered loads as well as for pulls.
        refreshLayout.setRefreshing(true);
        // Captured for this request and checked first in both callbacks.
        final int id = ++requestId;

        GeekApi.fetchList(GeekModifyActivity.this,
                pwd, page,
                new LinkResolver.ResultCallback<List<GeekProfile>>() {
                    @Override
                    public void onSuccess(List<GeekProfile> data) {
                        if (id != requestId) {
                            return;
                        }
                        refreshLayout.setRefreshing(false);
                        loading = false;
                        if (data.size() > 0) {
                            // On page 1 the old rows are cleared only once new data is in, so a
                            // refresh keeps showing the old list until the reply arrives.
                            if (page == 1) {
                                adapter.clear();
                            }
                            // After a successful first page this makes page 2, which the next
                            // scroll load requests.
                            page++;
                            adapter.addItems(data);
                            adapter.notifyDataSetChanged();
                        } else {
                            // An empty first page clears the list, so a refresh with no results
                            // shows nothing. An empty later page keeps the rows already shown.
                            if (page == 1) {
                                adapter.clear();
                                adapter.notifyDataSetChanged();
                            }
                            hasMore = false;
                        }
                    }

                    @Override
                    public void onError(String error) {
                        if (id != requestId) {
                            return;
                        }
                        // Errors leave page and hasMore untouched, so the same page is requested
                        // again on the next scroll or refresh.
                        loading = false;
                        refreshLayout.setRefreshing(false);
                        Toast.makeText(GeekModifyActivity.this, error, Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
