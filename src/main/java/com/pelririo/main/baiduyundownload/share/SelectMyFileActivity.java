/*
 * Lets the user browse their own cloud drive folder by folder, pick files and folders, and return
 * their fs ids to the caller. folderStack holds the opened folders, and currentDir turns its top
 * into the path that loadFiles requests page by page. requestId drops replies from replaced
 * requests. Submit confirms the count in a dialog and then finishes with the ids under "files" in
 * the launching intent.
 */
package com.pelririo.main.baiduyundownload.share;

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
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.pelririo.main.baiduyundownload.share.adapter.ShareFileAdapter;

import java.util.List;
import java.util.Stack;

public class SelectMyFileActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private ShareFileAdapter adapter;
    private Stack<CloudFile> folderStack = new Stack<>();
    private int pageNum = 1;
    private boolean loading = false;
    private boolean hasMore = true;
    /**
     * Bumped by each loadFiles call; a reply is used only while its captured id is still the
     * latest.
     */
    private int requestId = 0;

    /**
     * The button text becomes the submit label; without it the label defaults to the confirm text.
     */
    public static Intent launch(Context context, String button){
        Intent intent = new Intent(context, SelectMyFileActivity.class);
        intent.putExtra("button", button);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_myfiles);
        if(getIntent() == null){
            finish();
            return;
        }
        initViews();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter = new ShareFileAdapter(this, new ShareFileAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(CloudFile file) {
                // an item with an empty path navigates back to the parent folder
                try {
                    // An empty path means go up; popping an empty stack throws
                    // EmptyStackException, caught here, so the top level simply reloads.
                    if(file.getPath().equals("")){
                        folderStack.pop();
                    }else {
                        folderStack.push(file);
                    }
                }catch (Exception e){ }
                loadFiles(true);
            }
        }));
        // load the next page once the list is scrolled down to its last item
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Set by the latest scroll delta, so only a downward scroll that stops on the last
            // item asks for the next page.
            boolean scrolling = false;
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                        manager.findLastVisibleItemPosition() == manager.getItemCount() - 1
                        && scrolling) {
                    loadFiles(false);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrolling = dy > 0;
            }
        });
        loadFiles(true);
    }


    /**
     * Path of the open folder, or "/" both when the stack is empty, since peek then throws, and
     * when the top entry is null.
     */
    private String currentDir(){
        String dir = "/";
        try {
            CloudFile file = folderStack.peek();
            dir = file == null ? "/" : file.getPath();
        }catch (Exception e){ }
        return dir;
    }

    private void loadFiles(final boolean refresh){
        // A refresh replaces a running request, otherwise only one request runs at a time.
        // After an empty page, only a refresh goes through.
        if((loading && !refresh) || !(hasMore || refresh))
            return;
        loading = true;
        // A refresh made while a page is loading raises requestId, so that older page's reply is
        // ignored when it lands.
        final int id = ++requestId;
        // Paging is reset before the request is built, so page 1 and the current folder's path are
        // what get sent.
        if(refresh){
            pageNum = 1;
            hasMore = true;
            adapter.clear();
        }
        adapter.setBottomHint("正在加载");
        LinkResolver.loadDirectory(this, pageNum, currentDir(), new LinkResolver.FileListCallback() {
            @Override
            public void onFilePage(long timeStamp, List<CloudFile> files) {
                if(id != requestId)
                    return;
                loading = false;
                // Paging ends only when a page comes back empty, so the last full page costs one
                // extra request that returns nothing.
                hasMore = files.size() != 0;
                // null at "/" and "" inside a folder, the same empty path onItemClick treats as
                // going up.
                adapter.updateItems(files, refresh, currentDir().equals("/") ? null : "");
                if(hasMore) {
                    pageNum++;
                }else {
                    adapter.setBottomHint("没有了呢");
                }
            }

            @Override
            public void onFailure(boolean shouldLogin, String error) {
                if(id != requestId)
                    return;
                loading = false;
                // pageNum is not advanced on failure, so scrolling down again retries the same
                // page.
                adapter.setBottomHint(error);
            }
        });
    }

    private void initViews() {
        String button = getIntent().getStringExtra("button");
        recyclerView = findViewById(R.id.select_my_files_recycler_view);
        ((TextView)findViewById(R.id.select_my_files_submit)).setText(button == null ? "确定" : button);
    }

    public void onClick(View v){
        switch (v.getId()){
            case R.id.select_my_files_grid:
                // The scroll listener's LinearLayoutManager cast keeps working in grid mode since
                // GridLayoutManager extends it; onAttachedToRecyclerView is called by hand because
                // setLayoutManager does not call it.
                if(recyclerView.getLayoutManager() instanceof GridLayoutManager){
                    recyclerView.setLayoutManager(new LinearLayoutManager(this));
                    adapter.onAttachedToRecyclerView(recyclerView);
                }else {
                    recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
                    adapter.onAttachedToRecyclerView(recyclerView);
                }
                break;
            case R.id.select_my_files_cancel:
            case R.id.select_my_files_root:
                finish();
                break;
            case R.id.select_my_files_submit:
                final List<CloudFile> files = adapter.getSelectedItems();
                if(files.size() == 0){
                    Toast.makeText(this, "未选择任何文件", Toast.LENGTH_SHORT).show();
                }else {
                    // Ids are fs ids as strings; three selected items give a three-element array
                    // and a prompt naming 3.
                    final String[] ids = new String[files.size()];
                    for (int i = 0; i < ids.length; i++) {
                        ids[i] = "" + files.get(i).getFsId();
                    }
                    new AlertDialog.Builder(this)
                            .setTitle("提示")
                            .setMessage("确定选择这"+ids.length+"个文件/文件夹?")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // putExtra adds to the intent this screen was started with and
                                    // returns it, so the result also carries the original "button"
                                    // extra.
                                    Intent intent = getIntent().putExtra("files", ids);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                }
                break;
        }
    }

}
