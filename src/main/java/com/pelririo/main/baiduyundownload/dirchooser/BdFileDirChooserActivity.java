/*
 * Lets the user browse remote folders one page at a time, create a folder inside the current one,
 * and return the chosen path to the caller. bindViews reads the start path, title and return flag
 * from the extras that launch() puts in the intent. Row clicks and scrolling to the bottom both go
 * through loadDirectory. That method uses the loading flag and requestId to allow one request at a
 * time and to drop late replies. Submit returns the path only when it changed, or when the caller
 * asked for it anyway.
 */
package com.pelririo.main.baiduyundownload.dirchooser;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.commen.KeyboardUtils;
import com.pelririo.main.baiduyundownload.commen.StringUtils;
import com.pelririo.main.baiduyundownload.dirchooser.adapter.DirectoryAdapter;
import com.pelririo.main.baiduyundownload.dirchooser.model.DirectoryEntry;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;

import java.util.List;

public class BdFileDirChooserActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private DirectoryAdapter adapter;
    private TextView titleView;
    private TextView pathView;
    /**
     * Folder being listed and shown as the selection; set from the "path" extra and replaced on
     * each row click.
     */
    private String currentPath = "/";
    /**
     * Next page to request, counting from 1; it grows only after a successful reply, so after an
     * error the next scroll asks for the same page again.
     */
    private int page = 1;
    /**
     * Set while a request is in flight, so extra scroll events cannot start a second request.
     */
    private boolean loading = false;
    /**
     * Identifies the latest request; replies to older requests are ignored.
     */
    private int requestId = 0;
    /**
     * Start path from the intent, kept so submit can tell whether the user moved.
     */
    private String originalPath = "/";
    /**
     * When true, submit returns the path even if it equals originalPath.
     */
    private boolean returnUnchanged = false;
    /**
     * False once a short page has shown that the folder has no further pages.
     */
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bdfile_dir_choose);
        bindViews();
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter = new DirectoryAdapter(this, new DirectoryAdapter.OnDirectoryClickListener() {
            @Override
            public void onDirectoryClick(String dirPath) {
                // Resets paging and clears loading so the new folder loads at once. The requestId
                // bump inside loadDirectory makes any reply still pending for the old folder be
                // ignored.
                currentPath = dirPath;
                page = 1;
                loading = false;
                loadDirectory();
            }
        }));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // dy > 0 means a downward scroll, and canScrollVertically(1) false means the list
                // is at its bottom. Both must hold, and another page must exist, before the next
                // page is fetched.
                if (dy > 0 && hasMore && !rv.canScrollVertically(1)) {
                    loadDirectory();
                }
            }
        });
        loadDirectory();
    }

    private void loadDirectory() {
        if (!loading) {
            // Only the first page clears the list and shows the loading footer; later pages are
            // appended below the rows already shown.
            if (page == 1) {
                adapter.showLoading();
            }
            loading = true;
            // Captures this request's number; the callbacks compare it with requestId, which any
            // newer call will have raised.
            final int id = ++requestId;
            pathView.setText("选择为：" + currentPath);
            LinkResolver.listDirFolders(this, currentPath, page, new LinkResolver.ResultCallback<List<DirectoryEntry>>() {
                @Override
                public void onSuccess(List<DirectoryEntry> entries) {
                    if (id != requestId) {
                        return;
                    }
                    loading = false;
                    final String parentPath = StringUtils.getParentPath(currentPath);
                    // The parent-folder entry is passed only with page 1, so the go-up row appears
                    // once, at the top.
                    adapter.addItems(entries, page != 1 ? null : parentPath);
                    // A full page of 500 means more may follow. For example, 500 entries gives
                    // "scroll to load more" and keeps hasMore true, while 320 entries shows the
                    // end hint and stops scroll loading.
                    adapter.setEmptyHint(entries.size() < 500 ? "没有了呢~" : "下滑继续加载");
                    hasMore = entries.size() >= 500;
                    page++;
                }

                @Override
                public void onError(String error) {
                    if (id != requestId) {
                        return;
                    }
                    // Clears loading so a later scroll can retry the same page; the error text
                    // appears in the footer.
                    loading = false;
                    adapter.setEmptyHint(error);
                }
            });
        }
    }

    private void bindViews() {
        recyclerView = findViewById(R.id.dir_choose_recycler_view);
        titleView = findViewById(R.id.dir_choose_title);
        pathView = findViewById(R.id.dir_choose_path);
        if (getIntent() != null) {
            // getStringExtra gives null when the extra is missing, so the next lines fall back to
            // the root "/".
            originalPath = getIntent().getStringExtra("path");
            if (originalPath == null) {
                originalPath = "/";
            }
            currentPath = originalPath;
            returnUnchanged = getIntent().getBooleanExtra("unchange", false);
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
            case R.id.dir_choose_mkdir:
                final EditText input = new EditText(this);
                input.setHint("新建文件夹");
                input.setHintTextColor(Color.parseColor("#aaaaaa"));
                KeyboardUtils.showKeyboard(BdFileDirChooserActivity.this, input);
                // Dialog that asks for a name. Empty names and names containing "/" only show a
                // toast; any other name creates the folder inside currentPath.
                new android.support.v7.app.AlertDialog.Builder(BdFileDirChooserActivity.this)
                        .setView(input)
                        .setTitle(" ")
                        .setPositiveButton("新建", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String value = input.getText().toString();
                                if (value.equals("")) {
                                    Toast.makeText(BdFileDirChooserActivity.this, "请输入文件名", Toast.LENGTH_SHORT).show();
                                } else if (value.contains("/")) {
                                    Toast.makeText(BdFileDirChooserActivity.this, "文件名不合法", Toast.LENGTH_SHORT).show();
                                } else {
                                    //1.调用LinkResolver的createFolder()方法(传入path和回调对象)
                                    String path = currentPath.equals("/") ? "/" + value : currentPath + "/" + value;
                                    LinkResolver.createFolder(BdFileDirChooserActivity.this, path, new LinkResolver.ResultCallback<Void>() {
                                        //2.成功回调onSuccess()方法
                                        @Override
                                        public void onSuccess(Void result) {
                                            Toast.makeText(BdFileDirChooserActivity.this, "新建文件夹成功!", Toast.LENGTH_SHORT).show();
                                            new AppSettings(BdFileDirChooserActivity.this).updateListRefreshTime();
                                            page = 1;
                                            // Setting page to 1 makes loadDirectory clear and
                                            // reload the current folder. This does nothing if
                                            // another load is still in flight, since loading is
                                            // left unchanged.
                                            loadDirectory();
                                        }

                                        //3.失败回调onError()方法
                                        @Override
                                        public void onError(String error) {
                                            Toast.makeText(BdFileDirChooserActivity.this, error, Toast.LENGTH_SHORT).show();
                                        }
                                    });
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
            case R.id.dir_choose_submit:
                // If the user opened the chooser at "/a" and submits "/a" with the flag off, no
                // result is set, and the caller gets the activity's default canceled result.
                if (returnUnchanged || !currentPath.equals(originalPath)) {
                    Intent intent = new Intent();
                    intent.putExtra("path", currentPath);
                    setResult(RESULT_OK, intent);
                }
                finish();
                break;
        }
    }

    /**
     * Builds the intent whose "title", "path" and "unchange" extras bindViews reads back; the
     * caller starts it.
     */
    public static Intent launch(Context context, String title, String path, boolean returnUnchanged) {
        Intent intent = new Intent(context, BdFileDirChooserActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("path", path);
        intent.putExtra("unchange", returnUnchanged);
        return intent;
    }
}
