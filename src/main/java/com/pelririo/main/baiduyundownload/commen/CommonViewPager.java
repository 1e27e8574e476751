package com.pelririo.main.baiduyundownload.commen;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Logs page selections and adapter swaps under the "CommonViewPager" tag.
 */
public class CommonViewPager extends ViewPager {
    public CommonViewPager(Context context) {
        super(context);
        // Field initializers run after super() returns and before this body, so both listeners
        // already exist when registered here.
        super.a(pageChangeListener);
        super.a(adapterChangeListener);
    }

    public CommonViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.a(pageChangeListener);
        super.a(adapterChangeListener);
    }

    private OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void b(int position) {
            super.b(position);
            Logger.log("CommonViewPager", "onPageSelected|" + position);
        }
    };
    /**
     * Either adapter may be null, for example on the first attach or when the adapter is removed,
     * so each is logged as "null" rather than by class name.
     */
    private OnAdapterChangeListener adapterChangeListener = new OnAdapterChangeListener() {
        @Override
        public void onAdapterChanged(ViewPager viewPager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
            Logger.log("CommonViewPager", "onAdapterChanged|" + (oldAdapter == null ? "null" : oldAdapter.getClass().getSimpleName()) + "|" + (newAdapter == null ? "null" : newAdapter.getClass().getSimpleName()));
        }
    };

    @Override
    public void a(OnPageChangeListener listener) {
        super.a(listener);
    }

    @Override
    public void b(OnPageChangeListener listener) {
        super.b(listener);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
    }
}
