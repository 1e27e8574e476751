/*
 * Shows one download task, looked up by the fs_id extra in DownloadingTaskStore, and lets the user
 * pause or resume it. The screen reads the stored task once. It keeps that copy current through
 * DownloadEvents filtered to the task's fsId, updating the status text, progress and description.
 * Pause and resume are sent to AdvDownloadService as intents, and the local status is set before
 * the service's events arrive so the label changes at once. The screen closes with RESULT_OK when
 * the task succeeds.
 */
package com.pelririo.main.baiduyundownload.advdownload.background;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.advdownload.manager.adapter.DownloadTask;
import com.pelririo.main.baiduyundownload.advdownload.manager.adapter.DownloadingTaskStore;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.commen.HttpRequest;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;
import com.pelririo.main.baiduyundownload.setting.SettingActivity;

/**
 * 任务管理
 * 查看任务、开始、暂停
 * 查看任务具体信息
 */
public class ManagerActivity extends BaseActivity {

    /**
     * The fsId travels in the fs_id extra; onCreate reads it back with 0 as the default.
     */
    public static Intent launch(Context context,long fsId){
        Intent intent=new Intent(context,ManagerActivity.class);
        intent.putExtra("fs_id",fsId);
        return intent;
    }

    private TextView nameText;
    private TextView sizeText;
    private TextView descText;
    private TextView statusText;
    private ProgressBar progressBar;
    private TextView resumeText;
    /**
     * Copy read once from the store; after that its status changes only through the event receiver
     * and the button handler.
     */
    private DownloadTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manager_downloading);
        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if(toolbar.getNavigationIcon()!=null){
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }
        // A null result means the task is no longer stored, for example because it finished or was
        // deleted; the screen then closes without binding views or registering the receiver.
        task=new DownloadingTaskStore(this).getTask(getIntent().getLongExtra("fs_id",0));
        if(task==null){
            Toast.makeText(this,"对应下载任务已不存在",Toast.LENGTH_LONG).show();
            finish();
        }
        else{
            bindViews();
            resumeText.setText(task.isStopped()?"继续下载":"暂停下载");
            statusText.setText(task.getStatusText());
            // Every callback first compares fsId, so events for other tasks are ignored.
            downloadListener=new DownloadEvents.EventReceiver(this) {
                @Override
                public void onWaiting(long fsId) {

                }

                @Override
                public void onProgress(long fsId, String desc, int progress, int speed) {
                    if(task.getFile().getFsId()==fsId){
                        // Any progress event means a runner is working on the task, so status 6 is
                        // set even if the screen last showed another state.
                        task.setStatus(6);
                        statusText.setText(task.getStatusText()+" "+speed+"Kb/s");
                        progressBar.setProgress(progress);
                        descText.setText(desc);
                    }
                }

                @Override
                public void onSuccess(long fsId) {
                    if(task.getFile().getFsId()==fsId){
                        // RESULT_OK signals completion to the activity that started this screen.
                        ManagerActivity.this.setResult(RESULT_OK);
                        finish();
                    }
                }

                @Override
                public void onFail(long fsId) {
                    if(task.getFile().getFsId()==fsId){
                        task.setStatus(3);
                        statusText.setText(task.getStatusText());
                        descText.setText("");
                        updateResumeLabel();
                    }
                }

                @Override
                public void onPausing(long fsId) {
                    if(task.getFile().getFsId()==fsId){
                        task.setStatus(7);
                        statusText.setText(task.getStatusText());
                    }
                }

                @Override
                public void onPaused(long fsId) {
                    if(task.getFile().getFsId()==fsId){
                        task.setStatus(4);
                        statusText.setText(task.getStatusText());
                        descText.setText("");
                        updateResumeLabel();
                    }
                }
            }.register();
        }
    }

    /**
     * Stays null when the task was not found, which is why onDestroy checks it.
     */
    private DownloadEvents.EventReceiver downloadListener;

    /**
     * 更新操作标签
     */
    private void updateResumeLabel(){
        // States that are neither active nor stopped get the waiting text.
        if(task.isActive()){
            resumeText.setText("点击暂停下载");
        }
        else if(task.isStopped()){
            resumeText.setText("点击继续下载");
        }
        else{
            resumeText.setText("请稍等...");
        }
    }

    /**
     * Requires task to be non-null; it sets only the name, size and stored progress, and the
     * caller sets the status text.
     */
    private void bindViews(){
        nameText=(TextView)findViewById(R.id.manager_name);
        sizeText=(TextView)findViewById(R.id.manager_size);
        descText=(TextView)findViewById(R.id.manager_desc);
        statusText=(TextView)findViewById(R.id.manager_status);
        resumeText=(TextView)findViewById(R.id.manager_resume);
        progressBar=(ProgressBar)findViewById(R.id.manager_progress_bar);
        nameText.setText(task.getFile().getDisplayName());
        sizeText.setText(task.getFile().getSizeText(this));
        progressBar.setProgress(task.getProgress());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        // Every menu item is reported as handled, not only Up.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(downloadListener!=null){
            downloadListener.unregister();
        }
    }

    public void onClick(View view){
        switch (view.getId()){
            case R.id.manager_resume:{
                // The label is flipped first, then replaced by updateResumeLabel once the status
                // has been updated.
                resumeText.setText(!task.isStopped()?"继续下载":"暂停下载");
                if(task.isStopped()){
                    // Resuming off Wi-Fi when mobile downloads are not allowed only shows a dialog
                    // pointing to settings; the task status is left unchanged.
                    if(!HttpRequest.isWifi(this)&&!new AppSettings(this).isDownloadWithoutWifiAllowed()){
                        //提示是否开启流量下载
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle("提示")
                                .setMessage("当前设置为：不允许流量下载，如需要用流量下载请设置")
                                .setPositiveButton("不下载了",null)
                                .setNegativeButton("设置", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(ManagerActivity.this, SettingActivity.class));
                                    }
                                }).show();
                    }
                    else{
                        // Status 6 is set locally before the service acts so updateResumeLabel
                        // reflects the request at once; later events from the service overwrite
                        // it.
                        task.setStatus(6);
                        startService(AdvDownloadService.buildResumeIntent(this,task.getFile().getFsId()));
                    }
                }
                else if(task.isActive()){
                    // Likewise, status 7 is set before the paused intent is sent; the onPausing
                    // and onPaused events confirm it.
                    task.setStatus(7);
                    startService(AdvDownloadService.buildPausedIntent(this,task.getFile().getFsId()));
                }
                else{
                    // A task that is neither stopped nor active cannot be toggled, so the click is
                    // refused.
                    Toast.makeText(this,"请稍后",Toast.LENGTH_SHORT).show();
                }
                updateResumeLabel();
                break;
            }
        }
    }
}
