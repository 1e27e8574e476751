/*
 * Developer options screen with a switch that stores a save/share debug flag in DeveloperPrefs,
 * and a text field whose content is opened as a URI. onCreate loads the switch state before
 * registering the listener, so the initial setChecked does not write anything back. It also
 * reports an entry event through Umeng's MobclickAgent. Later toggles go through onCheckedChanged,
 * which writes each new state at once.
 */
package com.pelririo.main.baiduyundownload.setting;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.splash.SplashActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * 开发者选项
 */
public class DeveloperActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_developer);
        // toolbar的基本设置
        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // 导航图标可能为空，着色前先判断
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }

        bindViews();
        DeveloperPrefs developerPrefs = new DeveloperPrefs(this);

        debugSwitch.setChecked(developerPrefs.isDevSaveShareDebugEnable());
        debugSwitch.setOnCheckedChangeListener(this);

        // Tags the analytics entry event with this screen as its entry point; the event id
        // constant is shared with SplashActivity.
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("entry","developer");
        MobclickAgent.onEvent(this, SplashActivity.EVENT_REPORT_ENTRY, map);
    }

    private SwitchCompat debugSwitch;
    EditText uriEdit;

    private void bindViews() {
        debugSwitch =  (SwitchCompat)findViewById(R.id.developer_save_share_debug);
        uriEdit = findViewById(R.id.developer_uri_edt);
    }

    public void onClick(View view) {
        switch (view.getId()){
            case R.id.developer_uri_launch:
                try {
                    // Whatever the text parses to is sent as an ACTION_VIEW intent. Any exception,
                    // such as no activity able to handle the URI, is shown as a toast instead of
                    // crashing the screen.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uriEdit.getText().toString())));
                }catch (Exception e){
                    Toast.makeText(this, "启动失败", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()){

            case R.id.developer_save_share_debug:
                // A new DeveloperPrefs is created for each change; nothing is cached between
                // toggles.
                new DeveloperPrefs(this).setDevSaveShareDebugEnable(isChecked);
                break;
        }
    }
}
