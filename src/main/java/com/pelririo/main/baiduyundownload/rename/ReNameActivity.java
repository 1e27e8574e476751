/*
 * Edits the batch rename rules for a set of files that arrive as a JSON array string. onCreate
 * parses the files, loads the stored RenameFilter from AppSettings, binds the inputs and fills
 * them from the filter. saveFilter copies the inputs back into the filter and persists it. It runs
 * on pause, after each picker choice, after each reset and before execution. The execute entry
 * hands the files and the filter to ReNameExecActivity, and an OK result from there is passed on
 * to this screen's caller before it closes.
 */
package com.pelririo.main.baiduyundownload.rename;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.commen.StringUtils;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;
import com.pelririo.main.baiduyundownload.rename.model.RenameFilter;

import org.json.JSONArray;

public class ReNameActivity extends BaseActivity {
    /**
     * Kept as a JSONArray so it can be turned back into a string extra for the execution screen.
     */
    private JSONArray files;
    /**
     * Current rename rules; showFilter and saveFilter do nothing while this is null.
     */
    private RenameFilter filter;

    private EditText addBefore;
    private EditText addAfter;
    private EditText addAtString;

    /**
     * Position and length are TextViews set from picker dialogs rather than typed in; saveFilter
     * parses their text as integers.
     */
    private TextView addAtPos;
    private TextView deleteAtPos;
    private TextView deleteAtLength;

    private EditText deleteOrigin;
    private EditText replaceOrigin;
    private EditText replaceDest;

    private TextView title;

    /**
     * The array travels as a string extra, and onCreate parses it back into a JSONArray.
     */
    public static Intent launch(Context context, JSONArray files) {
        Intent intent = new Intent(context, ReNameActivity.class);
        intent.putExtra("files", files.toString());
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1, the execution screen, is handled. Its OK result and data go
        // straight back to this screen's caller, and this screen closes too.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    setResult(RESULT_OK, data);
                    finish();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rename);
        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }
        try {
            // A missing extra or malformed JSON lands in the catch. The screen then finishes
            // before any view is bound, and saveFilter's null check on addAfter skips saving when
            // onPause runs.
            files = new JSONArray(getIntent().getStringExtra("files"));
        } catch (Exception e) {
            Toast.makeText(ReNameActivity.this, "未传入待操作文件", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        AppSettings settings = new AppSettings(this);
        filter = settings.getRenameFilter();
        // Views must be bound before showFilter writes into them.
        bindViews();
        showFilter();
    }

    private void bindViews() {
        addAfter = findViewById(R.id.rename_add_after);
        addBefore = findViewById(R.id.rename_add_before);
        addAtString = findViewById(R.id.rename_add_at_string);
        deleteOrigin = findViewById(R.id.rename_delete_origin);
        replaceOrigin = findViewById(R.id.rename_replace_origin);
        replaceDest = findViewById(R.id.rename_replace_dest);

        StringUtils.addFileNameFilter(addAfter);
        StringUtils.addFileNameFilter(addBefore);
        StringUtils.addFileNameFilter(addAtString);
        StringUtils.addFileNameFilter(deleteOrigin);
        StringUtils.addFileNameFilter(replaceOrigin);
        StringUtils.addFileNameFilter(replaceDest);

        addAtPos = findViewById(R.id.rename_add_at_pos);
        deleteAtPos = findViewById(R.id.rename_delete_at_pos);
        deleteAtLength = findViewById(R.id.rename_delete_at_length);
        title = findViewById(R.id.rename_title);
    }

    private void showFilter() {
        if (filter == null) return;
        // Numbers are joined to an empty string because setText(int) would take the value as a
        // resource id.
        addAtPos.setText("" + filter.getInsertIndex());
        addAfter.setText(filter.getSuffix());
        addAtString.setText(filter.getInsertText());
        addBefore.setText(filter.getPrefix());

        deleteAtLength.setText("" + filter.getCutLength());
        deleteAtPos.setText("" + filter.getCutStart());
        deleteOrigin.setText(filter.getRemoveText());

        replaceDest.setText(filter.getReplacement());
        replaceOrigin.setText(filter.getReplaceTarget());

        // The heading states how many files the rules will apply to, taken from files.length().
        title.setText("对" + files.length() + "个文件执行以下操作");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Edits are persisted whenever the screen leaves the foreground, including when the
        // execution screen opens on top of it.
        saveFilter();
    }

    private void saveFilter() {
        if (filter == null) return;
        // Views are unbound when onCreate stopped early, so there are no inputs to read.
        if (addAfter == null) return;
        filter.setSuffix(addAfter.getText().toString());
        filter.setPrefix(addBefore.getText().toString());
        filter.setInsertText(addAtString.getText().toString());
        filter.setRemoveText(deleteOrigin.getText().toString());
        filter.setReplacement(replaceDest.getText().toString());
        filter.setReplaceTarget(replaceOrigin.getText().toString());
        // Each number is parsed on its own, and text that does not parse keeps only that field's
        // previous value; for example, a blank length leaves cutLength unchanged while insertIndex
        // and cutStart still update.
        try {
            filter.setInsertIndex(Integer.valueOf(addAtPos.getText().toString()));
        } catch (Exception e) {
        }
        try {
            filter.setCutLength(Integer.valueOf(deleteAtLength.getText().toString()));
        } catch (Exception e) {
        }
        try {
            filter.setCutStart(Integer.valueOf(deleteAtPos.getText().toString()));
        } catch (Exception e) {
        }
        // Persisted on every save, so the next visit shows the same values.
        AppSettings settings = new AppSettings(this);
        settings.setRenameFilter(filter);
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

    public void onClick(View view) {
        String[] items;
        switch (view.getId()) {
            case R.id.rename_exec_entry:
                // Saves first so the filter handed to the execution screen matches the visible
                // inputs; request code 1 is the one onActivityResult handles.
                saveFilter();
                startActivityForResult(ReNameExecActivity.launch(this, files, filter), 1);
                break;
            case R.id.rename_add_at_pos:
                // Offers insert positions 0 to 19, with the stored insertIndex preselected.
                items = new String[20];
                for (int i = 0; i < items.length; i++) {
                    items[i] = "在第" + i + "个字符后插入";
                }
                new AlertDialog.Builder(this)
                        .setTitle("在文件名哪里插入")
                        .setSingleChoiceItems(items, filter.getInsertIndex(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // which is the chosen row index and also the character count, so
                                // row 3 writes "3"; saving at once keeps the stored filter in step
                                // with the label.
                                addAtPos.setText("" + which);
                                //在对话框关闭后立即保存数据
                                saveFilter();
                            }
                        })
                        .show();
                break;
            case R.id.rename_delete_at_pos:
                // Same 0 to 19 picker, for where cutting starts, preselected from cutStart.
                items = new String[20];
                for (int i = 0; i < items.length; i++) {
                    items[i] = "从第" + i + "个字符开始";
                }
                new AlertDialog.Builder(this)
                        .setTitle("在文件名哪里开始删除")
                        .setSingleChoiceItems(items, filter.getCutStart(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                deleteAtPos.setText("" + which);
                                //在对话框关闭后立即保存数据
                                saveFilter();
                            }
                        })
                        .show();
                break;
            case R.id.rename_delete_at_length:
                // Same 0 to 19 picker, for how many characters to cut, preselected from cutLength.
                items = new String[20];
                for (int i = 0; i < items.length; i++) {
                    items[i] = "删除" + i + "个字符";
                }
                new AlertDialog.Builder(this)
                        .setTitle("删除几个字符")
                        .setSingleChoiceItems(items, filter.getCutLength(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                deleteAtLength.setText("" + which);
                                //在对话框关闭后立即保存数据
                                saveFilter();
                            }
                        })
                        .show();
                break;
            case R.id.rename_reset_add:
                // Resets only the insert rules, with the position back to 0, and saves right away.
                addAtPos.setText("0");
                addAtString.setText("");
                addAfter.setText("");
                addBefore.setText("");
                saveFilter();
                break;
            case R.id.rename_reset_delete:
                // Resets the delete rules: position and length back to 0 and the text to remove
                // cleared.
                deleteAtLength.setText("0");
                deleteAtPos.setText("0");
                deleteOrigin.setText("");
                saveFilter();
                break;
            case R.id.rename_reset_replace:
                // Clears only the replace pair; the other rules are left as they are.
                replaceDest.setText("");
                replaceOrigin.setText("");
                saveFilter();
                break;
        }
    }
}
