/*
 * LinearLayout that shows a list of merge items. setFiles creates a vertical RecyclerView backed
 * by MergeMoveAdapter and adds it to fill the layout. The three constructors only pass through to
 * LinearLayout, so the view works from code or from XML.
 */
package com.pelririo.main.baiduyundownload.merge.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelririo.main.baiduyundownload.merge.exec.MergeItem;
import com.pelririo.main.baiduyundownload.merge.exec.MergeMoveAdapter;

import java.util.List;

public class MergeExecMoveView extends LinearLayout {

    public MergeExecMoveView(Context context) {
        super(context);
    }

    public MergeExecMoveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MergeExecMoveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Each call adds a new RecyclerView and leaves any earlier one in place, so the list is
     * normally set once.
     */
    public void setFiles(List<MergeItem> files){
        RecyclerView listView = new RecyclerView(getContext());
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(new MergeMoveAdapter(getContext(),files));
        addView(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

}
