/*
 * Share-related settings screen: two switches and a single-choice option for invalid share links,
 * all read from and written to AppSettings. The activity itself is the checked-change listener for
 * both switches and tells them apart by view id. The invalid-share choice is stored as an index
 * into AppSettings.invalidShareActionNames, and the same index picks the label that is shown.
 */
package com.pelririo.main.baiduyundownload.setting;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;

public class ShareSettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    SwitchCompat shareMainSwitch;
    SwitchCompat launchProSwitch;
    TextView invalidShareActionText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_share);
        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (toolbar.getNavigationIcon() != null)
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        initViews();

        // Each stored value is applied with setChecked before the listener is attached, so setting
        // up the switch does not write the value straight back.
        launchProSwitch.setChecked(new AppSettings(this).isLaunchWhenError());
        launchProSwitch.setOnCheckedChangeListener(this);
        shareMainSwitch.setChecked(new AppSettings(this).isLaunchShareMain());
        shareMainSwitch.setOnCheckedChangeListener(this);
        // The stored action index selects the label; for example, a stored 1 shows
        // invalidShareActionNames[1].
        invalidShareActionText.setText(AppSettings.invalidShareActionNames[new AppSettings(this).getActionWhileInvalidShare()]);
    }

    private void initViews(){
        invalidShareActionText = (TextView)findViewById(R.id.setting_share_invalid_share_tv);
        launchProSwitch = (SwitchCompat)findViewById(R.id.setting_launch_pro_switch);
        shareMainSwitch = (SwitchCompat)findViewById(R.id.setting_share_main);
    }

    public void onClick(View view) {
        switch (view.getId()){
            // The dialog preselects the current index. A choice closes the dialog, stores the new
            // index and updates the label at once.
            case R.id.setting_share_invalid_share:{
                new AlertDialog.Builder(this)
                        .setTitle("转存时发现分享链接失效怎么办")
                        .setSingleChoiceItems(AppSettings.invalidShareActionNames, new AppSettings(this).getActionWhileInvalidShare(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                new AppSettings(ShareSettingActivity.this).setActionWhileInvalidShare(which);
                                invalidShareActionText.setText(AppSettings.invalidShareActionNames[which]);
                            }
                        }).show();
                break;
            }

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

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()){
            case R.id.setting_launch_pro_switch:{
                new AppSettings(this).setLaunchWhenError(isChecked);
                break;
            }
            case R.id.setting_share_main:{
                new AppSettings(this).setLaunchShareMain(isChecked);
                break;
            }
        }
    }
}
