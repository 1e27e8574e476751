/*
 * Lets the user browse their own cloud folders and pick files, then returns the chosen file IDs to
 * the caller. A stack of opened folders gives the current path: the top item's path, or "/" when
 * the stack is empty. Item clicks push or pop that stack and reload from page 1, while a downward
 * scroll that comes to rest at the list end fetches the next page. Every fetch bumps a counter
 * that its callback checks, so only the newest request may change the list or the paging state.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;

import java.util.List;
import java.util.Stack;

import unnamed.FileApi;
import unnamed.FileAdapter;
import unnamed.FileItem;
import unnamed.FileListCallback;

public class SelectMyFileActivity extends BaseActivity {
    /**
     * Carries the optional submit button text; initViews falls back to 确定 when it is absent.
     */
    public static Intent launch(Context activity, String buttonText) {
        Intent flag = new Intent(activity, SelectMyFileActivity.class);
        flag.putExtra("button", buttonText);
        return flag;
    }

    private RecyclerView recycler;

    /**
     * Empty means the root; each entry is a folder item the user opened, and the top entry's path
     * is what gets listed.
     */
    private Stack<FileItem> pathStack = new Stack<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_myfiles);
        if(getIntent() == null){
            finish();
            return;
        }
        initViews();
        recycler.setLayoutManager(new LinearLayoutManager(this));

        // The adapter field must be set here, before the loadFiles call at the end of onCreate,
        // because loadFiles clears and writes to it.
        recycler.setAdapter(adapter = new FileAdapter(this, new FileAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(FileItem item) {
                // Popping an empty stack throws EmptyStackException, which is caught here, so a
                // step up at the root leaves the path at "/"; either way the list reloads from
                // page 1.
                try {
                    // an item with an empty path stands for the parent folder
                    if (item.getPath().equals(""))
                        pathStack.pop();
                    else
                        pathStack.push(item);
                } catch (Exception e) {
                }
                loadFiles(true);
            }
        }));

        recycler.a(new RecyclerView.OnScrollListener() {
            // Remembers whether the last scroll moved down, so a scroll back up that stops at the
            // same spot does not fetch another page.
            boolean scrollDown = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                LinearLayoutManager layoutManager = (LinearLayoutManager) (recyclerView.getLayoutManager());

                if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager.p() == layoutManager.H() - 1) {
                    if (scrollDown) {
                        loadFiles(false);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollDown = dy > 0;
            }
        });

        loadFiles(true);
    }

    private FileAdapter adapter;

    /**
     * Stack.peek throws on an empty stack; the catch turns that into "/" so the root gets listed.
     */
    private String getCurrentPath() {
        String ret = "/";
        try {
            FileItem top = pathStack.peek();
            ret = top == null ? "/" : top.getPath();
        } catch (Exception e) {
        }
        return ret;
    }

    private int page = 1;
    private boolean loading = false;
    private boolean hasMore = true;
    /**
     * Raised by each loadFiles call; a callback whose captured id differs from it belongs to a
     * superseded request and is ignored.
     */
    private int loadId = 0;

    /**
     * refresh restarts at page 1 and clears the list. Otherwise the next page is appended. Calls
     * that are not refreshes are dropped while a request is in flight, and stop once a page has
     * come back empty. A refresh supersedes any request still in flight.
     */
    private void loadFiles(final boolean refresh) {
        if (!refresh && (loading || !hasMore)) {
            return;
        }
        loading = true;
        // Example: page request 3 is still pending when the user opens a folder, so the refresh
        // takes id 4; when request 3 answers, 3 != 4 and its data is thrown away.
        final int id = ++loadId;
        if (refresh) {
            page = 1;
            hasMore = true;
            adapter.clear();
        }
        adapter.setFooterText("正在加载");

        FileApi.listFiles(this, page, getCurrentPath(), new FileListCallback(this) {
            @Override
            public void onSuccess(long total, List<FileItem> datas) {
                if (id != loadId) {
                    return;
                }
                loading = false;
                // An empty page ends paging: page is not advanced, and later non-refresh calls
                // return early until a refresh resets hasMore.
                hasMore = !(datas.size() == 0);
                // The last argument is null at the root and an empty string below it, the same
                // empty path that onItemClick reads as a step up.
                adapter.setFiles(datas, refresh, getCurrentPath().equals("/") ? null : "");
                if (hasMore) {
                    page++;
                } else {
                    adapter.setFooterText("没有了呢");
                }
            }

            @Override
            public void onError(boolean retry, String error) {
                if (id != loadId) {
                    return;
                }
                loading = false;
                adapter.setFooterText(error);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Must run before onCreate touches recycler, since this is where recycler is assigned.
     */
    private void initViews() {
        String buttonText = getIntent().getStringExtra("button");
        recycler = (RecyclerView) findViewById(R.id.select_my_files_recycler_view);
        ((TextView) findViewById(R.id.select_my_files_submit)).setText(buttonText == null ? "确定" : buttonText);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_my_files_cancel:
            // Both buttons close without setting a result, so the caller gets RESULT_CANCELED.
            case R.id.select_my_files_root:
                finish();
                break;
            case R.id.select_my_files_grid:
                // Swaps between a single-column list and a two-column grid, calling refreshLayout
                // on the adapter after each swap.
                if (recycler.getLayoutManager() instanceof GridLayoutManager) {
                    recycler.setLayoutManager(new LinearLayoutManager(this));
                    adapter.refreshLayout(recycler);
                } else {
                    recycler.setLayoutManager(new GridLayoutManager(this, 2));
                    adapter.refreshLayout(recycler);
                }
                break;
            case R.id.select_my_files_submit:
                // The result carries file IDs as strings, not paths, under the files extra of the
                // launching intent, and it is set only when the user confirms the dialog.
                final List<FileItem> fileList = adapter.getSelectedFiles();
                if(fileList.size() == 0){
                    Toast.makeText(this,"未选择任何文件",Toast.LENGTH_SHORT).show();
                    return;
                }
                String[] files = new String[fileList.size()];
                for (int i = 0; i < files.length; i++)
                    files[i] = "" + fileList.get(i).getFileId();


                final String[] finalFiles = files;
                new AlertDialog.Builder(this).a("提示").b("确定选择这" + files.length + "个文件/文件夹?").a("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = getIntent().putExtra("files", finalFiles);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }).b("取消", null).c();
                break;
        }
    }
}
