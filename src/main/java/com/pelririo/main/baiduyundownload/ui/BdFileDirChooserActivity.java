/*
 * Lets the user browse folders of a remote file listing, create a new folder in the current one,
 * and return the chosen path to the caller. launch packs the title, start path and a flag into an
 * intent, and bindViews reads them back into currentPath, initialPath and unchanged. loadFiles
 * fetches one page at a time through FileApi.listDir. The page, loading and hasMore fields are
 * shared between the adapter's folder-select callback, the scroll listener and the create-folder
 * dialog. A folder change resets page to 1, and each success advances it.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;

import java.util.List;

import unnamed.AccountPrefs;
import unnamed.DirAdapter;
import unnamed.FileApi;
import unnamed.FileItem2;
import unnamed.KeyboardUtils;
import unnamed.LoadCallback;
import unnamed.UrlUtils;

public class BdFileDirChooserActivity extends BaseActivity {

    /**
     * The canClick argument is stored under "unchange". bindViews reads it into unchanged, and
     * when it is true, submit returns the path even if the user never left the starting folder.
     */
    public static Intent launch(Context context, String title, String defaultPath, boolean canClick) {
        Intent intent = new Intent(context, BdFileDirChooserActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("path", defaultPath);
        intent.putExtra("unchange", canClick);
        return intent;
    }

    private RecyclerView recyclerView;

    private DirAdapter adapter;

    private TextView titleView, pathView;
    /**
     * currentPath is the folder being listed and the one returned on submit. initialPath is where
     * the chooser opened, and it is kept only to tell whether the user moved.
     */
    private String currentPath = "/", initialPath = "/";

    /**
     * This is the 1-based page index for the next listDir call.
     */
    private int page = 1;

    /**
     * Guards against overlapping requests. It is set before listDir and cleared in both callbacks,
     * so a scroll that happens during a fetch is simply dropped.
     */
    private boolean loading = false;

    private boolean unchanged = false;

    /**
     * False once a short page has shown that the folder has no further pages.
     */
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceStateor) {
        super.onCreate(savedInstanceStateor);
        setContentView(R.layout.activity_bdfile_dir_choose);
        bindViews();
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new DirAdapter(this, new DirAdapter.DirSelectListener() {

            @Override
            public void onDirSelected(String path) {
                // Choosing any folder, including the parent entry, restarts paging at page 1, so
                // loadFiles clears the old entries first.
                currentPath = path;
                page = 1;
                loadFiles();
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Fetches the next page only while scrolling down, only when more pages are
                // expected, and only once the list cannot scroll any further down.
                if (dy > 0 && hasMore && !rv.canScrollVertically(1)) {
                    loadFiles();
                }
            }
        });
        // This relies on bindViews having already set currentPath from the intent.
        loadFiles();
    }

    private void loadFiles() {
        if (loading) return;
        // Page 1 means a new folder or a refresh, so the old entries are cleared before the
        // request. If the request fails, the list stays empty and the footer shows the error.
        if (page == 1) {
            adapter.clear();
        }
        loading = true;
        pathView.setText("选择为：" + currentPath);

        FileApi.listDir(this, currentPath, page, new LoadCallback<List<FileItem2>>(this) {
            @Override
            public void onSuccess(List<FileItem2> result) {
                loading = false;
                // The parent path goes to the adapter only with the first page, so each folder
                // gets a single way up and later pages just append.
                String parentDir = UrlUtils.getParentPath(currentPath);
                adapter.addItems(result, page == 1 ? parentDir : null);
                // 500 is treated as a full page. A result of 500 items keeps hasMore true and
                // invites scrolling, while 120 items shows the end footer and stops further loads.
                adapter.setFooterText(result.size() < 500 ? "没有了呢~" : "下滑继续加载");
                hasMore = result.size() >= 500;
                // page advances only on success, so a failed page is retried with the same number
                // on the next scroll.
                page++;
            }

            @Override
            public void onFailure(String msg) {
                loading = false;
                adapter.setFooterText(msg);
            }
        });
    }

    private void bindViews() {
        recyclerView = (RecyclerView) findViewById(R.id.dir_choose_recycler_view);
        titleView = (TextView) findViewById(R.id.dir_choose_title);
        pathView = (TextView) findViewById(R.id.dir_choose_path);

        if (getIntent() != null) {
            // A missing "path" extra falls back to the root, so currentPath is never null.
            if ((initialPath = getIntent().getStringExtra("path")) == null) {
                initialPath = "/";
            }
            currentPath = initialPath;
            unchanged = getIntent().getBooleanExtra("unchange", false);

            String title = getIntent().getStringExtra("title");
            if (title != null) {
                titleView.setText(title);
            }
        }
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dir_choose_cancel:
                finish();
                break;
            case R.id.dir_choose_submit:
                // When the user stayed in initialPath and unchanged is false, the activity
                // finishes without setResult, so the caller sees the default canceled result.
                if (unchanged || !currentPath.equals(initialPath)) {
                    Intent intent = new Intent();
                    intent.putExtra("path", currentPath);
                    setResult(RESULT_OK, intent);
                }
                finish();
                break;
            case R.id.dir_choose_mkdir:
                final EditText input = new EditText(this);
                input.setHint("新建文件夹");
                input.setHintTextColor(Color.parseColor("#aaaaaa"));
                KeyboardUtils.showKeyboard(this, input);

                new AlertDialog.Builder(this)
                        .setView(input)
                        .setTitle(" ")
                        .setPositiveButton("新建", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String name = input.getText().toString();
                                // Empty names and names containing a slash are rejected with a
                                // toast instead of being sent.
                                if (name.equals("")) {
                                    Toast.makeText(BdFileDirChooserActivity.this, "请输入文件名", Toast.LENGTH_SHORT).show();
                                } else if (name.contains("/")) {
                                    Toast.makeText(BdFileDirChooserActivity.this, "文件名不合法", Toast.LENGTH_SHORT).show();
                                } else {
                                    // Joins the name without doubling the slash: at the root,
                                    // "docs" becomes "/docs", and inside "/a" it becomes
                                    // "/a/docs".
                                    String path = currentPath.equals("/") ? ("/" + name) : (currentPath + "/" + name);
                                    FileApi.createDir(BdFileDirChooserActivity.this, path, new LoadCallback<Void>(BdFileDirChooserActivity.this) {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            Toast.makeText(BdFileDirChooserActivity.this, "新建文件夹成功!", Toast.LENGTH_SHORT).show();
                                            new AccountPrefs(BdFileDirChooserActivity.this).save();

                                            // Restarting at page 1 relists currentPath from
                                            // scratch, so the new folder appears.
                                            page = 1;
                                            loadFiles();
                                        }

                                        @Override
                                        public void onFailure(String msg) {
                                            Toast.makeText(BdFileDirChooserActivity.this, msg, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    // The keyboard is hidden as soon as the request is sent, not
                                    // when it completes.
                                    KeyboardUtils.hideKeyboard(BdFileDirChooserActivity.this, input);
                                }
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                KeyboardUtils.hideKeyboard(BdFileDirChooserActivity.this, input);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                KeyboardUtils.hideKeyboard(BdFileDirChooserActivity.this, input);
                            }
                        })
                        .show();
                break;
        }
    }
}
