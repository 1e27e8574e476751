/*
 * Lets the user edit download settings held in one DownloadSettings object loaded from
 * AccountPrefs in onCreate. Each change mutates that object, writes the whole object back through
 * a new AccountPrefs and usually calls showSettings to refresh the labels, so the field, the
 * stored prefs and the screen stay in step. Counts and buffer size are picked from fixed option
 * lists whose positions map to values by simple arithmetic, while switches save as they flip. Row
 * clicks are refused while AdvDownloadService runs, and the custom user-agent switch opens an
 * input dialog that unchecks the switch on empty, multi-byte or cancelled input.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.b;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;

import unnamed.AccountPrefs;
import unnamed.DownloadSettings;
import unnamed.ServiceUtil;

public class DownloadSettingActivity extends BaseActivity
        implements CompoundButton.OnCheckedChangeListener {

    /**
     * Position i stands for i+1 tasks; the order must match setTaskCount(which + 1).
     */
    private static final String[] taskCountOptions = {
            "1个", "2个(小心手机吃不消)", "3个(慎重,可能手机卡死)"};
    /**
     * Same mapping as taskCountOptions: position i means i+1 threads.
     */
    private static final String[] threadCountOptions = {
            "1条(每个文件约6-15条线程)", "2条(约12-30条线程,小心吃不消)",
            "3条(线程多不一定就快，慎重)"};
    private static final String[] errCountOptions = {
            "5次", "10次", "15次"};
    /**
     * Position i stands for (i+1)*512, so 512 to 3072 in steps of 512; the strings are labels
     * only.
     */
    private static final String[] threadSizeOptions = {
            "512", "1024（默认值）", "1536", "2048", "2560", "3072"};

    private TextView taskCountView;
    private TextView threadCountView;
    private TextView threadSizeView;
    private TextView allowedErrCountView;
    private SwitchCompat cookieSwitch, refererSwitch, customUaSwitch, vibeSwitch;
    private TextView customUaView;

    /**
     * Loaded once in onCreate and replaced on reset; every handler reads and writes this instance.
     */
    private DownloadSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting_download);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().a(true);
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setColorFilter(
                    Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }

        settings = new AccountPrefs(this).getDownloadSettings();

        bindViews();
        // Switch states are set before the listeners are attached so the initial values neither
        // save again nor open the user-agent dialog.
        cookieSwitch.setChecked(settings.isWithCookie());
        refererSwitch.setChecked(settings.isWithReferer());
        customUaSwitch.setChecked(settings.isCustomUa());
        vibeSwitch.setChecked(settings.isVibe());
        cookieSwitch.setOnCheckedChangeListener(this);
        refererSwitch.setOnCheckedChangeListener(this);
        customUaSwitch.setOnCheckedChangeListener(this);
        vibeSwitch.setOnCheckedChangeListener(this);
        showSettings();
    }

    private void bindViews() {
        taskCountView = (TextView) findViewById(R.id.download_setting_task_count_tv);
        threadCountView = (TextView) findViewById(R.id.download_setting_thread_count_tv);
        threadSizeView = (TextView) findViewById(R.id.download_setting_thread_size_tv);
        allowedErrCountView = (TextView) findViewById(R.id.download_setting_allowed_err_count_tv);
        cookieSwitch = (SwitchCompat) findViewById(R.id.download_setting_with_cookie);
        refererSwitch = (SwitchCompat) findViewById(R.id.download_setting_with_referer);
        customUaSwitch = (SwitchCompat) findViewById(R.id.download_setting_custom_ua);
        vibeSwitch = (SwitchCompat) findViewById(R.id.download_setting_vibe);
        customUaView = (TextView) findViewById(R.id.download_setting_custom_ua_tv);
    }

    private void showSettings() {
        // Labels are built from the stored numbers, not from the option strings; thread size is
        // shown bare.
        taskCountView.setText(settings.getTaskCount() + "个");
        threadCountView.setText(settings.getThreadCount() + "条");
        threadSizeView.setText(settings.getThreadSize() + "");
        allowedErrCountView.setText(settings.getAllowedErrCount() + "次");
        // The user-agent row is visible only while custom UA is on.
        if (settings.isCustomUa()) {
            customUaView.setVisibility(View.VISIBLE);
            customUaView.setText(settings.getUserAgent());
        } else {
            customUaView.setVisibility(View.GONE);
        }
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
        // Guards every row below, reset included; switch toggles go through onCheckedChanged
        // instead.
        if (ServiceUtil.isServiceRunning(this, AdvDownloadService.class)) {
            Toast.makeText(this, "暂停下载后方可修改", Toast.LENGTH_SHORT).show();
            return;
        }
        switch (v.getId()) {
            case R.id.download_setting_task_count_container:
                // The preselected position is count - 1, so a stored count of 2 highlights the
                // second entry.
                new b.a(this).a("同时下载文件数")
                        .a(taskCountOptions,
                                settings.getTaskCount() - 1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismiss first, then store which + 1, save and refresh; the
                                // dialog and setter use the same 1-based mapping.
                                dialog.dismiss();
                                AccountPrefs prefs = new AccountPrefs(DownloadSettingActivity.this);
                                settings.setTaskCount(which + 1);
                                prefs.saveDownloadSettings(settings);
                                showSettings();
                            }
                        }).c();
                break;
            case R.id.download_setting_thread_count_container:
                new b.a(this).a("每个服务器用几条线程下载")
                        .a(threadCountOptions,
                                settings.getThreadCount() - 1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                AccountPrefs prefs = new AccountPrefs(DownloadSettingActivity.this);
                                settings.setThreadCount(which + 1);
                                prefs.saveDownloadSettings(settings);
                                showSettings();
                            }
                        }).c();
                break;
            case R.id.download_setting_thread_size_container:
                // The preselected position is size / 512 - 1: the default 1024 gives 1, the second
                // entry; a size that is not a multiple of 512 rounds down by integer division.
                new b.a(this).a("线程缓冲区大小")
                        .a(threadSizeOptions,
                                settings.getThreadSize() / 512 - 1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                AccountPrefs prefs = new AccountPrefs(DownloadSettingActivity.this);
                                // Picking position 3 stores (3 + 1) * 512 = 2048.
                                settings.setThreadSize((which + 1) * 512);
                                prefs.saveDownloadSettings(settings);
                                showSettings();
                            }
                        }).c();
                break;
            case R.id.download_setting_allowed_err_count_container:
                // Display-only setting; the row shows a toast and changes nothing.
                Toast.makeText(this, "没必要改这个呢.暂不支持修改", Toast.LENGTH_SHORT).show();
                break;
            case R.id.download_setting_reset:
                // A fresh settings object replaces the field and is saved; the activity then
                // closes, so the labels are not refreshed.
                settings = new DownloadSettings("");
                new AccountPrefs(this).saveDownloadSettings(settings);
                Toast.makeText(this, "恢复成功", Toast.LENGTH_SHORT).show();
                finish();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            // Each plain switch writes its flag and saves the whole settings object at once.
            case R.id.download_setting_vibe:
                settings.setVibe(isChecked);
                new AccountPrefs(this).saveDownloadSettings(settings);
                break;
            case R.id.download_setting_with_cookie:
                settings.setWithCookie(isChecked);
                new AccountPrefs(this).saveDownloadSettings(settings);
                break;
            case R.id.download_setting_with_referer:
                settings.setWithReferer(isChecked);
                new AccountPrefs(this).saveDownloadSettings(settings);
                break;
            case R.id.download_setting_custom_ua:
                // Turning on saves nothing yet; the UA is stored only when the confirm button
                // accepts the input.
                if (isChecked) {
                    final EditText customUaInput = new EditText(this);
                    customUaInput.setHint("乱填可能导致无法下载!!");
                    customUaInput.setHintTextColor(Color.parseColor("#aaaaaa"));
                    new b.a(this).a("粘贴入自定义User-Agent")
                            .b(customUaInput)
                            .a("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The input is rejected when empty, and also when its byte
                                    // count in the platform charset differs from its char count:
                                    // "abc/1.0" gives 7 and 7 and passes, while any character
                                    // encoded in more than one byte makes the counts differ.
                                    String ua = customUaInput.getText().toString();
                                    if (ua.equals("")) {
                                        Toast.makeText(DownloadSettingActivity.this,
                                                "未输入任何内容", Toast.LENGTH_SHORT).show();
                                        // Unchecking re-enters onCheckedChanged with false, which
                                        // runs the else branch below and restores the default UA.
                                        customUaSwitch.setChecked(false);
                                    } else if (ua.getBytes().length != ua.length()) {
                                        Toast.makeText(DownloadSettingActivity.this,
                                                "不懂千万不要乱填!", Toast.LENGTH_SHORT).show();
                                        customUaSwitch.setChecked(false);
                                    } else {
                                        settings.setUserAgent(ua);
                                        new AccountPrefs(DownloadSettingActivity.this).saveDownloadSettings(settings);
                                        showSettings();
                                    }
                                }
                            }).a(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Dismissing the dialog without confirming also unchecks the switch
                            // and so triggers the default-UA reset.
                            customUaSwitch.setChecked(false);
                        }
                    }).c();
                } else {
                    // Switching off restores the default UA and saves, which is also where every
                    // rejected or cancelled custom entry ends up.
                    settings.setUserAgent(DownloadSettings.DEFAULT_USER_AGENT);
                    new AccountPrefs(this).saveDownloadSettings(settings);
                    showSettings();
                }
                break;
        }
    }
}
