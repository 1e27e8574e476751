/*
 * Paged list of GeekItem entries that loads only after the user confirms a password. onCreate sets
 * up pull-to-refresh and a scroll listener that loads more at the list end. It then shows a
 * password dialog prefilled from PasswordStore: confirming saves a non-empty password, reports a
 * masked stat and loads page 1, and the other button finishes. loadNextPage guards with loading
 * and hasMore and tags each request with requestId, so only the latest response changes state.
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

import unnamed.DataLoader;
import unnamed.GeekAdapter;
import unnamed.GeekItem;
import unnamed.GeekLoader;
import unnamed.PasswordStore;
import unnamed.Stats;

/**
 * 偏方
 */

public class GeekModifyActivity extends BaseActivity
{
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private GeekAdapter adapter;

    private boolean loading = false;
    /**
     * Next page to request; starts at 1 and advances only after a non-empty page.
     */
    private int page = 1;
    /**
     * Incremented per request; a response whose captured id no longer matches is dropped.
     */
    private int requestId = 0;
    /**
     * Cleared by an empty page; only a refresh sets it again.
     */
    private boolean hasMore = true;

    /**
     * Empty until the dialog is confirmed; an empty password is still used for loading but never
     * saved.
     */
    private String password = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geek_modify);

        initViews();
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Pull-to-refresh restarts from page 1 and supersedes a request still on its way.
                // Old items stay visible until page 1 returns, which then replaces them, even
                // when it is empty.
                page = 1;
                hasMore = true;
                loading = false;
                loadNextPage();
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter = new GeekAdapter(this));
        recyclerView.a(new RecyclerView.OnScrollListener()
        {
            // True only while the last movement was downward, so only a downward scroll that
            // settles can trigger a load.
            boolean scrolling = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);

                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();

                // Loads more when scrolling has settled, the position check passes and the last
                // movement was downward; loadNextPage's own guards prevent duplicate requests.
                if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                        manager.p() == manager.H() - 1 &&
                        scrolling)
                {
                    loadNextPage();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                scrolling = dy > 0;
            }
        });

        final EditText passwordInput = new EditText(this);
        passwordInput.setText(new PasswordStore(this).getPassword());

        new AlertDialog.Builder(this)
                .b(passwordInput)
                .a("确定", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        password = passwordInput.getText().toString();

                        HashMap<String, String> context = new HashMap<>();
                        context.put("entry", "geek");
                        // 不上报密码明文
                        context.put("extra", "pwd=" + (password.equals("") ? "" : "***"));
                        Stats.report(GeekModifyActivity.this, "report_entry", context);

                        // Only a non-empty password replaces the stored one, so clearing the field
                        // keeps the previously saved value.
                        if (!password.equals(""))
                        {
                            PasswordStore store = new PasswordStore(GeekModifyActivity.this);
                            store.savePassword(password);
                        }

                        // The first load waits for this confirmation, so password is set before
                        // any request goes out.
                        loadNextPage();
                    }
                })
                .b("返回", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();
                    }
                })
                .a(false)
                .c();
    }

    private void initViews()
    {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.geek_modify_refresh);
        recyclerView = (RecyclerView) findViewById(R.id.geek_modify_recycler_view);
    }

    private void loadNextPage()
    {
        // Skips while a request is outstanding or after an empty page has ended paging.
        if (!loading && hasMore)
        {
            loading = true;
            refreshLayout.setRefreshing(true);
            final int id = ++requestId;

            GeekLoader.loadPage(this, password, page, new DataLoader.Callback<List<GeekItem>>()
            {
                @Override
                public void onSuccess(List<GeekItem> result)
                {
                    // A stale response leaves loading and the spinner alone, since the newer
                    // request owns them.
                    if (id != requestId)
                        return;
                    refreshLayout.setRefreshing(false);
                    loading = false;

                    if (result.size() > 0)
                    {
                        // Page 1 replaces the old items, e.g. after a refresh, while later pages
                        // append; page still names the requested page here because it only changes
                        // on success.
                        if (page == 1)
                            adapter.clear();

                        page += 1;
                        adapter.addItems(result);
                        adapter.notifyChanged();
                    }
                    else
                    {
                        // An empty first page clears the list; an empty later page only stops
                        // further paging.
                        if (page == 1)
                        {
                            adapter.clear();
                            adapter.notifyChanged();
                        }
                        hasMore = false;
                    }
                }

                @Override
                public void onError(String msg)
                {
                    // Errors keep page and hasMore, so the same page is requested again on the
                    // next scroll or refresh.
                    if (id != requestId)
                        return;
                    loading = false;
                    refreshLayout.setRefreshing(false);

                    Toast.makeText(GeekModifyActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
