/*
 * Hosts the download lists in tabs backed by DownloadPagerAdapter and a ViewPager, and keeps one
 * multi-select flag in step with the toolbar icon and the adapter. multiSelectItem is set only in
 * onCreateOptionsMenu, so the menu must exist before setSelectMode runs or back is pressed in
 * select mode. Other screens can call reloadData or scrollToDownloaded, and a child activity
 * started with request code 1 that returns RESULT_OK also reloads the adapter. Opening download
 * settings is refused while AdvDownloadService runs.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.b;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;

import unnamed.DownloadPagerAdapter;
import unnamed.FileAccessException;
import unnamed.ServiceUtil;
import unnamed.StorageUtils;

public class DownloadCenterActivity extends BaseActivity {
    private DownloadPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * True while list items can be multi-selected; the menu icon and the adapter mode follow it.
     */
    boolean selectMode = false;
    MenuItem multiSelectItem;

    public DownloadCenterActivity() {
        // Sets the inherited flag in the constructor, before BaseActivity's onCreate runs.
        themeChecked = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is handled; other codes and non-OK results are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    pagerAdapter.reload();
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_download_center, menu);
        multiSelectItem = menu.findItem(R.id.action_multi_select);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_center);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().a(true);
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setColorFilter(
                    Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }

        bindViews();
        pagerAdapter = new DownloadPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Tab titles and count come from the adapter, which is attached to the pager first.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(
                    int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.downloaded_help:
                // Placeholder shown in the help text when the download dir cannot be resolved; the
                // FileAccessException is swallowed so the dialog still opens.
                String path = "[无法获取下载位置]";
                try {
                    path = StorageUtils.getDownloadDir(this).getAbsolutePath();
                } catch (FileAccessException ignored) {
                }
                new b.a(this).a("常见问题")
                        .b(String.format(getResources().getString(R.string.downloaded_help), path))
                        .a("我知道了", null).c();
                break;
        }
    }

    public void reloadData() {
        pagerAdapter.reload();
    }

    private void bindViews() {
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
    }

    /**
     * Without the super call the framework's default saving of views and fragments is skipped, so
     * after recreation the pager is built fresh in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //不保存状态
    }

    public void scrollToDownloaded() {
        // Jumps straight to the second page, index 1, without a scroll animation.
        viewPager.setCurrentItem(1, false);
    }

    public void setSelectMode(boolean b) {
        selectMode = b;
        // Select mode shows the confirm icon; leaving it restores the multi-select icon.
        multiSelectItem.setIcon(!b ?
                R.drawable.icon_multi_select : R.drawable.icon_ok);
        pagerAdapter.setSelectMode(b);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_download_setting:
                // The settings screen itself rejects edits while downloads run, and this check
                // keeps it from opening at all then.
                if (ServiceUtil.isServiceRunning(this, AdvDownloadService.class)) {
                    Toast.makeText(this, "暂停下载后方可修改设置", Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(new Intent(this, DownloadSettingActivity.class));
                }
                break;
            case R.id.action_multi_select:
                setSelectMode(!selectMode);
                break;
        }
        // Every item, including unhandled ones, is reported as consumed.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first leaves select mode, doing what setSelectMode(false) does; only a second back
        // closes the activity.
        if (selectMode){
            selectMode =false;
            multiSelectItem.setIcon(R.drawable.icon_multi_select);
            pagerAdapter.setSelectMode(selectMode);
        }else{
            super.onBackPressed();
        }
    }
}
