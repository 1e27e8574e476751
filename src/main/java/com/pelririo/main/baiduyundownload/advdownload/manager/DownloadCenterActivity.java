/*
 * Hosts the download manager screen: a toolbar, plus a ViewPager whose two pages come from
 * DownloadPagerAdapter and are mirrored by tabs. The options menu toggles a multi-select mode that
 * is pushed to both pages through the adapter. The back key leaves that mode before it closes the
 * screen. The selection-mode code depends on multiSelectItem, which exists only once
 * onCreateOptionsMenu has run. A successful result from the download detail screen and calls to
 * reloadData both make every page reload its list.
 */
package com.pelririo.main.baiduyundownload.advdownload.manager;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.advdownload.background.AdvDownloadService;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.commen.DataException;
import com.pelririo.main.baiduyundownload.commen.ServiceUtils;
import com.pelririo.main.baiduyundownload.commen.StorageUtils;
import com.pelririo.main.baiduyundownload.setting.DownloadSettingActivity;

public class DownloadCenterActivity extends BaseActivity  {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Request codes: DownloadedFragment checks the move-directory code, and this activity handles
     * the detail code.
     */
    public static final int REQUEST_DOWNLOADED_MOVE_SELECT_DIR = 2;
    public static final int REQUEST_DOWNLOAD_DETAIL = 1;

    /**
     * Jumps to page 1, the downloaded list, without the slide animation.
     */
    public void scrollToDownloaded() {
        viewPager.setCurrentItem(1,false);
    }

    private DownloadPagerAdapter pagerAdapter;

    /**
     * Because super is not called, no view or fragment state goes into the bundle, so a recreated
     * activity gets freshly built pages.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // State is deliberately not saved.
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Only RESULT_OK is acted on; for the detail request both pages then reload through the
        // adapter.
        if(resultCode!=RESULT_OK) return;
        switch (requestCode) {
            case REQUEST_DOWNLOAD_DETAIL:
                pagerAdapter.reloadAll();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_download_center,menu);
        // Kept so selection-mode changes can swap its icon; it is null until this method has run.
        multiSelectItem=menu.findItem(R.id.action_multi_select);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_center);
        Toolbar toolbar=(Toolbar)findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Tints the up arrow white; the null check covers a toolbar that has no navigation icon.
        if(toolbar.getNavigationIcon()!=null)
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        viewPager=(ViewPager)findViewById(R.id.viewPager);
        tabLayout=(TabLayout)findViewById(R.id.tabs);
        pagerAdapter=new DownloadPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager takes the tab titles from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float posOffset, int posOffsetPx) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.downloaded_help:
                // Placeholder text used if StorageUtils cannot resolve the storage directory; the
                // DataException is swallowed so the dialog still opens.
                String path="[无法获取下载位置]";
                try {
                    path=StorageUtils.getStorageDir(this).getAbsolutePath();
                } catch (DataException ignored) {

                }
                // The downloaded_help string is a format string with the storage path substituted
                // in.
                new AlertDialog.Builder(this).setTitle("常见问题")
                        .setMessage(String.format(getResources().getString(R.string.downloaded_help),path))
                        .setPositiveButton("我知道了",null).show();
                break;
        }
    }
    /**
     * Whether the pages are in selection mode; setSelectMode and onBackPressed keep it in step
     * with the menu icon.
     */
    boolean selectMode=false;

    public void reloadData() {
        pagerAdapter.reloadAll();
    }

    /**
     * Requires the options menu to exist because it updates multiSelectItem: the check icon while
     * selecting, the multi-select icon otherwise.
     */
    public void setSelectMode(boolean selectMode) {
        this.selectMode=selectMode;
        multiSelectItem.setIcon(selectMode?R.drawable.icon_ok:R.drawable.icon_multi_select);
        pagerAdapter.setSelectMode(selectMode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_download_setting:
                // Settings open only while AdvDownloadService is not running; otherwise a short
                // toast is shown instead.
                if(ServiceUtils.isServiceRunning(this,AdvDownloadService.class)) {
                    Toast.makeText(this,"暂停下载后方可修改设置",Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(new Intent(this, DownloadSettingActivity.class));
                }
                break;
            case R.id.action_multi_select:
                setSelectMode(!selectMode);
                break;
            case android.R.id.home:
                finish();
        }
        // Returns true for every item, including ones no case handles.
        return true;
    }
    @Override
    public void onBackPressed() {
        // Has the same effect as setSelectMode(false): back first leaves selection mode, and
        // closes the activity only when that mode is already off.
        if(selectMode) {
            selectMode=false;
            multiSelectItem.setIcon(R.drawable.icon_multi_select);
            pagerAdapter.setSelectMode(selectMode);
        } else {
            super.onBackPressed();
        }
    }
    MenuItem multiSelectItem;
}
