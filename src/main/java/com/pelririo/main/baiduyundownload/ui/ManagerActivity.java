/*
 * Shows the progress of one download task and lets the user pause or resume it. The task is looked
 * up in TaskDatabase by the fs id from the intent. A DownloadNotifier listener, registered in
 * onCreate and unregistered in onDestroy, pushes progress and state changes into the task's status
 * and the texts. Pause and resume requests go to AdvDownloadService as intents, and the local
 * status is set first so the button reflects the request at once.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;

import unnamed.AccountPrefs;
import unnamed.DownloadNotifier;
import unnamed.DownloadTask;
import unnamed.NetworkUtil;
import unnamed.TaskDatabase;

public class ManagerActivity extends BaseActivity {
    private TextView nameText;
    private TextView sizeText;
    private TextView descText;
    private TextView statusText;
    private TextView resumeButton;
    private ProgressBar progressBar;

    private DownloadNotifier.Listener listener;
    private DownloadTask task;

    public static Intent launch(Context context, long fsId) {
        Intent i = new Intent(context, ManagerActivity.class);
        i.putExtra("fs_id", fsId);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manager_downloading);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().a(true);
        if (toolbar.getNavigationIcon() != null)
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        TaskDatabase database = new TaskDatabase(this);
        // A missing extra reads as fs id 0. If no task matches, the screen closes before any view
        // is bound or any listener is registered.
        task = database.findTask(getIntent().getLongExtra("fs_id", 0));
        if (task == null) {
            Toast.makeText(this, "对应下载任务已不存在", Toast.LENGTH_LONG).show();
            finish();
        } else {
            bindViews();
            resumeButton.setText(task.isPaused() ? "继续下载" : "暂停下载");
            statusText.setText(task.getStatusText());

            // The listener is kept in a field so onDestroy can unregister it. It stays null when
            // no task was found.
            listener = new DownloadNotifier.Listener(this) {
                @Override
                public void onProgress(long fsId, String message, int progress, int speed) {
                    // Events can arrive for any fs id, so each callback acts only on this task's.
                    // Here the status is set to 6, the same value used on resume, before its text
                    // is shown with the speed appended in Kb/s.
                    if (task.getFile().getFsId() == fsId) {
                        task.setStatus(6);
                        statusText.setText(task.getStatusText() + " " + speed + "Kb/s");
                        progressBar.setProgress(progress);
                        descText.setText(message);
                    }
                }

                @Override
                public void onStart(long fsId) {

                }

                @Override
                public void onFinished(long fsId) {
                    // When this task finishes, the screen returns RESULT_OK to its caller and
                    // closes.
                    if (task.getFile().getFsId() == fsId) {
                        setResult(RESULT_OK);
                        finish();
                    }
                }

                @Override
                public void onPaused(long fsId) {
                    // Pausing and failing each store their own status, clear the progress message
                    // and rebuild the button text from the new status.
                    if (task.getFile().getFsId() == fsId) {
                        task.setStatus(3);
                        statusText.setText(task.getStatusText());
                        descText.setText("");
                        updateResumeButton();
                    }
                }

                @Override
                public void onPausing(long fsId) {
                    if (task.getFile().getFsId() == fsId) {
                        task.setStatus(7);
                        statusText.setText(task.getStatusText());
                    }
                }

                @Override
                public void onFailed(long l) {
                    if (task.getFile().getFsId() == l) {
                        task.setStatus(4);
                        statusText.setText(task.getStatusText());
                        descText.setText("");
                        updateResumeButton();
                    }
                }
            }.register();
        }
    }

    /**
     * Picks the button text from the task's current status: pause while downloading, resume while
     * paused, and a wait text in any other state.
     */
    private void updateResumeButton() {
        if (task.isDownloading()) {
            resumeButton.setText("点击暂停下载");
        } else if (task.isPaused()) {
            resumeButton.setText("点击继续下载");
        } else {
            resumeButton.setText("请稍等...");
        }
    }

    private void bindViews() {
        nameText = (TextView) findViewById(R.id.manager_name);
        sizeText = (TextView) findViewById(R.id.manager_size);
        descText = (TextView) findViewById(R.id.manager_desc);
        statusText = (TextView) findViewById(R.id.manager_status);
        resumeButton = (TextView) findViewById(R.id.manager_resume);
        progressBar = (ProgressBar) findViewById(R.id.manager_progress_bar);

        nameText.setText(task.getFile().getFileName());
        sizeText.setText(task.getFile().getSizeText(this));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is null when onCreate found no task, and then there is nothing to
        // unregister.
        if (listener != null) {
            listener.unregister();
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.manager_resume:
                resumeButton.setText(!task.isPaused() ? "继续下载" : "暂停下载");
                if (task.isPaused()) {
                    // Resuming off Wi-Fi requires mobile downloads to be allowed in AccountPrefs.
                    // Otherwise a dialog offers the settings screen and the status is left
                    // unchanged.
                    if (!NetworkUtil.isWifi(this) && !new AccountPrefs(this).isMobileDownloadAllowed()) {
                        new AlertDialog.Builder(this)
                                .setTitle("提示")
                                .setMessage("当前设置为：不允许流量下载，如需要用流量下载请设置")
                                .setPositiveButton("不下载了", null)
                                .setNegativeButton("设置", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(ManagerActivity.this, SettingActivity.class));
                                    }
                                })
                                .show();
                    } else {
                        // Status 6, the value onProgress also sets, is stored before the service
                        // is asked to resume, so updateResumeButton below already sees the new
                        // state.
                        task.setStatus(6);
                        startService(AdvDownloadService.buildResumeIntent(this, task.getFile().getFsId()));
                    }
                } else if (task.isDownloading()) {
                    // In the same way, status 7 (the value onPausing sets) records the pause
                    // request before the service handles it.
                    task.setStatus(7);
                    startService(AdvDownloadService.buildPausedIntent(this, task.getFile().getFsId()));
                } else {
                    Toast.makeText(this, "请稍后", Toast.LENGTH_SHORT).show();
                }
                // This runs after every branch and sets the final button text from the status just
                // stored.
                updateResumeButton();
                break;
        }
    }
}
