/*
 * A developer screen with two debug switches saved through DebugPrefs, a reader that shows the
 * stored preference value for a typed key, and a field that opens a typed URI with ACTION_VIEW.
 * onCreate loads both switch states from DebugPrefs, shows a boolean in the hint text, and reports
 * a "report_entry" event with entry "developer" through StatsLogger. onClick handles the reader
 * and launcher buttons by view id, and onCheckedChanged writes each switch change back to
 * DebugPrefs straight away.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;

import java.util.HashMap;

import unnamed.DebugPrefs;
import unnamed.PrefsHelper;
import unnamed.StatsLogger;

public class DeveloperActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    private SwitchCompat saveShareDebugSwitch;
    private SwitchCompat adDebugSwitch;

    private TextView hintText;
    EditText uriEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_developer);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().a(true);
        if (mToolbar.getNavigationIcon() != null) {
            mToolbar.getNavigationIcon().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
        }
        initViews();

        DebugPrefs debugPrefs = new DebugPrefs(this);
        boolean isDebug = "203.0.113.10".contains("debug");
        // Concatenating with "" puts the boolean into the text view as "true" or "false".
        hintText.setText(isDebug + "");
        // Each switch gets its stored state before its listener is attached, so loading the value
        // does not trigger a write back to DebugPrefs.
        saveShareDebugSwitch.setChecked(debugPrefs.isSaveShareDebug());
        saveShareDebugSwitch.setOnCheckedChangeListener(this);
        adDebugSwitch.setChecked(debugPrefs.isAdDebug());
        adDebugSwitch.setOnCheckedChangeListener(this);

        HashMap<String, String> params = new HashMap<>();
        params.put("entry", "developer");
        StatsLogger.report(this, "report_entry", params);
    }
    private void initViews() {
        saveShareDebugSwitch = (SwitchCompat) findViewById(R.id.developer_save_share_debug);
        adDebugSwitch = (SwitchCompat) findViewById(R.id.developer_ad_debug);
        uriEdit = (EditText) findViewById(R.id.developer_uri_edt);
        hintText = (TextView) findViewById(R.id.developer_hint);
    }


    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.developer_sp_key_read:
                String key = ((EditText)findViewById(R.id.developer_sp_key_edt)).getText().toString();
                String str;
                // the stored type is unknown, so try string, int and boolean in turn
                try {
                    // Any exception moves on to the next type. The text "no key" is shown only
                    // when the string, int and boolean reads all throw.
                    str = PrefsHelper.getPrefs().getString(key, "");
                }catch (Exception e){
                    try {
                        str = "" + PrefsHelper.getPrefs().getInt(key, 0);
                    }catch (Exception e2){

                        try {
                            str = "" + PrefsHelper.getPrefs().getBoolean(key, false);
                        }catch (Exception e3) {
                            str = "no key";
                        }

                    }
                }


                new AlertDialog.Builder(this)
                        .a(key)
                        .b(str)
                        .a("OK", null)
                        .c();

                break;
            case R.id.developer_uri_launch:

                // Any exception, from parsing the text or from starting the activity (for example,
                // when no installed app handles the URI), becomes a failure toast instead of a
                // crash.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriEdit.getText().toString()));
                    startActivity(intent);
                }catch (Exception e){
                    Toast.makeText(this, "启动失败", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each change is saved through a new DebugPrefs instance as soon as it happens. Ids with
        // no case are ignored.
        switch (buttonView.getId()){
            case R.id.developer_save_share_debug:
                new DebugPrefs(this).setSaveShareDebug(isChecked);
                break;
            case R.id.developer_ad_debug:
                new DebugPrefs(this).setAdDebug(isChecked);
                break;
        }
    }
}
