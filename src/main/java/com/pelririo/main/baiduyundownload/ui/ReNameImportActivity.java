/*
 * Lets the user type one new file name per line for the selected files. On submit, CRLF becomes LF
 * and each forbidden character found adds a line to a notice. If any was found, a dialog asks for
 * consent before submitRename replaces them. submitRename splits the text into lines and opens the
 * exec screen with a NameListFilter under code 44; a success there is passed up and this screen
 * closes.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.commen.StringUtils;
import com.pelririo.main.baiduyundownload.rename.ReNameExecActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/**
 * 此 Activity 提供页面来让用户手动多行输入文件名
 * 根据文本框内容自动寻找非法字符并做转义或替换
 */
public class ReNameImportActivity extends BaseActivity {

    private EditText importEdit;
    private JSONArray files;

    /**
     * Parallel arrays: symbols[i] is replaced by replacements[i], and an empty replacement removes
     * the character. Both are indexed by the same i, so their lengths and order must match.
     */
    private final static String[] symbols = new String[]{"<",">","/","\\","|",":","\"","*","?"};
    private final static String[] replacements = new String[]{"《","》","","","","：","“","","？"};

    public static Intent launch(Context context, JSONArray files){
        Intent intent  = new Intent(context,ReNameImportActivity.class);
        intent.putExtra("files",files.toString());
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the exec screen's success (code 44) is passed up to the caller.
        if(resultCode == RESULT_OK){
            switch (requestCode){
                case 44:
                    setResult(RESULT_OK,data);
                    this.finish();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rename_import);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if(toolbar.getNavigationIcon() != null){
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }

        try{
            files = new JSONArray(getIntent().getStringExtra("files"));
        }catch (Exception e){
            Toast.makeText(this,"未传入待操作文件",Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        initViews();
        updateHint();
    }

    private void updateHint() {
        // For 3 files, the hint asks for 3 lines and names 3 files.
        importEdit.setHint("请输入或粘贴入" + files.length() + "行文件名，您选中的这"+files.length() + "个文件将被重命名为这些文件名");
    }

    private void initViews() {
        importEdit = (EditText) findViewById(R.id.rename_import_edt);

    }

    public void onClick(View view){
        switch (view.getId()){
            case R.id.rename_import_submit:
                String text = importEdit.getText().toString();
                if(TextUtils.isEmpty(text)){
                    Toast.makeText(this,"请输入新文件名",Toast.LENGTH_SHORT).show();
                    return;
                }
                // Normalized so that split("\n") and the line counting do not leave "\r" at the
                // ends of names.
                text = text.replace("\r\n","\n");

                StringBuilder msg = new StringBuilder();
                for(int i=0;i<symbols.length;i++){
                    appendConflictInfo(text,symbols[i],replacements[i],msg);
                }
                // An empty message means no forbidden character was found, so the rename is
                // submitted directly.
                if(TextUtils.isEmpty(msg.toString())){
                    submitRename(text);
                }else{ // 含有非法字符 需要给用户弹出提示
                    final String content = text;
                    // The negative button has no listener, so it only closes the dialog and keeps
                    // the text for editing.
                    new AlertDialog.Builder(this).setTitle("提示")
                            .setMessage("文件名不能使用一些特殊字符，以下字符将被自动替换或移除：\r\n"+msg.toString())
                            .setPositiveButton("同意",new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    submitRename(content);
                                }
                            })
                            .setNegativeButton("重新编辑",null).show();
                }
                break;
        }
    }

    /**
     * 对非法字符做转义或替换 然后提交给 NameListFilter
     */
    private void submitRename(String content){
        // Replacements are applied in array order on the whole text.
        for(int i=0;i<symbols.length;i++){
            content = content.replace(symbols[i],replacements[i]);
        }

        // 将更替后的文件名列表传递给 NameListFilter
        List<String> targetNames = new ArrayList<>();
        // String.split drops trailing empty strings, so trailing newlines add no names. Blank
        // lines in between become empty names. The line count is not checked against files here.
        Collections.addAll(targetNames,content.split("\n"));

        startActivityForResult(ReNameExecActivity.launch(this,files,new NameListFilter(files, targetNames)),44);
    }

    private static void appendConflictInfo(String text, String symbol, String replacement, StringBuilder msg) {
        if(text.contains(symbol)){
            // Only the first occurrence is reported. The line number is the count of newlines
            // before it plus 1. For "a\nb:c", ':' sits at index 4, and "a\nb" holds one newline,
            // so the line is 2.
            String pre = text.substring(0,text.indexOf(symbol));
            int lineIndex = StringUtils.countMatches(pre,"\n")+1;
            msg.append(symbol).append(" 将被");
            if(TextUtils.isEmpty(replacement)){
                msg.append("自动移除");
            }else{
                msg.append("替换为").append(replacement);
            }
            msg.append("(第").append(lineIndex).append("行)\r\n");
        }
    }

}
