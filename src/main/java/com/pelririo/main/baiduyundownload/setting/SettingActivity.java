/*
 * Main settings screen: three switches read from and write to AppSettings, and the screen also
 * shows the download directory and the free and total storage space. Taps on rows are dispatched
 * by view id in onClick to info dialogs, the update check, or other screens. Any switch change
 * marks the result OK so the calling screen can react. Child screens started with request codes 1
 * to 3 report back through onActivityResult, which either reloads the storage info or forwards a
 * result and closes this screen.
 */
package com.pelririo.main.baiduyundownload.setting;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.advdownload.background.AdvDownloadService;
import com.pelririo.main.baiduyundownload.advdownload.manager.DownloadCenterActivity;
import com.pelririo.main.baiduyundownload.appdownload.AppUpdateCache;
import com.pelririo.main.baiduyundownload.appdownload.UpdateChecker;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.commen.CommonWebViewActivity;
import com.pelririo.main.baiduyundownload.commen.filechoose.FileChooseActivity;
import com.pelririo.main.baiduyundownload.commen.DataException;
import com.pelririo.main.baiduyundownload.commen.PackageUtils;
import com.pelririo.main.baiduyundownload.commen.StorageUtils;
import com.pelririo.main.baiduyundownload.commen.ServiceUtils;
import com.pelririo.main.baiduyundownload.home.ChangeUserActivity;
import com.pelririo.main.baiduyundownload.home.FallbackActivity;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;
import com.pelririo.main.baiduyundownload.setting.donate.DonateActivity;

import java.io.File;

public class SettingActivity extends BaseActivity {
    /**
     * Shows the free and total space text, filled in from a background thread by loadStorageInfo.
     */
    private TextView cacheLabel;
    private TextView versionText;
    private SwitchCompat thumbSwitch, thumbOnWifiSwitch, allowDownloadWithoutWifiSwitch;
    /**
     * Holds the wifi-only thumbnail option and is hidden whenever thumbnails are switched off.
     */
    private LinearLayout thumbOnWifiContainer;
    private TextView downloadPathText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The navigation icon may be absent, so it is tinted white only when it exists.
        if (toolbar.getNavigationIcon() != null)
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        // initViews must run before the long-press listener below, because it is what assigns
        // versionText.
        initViews();
        // Long press on the version label resets the ad display counter
        versionText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new AppUpdateCache(SettingActivity.this).setAdShowTimesCounter(0);
                return true;
            }
        });
        // Called again from onActivityResult after a new directory is chosen, so the path and
        // space text can be refreshed at any time.
        loadStorageInfo();
    }

    private void initViews() {
        cacheLabel = findViewById(R.id.setting_cache_label);
        thumbSwitch = findViewById(R.id.setting_thumb);
        thumbOnWifiSwitch = findViewById(R.id.setting_thumb_on_wifi);
        allowDownloadWithoutWifiSwitch = findViewById(R.id.setting_allowed_download_without_wifi);
        thumbOnWifiContainer = findViewById(R.id.setting_thumb_on_wifi_container);
        downloadPathText = findViewById(R.id.setting_download_path_tv);
        versionText = findViewById(R.id.setting_version);
        versionText.setText("Village Cloud " + PackageUtils.getVersionName(this));

        // The container's visibility follows the master switch both here and on each toggle; for
        // example, turning thumbnails off hides the wifi-only option entirely.
        boolean thumbEnabled = new AppSettings(this).isThumbEnabled();
        thumbSwitch.setChecked(thumbEnabled);
        thumbOnWifiContainer.setVisibility(thumbEnabled ? View.VISIBLE : View.GONE);
        thumbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                new AppSettings(SettingActivity.this).setThumbEnabled(isChecked);
                thumbOnWifiContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                // Each switch sets RESULT_OK with no extras, so the caller only learns that some
                // setting changed.
                setResult(Activity.RESULT_OK);
            }
        });
        thumbOnWifiSwitch.setChecked(new AppSettings(this).isThumbOnWifiOnly());
        thumbOnWifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                new AppSettings(SettingActivity.this).setThumbOnWifi(isChecked);
                setResult(Activity.RESULT_OK);
            }
        });
        allowDownloadWithoutWifiSwitch.setChecked(new AppSettings(this).isDownloadWithoutWifiAllowed());
        allowDownloadWithoutWifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                new AppSettings(SettingActivity.this).setDownloadWithoutWifiAllowed(isChecked);
                setResult(Activity.RESULT_OK);
            }
        });
    }

    /**
     * Sets the path text synchronously, showing an error message instead when StorageUtils throws
     * DataException. It then builds the free and total space text on a worker thread and posts it
     * back with runOnUiThread, because views may only be touched on the UI thread.
     */
    private void loadStorageInfo() {
        try {
            File dir = StorageUtils.getStorageDir(this);
            downloadPathText.setText(dir.getAbsolutePath());
        } catch (DataException e) {
            downloadPathText.setText("获取下载位置失败");
        }

        new Thread() {
            @Override
            public void run() {
                String info = StorageUtils.formatAvailableSize(SettingActivity.this) + "可用/共" + StorageUtils.formatTotalSize(SettingActivity.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cacheLabel.setText(info);
                    }
                });
            }
        }.start();
    }

    /**
     * Public handler taking the clicked View; it switches on the view id, and ids it does not list
     * are ignored.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.setting_about: {
                new AlertDialog.Builder(this)
                        .setTitle("声明")
                        .setMessage(getResources().getString(R.string.app_declaration))
                        .setPositiveButton("我知道了", null)
                        .show();
                break;
            }
            case R.id.setting_thanks_to: {
                new AlertDialog.Builder(this)
                        .setTitle("致谢")
                        .setMessage(getResources().getString(R.string.thanks_to))
                        .setPositiveButton("我知道了", null)
                        .show();
                break;
            }
            case R.id.setting_update_log: {
                // The current time is appended as a query parameter so each request URL is
                // different and a cached copy of the change log is not reused.
                startActivity(CommonWebViewActivity.getLaunch(this, "更新", "http://203.0.113.10/html/changelog.html?t=" + System.currentTimeMillis()));
                break;
            }
            case R.id.setting_update_force: {
                UpdateChecker.checkForUpdate(this, true);
                break;
            }
            case R.id.setting_view_downloaded:
                startActivity(new Intent(this, DownloadCenterActivity.class));
                break;
            case R.id.setting_account:
                // Request code 1: a successful account change is handled in onActivityResult by
                // finishing with the change-user flag.
                startActivityForResult(new Intent(this, ChangeUserActivity.class), 1);
                break;
            case R.id.setting_download_path: {
                // The chooser opens only after this warning dialog is confirmed; dismissing the
                // dialog changes nothing.
                new AlertDialog.Builder(this).setTitle("温馨提示")
                        .setMessage("因多线程并发下载，下载到外置SD卡可能导致下载时手机卡顿/死机或下载速度极慢，请选择内置存储路径！不要选择外置SD卡！不要选择外置SD卡！不要选择外置SD卡!不要选择外置SD卡!不要选择外置SD卡!")
                        .setPositiveButton("前往选择", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // getStorageDir can throw, so the chooser launch is wrapped and
                                // any failure is shown as a toast with the exception message
                                // instead of crashing.
                                try {
                                    // Request code 2, starting the chooser at the current download
                                    // directory; a successful pick triggers loadStorageInfo.
                                    startActivityForResult(FileChooseActivity.launch(SettingActivity.this, "选择存储位置", StorageUtils.getStorageDir(SettingActivity.this).getAbsolutePath(), true), 2);
                                } catch (Exception e) {
                                    Toast.makeText(SettingActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).show();
                break;
            }
            case R.id.setting_share_display: {
                Intent intent = new Intent(this, DisplaySettingActivity.class);
                // Request code 3; the display screen's result intent is passed through unchanged
                // to this screen's caller.
                startActivityForResult(intent, 3);
                break;
            }
            case R.id.setting_share_entry: {
                Intent intent = new Intent(this, ShareSettingActivity.class);
                // Started without a result, so changes on the share screen never close this
                // screen.
                startActivity(intent);
                break;
            }
            case R.id.setting_view_config:
                // Download settings may only be changed while no download is running
                if (ServiceUtils.isServiceRunning(this, AdvDownloadService.class))
                    Toast.makeText(this, "暂停下载后方可修改", Toast.LENGTH_SHORT).show();
                else
                    startActivity(new Intent(this, DownloadSettingActivity.class));
                break;
            case R.id.setting_donate:
                startActivity(DonateActivity.launch(this));
                break;

        }
    }

    /**
     * Only the toolbar's up arrow is handled, by closing the screen; true is returned for every
     * item, marking it as consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * Results other than RESULT_OK, such as a cancelled chooser, are ignored. Code 1 finishes with
     * the change-user flag, code 2 reloads path and space, and code 3 forwards the returned data
     * intent and finishes so the caller receives it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    setResult(RESULT_OK, new Intent().putExtra("flag", FallbackActivity.getFlagChangeUser()));
                    finish();
                    break;
                case 2:
                    loadStorageInfo();
                    break;
                case 3: {
                    setResult(RESULT_OK, data);
                    finish();
                    break;
                }
            }
        }
    }
}
