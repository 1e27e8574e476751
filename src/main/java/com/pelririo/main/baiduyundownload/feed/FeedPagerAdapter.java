/*
 * Supplies the two feed tabs, a DynamicFragment and a FollowFragment, and keeps references to them
 * so setGridMode and onClick can reach each one. FragmentPagerAdapter calls getItem only when it
 * must build a new fragment. instantiateItem also records the fragment it returns, which covers
 * fragments the FragmentManager already holds, such as ones restored after recreation. Positions
 * other than 0 and 1 get null.
 */
package com.pelririo.main.baiduyundownload.feed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.pelririo.main.baiduyundownload.feed.dynamic.DynamicFragment;
import com.pelririo.main.baiduyundownload.feed.follow.FollowFragment;

public class FeedPagerAdapter extends FragmentPagerAdapter {
    /**
     * Holds the fragments returned by getItem. A slot stays null until its fragment is created.
     */
    BaseFeedFragment[] fragments = new BaseFeedFragment[2];

    public FeedPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                fragments[0] = new DynamicFragment();
                return fragments[0];
            case 1:
                fragments[1] = new FollowFragment();
                return fragments[1];
            default:
                return null;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The fragment returned here may have come from the FragmentManager rather than from
        // getItem, so recording it keeps the array pointing at the fragments in use.
        Object item = super.instantiateItem(container, position);
        if (item instanceof BaseFeedFragment) {
            fragments[position] = (BaseFeedFragment) item;
        }
        return item;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Position 0 is the share feed; any other position gets the subscriptions title.
        return position == 0 ? "分享动态" : "订阅列表";
    }

    @Override
    public int getCount() {
        // Must match the array size and the cases in getItem.
        return 2;
    }

    public void setGridMode(boolean linear) {
        // Empty slots are skipped, so a tab not yet created misses this call.
        for (BaseFeedFragment fragment : fragments) {
            if (fragment != null) {
                fragment.setGridMode(linear);
            }
        }
    }

    public void onClick(View view) {
        for (BaseFeedFragment fragment : fragments) {
            if (fragment != null) {
                fragment.onClick(view);
            }
        }
    }
}
