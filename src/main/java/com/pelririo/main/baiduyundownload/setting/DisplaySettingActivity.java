/*
 * Settings screen for which content sections are shown, for clipboard detection and for night
 * mode; each switch writes its new value through AppSettings as soon as it changes. onCreate loads
 * every switch from AppSettings before attaching the shared listener, so restoring state writes
 * nothing. Two static values, settingsChanged and nightToggleCount, record whether the caller must
 * rebuild its UI. onBackPressed, which the toolbar up button also reaches, turns them into a
 * RESULT_OK with the recreate flag and clears them. The theme style row opens
 * ThemeStyleSettingActivity, and an OK result from that screen is passed to the caller unchanged.
 */
package com.pelririo.main.baiduyundownload.setting;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.appdownload.AppUpdateCache;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.commen.LogUtil;
import com.pelririo.main.baiduyundownload.home.FallbackActivity;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;

/**
 * 设置显示界面
 * 
 */
public class DisplaySettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Static, so it is shared by every instance of this screen in the process. It is cleared
     * whenever this screen returns a result.
     */
    static boolean settingsChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_display);
        // toolbar的基本设置
        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // 导航图标可能为空，着色前先判断
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }

        bindViews();
        AppSettings settings = new AppSettings(this);
        // Each switch gets setChecked before setOnCheckedChangeListener. Swapping the order would
        // fire onCheckedChanged during setup, which would mark settingsChanged and, for night
        // mode, switch the theme.
        subscribeSwitch.setChecked(settings.isDisplaySubscribeEnabled());
        subscribeSwitch.setOnCheckedChangeListener(this);
        subscribeFollowSwitch.setChecked(settings.isDisplaySubscribeFollowEnabled());
        subscribeFollowSwitch.setOnCheckedChangeListener(this);
        groupSwitch.setChecked(settings.isDisplayGroupEnabled());
        groupSwitch.setOnCheckedChangeListener(this);
        friendSwitch.setChecked(settings.isDisplayFriendEnabled());
        friendSwitch.setOnCheckedChangeListener(this);
        oldDynamicSwitch.setChecked(settings.isDisplayOldDynamicEnabled());
        oldDynamicSwitch.setOnCheckedChangeListener(this);
        //detect view
        clipboardShareSwitch.setChecked(settings.isDetectClipShareEnabled());
        clipboardShareSwitch.setOnCheckedChangeListener(this);
        clipboardGroupSwitch.setChecked(settings.isDetectClipGroupEnabled());
        clipboardGroupSwitch.setOnCheckedChangeListener(this);
        //night mode
        nightSwitch.setChecked(settings.isThemeNight());
        nightSwitch.setOnCheckedChangeListener(this);
        // getThemeStyle is used directly as an index into themeNames, so a stored style must stay
        // within that array's bounds.
        themeStyleLabel.setText(AppSettings.themeNames[settings.getThemeStyle()]);
        // The theme style row is hidden below Android 5.0 or when the Lollipop flag in
        // AppUpdateCache is not set; it shows only when both conditions are met.
        if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) || //系统版本要不低于5.0
                !new AppUpdateCache(this).isLollipopFlagSet()) {
            themeStyleContainer.setVisibility(View.GONE);
        }
    }

    private SwitchCompat subscribeSwitch, subscribeFollowSwitch, groupSwitch, friendSwitch, oldDynamicSwitch, clipboardShareSwitch, clipboardGroupSwitch, nightSwitch;
    private View themeStyleContainer;
    private TextView themeStyleLabel;

    private void bindViews() {
        themeStyleContainer = findViewById(R.id.setting_theme_style_container);
        themeStyleLabel = findViewById(R.id.setting_theme_style_label);
        subscribeSwitch = findViewById(R.id.setting_display_subscribe);
        subscribeFollowSwitch = findViewById(R.id.setting_display_subscribe_follow);
        groupSwitch = findViewById(R.id.setting_display_group);
        friendSwitch = findViewById(R.id.setting_display_friend);
        nightSwitch = findViewById(R.id.setting_theme_night);
        oldDynamicSwitch = findViewById(R.id.setting_display_old_dynamic);
        clipboardGroupSwitch = findViewById(R.id.setting_clipboard_group);
        clipboardShareSwitch = findViewById(R.id.setting_clipboard_share);
    }

    /**
     * Counts night-mode toggles across every instance of this screen in the process; only its
     * parity matters in onBackPressed.
     */
    static int nightToggleCount = 0;
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            // The clipboard detection toggles only save their value and leave settingsChanged
            // alone, so on their own they do not make the caller recreate.
            case R.id.setting_clipboard_group:
                new AppSettings(this).setDetectClipGroupEnabled(isChecked);
                break;
            case R.id.setting_clipboard_share:
                new AppSettings(this).setDetectClipShareEnabled(isChecked);
                break;
            case R.id.setting_display_friend:
                settingsChanged = true;
                new AppSettings(this).setDisplayFriendEnabled(isChecked);
                break;
            case R.id.setting_display_group:
                settingsChanged = true;
                new AppSettings(this).setDisplayGroupEnabled(isChecked);
                break;
            case R.id.setting_display_old_dynamic:
                settingsChanged = true;
                new AppSettings(this).setDisplayOldDynamicEnabled(isChecked);
                break;
            case R.id.setting_display_subscribe:
                new AppSettings(this).setDisplaySubscribeEnabled(isChecked);
                settingsChanged = true;
                break;
            case R.id.setting_display_subscribe_follow:
                new AppSettings(this).setDisplaySubscribeFollowEnabled(isChecked);
                settingsChanged = true;
                break;
            case R.id.setting_theme_night:
                nightToggleCount++;
                new AppSettings(this).setThemeNight(isChecked);
                // 切换夜间模式
                getDelegate().setLocalNightMode(isChecked ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
                AppCompatDelegate.setDefaultNightMode(isChecked ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // 夜间模式切换奇数次或显示项有改动时返回结果
        if (nightToggleCount % 2 != 0 || settingsChanged) {
            nightToggleCount = 0;
            settingsChanged = false;
            Intent intent = new Intent();
            intent.putExtra("flag", FallbackActivity.FLAG_UPDATE_RECREATE);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // With nothing changed, the normal back handling runs and no result is set here.
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Every menu item is reported as handled, but only the up button acts. Routing it through
        // onBackPressed makes it return the same result as the back key.
        return true;
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.setting_theme_style_container:
                startActivityForResult(new Intent(this, ThemeStyleSettingActivity.class), 1000);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.logDebug("onActivityResult", "Display|" + resultCode);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1000:
                    // Clearing the counters here means this screen passes up the theme screen's
                    // result data instead of building its own recreate flag. Non-OK results and
                    // other request codes leave this screen open.
                    nightToggleCount = 0;
                    settingsChanged = false;
                    setResult(RESULT_OK, data);
                    finish();
                    break;
            }
        }
    }
}
