/*
 * Applies a rename filter to the given files through RenameAdapter. launch packs the files as a
 * JSON string and the filter as a Serializable extra. onCreate unpacks both and hands them to the
 * adapter, or shows a message and finishes if they cannot be read. The submit button starts the
 * rename through the adapter.
 */
package com.pelririo.main.baiduyundownload.rename;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.rename.adapter.RenameAdapter;
import com.pelririo.main.baiduyundownload.rename.model.RenameFilter;

import org.json.JSONArray;

public class ReNameExecActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private RenameAdapter adapter;

    public static Intent launch(Context context, JSONArray files, RenameFilter filter) {
        Intent intent = new Intent(context, ReNameExecActivity.class);
        intent.putExtra("files", files.toString());
        // RenameFilter goes in as a Serializable extra and is read back in onCreate with
        // getSerializableExtra.
        intent.putExtra("filter", filter);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rename_exec);
        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }
        // Views are bound before parsing so recyclerView exists when the adapter is set.
        bindViews();
        JSONArray files;
        RenameFilter filter;
        // A missing or malformed files extra, or a filter extra of another type, lands in the
        // catch and closes the screen.
        try {
            files = new JSONArray(getIntent().getStringExtra("files"));
            filter = (RenameFilter) getIntent().getSerializableExtra("filter");
        } catch (Exception e) {
            Toast.makeText(this, "传入参数有误", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter = new RenameAdapter(this, files, filter));
    }

    private void bindViews() {
        recyclerView = findViewById(R.id.rename_exec_recyclerview);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rename_exec_submit:
                // The rename is delegated to the adapter's renameAll, which works on the files and
                // the filter it was given in onCreate.
                adapter.renameAll();
                break;
        }
    }
}
