/*
 * Final step of a directory merge. It receives the selected items through a static hand-off and
 * the target path plus the other paths as extras, then builds a ScanResult that splits the items
 * into reserve, move and delete lists. It shows those lists in a pager with a hint giving the
 * resulting counts. On submit, or at once when autoExec is set, it runs MergeExecutor behind a
 * blocking progress dialog. It finishes with RESULT_OK on success, or with RESULT_OK plus the
 * RESULT_RETRY_EXEC extra when the user picks retry after an error.
 */
package com.pelririo.main.baiduyundownload.merge.exec;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.ExecCallback;
import unnamed.SelectableItem;

public class MergeExecActivity extends BaseActivity {

    private ViewPager pager;

    /**
     * Static because the list does not go through the intent. launch writes it and onCreate reads
     * and clears it. A second launch before the first onCreate replaces the list.
     */
    private static List<SelectableItem> pendingItems;



    private List<SelectableItem> items;

    private String path;

    private ArrayList<String> nonDestPaths;

    private ScanResult scanResult;

    private MergePagerAdapter pagerAdapter;

    /**
     * Extra key set to true in the result when the user asks to retry after a failure.
     */
    public static final String RESULT_RETRY_EXEC = "RESULT_RETRY_EXEC";

    TextView hintView;

    /**
     * Only builds the intent; the caller must start it, for a result if it wants the success or
     * retry outcome.
     */
    public static Intent launch(Context context, List<SelectableItem> items, String path,
                                ArrayList<String> nonDestPaths, boolean autoExec) {
        Intent i = new Intent(context, MergeExecActivity.class);
        MergeExecActivity.pendingItems = items;
        i.putExtra("path", path);
        i.putExtra("nonDestPath", nonDestPaths);
        i.putExtra("autoExec", autoExec);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merge_dir_exec);
        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().a(true);
        if (toolbar.getNavigationIcon() != null) {
            // Tints the up arrow white so it shows on the toolbar.
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }
        path = getIntent().getStringExtra("path");
        nonDestPaths = getIntent().getStringArrayListExtra("nonDestPath");
        boolean autoExec = getIntent().getBooleanExtra("autoExec", false);
        // Take the list and clear the field, so a later launch never picks up a stale list. A
        // recreated screen gets back the list it held.
        Object retainedItems = getLastCustomNonConfigurationInstance();
        items = retainedItems != null ? (List<SelectableItem>) retainedItems : pendingItems;
        pendingItems = null;

        // An empty path or an empty or missing item list or path list shows a parameter-error
        // toast and finishes. It returns before initViews, so nothing below runs on bad input.
        if ((TextUtils.isEmpty(path)) || items == null || items.size() == 0 ||
                nonDestPaths == null || nonDestPaths.size() == 0) {
            Toast.makeText(this, "参数异常", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        initViews();
        // All the counts and pages below come from this one scan of the items against path.
        scanResult = new ScanResult(items, path);

        pagerAdapter = new MergePagerAdapter(this, scanResult);
        pager.setAdapter(pagerAdapter);
        // Example: 3 reserve, 2 move and 4 delete items give a target count of 5 and a delete
        // count of 4. Subfolders are not counted, as the text says.
        hintView.setText("执行后，\n目标目录文件/文件夹数（未计算子文件夹）：" +
                (scanResult.getReserveItems().size() + scanResult.getMoveItems().size()) + "\n" +
                "总删除的文件/文件夹数（未计算子文件夹）：" + scanResult.getDeleteItems().size());
        // When nothing is to be moved, the pager opens on its second page instead of the first.
        if (scanResult.getMoveItems().size() == 0) {
            pager.setCurrentItem(1);
        }
        // Runs the merge straight away without waiting for the submit button.
        if (autoExec){
            startDelete();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return items;
    }

    private void initViews() {
        pager = findViewById(R.id.merge_dir_exec_pager_view);
        hintView = findViewById(R.id.merge_exec_bottom_hint);
    }

    /**
     * Only the submit button id starts the merge; any other view id is ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.merge_exec_bottom_submit:
                startDelete();
                break;
            default:
                break;
        }
    }

    private void startDelete() {
        final List<MergeItem> moveItems = scanResult.getMoveItems();
        final List deleteItems = scanResult.getDeleteItems();

        // Not cancelable, so the user cannot leave or resubmit until a callback dismisses it.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("正在删除" + deleteItems.size() + "个文件(夹)");
        dialog.setCancelable(false);
        dialog.show();

        // The executor gets the delete list, the move list and the other paths. It reports back
        // through onProgress, onSuccess and onError, and each of them uses the dialog above.
        MergeExecutor.execute(this, deleteItems, moveItems, nonDestPaths, new ExecCallback<Void>(this) {
            @Override
            protected void onSuccess(Void result) {
                dialog.dismiss();
                Toast.makeText(MergeExecActivity.this, "执行成功", Toast.LENGTH_SHORT).show();
                // Success sets no data, so a caller tells success from retry by the missing
                // RESULT_RETRY_EXEC extra.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            protected void onError(String msg) {
                dialog.dismiss();
                // On failure it shows the error text plus advice to wait a few seconds and retry.
                // The retry button sets RESULT_RETRY_EXEC and finishes, leaving the caller to
                // start the merge again.
                new android.support.v7.app.b.a(MergeExecActivity.this)
                        .a("部分操作执行失败")
                        .b(msg + "\n\n========\n遇事先不要慌，可以忽略上方的错误信息，等个几秒钟再点下重试如此循环多次一般即可成功")
                        .a("重试", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent data = new Intent();
                                data.putExtra(RESULT_RETRY_EXEC, true);
                                setResult(RESULT_OK, data);
                                finish();
                            }
                        }).c();
            }

            @Override
            protected void onProgress(String progressInfo) {
                // Each progress message replaces the delete-count text set when the dialog opened.
                dialog.setMessage(progressInfo);
            }
        });
    }
}
