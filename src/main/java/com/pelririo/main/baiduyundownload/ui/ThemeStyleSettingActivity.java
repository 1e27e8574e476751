/*
 * Theme selection screen that sets up the toolbar and fills a vertical list with a ThemeAdapter
 * built from this activity; the list's content comes from that adapter.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.pelririo.main.baiduyundownload.R;

import unnamed.ThemeAdapter;

public class ThemeStyleSettingActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private ThemeAdapter themeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_style_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().a(true);
        //after setSupportActionBar
        if (toolbar.getNavigationIcon() != null)
            toolbar.getNavigationIcon().setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
        // recyclerView is null until initViews runs, so it must come before the list setup below.
        initViews();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(themeAdapter = new ThemeAdapter(this));
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.theme_setting_recyclerview);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes through onBackPressed rather than finish, so it follows the same path as
                // the system back button.
                onBackPressed();
                break;
        }
        return true;
    }
}
