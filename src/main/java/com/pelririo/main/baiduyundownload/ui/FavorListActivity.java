/*
 * Lists all stored favors, reloading them in onResume only when their count changed since the last
 * load. With no favors it shows an HTML hint with clickable links. With exactly one it opens that
 * favor's detail and finishes. With more it installs a FavorListAdapter. Flags from results with
 * request code 1000 are ORed into resultFlags and handed to the caller on back.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.pelririo.main.baiduyundownload.R;

import java.util.List;

import unnamed.DataLoader;
import unnamed.Favor;
import unnamed.FavorListAdapter;
import unnamed.FavorStore;

/**
 * 动态特别关心列表
 */

public class FavorListActivity extends BaseActivity
{
    private TextView hintView;
    private RecyclerView recyclerView;
    private FavorListAdapter listAdapter;

    private int resultFlags = 0;
    /**
     * null until the first onResume, which forces the first load.
     */
    List<Favor> favors = null;

    public static Intent launch(Context context)
    {
        return new Intent(context, FavorListActivity.class);
    }

    @Override
    public void onBackPressed()
    {
        if (resultFlags != 0)
        {
            setResult(RESULT_OK, new Intent().putExtra("flag", resultFlags));
            finish();
        }
        else
            super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                case 1000:
                    if (data != null)
                        resultFlags |= data.getIntExtra("flag", 0);
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_favor_list);

        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().a(true);
        if (toolbar.getNavigationIcon() != null)
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        initViews();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        List<Favor> buffer = new FavorStore(this).getFavors();

        // Only sizes are compared, so changes that keep the count, such as edited keywords, do not
        // rebuild the screen.
        if (favors == null || buffer.size() != favors.size())
        {
            favors = buffer;

            int size = favors.size();

            if (size == 0)
            {
                hintView.setVisibility(View.VISIBLE);

                // The hint template from resources is filled with a display name built from the
                // device brand text.
                String hintRaw = String.format(FavorListActivity.this.
                                getString(R.string.dynamic_widget_hint),
                        DataLoader.toDisplayName(Build.BRAND + "添加桌面小部件"));

                Spanned hintSpanned;

                // API 24 and later take a mode flag; older versions use the one-argument form.
                if (Build.VERSION.SDK_INT >= 24)
                    hintSpanned = Html.fromHtml(hintRaw, Html.FROM_HTML_MODE_LEGACY);
                else
                    hintSpanned = Html.fromHtml(hintRaw);

                hintView.setText(hintSpanned);
                // Makes links inside the hint respond to taps.
                hintView.setMovementMethod(LinkMovementMethod.getInstance());

                recyclerView.setVisibility(View.GONE);
            }
            else if (size == 1)
            {
                // With exactly one favor the list is skipped: its detail opens and this screen
                // finishes, so the detail's result goes straight to this screen's caller.
                startActivity(FavorDetailActivity.launch(this, favors.get(0).getId()).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
                finish();
            }
            else
            {
                hintView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);

                recyclerView.setLayoutManager(new LinearLayoutManager(this));
                // The adapter receives only the context; it is recreated each time the favor count
                // changes.
                recyclerView.setAdapter(listAdapter = new FavorListAdapter(this));
            }
        }
    }

    private void initViews()
    {
        recyclerView = (RecyclerView) findViewById(R.id.dynamic_favor_list_recycler_view);
        hintView = (TextView) findViewById(R.id.dynamic_favor_list_hint);
    }
}
