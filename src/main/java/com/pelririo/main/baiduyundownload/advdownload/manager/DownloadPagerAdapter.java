/*
 * Supplies the two download pages to the ViewPager and fans reload and selection-mode requests out
 * to whichever of them implement Refreshable. A slot that has not been instantiated yet stays null
 * and is skipped, so a request sent before a page exists is lost for that page.
 */
package com.pelririo.main.baiduyundownload.advdownload.manager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.pelririo.main.baiduyundownload.advdownload.manager.adapter.DownloadingFragment;
import com.pelririo.main.baiduyundownload.advdownload.manager.downloaded.DownloadedFragment;

/**
 * Two fixed pages: 0 is downloading, 1 is downloaded. The fragment shown in each slot, created or
 * restored, is kept so reloadAll and setSelectMode can reach it.
 */
public class DownloadPagerAdapter extends FragmentPagerAdapter {
    private Fragment[] fragments=new Fragment[2];
    public DownloadPagerAdapter(FragmentManager fm) {
        super(fm);
    }
    /**
     * FragmentPagerAdapter calls this only when no fragment for the position is already attached,
     * so each call builds a new page; positions other than 0 and 1 get null.
     */
    @Override
    public Fragment getItem(int position) {
        switch(position) {
            case 0:
                fragments[0]=new DownloadingFragment();
                return fragments[0];
            case 1:
                fragments[1]=new DownloadedFragment();
                return fragments[1];
        }
        return null;
    }

    /**
     * The base method may return a fragment restored from the FragmentManager without calling
     * getItem, so the slot is overwritten here with the fragment actually shown.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        fragments[position] = (Fragment) item;
        return item;
    }

    /**
     * Each slot is checked separately, so a page that is not Refreshable or not yet created is
     * left alone while the other one still reloads.
     */
    public void reloadAll() {
        if(fragments[0]!=null&&fragments[0] instanceof Refreshable)
            ((Refreshable) fragments[0]).reload();
        if(fragments[1]!=null&&fragments[1] instanceof Refreshable)
            ((Refreshable) fragments[1]).reload();
    }

    public void setSelectMode(boolean selectMode) {
        if(fragments[0]!=null&&fragments[0] instanceof Refreshable)
            ((Refreshable) fragments[0]).setSelectMode(selectMode);
        if(fragments[1]!=null&&fragments[1] instanceof Refreshable)
            ((Refreshable) fragments[1]).setSelectMode(selectMode);
    }

    @Override
    public int getCount() {
        // Must equal the number of positions handled by getItem and getPageTitle.
        return 2;
    }

    /**
     * Positions beyond the two pages get an empty title.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        switch(position) {
            case 0:
                return "下载中";
            case 1:
                return "已下载";
        }
        return "";
    }
}
