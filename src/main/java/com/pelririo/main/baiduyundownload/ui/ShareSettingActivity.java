/*
 * Settings screen with five switches, each mirroring one boolean preference. onCreate sets every
 * switch from its store before attaching the listener, and onCheckedChanged writes the new value
 * back, picking the store by view id: three values go through NightModeChecker and two through
 * AccountPrefs. A new store object is created for each read and write rather than kept in a field.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.CompoundButton;

import com.pelririo.main.baiduyundownload.R;

import unnamed.AccountPrefs;
import unnamed.NightModeChecker;

public class ShareSettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener{

    /**
     * Filled by initViews; each switch's view id also picks its branch in onCheckedChanged.
     */
    SwitchCompat launchProSwitch;
    SwitchCompat shareMainSwitch;
    SwitchCompat clipboardGroupSwitch;
    SwitchCompat clipboardShareSwitch;
    SwitchCompat shareCheckValidSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_share);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().a(true);
        //after setSupportActionBar
        if (toolbar.getNavigationIcon() != null)
            toolbar.getNavigationIcon().setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
        initViews();
        NightModeChecker nightModeChecker = new NightModeChecker(this);
        // Each switch gets its stored state before its listener is attached, so setting the
        // starting value does not cause a write back.
        clipboardShareSwitch.setChecked(nightModeChecker.isClipboardShareEnabled());
        clipboardShareSwitch.setOnCheckedChangeListener(this);
        clipboardGroupSwitch.setChecked(nightModeChecker.isClipboardGroupEnabled());
        clipboardGroupSwitch.setOnCheckedChangeListener(this);
        shareCheckValidSwitch.setChecked(nightModeChecker.isShareCheckValidEnabled());
        shareCheckValidSwitch.setOnCheckedChangeListener(this);
        launchProSwitch.setChecked(new AccountPrefs(this).isLaunchProEnabled());
        launchProSwitch.setOnCheckedChangeListener(this);
        shareMainSwitch.setChecked(new AccountPrefs(this).isShareMainEnabled());
        shareMainSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * The ids looked up here must match the cases in onCheckedChanged, or a switch would toggle
     * without its value being saved.
     */
    private void initViews(){
        launchProSwitch = (SwitchCompat) findViewById(R.id.setting_launch_pro_switch);
        shareMainSwitch = (SwitchCompat) findViewById(R.id.setting_share_main);
        clipboardGroupSwitch = (SwitchCompat) findViewById(R.id.setting_clipboard_group);
        clipboardShareSwitch = (SwitchCompat) findViewById(R.id.setting_clipboard_share);
        shareCheckValidSwitch = (SwitchCompat) findViewById(R.id.setting_share_check_valid);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }
        // Returns true for every item, not only the Up arrow.
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the five switch ids are handled; a change from any other button registered with
        // this listener is ignored.
        switch (buttonView.getId()){
            case R.id.setting_clipboard_share:
                new NightModeChecker(this).setClipboardShareEnabled(isChecked);
                break;
            case R.id.setting_clipboard_group:
                new NightModeChecker(this).setClipboardGroupEnabled(isChecked);
                break;
            case R.id.setting_share_check_valid:
                new NightModeChecker(this).setShareCheckValidEnabled(isChecked);
                break;
            case R.id.setting_launch_pro_switch:
                new AccountPrefs(this).setLaunchProEnabled(isChecked);
                break;
            case R.id.setting_share_main:
                new AccountPrefs(this).setShareMainEnabled(isChecked);
                break;
        }
    }
}
