/*
 * Shows the onboarding guide as swipeable pages with a "page/total" counter, and closes itself
 * once the user comes to rest on the final page. Before closing, it stores the app's version code
 * as the version for which the guide was shown. SplashActivity compares that stored value against
 * 46 to decide whether to open this screen.
 */
package com.pelririo.main.baiduyundownload.splash;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.commen.PackageUtils;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;
import com.pelririo.main.baiduyundownload.splash.adapter.GuideAdapter;

public class GuideActivity extends BaseActivity {
    ViewPager pager;
    GuideAdapter adapter;
    private TextView counter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        initViews();
        pager.setAdapter(adapter = new GuideAdapter(getSupportFragmentManager()));
        // the last page is only a blank end page, so it is not counted
        counter.setText("1/" + (adapter.getCount() - 1));
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // For a 4-page adapter, selecting positions 0 to 2 shows "1/3" to "3/3". Selecting
                // position 3 leaves "3/3" in place instead of showing "4/3".
                if (position != adapter.getCount() - 1)
                    counter.setText(position + 1 + "/" + (adapter.getCount() - 1));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // once the pager settles on the last page the guide is done
                if (state == ViewPager.SCROLL_STATE_IDLE && pager.getCurrentItem() == adapter.getCount() - 1) {
                    // The guide counts as finished only after this write. If the activity finishes
                    // without reaching the last page, the stored version stays the same and the
                    // guide opens again on the next launch.
                    new AppSettings(GuideActivity.this).setGuideShowVersion(PackageUtils.getVersionCode(GuideActivity.this));
                    finish();
                }
            }
        });
    }

    private void initViews() {
        pager = findViewById(R.id.guide_pager);
        counter = findViewById(R.id.guide_counter);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.guide_iv_next_page:
                // Moves forward one page with animation. Reaching the last page this way also ends
                // the guide once the scroll goes idle.
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                break;
        }

    }
}
