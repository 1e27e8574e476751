/*
 * Base class for the home pager's tabs: it caches the host activity when the fragment attaches, so
 * subclasses can use it, and declares the hooks that callers invoke on each tab.
 */
package com.pelririo.main.baiduyundownload.home;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

public abstract class BaseFeedFragment extends Fragment {

    protected FragmentActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = getActivity();
    }

    public abstract void loadIfNeeded();

    public abstract boolean onClick(View view);

    public abstract boolean onBackPressed();
}
