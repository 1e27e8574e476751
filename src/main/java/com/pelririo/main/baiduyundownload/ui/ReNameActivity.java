/*
 * Screen where the user sets up a batch rename for the files passed in the "files" extra. onCreate
 * parses that JSON array, loads the saved RenameOptions from AccountPrefs and copies them into the
 * views. saveInputs writes the views back into those options and persists them. It runs when a
 * picker changes, on a reset, before opening the exec screen, and in onPause. onClick branches by
 * view id to the number pickers, the common-string search, the child-file query, the import screen
 * and the exec screen. A RESULT_OK coming back from request code 43 or 44 is passed on to this
 * screen's caller, and this screen then closes.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import unnamed.AccountPrefs;
import unnamed.ChildFileFinder;
import unnamed.CommonStringFinder;
import unnamed.FileItem;
import unnamed.ListFilter;
import unnamed.LoadCallback;
import unnamed.RenameOptions;
import unnamed.UrlUtils;

/**
 * 重命名文件的整个流程
 */
public class ReNameActivity extends BaseActivity {

    /**
     * Selected files as parsed from the "files" extra. Each element is read back as a FileItem,
     * and the array length is shown in the title.
     */
    private JSONArray files;
    /**
     * Loaded in onCreate and handed as the filter to ReNameExecActivity. When it is null,
     * updateViews and saveInputs both return without doing anything.
     */
    private RenameOptions renameOptions;


    /**
     * The array travels as JSON text in the "files" extra, and onCreate parses it back. A null
     * files argument throws on toString.
     */
    public static Intent launch(
            Context from
            , JSONArray files) {
        Intent it =  new Intent(from, ReNameActivity.class);
        it.putExtra("files",files.toString());
        return it;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results count. Code 43 comes from the import screen and 44 from the exec
        // screen. Passing the data up and finishing lets one successful rename close the whole
        // chain of screens, while a cancel leaves this screen open.
        if(resultCode == RESULT_OK){
            switch (requestCode){
                case 43:
                case 44:
                    setResult(RESULT_OK, data); // 收到下属发回的事件代表他们都成功了。
                    this.finish();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rename);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().a(true);
        if(toolbar.getNavigationIcon() != null){
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }

        // Any exception while parsing the extra ends the screen with a toast before the views or
        // options are touched.
        try{
            files = new JSONArray(getIntent().getStringExtra("files"));
        }catch (Exception e){
            Toast.makeText(this,"未传入待操作文件",Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The options are stored in AccountPrefs, so the settings used last time reappear on the
        // next launch.
        renameOptions = new AccountPrefs(this).getRenameOptions();

        // initViews must run first, because updateViews writes into the fields it looks up.
        initViews();
        updateViews();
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

    /**
     * These three TextViews hold numbers as text, which saveInputs parses back with
     * Integer.valueOf.
     */
    private TextView addAtPosView;
    private TextView deleteAtPosView;
    private TextView deleteAtLengthView;
    private EditText addAfterInput;
    private EditText addBeforeInput;
    private EditText addAtStringInput;
    private EditText deleteOriginInput;
    private EditText replaceDestInput;
    private EditText replaceOriginInput;
    private EditText replaceExternalInput;
    private TextView autoBothStringButton;
    private TextView titleView;

    private void initViews(){
        autoBothStringButton = (TextView) findViewById(R.id.rename_delete_btn_auto_both_string);

        addAfterInput = (EditText) findViewById(R.id.rename_add_after);
        addBeforeInput = (EditText) findViewById(R.id.rename_add_before);
        addAtStringInput = (EditText) findViewById(R.id.rename_add_at_string);

        deleteOriginInput = (EditText) findViewById(R.id.rename_delete_origin);

        replaceOriginInput = (EditText) findViewById(R.id.rename_replace_origin);
        replaceDestInput = (EditText) findViewById(R.id.rename_replace_dest);
        replaceExternalInput = (EditText) findViewById(R.id.rename_replace_external);

        UrlUtils.setupInput(addAfterInput);
        UrlUtils.setupInput(addBeforeInput);
        UrlUtils.setupInput(addAtStringInput);
        UrlUtils.setupInput(deleteOriginInput);
        UrlUtils.setupInput(replaceOriginInput);
        UrlUtils.setupInput(replaceDestInput);
        UrlUtils.setupInput(replaceExternalInput);

        addAtPosView = (TextView) findViewById(R.id.rename_add_at_pos);
        deleteAtPosView = (TextView) findViewById(R.id.rename_delete_at_pos);
        deleteAtLengthView = (TextView) findViewById(R.id.rename_delete_at_length);
        titleView = (TextView) findViewById(R.id.rename_title);
    }

    /**
     * Each int option is turned into a string by concatenating it with "".
     */
    private void updateViews(){
        if(renameOptions == null) return;

        this.addAtPosView.setText(renameOptions.getAddAtPos()+"");
        addAfterInput.setText(renameOptions.getAddAfter());
        addAtStringInput.setText(renameOptions.getAddAtString());
        addBeforeInput.setText(renameOptions.getAddBefore());
        deleteAtLengthView.setText(renameOptions.getDeleteAtLength()+"");
        deleteAtPosView.setText(renameOptions.getDeleteAtPos()+"");
        deleteOriginInput.setText(renameOptions.getDeleteOrigin());
        replaceDestInput.setText(renameOptions.getReplaceDest());
        replaceOriginInput.setText(renameOptions.getReplaceOrigin());
        replaceExternalInput.setText(renameOptions.getReplaceExternal());

        // For 3 files the title reads "对3个文件执行以下操作".
        titleView.setText("对" + files.length() + "个文件执行以下操作");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on pause keeps typed text even when the user leaves without pressing any button.
        saveInputs();
    }

    public void onClick(View view){

        switch (view.getId()){
            case R.id.rename_add_at_pos: // 哪个位置添加一串字符
                // Offers the choices 0 to 19. The index picked becomes the value, so picking
                // "在第5个字符后插入" stores 5.
                String[] starts = new String[20];
                for(int i=0;i<starts.length;i++){
                    starts[i] = "在第"+i+"个字符后插入";
                }

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        addAtPosView.setText(i+"");
                        saveInputs();
                    }
                };

                // The saved value is preselected. Because the listener calls saveInputs, the next
                // opening shows the new choice.
                new AlertDialog.Builder(this).a("在文件名哪里插入")
                        .setSingleChoiceItems(starts,renameOptions.getAddAtPos(),listener).c();
                break;

            case R.id.rename_delete_at_length: // 删除几个字符
                // Same 0–19 picker. The chosen index is the number of characters to delete.
                String[] endPoss = new String[20];
                for(int i=0;i<endPoss.length;i++){
                    endPoss[i] = "删除"+i+"个字符";
                }

                DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        deleteAtLengthView.setText(i+"");
                        saveInputs();
                    }
                };

                new AlertDialog.Builder(this).a("删除几个字符")
                        .setSingleChoiceItems(endPoss,renameOptions.getDeleteAtLength(),listener2).c();
                break;

            case R.id.rename_delete_at_pos: // 从哪个位置开始删除字符
                String[] starts2 = new String[20];
                for(int i=0;i<starts2.length;i++){
                    starts2[i] = "从第"+i+"个字符开始";
                }

                DialogInterface.OnClickListener listener3 = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        deleteAtPosView.setText(i+"");
                        saveInputs();
                    }
                };

                new AlertDialog.Builder(this).a("在文件名哪里开始删除")
                        .setSingleChoiceItems(starts2,renameOptions.getDeleteAtPos(),listener3).c();
                break;

            case R.id.rename_delete_btn_auto_both_string: // 自动寻找公共字符串
                // Disabled so a second search cannot start while one runs. onSuccess enables it
                // again.
                autoBothStringButton.setEnabled(false);
                List<String> names = new ArrayList<>();
                // Entries that fail to parse are skipped, so names can hold fewer entries than
                // files.
                for(int i=0;i<files.length();i++){
                    try{
                        names.add(new FileItem(files.getJSONObject(i)).getFileName());
                    }catch(Exception e){}
                }
                CommonStringFinder.findCommonString(names, new LoadCallback<String>(this){
                    @Override
                    public void onSuccess(String commonString) {
                        autoBothStringButton.setEnabled(true);
                        // A null or empty result means the names share no string.
                        if(TextUtils.isEmpty(commonString)){
                            Toast.makeText(ReNameActivity.this, "分析失败,无公共字符串",Toast.LENGTH_SHORT).show();
                        }else{ // 获得了公共字符串
                            deleteOriginInput.setText(commonString);
                            // Puts the cursor at the end, so the user can trim the suggested text.
                            deleteOriginInput.setSelection(commonString.length());
                            saveInputs();
                            Toast.makeText(ReNameActivity.this, "获取成功，可根据实际情况删减",Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(String error) {
                    }
                });
                break;

            case R.id.rename_exec_entry: // 进入执行 回到上一级要带着这数据
                // Saving first makes the options passed to the exec screen carry the latest text.
                // Launch attaches them only if they are Serializable.
                saveInputs();
                startActivityForResult(ReNameExecActivity.launch(this,files, renameOptions),44);
                break;

            case R.id.rename_parent2child: // 对选中文件夹下的子文件执行重命名
                // If any selected item is not a directory, the flag is set and the whole action
                // stops with a toast, without any query.
                List<FileItem>  list = new ArrayList<>();
                boolean printFolderNotice = false;
                for(int i=0;i<files.length();i++){
                    try{

                        FileItem item = new FileItem(files.getJSONObject(i));
                        list.add(item);
                        if(!item.isDir()){ // 非目录
                            printFolderNotice = true;
                        }

                    }catch(Exception e){}
                }
                if(printFolderNotice){
                    Toast.makeText(this, "使用该功能不可选中非文件夹，必须选择父文件夹", Toast.LENGTH_LONG).show();
                    break;
                }

                // Not cancelable, so input stays blocked until onSuccess or onError dismisses the
                // dialog.
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage("正在查询子文件...");
                dialog.setCancelable(false);
                dialog.show();

                ChildFileFinder.findChildFiles(this, list,
                        new LoadCallback<List<FileItem>>(this) {
                            @Override
                            protected void onSuccess(List<FileItem> data) {
                                // The loop below walks backwards, so remove(i) does not shift
                                // elements not yet visited. It keeps only entries that are not
                                // directories and whose isValid is true.
                                dialog.dismiss();
                                // 只保留非文件夹且有效的子文件
                                for(int i=data.size()-1;i>=0;i--){
                                    FileItem item = data.get(i);
                                    if(item.isDir()){ // 是文件夹
                                        data.remove(i);
                                    }else if(item.isValid()){ // 有效文件保留
                                    }else{ // 删除
                                        data.remove(i);
                                    }
                                }

                                if(data.size()==0){
                                    Toast.makeText(ReNameActivity.this, "父应用夹下无有效子文件", Toast.LENGTH_SHORT).show();
                                }else{
                                    // The filtered children replace the selection, both as JSON
                                    // and wrapped in a ListFilter. Code 44 makes a success travel
                                    // back through onActivityResult.
                                    startActivityForResult(ReNameExecActivity.launch(ReNameActivity.this, FileItem.toJsonArray(data), new ListFilter(data)),44);
                                }

                            }

                            @Override
                            protected void onError(String errorMessage) {
                                dialog.dismiss();
                                Toast.makeText(ReNameActivity.this,"网络异常,"+errorMessage,Toast.LENGTH_LONG).show();
                            }
                });
                break;

            case R.id.rename_import_entry: // 进入重命名文件名的几行录入文本
                // Code 43: a successful import result also closes this screen.
                startActivityForResult(ReNameImportActivity.launch(this,files), 43);
                break;

            case R.id.rename_reset_add: // 重置追加项
                // The reset buttons set positions and lengths to 0, clear the text fields and
                // persist the result at once.
                this.addAtPosView.setText("0");
                addAtStringInput.setText("");
                addAfterInput.setText("");
                addBeforeInput.setText("");
                saveInputs();
                break;
            case R.id.rename_reset_delete: // 重置 删除项
                deleteAtLengthView.setText("0");
                deleteAtPosView.setText("0");
                deleteOriginInput.setText("");
                saveInputs();
                break;
            case R.id.rename_reset_replace:
                replaceDestInput.setText("");
                replaceOriginInput.setText("");
                replaceExternalInput.setText("");
                saveInputs();
                break;
        }
    }

    private void saveInputs() {
        // This also guards onPause after onCreate ended early on a bad extra, when neither the
        // options nor the views exist.
        if(renameOptions==null) return;
        if(addAfterInput==null) return;

        renameOptions.setAddAfter(addAfterInput.getText().toString());
        renameOptions.setAddBefore(addBeforeInput.getText().toString());
        renameOptions.setAddAtString(addAtStringInput.getText().toString());
        renameOptions.setDeleteOrigin(deleteOriginInput.getText().toString());
        renameOptions.setReplaceDest(replaceDestInput.getText().toString());
        renameOptions.setReplaceOrigin(replaceOriginInput.getText().toString());
        renameOptions.setReplaceExternal(replaceExternalInput.getText().toString());

        // Each number is parsed on its own, so one bad value keeps only that field's previous
        // value.
        try{
            renameOptions.setAddAtPos(Integer.valueOf(addAtPosView.getText().toString()));
        }catch(Exception e){}
        try{
            renameOptions.setDeleteAtLength(Integer.valueOf(deleteAtLengthView.getText().toString()));
        }catch(Exception e){}
        try{
            renameOptions.setDeleteAtPos(Integer.valueOf(deleteAtPosView.getText().toString()));
        }catch(Exception e){}

        // Persisted here so that onCreate reloads these values next time.
        AccountPrefs prefs = new AccountPrefs(this);
        prefs.saveRenameOptions(renameOptions);
    }


}
