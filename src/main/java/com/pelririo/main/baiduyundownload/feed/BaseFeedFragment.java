/*
 * Base class for the feed tabs: FeedPagerAdapter calls setGridMode and onClick on each tab it has
 * created, and onAttach stores the host activity in context for subclasses.
 */
package com.pelririo.main.baiduyundownload.feed;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

public abstract class BaseFeedFragment extends Fragment{

    protected FragmentActivity context;
    public abstract void setGridMode(boolean linear);

    public abstract void onClick(View view);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = getActivity();
    }
}
