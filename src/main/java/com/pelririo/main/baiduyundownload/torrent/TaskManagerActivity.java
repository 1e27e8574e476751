/*
 * Shows the user's cloud offline-download tasks in a list and lets them add a new task from a
 * link. onCreate sets up the toolbar, the RecyclerView with its TaskAdapter and the
 * pull-to-refresh listener, then calls loadTasks, which is also what every pull-to-refresh runs.
 * loadTasks asks LinkResolver for the task list and passes it to the adapter, turning the refresh
 * spinner on before the request and off in both callbacks. The add menu item opens a dialog,
 * prefilled from the clipboard when it holds a link, and sends the entered text to
 * LinkResolver.addUrlTask with "/" as the target directory.
 */
package com.pelririo.main.baiduyundownload.torrent;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.commen.ShareLinkUtils;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;

import java.util.List;

public class TaskManagerActivity extends BaseActivity {

    /**
     * These view fields stay null until initViews runs, so onCreate must call it before touching
     * them.
     */
    private RecyclerView taskRecyclerView;
    private TaskAdapter taskAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_manager);
        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //after setSupportActionBar
        if (toolbar.getNavigationIcon() != null)
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        initViews();
        taskRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is kept in a field so the loadTasks callbacks can hand it each new list.
        taskRecyclerView.setAdapter(taskAdapter = new TaskAdapter(this));
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadTasks();
            }
        });
        // Initial load when the screen opens; later loads come only from pull-to-refresh.
        loadTasks();
    }

    private void initViews() {
        taskRecyclerView = findViewById(R.id.task_manager_recycler_view);
        swipeRefreshLayout = findViewById(R.id.task_manager_swipe_refresh);
    }

    private void loadTasks() {
        // The spinner is shown here as well as by the swipe gesture, so the first load also shows
        // progress; each callback clears it, so it does not stay on after a request ends.
        swipeRefreshLayout.setRefreshing(true);
        // The list answer already carries each task's state, so running tasks are not queried
        // again one by one (there is no per-task query call to make).
        LinkResolver.listOfflineTasks(this, new LinkResolver.ResultCallback<List<TorrentTask>>() {
            @Override
            public void onSuccess(List<TorrentTask> cloudTasks) {
                // The whole list returned by the server is given to the adapter on each load.
                taskAdapter.setTasks(cloudTasks);
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(String msg) {
                // On failure the list already shown is left as it was; only the spinner is cleared
                // and the message shown.
                swipeRefreshLayout.setRefreshing(false);
                Toast.makeText(TaskManagerActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_task_manager, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow simply closes this screen.
            case android.R.id.home:
                finish();
                break;
            case R.id.action_cloud_add:
                final EditText editText = new EditText(this);
                editText.setHint("HTTP、FTP、磁力链、电驴链接");
                editText.setHintTextColor(Color.parseColor("#aaaaaa"));
                String clipboardText = ShareLinkUtils.readClipboard(this);
                if (clipboardText.startsWith("http") || clipboardText.startsWith("ftp") || clipboardText.startsWith("magnet") || clipboardText.startsWith("ed2k")) {
                    editText.setText(clipboardText);
                }
                new AlertDialog.Builder(this)
                        .setTitle("离线下载到我的网盘根目录")
                        .setView(editText)
                        .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String url = editText.getText().toString();
                                // Only a completely empty field is rejected; text of only spaces
                                // is still sent to the server.
                                if (url.equals("")) {
                                    Toast.makeText(TaskManagerActivity.this, "请输入链接", Toast.LENGTH_SHORT).show();
                                } else {
                                    // "/" is the root directory named in the dialog title; the
                                    // Long passed to onSuccess is not used.
                                    LinkResolver.addUrlTask(TaskManagerActivity.this, "/", url, new LinkResolver.ResultCallback<Long>() {
                                        @Override
                                        public void onSuccess(Long result) {
                                            // Success does not reload the task list; the user has
                                            // to pull to refresh to see the new task.
                                            new AlertDialog.Builder(TaskManagerActivity.this)
                                                    .setTitle("成功")
                                                    .setMessage("添加离线任务成功，具体需要时间视资源而定，请稍后手动刷新文件列表。上方刷新按钮！上方刷新按钮！上方刷新按钮！")
                                                    .setPositiveButton("好的", null)
                                                    .show();
                                        }

                                        @Override
                                        public void onError(String msg) {
                                            Toast.makeText(TaskManagerActivity.this, msg, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
                break;
        }
        // Returns true for every item, including ids not handled above.
        return true;
    }
}
