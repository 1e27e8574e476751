/*
 * Supplies the three search tabs to a ViewPager, with titles and search-box hints looked up by the
 * same index as the tabs. forwardActivityResult passes activity results to every tab.
 */
package com.pelririo.main.baiduyundownload.search.adapter;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.pelririo.main.baiduyundownload.search.MyDriveSearchFragment;
import com.pelririo.main.baiduyundownload.search.SearchBaseFragment;
import com.pelririo.main.baiduyundownload.search.SearchNetFragment;
import com.pelririo.main.baiduyundownload.search.SearchPersonFragment;

public class SearchPagerAdapter extends FragmentPagerAdapter {

    /**
     * Index i of titles and hints belongs to tabs[i].
     */
    private static final String[] titles = new String[]{"我的网盘", "找资源", "找人"};
    private static final String[] hints = new String[]{
            "全盘搜索我的文件",
            "搜索视频/图片/音乐等资源",
            "输入完整用户名/邮箱"};
    /**
     * Fragments are created once with the adapter, and getItem returns these same instances every
     * time. After the activity is recreated, instantiateItem puts the restored tabs in their place.
     */
    private SearchBaseFragment[] tabs = new SearchBaseFragment[]{
            new MyDriveSearchFragment(), new SearchNetFragment(), new SearchPersonFragment()};

    public SearchPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return tabs[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        tabs[position] = (SearchBaseFragment) item;
        return item;
    }

    /**
     * Bounds-checked accessor that returns null outside 0 to 2 rather than throwing.
     */
    public SearchBaseFragment getTab(int index) {
        if (index < 0 || index >= tabs.length) return null;
        return tabs[index];
    }

    @Override
    public int getCount() {
        return tabs.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position < 0 || position >= titles.length)
            return "";
        return titles[position];
    }

    /**
     * Returns an empty string for out-of-range indexes, like getPageTitle.
     */
    public String getHint(int index) {
        if (index < 0 || index >= hints.length) return "";
        return hints[index];
    }

    /**
     * Every tab receives every result, whichever tab started the request, so matching the request
     * code is up to each tab's handleActivityResult.
     */
    public void forwardActivityResult(int requestCode, int resultCode, Intent data) {
        for (SearchBaseFragment tab : tabs)
            tab.handleActivityResult(requestCode, resultCode, data);
    }
}
