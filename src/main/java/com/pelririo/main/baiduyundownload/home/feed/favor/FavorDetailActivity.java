/*
 * Shows one widget's keywords and matched files, lets the user add and remove keywords, and passes
 * result flags back to its caller. The widget id arrives as an extra; onCreate loads the
 * WidgetInfo from DynamicWidgetCache, or creates an empty one, then binds the views and draws the
 * keyword chips and the file list. Keyword edits are refused while FavorConnectService runs. Each
 * accepted edit redraws the chips, shows a hint that files update later and marks the widget as
 * changed, so that pressing back starts the service. Flags returned by screens opened with request
 * code 1000 are combined and returned as the "flag" extra on back.
 */
package com.pelririo.main.baiduyundownload.home.feed.favor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.commen.KeyboardUtils;
import com.pelririo.main.baiduyundownload.commen.ServiceUtils;
import com.pelririo.main.baiduyundownload.feed.model.FeedItem;
import com.pelririo.main.baiduyundownload.feed.dynamic.DynamicAdapter;
import com.pelririo.main.baiduyundownload.home.feed.plugin.DynamicWidgetCache;
import com.pelririo.main.baiduyundownload.home.feed.plugin.FavorConnectService;
import com.pelririo.main.baiduyundownload.home.feed.plugin.WidgetInfo;
import com.umeng.socialize.UMShareAPI;

import java.util.List;

public class FavorDetailActivity extends BaseActivity {
    /**
     * Bitwise OR of the flag extras from child screens; 0 means there is nothing to report to the
     * caller.
     */
    private int resultFlags = 0;
    /**
     * Set by any keyword add or remove and read only in onBackPressed.
     */
    private boolean widgetChanged=false;

    /**
     * onCreate treats a missing extra as -1, so callers must pass a real id.
     */
    public static Intent launch(Context context, int id) {
        Intent intent=new Intent(context, FavorDetailActivity.class);
        intent.putExtra("widget_id",id);
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the share API first, whatever the request code.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        if(resultCode==RESULT_OK){
            switch (requestCode){
                case 1000:
                    if(data!=null){
                        // OR keeps the flags from earlier children; for example, 1 and then 2
                        // gives 3.
                        resultFlags|=data.getIntExtra("flag",0);
                    }
                    break;
            }
        }
    }

    public void onClick(View v) {
        switch (v.getId()){

        }
    }

    @Override
    public void onBackPressed() {

        if(widgetChanged){
            startService(FavorConnectService.createIntent(this));
        }
        // With flags set, RESULT_OK and the flags are returned before finishing. Otherwise the
        // default back handling runs and the caller gets no flags.
        if(resultFlags!=0){
            setResult(RESULT_OK,new Intent().putExtra("flag",resultFlags));
            finish();
        }else{
            super.onBackPressed();
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu choices go to the file adapter; when the file list was empty, no adapter
        // exists and false is returned.
        if(fileAdapter!=null){
            if(fileAdapter.handleMenuItem(item))
                return true;
        }
        return false;
    }
    private LinearLayout keywordContainer;
    private RecyclerView fileList;
    private TextView hintView;
    private DynamicAdapter fileAdapter;
    private WidgetInfo widget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_favor_detail);

        int id=getIntent().getIntExtra("widget_id",-1);
        // Without an id, only a toast is shown: no views are bound and no widget is loaded.
        if(id==-1) {
            Toast.makeText(this, "参数异常", Toast.LENGTH_SHORT).show();
            return;
        }else {
            DynamicWidgetCache cache=new DynamicWidgetCache(this);
            widget=cache.getWidgetInfo(id);
            if(widget==null){
                // An id the cache does not know gets a new WidgetInfo, so keywords can still be
                // added to it.
                widget=new WidgetInfo(id);
            }
        }

        Toolbar toolbar= findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Drawable upArrow = toolbar.getNavigationIcon();
        if (upArrow != null) {
            upArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }


        bindViews();

        // Passing true keeps the first draw from showing the update hint or marking the widget as
        // changed.
        refreshKeywords(true);

        refreshFileList();
    }

    private void refreshKeywords(boolean first) {
        if(!first){
            hintView.setVisibility(View.VISIBLE);
            hintView.setText("文件列表将于下次刷新时间更新");
            widgetChanged=true;
        }
        List<String> keywords=widget.getKeywords();
        // The chips are rebuilt from scratch on each call: the add button first, then one chip per
        // keyword in list order.
        keywordContainer.removeAllViews();



        ImageView add=new ImageView(this);
        add.setPadding(10,10,10,10);
        add.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        add.setImageResource(R.drawable.icon_add);
        add.setBackgroundResource(R.drawable.x21_btn_round_rect_blue);

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the service runs, only a toast appears and no dialog opens.
                if(ServiceUtils.isServiceRunning(FavorDetailActivity.this, FavorConnectService.class)){
                    Toast.makeText(FavorDetailActivity.this, "正在获取数据，请稍等..", Toast.LENGTH_LONG).show();
                }else {

                    final EditText editText = new EditText(FavorDetailActivity.this);
                    new android.support.v7.app.AlertDialog.Builder(FavorDetailActivity.this)
                            .setTitle("添加关键词")
                            .setView(editText)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final String strCode = editText.getText().toString();
                                    // Empty input is ignored and the dialog simply closes.
                                    if (TextUtils.isEmpty(strCode))
                                        return;

                                    // A false return is reported as an existing keyword, and then
                                    // nothing is redrawn.
                                    if (widget.addKeyword(FavorDetailActivity.this, strCode)) {
                                        refreshKeywords(false);
                                    } else {
                                        Toast.makeText(FavorDetailActivity.this, "已存在", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();

                    // The keyboard is opened right after the dialog is shown, so the user can type
                    // at once.
                    KeyboardUtils.showKeyboard(FavorDetailActivity.this, editText);

                }
            }
        });
        // The add button takes its natural width and the container's full height.
        keywordContainer.addView(add,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
        if(keywords.size()!=0){

            for(String keyword:keywords){
                View v=createKeywordView(keyword);
                keywordContainer.addView(v);
            }
        }

    }

    /**
     * Runs only from onCreate; keyword edits leave the file list as it is and show the hint set in
     * refreshKeywords instead.
     */
    private void refreshFileList() {
        List<FeedItem> files=widget.getDynamics();
        if(files.size()==0){

            fileList.setVisibility(View.GONE);
            hintView.setVisibility(View.VISIBLE);
            // The empty-list hint tells apart a widget with no keywords from keywords that matched
            // no files.
            hintView.setText(
                    widget.getKeywords().size()==0?"订阅中出现包含关键词的分享文件时，将收到提醒":"未发现符合要求的分享文件"
            );

        }else {
            fileList.setVisibility(View.VISIBLE);
            hintView.setVisibility(View.GONE);

            fileList.setLayoutManager(new LinearLayoutManager(this));
            fileList.setAdapter(fileAdapter=new DynamicAdapter(this, new DynamicAdapter.ItemClickListener() {
                @Override
                public void onItemClick(FeedItem item) {

                }
            }));
            // The adapter is kept in fileAdapter so that onContextItemSelected can reach it.
            fileAdapter.addItems(files);
        }

    }

    private View createKeywordView(final String keyword) {

        // The view is inflated with the container as parent for its layout params but not
        // attached; refreshKeywords adds it.
        ViewGroup group= (ViewGroup) LayoutInflater.from(this).inflate(R.layout.dynamic_favor_keyword_item,keywordContainer,false);
        TextView keywordView=((TextView) group.findViewById(R.id.dynamic_favor_detail_keyword_word));
        View remove=group.findViewById(R.id.dynamic_favor_detail_keyword_remove);

        keywordView.setText(keyword);
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(ServiceUtils.isServiceRunning(FavorDetailActivity.this, FavorConnectService.class)){
                    Toast.makeText(FavorDetailActivity.this, "正在获取数据，请稍等..", Toast.LENGTH_LONG).show();
                }else {
                    widget.removeKeyword(FavorDetailActivity.this, keyword);
                    refreshKeywords(false);
                }
            }
        });
        return group;
    }
    private void bindViews(){
        fileList= findViewById(R.id.dynamic_favor_detail_recycler_view);
        hintView=(TextView)findViewById(R.id.dynamic_favor_detail_hint);
        keywordContainer=(LinearLayout) findViewById(R.id.dynamic_favor_detail_keyword_container);
    }


}
