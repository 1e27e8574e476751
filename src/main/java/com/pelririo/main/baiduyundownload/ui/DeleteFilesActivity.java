/*
 * Shows a checkable list of cloud files and deletes the chosen ones after a confirmation. A caller
 * gets the start Intent from launch, which puts the list in the static pendingFiles. onCreate
 * copies that list into files and binds it to a FileSelectAdapter, whose selection listener keeps
 * the select-all label and the delete-count label current. The execute button asks for
 * confirmation and then passes the selected files to LinkResolver.deleteFiles. On success it
 * records a list refresh time, returns RESULT_OK with flag 4 and closes; on error it shows the
 * message and stays open.
 */
package com.pelririo.main.baiduyundownload.ui;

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
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;

import java.util.ArrayList;
import java.util.List;

public class DeleteFilesActivity extends BaseActivity {

    /**
     * This screen's own copy of pendingFiles, taken in onCreate. It stays null when nothing was
     * handed over.
     */
    private List<CloudFile> files;

    private FileSelectAdapter adapter;
    private RecyclerView recyclerView;
    private TextView selectAllText;
    private TextView selectCountText;

    /**
     * Carries the file list from launch to onCreate without putting it in the Intent. Nothing here
     * clears it, so a later onCreate reuses the list from the last launch call.
     */
    private static List<CloudFile> pendingFiles;

    /**
     * Stores the files in pendingFiles and returns an Intent carrying only the title. The caller
     * still has to start the activity with it.
     */
    public static Intent launch(Context context, String title, List<CloudFile> files){
        pendingFiles = files;
        Intent intent = new Intent(context, DeleteFilesActivity.class);
        intent.putExtra("title", title);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_files);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }
        // An empty or missing title leaves the action bar title as it already is.
        String title = getIntent().getStringExtra("title");
        if(!TextUtils.isEmpty(title)){
            getSupportActionBar().setTitle(title);
        }
        initViews();


        // The copy means later changes to the caller's list do not change what this screen shows
        // or deletes.
        if(pendingFiles != null)
            files = new ArrayList<>(pendingFiles);

        // With no files, a toast is shown and the adapter is never created. The screen stays open,
        // and onClick ignores every button because adapter is null.
        if(files == null || files.size() == 0){
            Toast.makeText(this, "没有需要处理的文件", Toast.LENGTH_SHORT).show();
            return;
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter = new FileSelectAdapter(
                this, files, new FileSelectAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged(boolean allSelected, int selectedCount) {
                selectAllText.setText(allSelected ? "全不选" : "全选");
                selectCountText.setText("删除" + selectedCount + "个文件");
            }
        })
        );

    }


    private void initViews() {
        selectAllText = (TextView) findViewById(R.id.delete_files_bottom_select_all_tv);
        selectCountText = (TextView) findViewById(R.id.delete_files_bottom_select_count);
        recyclerView = (RecyclerView) findViewById(R.id.delete_files_recycler_view);
    }

    /**
     * Guards against clicks when onCreate returned early and never built the adapter.
     */
    public void onClick(View view) {
        if (adapter == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.delete_files_bottom_select_all:
                adapter.toggleSelectAll();
                // The adapter is told to redraw every row so the check marks match the new
                // selection.
                adapter.notifyDataSetChanged();
                break;
            case R.id.delete_files_bottom_exec:
                // Declared final so the dialog and deletion callbacks below can use the same
                // snapshot of the selection.
                final List<CloudFile> selected = adapter.getSelectedItems();
                // With nothing selected, only a toast is shown and no dialog opens.
                if(selected.size() == 0){
                    Toast.makeText(this, "未选中文件", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Deletion starts only from the positive button. The negative button has no
                // listener, so it just dismisses the dialog.
                new AlertDialog.Builder(this)
                        .setTitle("删除")
                        .setMessage("即将删除选中的"+selected.size()+"个文件，不可撤销！！")
                        .setPositiveButton("确定删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LinkResolver.deleteFiles(DeleteFilesActivity.this, selected,
                                        new LinkResolver.ResultCallback<Context>() {
                                            @Override
                                            public void onSuccess(Context result) {
                                                // The refresh time is recorded before the result is
                                                // set and the screen closes.
                                                new AppSettings(DeleteFilesActivity.this).updateListRefreshTime();
                                                Toast.makeText(DeleteFilesActivity.this, "删除成功", Toast.LENGTH_SHORT)
                                                        .show();
                                                Intent intent = new Intent();
                                                // The caller gets flag 4 with RESULT_OK. This result
                                                // is set only on successful deletion.
                                                intent.putExtra("flag", 4);
                                                DeleteFilesActivity.this.setResult(RESULT_OK, intent);
                                                DeleteFilesActivity.this.finish();
                                            }

                                            @Override
                                            public void onError(String err) {
                                                // On failure the error text is shown and the screen
                                                // stays open with the same selection, so the user
                                                // can try again.
                                                Toast.makeText(DeleteFilesActivity.this, err, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();

                break;
            default:
                break;
        }
    }
}
