/*
 * Entry screen for the keyword widgets, reread from DynamicWidgetCache on each resume. With no
 * widgets it shows a hint with a link, with one widget it forwards to that widget's detail screen
 * and closes, and with several it lists them through FavorAdapter. Flags returned by children
 * opened with request code 1000 are combined with OR and handed to the caller on back, as in
 * FavorDetailActivity.
 */
package com.pelririo.main.baiduyundownload.home.feed.favor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.commen.LogUtil;
import com.pelririo.main.baiduyundownload.home.feed.plugin.DynamicWidgetCache;
import com.pelririo.main.baiduyundownload.home.feed.plugin.WidgetInfo;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;

import java.util.List;

public class FavorListActivity extends BaseActivity {
    private int resultFlags=0;

    public static Intent launch(Context context) {
        return new Intent(context,FavorListActivity.class);
    }

    @Override
    public void onBackPressed() {
        if(resultFlags!=0){
            setResult(RESULT_OK,new Intent().putExtra("flag",resultFlags));
            finish();
        }else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode==RESULT_OK){
            switch (requestCode){
                case 1000:
                    if(data!=null){
                        resultFlags|=data.getIntExtra("flag",0);
                    }
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_favor_list);
        Toolbar toolbar= findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Drawable upArrow = toolbar.getNavigationIcon();
        if (upArrow != null) {
            upArrow.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }

        bindViews();

    }

    @Override
    protected void onResume() {
        super.onResume();
        List<WidgetInfo> temp= new DynamicWidgetCache(this).getWidgetInfoList();
        // The view is rebuilt on the first resume, while widgets is still null, or when the widget
        // count has changed; a same-sized list with different contents keeps the old view.
        if(widgets==null||temp.size()!=widgets.size()){
            widgets=temp;
        }else {
            return;
        }


        int widget_count=widgets.size();
        LogUtil.logVerbose("FavorListActivity","widgetCount="+widget_count);

        if(widget_count==0){
            hintView.setVisibility(View.VISIBLE);
            String rawHint=getString(R.string.dynamic_widget_hint);
            // The device brand plus a fixed phrase is URL-encoded and formatted into the string
            // resource, which is then read as HTML.
            String hint=String.format(rawHint, LinkResolver.urlEncode(Build.BRAND+"添加桌面小部件"));
            Spanned html;
            // From API 24 the overload that takes flags is used; older versions only have the
            // single-argument form.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                html = Html.fromHtml(hint, Html.FROM_HTML_MODE_LEGACY);
            } else {
                html = Html.fromHtml(hint);
            }

            hintView.setText(html);
            // LinkMovementMethod is needed for the links in the hint to respond to taps.
            hintView.setMovementMethod(LinkMovementMethod.getInstance());
            listView.setVisibility(View.GONE);
        }else if(widget_count==1){
            // A single widget skips the list: its detail opens and this screen closes, so the
            // detail's result goes straight to this screen's caller.
            startActivity(FavorDetailActivity.launch(this, widgets.get(0).getWidgetId()).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
            finish();
        }else {
            hintView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            listView.setLayoutManager(new LinearLayoutManager(this));
            // The new adapter rereads and sorts the cache itself rather than using widgets.
            listView.setAdapter(adapter=new FavorAdapter(this));

        }

    }

    /**
     * Null until the first onResume; afterwards only its size is compared against the cache.
     */
    List<WidgetInfo> widgets =null;
    private RecyclerView listView;
    private TextView hintView;
    private FavorAdapter adapter;

    private void bindViews(){

        listView=(RecyclerView)findViewById(R.id.dynamic_favor_list_recycler_view);
        hintView=(TextView)findViewById(R.id.dynamic_favor_list_hint);
    }
}
