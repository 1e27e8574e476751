/*
 * Shows the rename list for the files in the "files" extra and the filter in the "filter" extra,
 * both handed to RenameAdapter. The submit button passes the rest of the work to adapter.submit.
 */
package com.pelririo.main.baiduyundownload.ui;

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

import java.io.Serializable;

import org.json.JSONArray;

import unnamed.RenameAdapter;
import unnamed.RenameFilter;

public class ReNameExecActivity extends BaseActivity {

    private RecyclerView execRecyclerView;
    private RenameAdapter adapter;
    private View submitButton;

    /**
     * Files go as JSON text, and the filter goes as a Serializable extra.
     */
    public static Intent launch(Context from, JSONArray files, RenameFilter filter){
        Intent it = new Intent(from,ReNameExecActivity.class);
        it.putExtra("files",files.toString());
        // A filter that is not Serializable is not attached. getSerializableExtra then yields
        // null, and the adapter gets a null filter.
        if(filter instanceof Serializable){
            it.putExtra("filter",(Serializable)filter);
        }
        return it;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rename_exec);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if(toolbar.getNavigationIcon() != null){
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }

        // Runs before parsing so that execRecyclerView exists when the adapter is set.
        initViews();

        JSONArray files;
        RenameFilter filter;
        try{
            files = new JSONArray(getIntent().getStringExtra("files"));
            // A ClassCastException from this cast is caught as well and ends the screen with the
            // same toast.
            filter = (RenameFilter) getIntent().getSerializableExtra("filter");
        }catch(Exception e){
            Toast.makeText(this, "传入参数有误", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        execRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RenameAdapter(this,files,filter);
        execRecyclerView.setAdapter(adapter);
    }

    private void initViews() {
        submitButton = findViewById(R.id.rename_exec_submit);
        execRecyclerView = (RecyclerView) findViewById(R.id.rename_exec_recyclerview);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    public void onClick(View view){
        switch (view.getId()){
            case R.id.rename_exec_submit:

                // The button is passed to the adapter; the adapter decides what is done with it.
                adapter.submit(submitButton);

                break;
        }
    }

}
