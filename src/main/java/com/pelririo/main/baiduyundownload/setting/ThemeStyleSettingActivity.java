/*
 * Hosts the theme list: it sets up a toolbar with a white-tinted up arrow and fills a vertical
 * RecyclerView with ThemeStyleAdapter, which handles selection and restarts this screen when the
 * theme changes.
 */
package com.pelririo.main.baiduyundownload.setting;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;

public class ThemeStyleSettingActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private ThemeStyleAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_style_setting);
        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (toolbar.getNavigationIcon() != null)
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        initViews();

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // This activity is passed as the adapter's context, because the adapter casts it to
        // Activity to set the result and finish.
        recyclerView.setAdapter(adapter = new ThemeStyleAdapter(this));
    }

    private void initViews() {
        recyclerView = findViewById(R.id.theme_setting_recyclerview);
    }

    /**
     * The up arrow goes through onBackPressed rather than finish, so normal back handling applies;
     * every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }
}
