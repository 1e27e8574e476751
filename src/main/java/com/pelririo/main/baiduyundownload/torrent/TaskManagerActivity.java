package com.pelririo.main.baiduyundownload.ui;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;

import java.util.List;

import unnamed.ClipboardUtils;
import unnamed.CloudTask;
import unnamed.CloudTaskApi;
import unnamed.LoadCallback;
import unnamed.TaskAdapter;

/**
 * Lists the cloud offline-download tasks, supports pull-to-refresh and offers a dialog that adds a
 * link task into the cloud root.
 */
public class TaskManagerActivity extends BaseActivity {

    private RecyclerView taskRecyclerView;
    private TaskAdapter taskAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_manager);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().a(true);
        //after setSupportActionBar
        if (toolbar.getNavigationIcon() != null)
            toolbar.getNavigationIcon().setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
        initViews();
        taskRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter must exist before loadTasks runs, because its callbacks write into it.
        taskRecyclerView.setAdapter(taskAdapter = new TaskAdapter(this));
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadTasks();
            }
        });
        loadTasks();
    }

    private void initViews() {
        taskRecyclerView = (RecyclerView) findViewById(R.id.task_manager_recycler_view);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.task_manager_swipe_refresh);
    }

    private void loadTasks() {
        // The spinner is shown for both the first load and a swipe. Both callbacks below turn it
        // off.
        swipeRefreshLayout.setRefreshing(true);
        CloudTaskApi.listTasks(this, new LoadCallback<List<CloudTask>>(this) {
            @Override
            public void onSuccess(List<CloudTask> cloudTasks) {
                for (CloudTask task : cloudTasks) {
                    // tasks with status "1" are queried again for their current state
                    if (TextUtils.equals(task.getStatus(), "1")) {
                        // Each follow-up query runs on its own. Its result object is not used; a
                        // success only requests a redraw. Failures are ignored, so that row stays
                        // as listed.
                        CloudTaskApi.queryTask(TaskManagerActivity.this, task, new LoadCallback<CloudTask>(TaskManagerActivity.this) {
                            @Override
                            public void onSuccess(CloudTask result) {
                                taskAdapter.notifyTasksChanged();
                            }

                            @Override
                            public void onError(String msg) {

                            }
                        });
                    }
                }
                // Queries started above may answer after this list is set, and each answer
                // refreshes the adapter holding this list.
                taskAdapter.setTasks(cloudTasks);
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(String msg) {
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
            case android.R.id.home:
                finish();
                break;
            case R.id.action_cloud_add:
                final EditText editText = new EditText(this);
                editText.setHint("HTTP、FTP、磁力链、电驴链接");
                editText.setHintTextColor(Color.parseColor("#aaaaaa"));
                // The clipboard text is prefilled only if it starts with one of the four schemes.
                // The prefix check is case-sensitive, so text starting with "HTTP" is not
                // prefilled.
                String clipboardText = ClipboardUtils.getClipboardText(this);
                if (clipboardText.startsWith("http") || clipboardText.startsWith("ftp") || clipboardText.startsWith("magnet") || clipboardText.startsWith("ed2k")) {
                    editText.setText(clipboardText);
                }
                new AlertDialog.Builder(this)
                        .a("离线下载到我的网盘根目录")
                        .b(editText)
                        .a("下载", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String url = editText.getText().toString();
                                // Only an empty field is rejected. Whitespace or any other text is
                                // sent to the server as it is.
                                if (url.equals("")) {
                                    Toast.makeText(TaskManagerActivity.this, "请输入链接", Toast.LENGTH_SHORT).show();
                                } else {
                                    // The target directory is always the cloud root "/".
                                    CloudTaskApi.addOfflineTask(TaskManagerActivity.this, "/", url, new LoadCallback<Long>(TaskManagerActivity.this) {
                                        @Override
                                        public void onSuccess(Long result) {
                                            new AlertDialog.Builder(TaskManagerActivity.this)
                                                    .a("成功")
                                                    .b("添加离线任务成功，具体需要时间视资源而定，请稍后手动刷新文件列表。上方刷新按钮！上方刷新按钮！上方刷新按钮！")
                                                    .a("好的", null)
                                                    .c();
                                        }

                                        @Override
                                        public void onError(String msg) {
                                            Toast.makeText(TaskManagerActivity.this, msg, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        })
                        .b("取消", null)
                        .c();
                break;
        }
        // Returns true for every item, whether or not it was handled.
        return true;
    }
}
