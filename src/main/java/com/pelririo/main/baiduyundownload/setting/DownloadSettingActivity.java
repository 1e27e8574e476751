/*
 * Download settings screen. It loads a DownloadConfig from AppSettings once and shows its values
 * in labels and switches. The user can change the task count, threads per server and per-thread
 * buffer size, the cookie, referer, vibration and custom User-Agent options, or reset everything.
 * Every handler changes the same downloadConfig object and then writes the whole object back
 * through setDownloadConfig, so each save also carries earlier edits, and refreshLabels rereads it
 * for display. Changes made through onClick are refused while AdvDownloadService is running, but
 * switch changes go through onCheckedChanged without that check.
 */
package com.pelririo.main.baiduyundownload.setting;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.advdownload.background.AdvDownloadService;
import com.pelririo.main.baiduyundownload.advdownload.transfer.DownloadConfig;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.commen.ServiceUtils;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;

/**
 * 下载设置
 *
 * 更改下载任务数
 * 更改线程数
 * 更改下载文件线程的缓冲区大小
 * 允许的下载错误数
 * 重置所有下载设置到默认值
 */
public class DownloadSettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener{
    /**
     * Choice lists for the dialogs. For task and thread counts, an item's position is the stored
     * value minus one; for the buffer, it is the size divided by 512, minus one.
     */
    private static final String[] taskCountItems = new String[]{"1个", "2个(小心手机吃不消)", "3个(慎重,可能手机卡死)"};
    private static final String[] threadCountItems = new String[]{"1条(每个文件约6-15条线程)", "2条(约12-30条线程,小心吃不消)"};
    private static final String[] errCountItems = new String[]{"5次", "10次", "15次"};
    private static final String[] threadSizeItems = new String[]{"512", "1024（默认值）", "1536", "2048", "2560", "3072"};

    private TextView taskCountText;
    private TextView threadCountText;
    private TextView threadSizeText;
    private TextView errCountText;
    private TextView customUaText;
    private SwitchCompat cookieSwitch,
        refererSwitch,
        customUaSwitch,
        vibeSwitch;

/**
 * Loaded in onCreate and shared by all handlers; only the reset action replaces it.
 */
private DownloadConfig downloadConfig;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_download);
        // toolbar的基本设置
        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // 导航图标可能为空，着色前先判断
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }

        AppSettings settings = new AppSettings(this);
        downloadConfig = settings.getDownloadConfig();

        bindViews();
        // The switches are set before their listeners are attached, so loading them does not call
        // onCheckedChanged or open the User-Agent dialog.
        cookieSwitch.setChecked(downloadConfig.isWithCookie());
        refererSwitch.setChecked(downloadConfig.isWithReferer());
        customUaSwitch.setChecked(downloadConfig.hasCustomUserAgent());
        vibeSwitch.setChecked(downloadConfig.isVibrate());

        cookieSwitch.setOnCheckedChangeListener(this);
        refererSwitch.setOnCheckedChangeListener(this);
        customUaSwitch.setOnCheckedChangeListener(this);
        vibeSwitch.setOnCheckedChangeListener(this);

        refreshLabels();
    }

    private void bindViews(){
        taskCountText = findViewById(R.id.download_setting_task_count_tv);
        threadCountText = findViewById(R.id.download_setting_thread_count_tv);
        threadSizeText = findViewById(R.id.download_setting_thread_size_tv);
        errCountText = findViewById(R.id.download_setting_allowed_err_count_tv);
        cookieSwitch = findViewById(R.id.download_setting_with_cookie);
        refererSwitch = findViewById(R.id.download_setting_with_referer);
        customUaSwitch = findViewById(R.id.download_setting_custom_ua);
        vibeSwitch = findViewById(R.id.download_setting_vibe);
        customUaText = findViewById(R.id.download_setting_custom_ua_tv);
    }

    /**
     * Called after each saved change. The custom UA label is shown with the current User-Agent
     * only while hasCustomUserAgent reports one.
     */
    private void refreshLabels(){
        taskCountText.setText(downloadConfig.getMaxTaskNum()+"个");
        threadCountText.setText(downloadConfig.getThreadNumPerServer()+"条");
        threadSizeText.setText(downloadConfig.getCacheSizePerThread()+"");
        errCountText.setText(downloadConfig.getAllowErrorCount()+"次");
        if (downloadConfig.hasCustomUserAgent()) {
            customUaText.setVisibility(View.VISIBLE);
            customUaText.setText(downloadConfig.getUserAgent());
        } else
            customUaText.setVisibility(View.GONE);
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


    public void onClick(View v) {
        // The check runs before the switch, so while the service is running, even reset and the
        // error count row only show this toast.
        if (ServiceUtils.isServiceRunning(this, AdvDownloadService.class)) {
            Toast.makeText(this, "暂停下载后方可修改", Toast.LENGTH_SHORT).show();
            return;//有下载任务的时候不允许修改
        }
        switch (v.getId()) {
            // 更改下载任务数
            case R.id.download_setting_task_count_container:
                // The dialog closes on the first selection and saves at once; there is no confirm
                // button.
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle("同时下载文件数")
                        .setSingleChoiceItems(taskCountItems,
                        downloadConfig.getMaxTaskNum() - 1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int index) {
                                dialog.dismiss();
                                AppSettings settings = new AppSettings(DownloadSettingActivity.this);
                                downloadConfig.setMaxTaskNum(index + 1);
                                settings.setDownloadConfig(downloadConfig);
                                refreshLabels();
                            }
                        })
                        .show();
                break;
            // 更改每个服务器的线程数
            case R.id.download_setting_thread_count_container:
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle("每个服务器用几条线程下载")
                        .setSingleChoiceItems(threadCountItems,
                                downloadConfig.getThreadNumPerServer() - 1,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int index) {
                                        dialog.dismiss();
                                        AppSettings settings = new AppSettings(DownloadSettingActivity.this);
                                        downloadConfig.setThreadNumPerServer(index + 1);
                                        settings.setDownloadConfig(downloadConfig);
                                        refreshLabels();
                                    }
                                })
                        .show();
                break;
            case R.id.download_setting_allowed_err_count_container:
                // This row only shows a toast; the allowed error count is not changed anywhere on
                // this screen.
                Toast.makeText(this, "没必要改这个呢.暂不支持修改", Toast.LENGTH_SHORT).show();
                break;
            // 缓冲区大小以512为步长
            case R.id.download_setting_thread_size_container:
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle("线程缓冲区大小")
                        .setSingleChoiceItems(threadSizeItems,
                                downloadConfig.getCacheSizePerThread() / 512 - 1,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        AppSettings settings = new AppSettings(DownloadSettingActivity.this);
                                        downloadConfig.setCacheSizePerThread((which + 1) * 512);
                                        settings.setDownloadConfig(downloadConfig);
                                        refreshLabels();
                                    }
                                })
                .show();
                break;
            case R.id.download_setting_reset:
                // A config built from an empty string replaces the loaded one and is saved. The
                // screen then closes instead of refreshing its labels.
                downloadConfig = new DownloadConfig("");
                AppSettings settings = new AppSettings(this);
                settings.setDownloadConfig(downloadConfig);
                Toast.makeText(this, "恢复成功", Toast.LENGTH_SHORT).show();
                finish();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {
        switch (compoundButton.getId()) {
            case R.id.download_setting_custom_ua:
                // Turning the switch on saves nothing yet; the User-Agent is stored only when the
                // dialog's confirm button accepts the input.
                if (enabled) {
                    //粘贴UA
                    final EditText customUaInput = new EditText(this);
                    customUaInput.setHint("乱填可能导致无法下载!!");
                    customUaInput.setHintTextColor(Color.parseColor("#aaaaaa"));
                    // The EditText is created in code and passed to setView; it is final so that
                    // the button listener can read it.
                    new android.support.v7.app.AlertDialog.Builder(this).setTitle("粘贴入自定义User-Agent")
                            .setView(customUaInput)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String ua = customUaInput.getText().toString();
                                    // Unchecking the switch here re-enters onCheckedChanged with
                                    // enabled false, which restores and saves
                                    // DownloadConfig.defaultUserAgent.
                                    if (ua.equals("")) {
                                        Toast.makeText(DownloadSettingActivity.this, "未输入任何内容", Toast.LENGTH_SHORT).show();
                                        customUaSwitch.setChecked(false);
                                    } else if (ua.getBytes().length != ua.length()) {
                                        Toast.makeText(DownloadSettingActivity.this, "不懂千万不要乱填!", Toast.LENGTH_SHORT).show();
                                        customUaSwitch.setChecked(false);
                                    } else {
                                        downloadConfig.setUserAgent(ua);
                                        new AppSettings(DownloadSettingActivity.this).setDownloadConfig(downloadConfig);
                                        refreshLabels();
                                    }
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Closing the dialog with back or an outside touch also
                                    // unchecks the switch, which then goes through the disable
                                    // branch below.
                                    customUaSwitch.setChecked(false);
                                }
                            })
                            .show();
                } else {
                    // This branch also runs when the dialog rejects or cancels input, because
                    // those paths call setChecked(false).
                    downloadConfig.setUserAgent(DownloadConfig.defaultUserAgent);
                    new AppSettings(this).setDownloadConfig(downloadConfig);
                    refreshLabels();
                }
                break;
            case R.id.download_setting_vibe:
                // The vibration, cookie and referer flags are saved immediately; none of them
                // appear in the labels, so no refresh is needed.
                downloadConfig.setVibrate(enabled);
                new AppSettings(this).setDownloadConfig(downloadConfig);
                break;
            case R.id.download_setting_with_cookie:
                downloadConfig.setWithCookie(enabled);
                new AppSettings(this).setDownloadConfig(downloadConfig);
                break;
            case R.id.download_setting_with_referer:
                downloadConfig.setWithReferer(enabled);
                new AppSettings(this).setDownloadConfig(downloadConfig);
                break;
        }
    }
}
