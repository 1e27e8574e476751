package com.pelririo.main.baiduyundownload.search;

import android.content.Context;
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
}
