/*
 * Shows two feed tabs in a ViewPager tied to a TabLayout, with a toolbar up button and a menu item
 * that switches between linear and grid lists. The switch flips linearMode and passes it through
 * FeedPagerAdapter to each tab fragment created so far, then swaps the icon. View clicks are
 * forwarded the same way. RESULT_OK is set in onCreate, so closing the screen by any route reports
 * OK.
 */
package com.pelririo.main.baiduyundownload.feed;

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
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.commen.DrawableUtils;

public class FeedActivity extends BaseActivity {

    MenuItem layoutMenuItem;
    /**
     * True while the lists are linear, as they start; the icon set in onCreateOptionsMenu() then
     * offers the grid.
     */
    boolean linearMode = true;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private FeedPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed);
        final Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Tints the up arrow white; the check skips the tint when the toolbar has no navigation
        // icon.
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }

        bindViews();
        pagerAdapter = new FeedPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });
        setResult(RESULT_OK);
    }

    private void bindViews() {
        tabLayout = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_dynamic, menu);
        // Kept so the toggle can change the icon later; the menu is created before any item can be
        // selected.
        layoutMenuItem = menu.findItem(R.id.action_dynamic_layout);
        layoutMenuItem.setIcon(DrawableUtils.tintDrawable(this, R.drawable.ic_mode_grid, Color.WHITE));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_dynamic_layout:
                // Flips the mode and pushes it to the fragments created so far. The icon then
                // offers the other mode.
                linearMode = !linearMode;
                pagerAdapter.setGridMode(linearMode);
                layoutMenuItem.setIcon(linearMode ?
                        DrawableUtils.tintDrawable(this, R.drawable.ic_mode_grid, Color.WHITE) :
                        DrawableUtils.tintDrawable(this, R.drawable.ic_mode_linear, Color.WHITE));
                break;
        }

        // Returns super's result even for the cases handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Passes the clicked view to every created tab, and each tab decides from the view whether to
     * act.
     */
    public void onClick(View view) {
        pagerAdapter.onClick(view);
    }

}
