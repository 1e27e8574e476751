/*
 * Detail screen for one favor: its keywords appear as removable chips after an add button, and its
 * matched shared files appear in a list, or a hint replaces the list when there are none. The
 * favor id arrives through the "widget_id" extra written by launch. The favor is loaded from
 * FavorStore, or a new Favor with that id is used if none is stored. Keyword edits go straight to
 * the Favor, are refused while FavorConnectService runs, and set refreshPending, so leaving the
 * screen starts that service once. Flags from results with request code 1000 are ORed and passed
 * to the caller on back.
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
import com.umeng.socialize.UMShareAPI;

import java.util.List;

import unnamed.Favor;
import unnamed.FavorStore;
import unnamed.FileAdapter;
import unnamed.InputUtils;
import unnamed.ServiceUtils;
import unnamed.SharedFile;

/**
 * 特别关心详情
 */

public class FavorDetailActivity extends BaseActivity
{
    private RecyclerView recyclerView;
    private LinearLayout keywordContainer;
    private FileAdapter fileAdapter;
    private TextView hintView;

    private Favor favorItem;
    /**
     * Bitwise OR of the "flag" extras returned with request code 1000; any nonzero value makes
     * back return RESULT_OK.
     */
    private int resultFlags = 0;
    /**
     * Set by any keyword change; the file list is not rebuilt on edits, so a refresh run starts on
     * back instead.
     */
    private boolean refreshPending = false;

    /**
     * Callers, including the notification built in FavorConnectService, use this so the id key
     * matches what onCreate reads.
     */
    public static Intent launch(Context context, int favorId)
    {
        Intent intent = new Intent(context, FavorDetailActivity.class);
        intent.putExtra("widget_id", favorId);
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every result is forwarded to the share library first, whatever its request code.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                case 1000:
                    // Flags accumulate: an earlier 1 and a later 2 give 3.
                    if (data != null)
                        resultFlags |= data.getIntExtra("flag", 0);

                    break;
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // The service is started before the result decision, so the refresh runs on either back
        // path.
        if (refreshPending)
        {
            // 关键词有修改，返回时立即执行一次更新
            startService(FavorConnectService.createIntent(this));
        }

        if (resultFlags != 0)
        {
            setResult(RESULT_OK, new Intent().putExtra("flag", resultFlags));
            finish();
        }
        else
            super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context menu items go to the file adapter, which exists only once files were shown;
        // without it the item is not consumed.
        if (fileAdapter != null)
            return fileAdapter.onContextItemSelected(item);

        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_favor_detail);

        // -1 is the default when no id extra is present; the screen then only shows a toast and
        // sets up no views.
        int favorId = getIntent().getIntExtra("widget_id", -1);

        if (favorId == -1)
        {
            Toast.makeText(this, "参数异常", Toast.LENGTH_SHORT).show();
            return;
        }

        favorItem = new FavorStore(this).findFavor(favorId);

        // A favor missing from the store falls back to a new Favor with the requested id, so the
        // screen still opens.
        if (null == favorItem)
        {
            favorItem = new Favor(favorId);
        }

        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().a(true);
        if (toolbar.getNavigationIcon() != null)
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        initViews();
        // init true skips the refresh hint and the refreshPending flag on the first render.
        showKeywords(true);
        showFiles();
    }

    private void showKeywords(boolean init)
    {
        // Any later render follows a keyword change, so the hint announces that files update at
        // the next refresh.
        if (!init)
        {
            // 更新显示
            hintView.setVisibility(View.VISIBLE);
            hintView.setText("文件列表将于下次刷新时间更新");
            refreshPending = true;
        }

        List<String> buffer = favorItem.getKeywords();
        // The container is rebuilt from scratch each time: cleared, then the add button, then one
        // chip per keyword in the favor's order.
        keywordContainer.removeAllViews();

        // 添加按钮
        ImageView add = new ImageView(this);
        add.setPadding(10, 10, 10, 10);
        add.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        add.setImageResource(R.drawable.icon_add);
        add.setBackgroundResource(R.drawable.x21_btn_round_rect_blue);
        add.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Editing is refused while FavorConnectService runs, because that service saves
                // favors in the background.
                if (ServiceUtils.isRunning(FavorDetailActivity.this, FavorConnectService.class))
                {
                    Toast.makeText(FavorDetailActivity.this, "正在获取数据，请稍等..", Toast.LENGTH_LONG).show();
                }
                else
                {
                    final EditText input = new EditText(FavorDetailActivity.this);
                    new AlertDialog.Builder(FavorDetailActivity.this)
                            .a("添加关键词")
                            .b(input)
                            .a("确定", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    String keyword = input.getText().toString();
                                    // Empty input is ignored silently; a false return from
                                    // addKeyword means the keyword already exists.
                                    if (!TextUtils.isEmpty(keyword))
                                    {
                                        boolean success = favorItem.addKeyword(FavorDetailActivity.this, keyword);
                                        if (success)
                                            showKeywords(false);
                                        else
                                            Toast.makeText(FavorDetailActivity.this, "已存在", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            })
                            .b("取消", null)
                            .c();

                    // The keyboard is requested right after the dialog is built, so the user can
                    // type at once.
                    InputUtils.showKeyboard(FavorDetailActivity.this, input);
                }
            }
        });

        // -2 and -1 are the wrap-content and match-parent sizes, so the button wraps its width and
        // fills the container's height.
        keywordContainer.addView(add, -2, -1);

        if (buffer.size() != 0)
        {
            for (final String keyword : buffer)
                keywordContainer.addView(createKeywordView(keyword));
        }
    }

    /**
     * Called only from onCreate, so keyword changes do not rebuild this list. With no files, the
     * hint text depends on whether the favor has any keyword yet.
     */
    private void showFiles()
    {
        List<SharedFile> buffer = favorItem.getFiles();

        if (buffer.size() == 0)
        {
            recyclerView.setVisibility(View.GONE);
            hintView.setVisibility(View.VISIBLE);

            if (favorItem.getKeywords().size() == 0)
                hintView.setText("订阅中出现包含关键词的分享文件时，将收到提醒");
            else
                hintView.setText("未发现符合要求的分享文件");
        }
        else
        {
            recyclerView.setVisibility(View.VISIBLE);
            hintView.setVisibility(View.GONE);

            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            // Kept in fileAdapter so context menu selections can reach it; item clicks do nothing
            // here.
            recyclerView.setAdapter(fileAdapter = new FileAdapter(this, new FileAdapter.ItemListener()
            {
                @Override
                public void onItemClick(SharedFile file)
                {

                }
            }));

            fileAdapter.setFiles(buffer);
        }
    }

    private View createKeywordView(String keyword)
    {
        final String text = keyword;

        // Inflated with keywordContainer as parent for layout params but not attached;
        // showKeywords adds it.
        ViewGroup root = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.dynamic_favor_keyword_item, keywordContainer, false);
        TextView keywordText = (TextView) root.findViewById(R.id.dynamic_favor_detail_keyword_word);
        View keywordRemove = root.findViewById(R.id.dynamic_favor_detail_keyword_remove);

        // 关键词
        keywordText.setText(keyword);

        // 删除操作
        keywordRemove.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (ServiceUtils.isRunning(FavorDetailActivity.this, FavorConnectService.class))
                {
                    Toast.makeText(FavorDetailActivity.this, "正在获取数据，请稍等..", Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Like adding, removal waits until the service is not running; the chips are
                    // then rebuilt and a refresh marked pending.
                    favorItem.removeKeyword(FavorDetailActivity.this, text);
                    showKeywords(false);
                }
            }
        });

        return root;
    }

    private void initViews()
    {
        recyclerView = (RecyclerView) findViewById(R.id.dynamic_favor_detail_recycler_view);
        hintView = (TextView) findViewById(R.id.dynamic_favor_detail_hint);
        keywordContainer = (LinearLayout) findViewById(R.id.dynamic_favor_detail_keyword_container);
    }

    public void onClick(View view)
    {
        view.getId();
    }
}
