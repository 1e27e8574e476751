/*
 * Builds the home screen's tabs from the user's display settings and serves them to a ViewPager.
 * The files tab is always present, while the subscription, friends and groups tabs appear only
 * when their settings are enabled. Titles and fragments are kept in parallel arrays of the same
 * length, indexed by page position. getFilesTabIndex and getFragment let callers reach a specific
 * tab, and dispatchActivityResult forwards activity results to every tab.
 */
package com.pelririo.main.baiduyundownload.home;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.pelririo.main.baiduyundownload.home.feed.DynamicFeedFragment;
import com.pelririo.main.baiduyundownload.home.message.FriendListFragment;
import com.pelririo.main.baiduyundownload.home.message.GroupListFragment;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;

public class HomePagerAdapter extends FragmentPagerAdapter {
    FragmentManager fragmentManager;
    // index of the files tab
    private int filesTabIndex;
    /**
     * These four initial titles are replaced in the constructor by an array sized to the enabled
     * tabs.
     */
    private String[] titles = new String[]{"订阅", "文件", "好友", "群组",};
    private BaseFeedFragment[] fragments;

    HomePagerAdapter(FragmentManager fm, Context context) {
        super(fm);

        this.fragmentManager = fm;

        AppSettings appSettings = new AppSettings(context);
        boolean enableDynamic = appSettings.isDisplaySubscribeEnabled();
        boolean enableGroup =   appSettings.isDisplayGroupEnabled();
        boolean enableFriend =  appSettings.isDisplayFriendEnabled();

        // Starts from all four tabs and drops one for each disabled setting; for example, with
        // friends and groups disabled, count is 2, giving subscription at 0 and files at 1.
        int count = 4;

        if (!enableDynamic) {
            count--;
        }
        if (!enableGroup) {
            count--;
        }
        if (!enableFriend) {
            count--;
        }

        titles = new String[count];
        fragments = new BaseFeedFragment[count];

        // The order is fixed: subscription, files, friends, groups. filesTabIndex is 1 when the
        // subscription tab exists and 0 otherwise.
        if (enableDynamic) {
            titles[0] = "订阅";
            fragments[0] = new DynamicFeedFragment();
            filesTabIndex = 1;
        }
        // index walks forward through both arrays, and friends is always written before groups;
        // the group slot needs no increment because it is the last one.
        int index = filesTabIndex;
        titles[index] = "文件";
        fragments[index++] = new HomeMyFilesFragment();
        if (enableFriend) {
            titles[index] = "好友";
            fragments[index++] = new FriendListFragment();
        }
        if (enableGroup) {
            titles[index] = "群组";
            fragments[index] = new GroupListFragment();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the same prebuilt instance each time, not a new fragment. After the activity is
        // recreated, instantiateItem puts the restored fragments in their place.
        return fragments[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super returns the fragment the FragmentManager already holds for this position when
        // there is one, so the array is pointed at the instance actually shown; otherwise
        // getFragment and dispatchActivityResult would reach a fragment that was never attached.
        Object item = super.instantiateItem(container, position);
        fragments[position] = (BaseFeedFragment) item;
        return item;
    }

    public int getFilesTabIndex() {
        return filesTabIndex;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    public BaseFeedFragment getFragment(int position) {
        return fragments[position];
    }

    /**
     * Every tab receives the result regardless of which one started the request, so each fragment
     * must check the request code itself, as GroupListFragment does.
     */
    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        for (int i = 0; i < titles.length; i++){
            fragments[i].onActivityResult(requestCode, resultCode, data);
        }
    }
}
