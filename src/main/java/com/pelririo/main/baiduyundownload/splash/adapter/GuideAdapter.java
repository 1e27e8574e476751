/*
 * Supplies the guide pager with a new GuideItemFragment for each page. Each fragment gets that
 * page's entry from images under the "image" argument, and the page count is simply the length of
 * that table.
 */
package com.pelririo.main.baiduyundownload.splash.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.splash.GuideItemFragment;

/**
 * The guide's pages, one GuideItemFragment each; the last page has no image, and reaching it ends
 * the guide.
 */
public class GuideAdapter extends FragmentPagerAdapter {
    /**
     * The trailing 0 is still a table entry and getCount counts it, so the guide has four pages
     * and the last one receives 0.
     */
    private static final int[] images = new int[]{R.drawable.guide_page_1, R.drawable.guide_page_2,
            R.drawable.guide_page_3, 0};

    public GuideAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new GuideItemFragment();
        Bundle arguments = new Bundle();
        // position runs from 0 to getCount()-1, so it always falls inside images.
        arguments.putInt("image", images[position]);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public int getCount() {
        return images.length;
    }
}
