/*
 * A display settings screen with five switches saved through NightModeChecker, a theme style row,
 * and a custom home URL entry. The rows for link creation and download, and the theme style row,
 * are hidden when OfflineDownloadChecker reports no support; the theme style row is also hidden
 * below API 21. Two static fields record changes: clickCount counts night-mode toggles, and
 * settingsChanged marks any other switch change. When the user leaves through back or home, they
 * decide whether the caller gets RESULT_OK with flag 32. The theme style row opens
 * ThemeStyleSettingActivity with request code 1000, and a successful result from it is passed
 * straight through to this screen's caller, which then closes.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.d;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;

import unnamed.KeyboardUtils;
import unnamed.NightModeChecker;
import unnamed.OfflineDownloadChecker;

public class DisplaySettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener{

    SwitchCompat groupSwitch;
    SwitchCompat friendSwitch;
    SwitchCompat nightSwitch;
    SwitchCompat createLinkSwitch;
    SwitchCompat downloadSwitch;

    View createLinkContainer;
    View downloadContainer;

    private View themeStyleContainer;
    private TextView themeStyleLabel;

    /**
     * Counts night-mode toggles in both directions. Only its parity matters: turning the switch on
     * and then off gives 2, which counts as no change. Being static, it outlives this instance.
     */
    static int clickCount = 0;
    /**
     * Set by any switch other than night mode. Both statics are reset whenever this screen sends a
     * result.
     */
    static boolean settingsChanged = false;

    private TextView customHomeText;

    /**
     * Holds this activity for the dialog and keyboard callbacks created in onClick.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_display);
        context = this;
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().a(true);
        if (mToolbar.getNavigationIcon() != null)
        {
            mToolbar.getNavigationIcon().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
        }
        initViews();
        NightModeChecker checker = new NightModeChecker(this);
        // Each switch gets its stored state before its listener is attached, so setting the start
        // values does not count as a change or write to storage.
        groupSwitch.setChecked(checker.isGroupEnabled());
        groupSwitch.setOnCheckedChangeListener(this);
        friendSwitch.setChecked(checker.isFriendEnabled());
        friendSwitch.setOnCheckedChangeListener(this);
        nightSwitch.setChecked(checker.isNightMode());
        nightSwitch.setOnCheckedChangeListener(this);
        createLinkSwitch.setChecked(checker.isCreateLinkEnabled());
        createLinkSwitch.setOnCheckedChangeListener(this);
        downloadSwitch.setChecked(checker.isDownloadEnabled());
        downloadSwitch.setOnCheckedChangeListener(this);

        OfflineDownloadChecker offlineChecker = new OfflineDownloadChecker(this);
        // A row whose feature is unsupported is hidden. Its switch still holds its stored state.
        createLinkContainer.setVisibility(offlineChecker.isCreateLinkSupported() ? View.VISIBLE : View.GONE);
        downloadContainer.setVisibility(offlineChecker.isDownloadSupported() ? View.VISIBLE : View.GONE);


        // The label is looked up by position, so the index returned by getThemeStyleIndex must be
        // inside THEME_STYLE_LABELS.
        themeStyleLabel.setText(NightModeChecker.THEME_STYLE_LABELS[checker.getThemeStyleIndex(true)]);
        if(Build.VERSION.SDK_INT < 21 || !new OfflineDownloadChecker(this).supportsThemeStyle()) {
            themeStyleContainer.setVisibility(View.GONE);
        }
        refreshCustomHome();
    }

    private void initViews(){
        themeStyleContainer = findViewById(R.id.setting_theme_style_container);
        themeStyleLabel = (TextView) findViewById(R.id.setting_theme_style_label);
        createLinkSwitch = (SwitchCompat) findViewById(R.id.setting_display_file_create_link);
        downloadSwitch = (SwitchCompat) findViewById(R.id.setting_display_download);
        groupSwitch = (SwitchCompat) findViewById(R.id.setting_display_group);
        friendSwitch = (SwitchCompat) findViewById(R.id.setting_display_friend);
        nightSwitch = (SwitchCompat) findViewById(R.id.setting_theme_night);
        createLinkContainer = findViewById(R.id.setting_display_file_create_link_container);
        downloadContainer = findViewById(R.id.setting_display_download_container);
        customHomeText = (TextView) findViewById(R.id.setting_display_custom_home_entry);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()){
            case R.id.setting_theme_night:
                // The count rises before the new mode is saved and applied. onBackPressed uses it
                // later to tell a net change from a toggle that was undone.
                clickCount += 1;
                new NightModeChecker(this).setNightMode(isChecked);
                getDelegate().d(isChecked ? 2 : 1);
                d.e(isChecked ? 2 : 1);
                break;
            case R.id.setting_display_group:
                // Unlike night mode, any change here counts, even if the switch is later turned
                // back.
                settingsChanged = true;
                new NightModeChecker(this).setGroupEnabled(isChecked);
                break;
            case R.id.setting_display_friend:
                settingsChanged = true;
                new NightModeChecker(this).setFriendEnabled(isChecked);
                break;
            case R.id.setting_display_file_create_link:
                new NightModeChecker(this).setCreateLinkEnabled(isChecked);
                settingsChanged = true;
                break;
            case R.id.setting_display_download:
                new NightModeChecker(this).setDownloadEnabled(isChecked);
                settingsChanged = true;
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // an odd number of night mode toggles or any changed switch makes the caller refresh
        if(clickCount % 2 == 0 && !settingsChanged){
            // Nothing changed, so the screen closes through the normal back path without calling
            // setResult.
            super.onBackPressed();
        }else{
            // Example: one night-mode toggle leaves clickCount at 1, which is odd, so this branch
            // runs. The counters are reset before the result is sent so the next visit starts from
            // zero.
            clickCount = 0;
            settingsChanged = false;
            Intent intent = new Intent();
            intent.putExtra("flag", 32);
            setResult(RESULT_OK, intent);
            finish();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                // Home is routed through onBackPressed so it follows the same result rules as the
                // back key. Every item returns true.
                onBackPressed();
                break;
        }
        return true;
    }

    public void onClick(View view) {
        switch (view.getId()){
            case R.id.setting_theme_style_container:
                // Request code 1000 is the one onActivityResult checks for.
                startActivityForResult(new Intent(this, ThemeStyleSettingActivity.class), 1000);
                break;
            case R.id.setting_display_custom_home_entry_layout:
                // The stored URL must not be null, because its length is used to select the text
                // below.
                final String originalUrl = new NightModeChecker(context).getCustomHomeUrl();

                final EditText urlEdit = new EditText(context);
                urlEdit.setHint("输入url地址");
                urlEdit.setText(originalUrl);
                // The whole current URL is selected, so typing replaces it.
                urlEdit.setSelection(0, originalUrl.length());
                urlEdit.setHintTextColor(Color.parseColor("#aaaaaa"));

                // The keyboard is requested before the dialog is built. Each dialog exit path
                // below asks for it to be hidden again.
                KeyboardUtils.showKeyboard(context, urlEdit);
                new AlertDialog.Builder(context)
                        .b(urlEdit)
                        .a("输入url地址")
                        .a("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String url = urlEdit.getText().toString();
                                if(url.equals("")){
                                    Toast.makeText(context, "不能为空", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                if(!url.startsWith("http")){
                                    Toast.makeText(context, "必须是url地址", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // The URL is saved first, so refreshCustomHome reads the new value
                                // when it updates the label.
                                new NightModeChecker(context).setCustomHomeUrl(url);
                                KeyboardUtils.hideKeyboard(context, urlEdit);
                                refreshCustomHome();
                            }
                        })
                        .b("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                KeyboardUtils.hideKeyboard(context, urlEdit);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                KeyboardUtils.hideKeyboard(context, urlEdit);
                            }
                        })
                        .c();
        }
    }

    private void refreshCustomHome(){
        String customUrl = new NightModeChecker(context).getCustomHomeUrl();
        // An empty stored URL leaves the label's existing text unchanged.
        if(!TextUtils.isEmpty(customUrl)){
            customHomeText.setText(customUrl);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful theme style change is passed straight through to the caller and this screen
        // closes. The static counters are reset here too.
        if(resultCode == RESULT_OK) {
            // Only request 1000 is handled. The result Intent is forwarded unchanged, and other
            // request codes are ignored.
            switch (requestCode) {
                case 1000:
                    clickCount = 0;
                    settingsChanged = false;
                    setResult(RESULT_OK, data);
                    finish();
                    break;
            }
        }
    }
}
