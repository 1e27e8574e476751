/*
 * Shows app settings: two switches backed by AccountPrefs, a version line, and buttons that open
 * other screens or start an update check. Any switch change, and any OK result from the account or
 * display screens, sets RESULT_OK so the opening screen knows something changed. Those two results
 * also close this screen at once. A long press on the version line opens DebugDialog.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelririo.main.baiduyundownload.R;

import unnamed.AccountPrefs;
import unnamed.AppInstallUtils;
import unnamed.DebugDialog;
import unnamed.UpdateChecker;

public class SettingActivity extends BaseActivity {
    private TextView versionText;
    private SwitchCompat thumbSwitch;
    private SwitchCompat doubanSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().a(true);
        // Tints the toolbar's back arrow white when the theme provides one.
        if (toolbar.getNavigationIcon() != null)
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        initViews();
        versionText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new DebugDialog(SettingActivity.this).show(0);
                return true;
            }
        });
    }

    private void initViews() {
        thumbSwitch = (SwitchCompat) findViewById(R.id.setting_thumb);
        doubanSwitch = (SwitchCompat) findViewById(R.id.setting_douban_app);
        versionText = (TextView) findViewById(R.id.setting_version);
        versionText.setText("Village Cloud " + AppInstallUtils.getVersionName(this));
        // Switch states are loaded before their listeners are attached, because setChecked on a
        // switch that has a listener would fire it, write the same values back and set a result.
        boolean thumbFlag = new AccountPrefs(this).isThumbEnabled();
        boolean doubanFlag = new AccountPrefs(this).isDoubanAppEnabled();
        thumbSwitch.setChecked(thumbFlag);
        doubanSwitch.setChecked(doubanFlag);
        thumbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                new AccountPrefs(SettingActivity.this).setThumbEnabled(isChecked);
                // No data is attached here, so the caller learns only that some setting changed.
                setResult(Activity.RESULT_OK);
            }
        });
        doubanSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                new AccountPrefs(SettingActivity.this).setDoubanAppEnabled(isChecked);
                setResult(Activity.RESULT_OK);
            }
        });
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_account:
                // Request codes route results in onActivityResult: 1 for the account screen and 3
                // for display settings, while the privacy page's 1000 is not handled there, so its
                // result is ignored.
                startActivityForResult(new Intent(SettingActivity.this, ChangeUserActivity.class), 1);
                break;
            case R.id.setting_share_display:
                startActivityForResult(new Intent(SettingActivity.this, DisplaySettingActivity.class), 3);
                break;
            case R.id.setting_donate:
                startActivity(DonateActivity.launch(this));
                break;
            case R.id.setting_about:
                startActivityForResult(CommonWebViewActivity.launchCommon(this, "隐私说明", "http://203.0.113.10/html/privacy.html"), 1000);
                break;
            case R.id.setting_share_entry:
                startActivity(new Intent(this, ShareSettingActivity.class));
                break;
            case R.id.setting_update_force:
                // Passes true and no Runnable, so nothing here runs after the check.
                UpdateChecker.checkUpdate((Activity) this, true, (Runnable) null);
                break;
            case R.id.setting_update_log:
                startActivity(CommonWebViewActivity.launchCommon(this, "更新", "http://203.0.113.10/html/szy.html"));
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Returns true for every item, not only home, so no item falls through to the default
        // handling.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled results are ignored, so backing out of the account or display screen leaves
        // this screen open.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // Replaces the result with a fresh intent that carries D.getFlagChangeUser()
                    // under the flag key.
                    setResult(Activity.RESULT_OK, new Intent()
                            .putExtra("flag", D.getFlagChangeUser())
                    );
                    finish();
                    break;
                case 3:
                    // Passes the display screen's data straight through to whoever opened this
                    // screen.
                    setResult(Activity.RESULT_OK, data);
                    finish();
                    break;
            }
        }
    }
}
