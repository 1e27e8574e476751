package com.pelririo.main.baiduyundownload.search;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Base for the search tabs. SearchHomeActivity calls search() with a non-empty keyword.
 */
public abstract  class SearchBaseFragment extends Fragment {
    /**
     * Null until onAttach(Context) has run.
     */
    protected FragmentActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
    }

    abstract void search(final String keyword);

    /** SearchPagerAdapter forwards the host's results here: the tabs start their requests on the activity. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }
}
