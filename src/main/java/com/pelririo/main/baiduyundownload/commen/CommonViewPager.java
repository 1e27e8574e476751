/*
 * A ViewPager that registers its own page-change and adapter-change listeners in both
 * constructors, so every page selection and every adapter swap is written to the debug log. The
 * listener add/remove and setAdapter overrides only forward to the base class.
 */
package com.pelririo.main.baiduyundownload.commen;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class CommonViewPager extends ViewPager {
    public CommonViewPager(Context context) {
        super(context);
        // Field initializers run right after super() returns and before the rest of this body, so
        // both listener fields are already set when they are registered here.
        super.addOnPageChangeListener(pageChangeListener);
        super.addOnAdapterChangeListener(adapterChangeListener);
    }

    public CommonViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.addOnPageChangeListener(pageChangeListener);
        super.addOnAdapterChangeListener(adapterChangeListener);
    }

    /**
     * Registered through super in the constructors, so it runs alongside any listener added later
     * and is not replaced by one.
     */
    private OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            LogUtil.logDebug("CommonViewPager", "onPageSelected|" + position);
        }
    };
    private OnAdapterChangeListener adapterChangeListener = new OnAdapterChangeListener() {
        @Override
        public void onAdapterChanged(ViewPager viewPager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
            // Logs "onAdapterChanged|Old|New" with each adapter's simple class name, or "null"
            // when there was no old or no new adapter.
            LogUtil.logDebug("CommonViewPager", "onAdapterChanged|" + (oldAdapter == null ? "null" : oldAdapter.getClass().getSimpleName()) + "|" + (newAdapter == null ? "null" : newAdapter.getClass().getSimpleName()));
        }
    };

    @Override
    public void addOnPageChangeListener(OnPageChangeListener listener) {
        super.addOnPageChangeListener(listener);
    }

    @Override
    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        super.removeOnPageChangeListener(listener);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
    }
}
