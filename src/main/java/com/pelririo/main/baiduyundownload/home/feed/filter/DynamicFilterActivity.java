/*
 * An Android activity extending BaseActivity whose onCreate, c and onClick bodies are native; the
 * static initializer binds them when the class is initialized, before any instance can run them.
 */
package com.pelririo.main.baiduyundownload.home.feed.filter;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ali.fixHelper;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;

public class DynamicFilterActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private RuleAdapter filterAdapter;

    static {
        // Registers the native method bodies with the hotfix runtime
        fixHelper.fixfunc(new int[]{5936, 5937, 5938});
    }

    @Override
    protected native void onCreate(@Nullable Bundle savedInstanceState);

    private native void c();

    /**
     * Public, so it can serve as a view click handler; its body is native like the others.
     */
    public native void onClick(View v);
}
