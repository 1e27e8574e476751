/*
 * Feed screen whose tabs follow a ViewPager with pages from FeedPagerAdapter. A toolbar menu item
 * toggles between grid and linear layouts, passes the mode to the adapter and swaps the item's
 * icon. gridMode starts true to match the grid icon set when the menu is created. Clicks reaching
 * onClick are forwarded to the adapter. RESULT_OK is set in onCreate, so the caller gets it
 * however the screen closes.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.pelririo.main.baiduyundownload.R;

import unnamed.FeedPagerAdapter;
import unnamed.IconUtils;

/**
 * 动态
 */
public class FeedActivity extends BaseActivity
{
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private FeedPagerAdapter pagerAdapter;

    MenuItem layoutMenuItem;
    boolean gridMode = true;

    public FeedActivity()
    {
        customMode = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed);

        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().a(true);
        if (toolbar.getNavigationIcon() != null)
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        initViews();

        pagerAdapter = new FeedPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager builds the tabs from the pager's adapter, so the adapter must be set
        // first.
        tabLayout.setupWithViewPager(viewPager);

        viewPager.a(new ViewPager.e()
        {
            @Override
            public void a(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void b(int position)
            {

            }

            @Override
            public void a(int state)
            {

            }
        });

        setResult(RESULT_OK);
    }

    private void initViews()
    {
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_dynamic, menu);
        // Kept so the toggle can change the icon later; onOptionsItemSelected needs the menu to
        // exist first.
        layoutMenuItem = menu.findItem(R.id.action_dynamic_layout);

        layoutMenuItem.setIcon(IconUtils.tint(this, R.drawable.ic_mode_grid, Color.WHITE));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.
                    home:
                finish();
                break;

            case R.id.action_dynamic_layout:
                // Each tap flips the mode, and the icon then shows the new mode, e.g. grid to
                // linear shows the linear icon.
                gridMode = !gridMode;
                pagerAdapter.setGridMode(gridMode);

                layoutMenuItem.setIcon(gridMode ?
                        IconUtils.tint(this, R.drawable.ic_mode_grid, Color.WHITE) :
                        IconUtils.tint(this, R.drawable.ic_mode_linear, Color.WHITE));
                break;
        }

        // The superclass still runs for both items handled above.
        return super.onOptionsItemSelected(item);
    }

    public void onClick(View view)
    {
        pagerAdapter.onClick(view);
    }
}
