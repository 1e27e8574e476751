/*
 * Shows the entries inside one cloud archive file as a paged, browsable list, and lets the user
 * extract a single entry or the whole archive. The CloudFile comes in as JSON text in the "file"
 * extra written by launch and is parsed back in onCreate. loadFiles asks
 * LinkResolver.loadUnzipList for one page of currentPath and appends the results to the
 * FileAdapter. Reaching the end of the list while scrolling down requests the next page, and a
 * folder click restarts paging at page 1 of the new path. loadGeneration is captured by each
 * request so that replies for a folder the user has already left are dropped.
 */
package com.pelririo.main.baiduyundownload.unzip;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.pelririo.main.baiduyundownload.unzip.adapter.FileAdapter;
import com.pelririo.main.baiduyundownload.unzip.model.FileItem;

import java.util.List;

import org.json.JSONObject;

public class UnzipActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private FileAdapter adapter;
    private CloudFile fileInfo;
    /**
     * Archive folder being listed; "/" is the archive root.
     */
    private String currentPath = "/";
    /**
     * 1-based page number that the next loadFiles call requests.
     */
    private int pageIndex = 1;
    /**
     * True while a page request is pending; loadFiles returns early while it is set.
     */
    private boolean loading = false;
    private boolean hasMore = true;
    /**
     * Bumped on every folder change; a callback whose captured value differs from this is stale
     * and is ignored.
     */
    private int loadGeneration = 0;

    /**
     * The CloudFile travels as its toString text, and onCreate rebuilds it with new JSONObject, so
     * that text must be JSON that CloudFile(JSONObject) accepts.
     */
    public static Intent launch(Context context, CloudFile fileInfo) {
        Intent intent = new Intent(context, UnzipActivity.class);
        intent.putExtra("file", fileInfo.toString());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unzip);
        try {
            // Any exception while reading or parsing the extra shows a toast and finishes before
            // any view setup.
            fileInfo = new CloudFile(new JSONObject(getIntent().getStringExtra("file")));
        } catch (Exception e) {
            Toast.makeText(this, "传入参数有误", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (toolbar.getNavigationIcon() != null) {
            // Tints the up arrow white, only when the toolbar actually has one.
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE,PorterDuff.Mode.SRC_ATOP);
        }
        initRecyclerView();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new FileAdapter(this, new FileAdapter.OnItemActionListener() {
            @Override
            public void onFolderClick(String path) {
                // Page 1 makes loadFiles clear the adapter, the generation bump discards replies
                // still pending for the old folder, and loading is reset because otherwise the
                // guard in loadFiles would block this load while an old request is in flight.
                pageIndex = 1;
                currentPath = path;
                loadGeneration++;
                loading = false;
                loadFiles();
            }

            @Override
            public void onUnzipClick(FileItem fileItem) {
                startUnzip(fileItem.getPath());
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Records whether the most recent scroll moved downward, so stopping at the end after
            // scrolling up does not request a page.
            boolean scrolledDown = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                // The last position is the hint row, since the adapter counts items plus one; with
                // 20 items, index 20 must be visible.
                if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                        lm.findLastVisibleItemPosition() == lm.getItemCount() - 1 && scrolledDown && hasMore) {
                    loadFiles();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrolledDown = dy > 0;
            }
        });
        // First load: page 1 of the archive root.
        loadFiles();
    }

    /**
     * Both outcomes update the list refresh time and dismiss the dialog; the error path does so
     * too because the extraction may still have succeeded.
     */
    private void startUnzip(String path) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在解压到文件夹：" + "/百度云解压");
        progressDialog.show();
        LinkResolver.unzipDownload(this,fileInfo,path, new LinkResolver.ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Toast.makeText(UnzipActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                new AppSettings(UnzipActivity.this).updateListRefreshTime();
                progressDialog.dismiss();
            }

            @Override
            public void onError(String error) {
                Toast.makeText(UnzipActivity.this, error + "(有可能已经成功)", Toast.LENGTH_SHORT).show();
                new AppSettings(UnzipActivity.this).updateListRefreshTime();
                progressDialog.dismiss();
            }
        });
    }

    private void initRecyclerView() {
        recyclerView = findViewById(R.id.unzip_recycler_view);
    }

    /**
     * 分页加载列表
     */
    private void loadFiles() {
        // Stops a second scroll event from requesting the same page while one is in flight.
        if (loading) return;
        loading = true;
        final int generation = loadGeneration;
        // Clearing on page 1 leaves the adapter empty, so addItems adds the back-to-parent row
        // first.
        if (pageIndex == 1) {
            adapter.clear();
        }
        adapter.setHint("正在加载...");
        LinkResolver.loadUnzipList(this,fileInfo,currentPath,pageIndex,new LinkResolver.UnzipCallback(){

            @Override
            public void onUnzipPage(List<FileItem> fileList, boolean hasMore) {
                // Reply belongs to a folder the user has since left.
                if (generation != loadGeneration) return;
                loading = false;
                adapter.addItems(fileList, currentPath);
                UnzipActivity.this.hasMore = hasMore;
                // An empty first page at the root is treated as an archive that cannot be
                // previewed, and the user is prompted to extract everything instead.
                if (pageIndex == 1 && fileList.size() == 0 && currentPath.equals("/")) {
                    adapter.setHint("不支持该压缩包预览(可能过大)");
                    Toast.makeText(UnzipActivity.this, "可尝试解压全部", Toast.LENGTH_SHORT).show();
                } else {
                    adapter.setHint(hasMore ? "下拉继续加载" : "没有了呢~");
                }
                // Advanced only on success, so after an error the next scroll retries the same
                // page.
                pageIndex ++;
            }

            @Override
            public void onError(String error) {
                if (generation != loadGeneration) return;
                loading = false;
                adapter.setHint(error);
                // An error text containing this phrase opens a non-cancelable dialog whose only
                // button finishes the activity.
                if (error.contains("整个过程")){
                    new AlertDialog.Builder(UnzipActivity.this)
                            .setTitle("正在解压")
                            .setMessage(error)
                            .setCancelable(false)
                            .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();
                }
            }
        });
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.unzip_cancel:
                finish();
                break;
            case R.id.unzip_save_path_container:
                Toast.makeText(this, "目标位置暂不能修改呦~", Toast.LENGTH_SHORT).show();
                break;
            case R.id.unzip_submit:
                // Passing the root path "/" extracts the whole archive.
                startUnzip("/");
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item finishes the activity, but true is returned for every item.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return true;
    }

}
