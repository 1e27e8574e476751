/*
 * Builds a chooser screen from the extras that launch writes and passes the start path and the
 * directory flag to FileChooseAdapter. Each selection the adapter reports is shown in the path
 * label. A DataException from the adapter's constructor is shown as a toast and closes the screen.
 * On submit, a selection that passes both write checks is saved through AppSettings. Otherwise
 * StorageUtils.findDownloadDir is asked for another directory, and that one is saved only after
 * the user confirms it in a dialog.
 */
package com.pelririo.main.baiduyundownload.commen.filechoose;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.commen.DataException;
import com.pelririo.main.baiduyundownload.commen.StorageUtils;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;

import java.io.File;

/**
 * Lets the user pick a file or directory. Submitting saves the choice as the download directory
 * through AppSettings. RESULT_OK is set only when a directory was actually saved.
 */
public class FileChooseActivity extends BaseActivity {


    private RecyclerView recyclerView;
    private TextView currentPathView;

    private FileChooseAdapter fileAdapter;

    /**
     * The extra keys "title", "path" and "dir" must match the keys read in onCreate. A null title
     * is stored as a null extra, and onCreate then leaves the action bar title as it is.
     */
    public static Intent launch(Context context, String title, String currentPath, boolean isDir) {
        Intent intent = new Intent(context, FileChooseActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("path", currentPath);
        intent.putExtra("dir", isDir);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_choose);


        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The navigation icon can be missing, so it is tinted only when present. SRC_ATOP keeps
        // the icon's shape and paints it white.
        if (toolbar.getNavigationIcon() != null)
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);


        String title = getIntent().getStringExtra("title");
        if (title != null) getSupportActionBar().setTitle(title);

        String path = getIntent().getStringExtra("path");
        // Defaults to true when the extra is missing, so the adapter receives true for a caller
        // that omits it.
        boolean isDir = getIntent().getBooleanExtra("dir", true);
        // This must run before the adapter is built, because the setAdapter call and the selection
        // listener both use the views it looks up.
        initViews();

        try{
            // The listener only updates the label. The file used on submit is read back from the
            // adapter through getSelectedFile, not taken from this callback.
            recyclerView.setAdapter(fileAdapter = new FileChooseAdapter(this, path, isDir, new FileChooseAdapter.OnFileSelectListener() {
                @Override
                public void onFileSelected(File file) {
                    currentPathView.setText("选择:" + file.getAbsolutePath());
                }
            }));
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        } catch(DataException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            finish();
        }

    }


    private void initViews() {
        recyclerView = findViewById(R.id.file_choose_recycler_view);
        currentPathView = findViewById(R.id.file_choose_current_path);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // True is returned for every item, even ones not matched here. Only the up arrow closes
        // the screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }


        return true;
    }

    /**
     * Clicks are told apart by view id, and only file_choose_submit is acted on.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.file_choose_submit:
                final File file = fileAdapter.getSelectedFile();
                // With no selection, the screen closes without calling setResult, so the caller
                // gets the default RESULT_CANCELED.
                if(file == null){
                    finish();
                    break;
                }
                // Both checks must pass. Otherwise the code falls back to the alternative offered
                // by findDownloadDir.
                if (file.canWrite() && StorageUtils.canWriteTo(file)) {
                    try{
                        new AppSettings(FileChooseActivity.this).setDownloadPath(fileAdapter.getSelectedFile());
                        Toast.makeText(this, "设置成功", Toast.LENGTH_SHORT).show();
                        setResult(Activity.RESULT_OK);
                        finish();
                    } catch(DataException e) {
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // the chosen directory is not writable, offer a writable one instead
                    final String fallbackDir = StorageUtils.findDownloadDir(this, file);
                    // A null fallback means no alternative directory was found. Only a toast is
                    // shown and nothing is saved.
                    if (fallbackDir != null) {
                        new AlertDialog.Builder(FileChooseActivity.this)
                                .setTitle("提示")
                                .setMessage("因系统限制，该目录无写权限，现已智能为您选择目录:\n" + fallbackDir)
                                .setPositiveButton("好，就是他了", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        try{
                                            // This saves the fallback directory, not the one the
                                            // user picked. RESULT_OK and finish follow only if the
                                            // save does not throw.
                                            new AppSettings(FileChooseActivity.this).setDownloadPath(new File(fallbackDir));
                                            Toast.makeText(FileChooseActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
                                            setResult(Activity.RESULT_OK);
                                            finish();
                                        } catch(DataException e) {
                                            Toast.makeText(FileChooseActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                })
                                .show();
                    } else
                        Toast.makeText(this, "该目录下无 写操作 存储权限", Toast.LENGTH_LONG).show();
                }

                break;
        }
    }
}
