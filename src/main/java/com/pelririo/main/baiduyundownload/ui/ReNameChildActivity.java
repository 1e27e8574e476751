/*
 * Takes a list of CloudFile items, sends it as a JSON array in the "files" extra and rebuilds the
 * list in onCreate. It finishes with a toast when nothing could be rebuilt; otherwise it looks up
 * the two radio buttons and the RecyclerView.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReNameChildActivity extends BaseActivity {

    private AppCompatRadioButton replaceOption;
    private AppCompatRadioButton appendOption;
    private RecyclerView childRecyclerView;

    private List<CloudFile> fileList = new ArrayList<>();

    public static Intent launch(Context context, List<CloudFile> list){
        Intent intent = new Intent(context,ReNameChildActivity.class);

        // Each CloudFile's toString must be JSON object text. Items whose string fails to parse
        // are dropped without notice.
        JSONArray array = new JSONArray();
        for (CloudFile file : list) {
            try {
                array.put(new JSONObject(file.toString()));
            } catch (Exception e) {
            }
        }
        intent.putExtra("files",array.toString());

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rename_child_file);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if(toolbar.getNavigationIcon() != null){
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }

        // A parse failure stops the loop but keeps the items already added. Only a fully empty
        // list ends the screen.
        try{
            JSONArray array = new JSONArray(getIntent().getStringExtra("files"));
            for(int i=0;i<array.length();i++){
                fileList.add(new CloudFile(array.getJSONObject(i)));
            }
        }catch(Exception e){}

        // A missing extra and an empty list end the same way.
        if(fileList.size()==0){
            Toast.makeText(this, "未传入待操作文件", Toast.LENGTH_SHORT).show();
            finish();
        }else {
            initViews();
        }

    }

    private void initViews() {
        this.replaceOption = (AppCompatRadioButton) findViewById(R.id.rename_child_option_replace);
        appendOption = (AppCompatRadioButton) findViewById(R.id.rename_child_option_append);
        childRecyclerView = (RecyclerView) findViewById(R.id.rename_child_recycler_view);
    }

    public void onClick(View v){
        switch (v.getId()){
            case R.id.rename_child_option_replace: break;
            case R.id.rename_child_option_append: break;
        }
    }

}
