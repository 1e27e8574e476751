/*
 * Shows every picture in the folder of a given cloud file as a full-screen pager. onCreate parses
 * the file from the launching intent, derives its parent folder, and binds the views and their
 * listeners. loadPictures then requests the folder listing one page at a time and hands each page
 * to the adapter. When an empty page ends the listing, the adapter is attached and the pager jumps
 * to the starting file. After that, page changes, the two seek bars, navigation callbacks from the
 * zoom view and the download button drive the toolbar, the progress label and the detail screen.
 */
package com.pelririo.main.baiduyundownload.picture;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.commen.StringUtils;
import com.pelririo.main.baiduyundownload.commen.ViewAnimations;
import com.pelririo.main.baiduyundownload.home.FileDetailActivity;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片浏览界面
 */
public class PicViewerActivity extends BaseActivity implements ZoomImageView.OnPageNavListener {

    /**
     * 页面主要部分，图片浏览器
     */
    private ViewPager viewPager;

    /**
     * 图片浏览适配器
     */
    private PicPagerAdapter adapter;


    /**
     * 当前请求的页码
     */
    private int pageNo = 1;
    /**
     * 当前浏览图片文件所在路径
     */
    String dirPath;

    /**
     * 标题栏与进度条
     */
    Toolbar toolbar;
    private AppCompatSeekBar seekBar;
    private AppCompatSeekBar lightSeekBar;
    private View bottomContainer;
    private View darkThemeView;
    private TextView progressLabel;
    private TextView downloadButton;

    /**
     * 当前文件
     */
    CloudFile file;

    /**
     * 创建启动intent
     *
     * @return 启动intent
     */
    public static Intent launch(Context context, CloudFile file) {
        Intent intent = new Intent(context, PicViewerActivity.class);
        // The file travels as its string form, which onCreate parses back with JSONObject.
        intent.putExtra("file",file.toString());
        return intent;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_pic_viewer);
        toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }

        // 获取当前文件
        try {
            // An unparsable extra ends the activity before any view is bound, so nothing below
            // runs without a file.
            file = new CloudFile(new JSONObject(getIntent().getStringExtra("file")));

        } catch (JSONException e) {
            Toast.makeText(this, "程序异常", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        dirPath = StringUtils.getParentPath(file.getPath());
        // When no parent path can be derived, the root "/" is listed instead.
        if (dirPath == null) {
            dirPath = "/";
        }

        // 初始化
        initViews();

        // 初始化图片浏览适配器
        adapter = new PicPagerAdapter(getSupportFragmentManager());
        // initViews must have run before this point, because the listeners below are set on the
        // views it looks up.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the label, the seek bar and the title in step with the page the user lands
                // on.
                refreshPageInfo();
                System.gc();
            }
        });

        // 初始化快速跳页
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The jump happens only when the thumb is released, and it is not animated. The
                // value is clamped to the last item: with 12 pictures, a progress of 15 opens item
                // 11.
                viewPager.setCurrentItem(seekBar.getProgress() < adapter.getCount()
                        ? seekBar.getProgress() : adapter.getCount() - 1, false);
            }
        });

        // 设置亮度条
        lightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 不透明度最高为200
                int opacity = (255 - progress) > 200 ? 200 : (255 - progress);
                // Progress maps inversely to the overlay's alpha: 0 gives 255, capped to 200; 100
                // gives 155; 255 gives a fully transparent overlay.
                darkThemeView.setBackgroundColor(Color.argb(opacity, 0, 0, 0));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // 读取图片列表
        loadPictures();
    }

    /**
     * 初始化变量
     */
    private void
    initViews() {
        darkThemeView = findViewById(R.id.pic_viewer_dark_theme);
        lightSeekBar = findViewById(R.id.pic_viewer_seekbar_light);
        progressLabel = findViewById(R.id.pic_viewer_progress_label);
        viewPager = findViewById(R.id.pic_viewer_pager);
        seekBar = findViewById(R.id.pic_viewer_seekbar);
        bottomContainer = findViewById(R.id.pic_bottom_container);
        downloadButton = findViewById(R.id.pic_viewer_download);
    }

    /**
     * 逐页请求当前目录的全部图片文件，直到返回空页为止
     */
    private void
    loadPictures() {

        // 获取文件结果回调
        LinkResolver.FileListCallback callback = new LinkResolver.FileListCallback() {
            @Override
            public void onFilePage(long timeStamp, List<CloudFile> files) {
                // pageNo is advanced before recursing, so each request asks for the page after the
                // one just added; files of other categories are dropped by addFiles.
                if (files.size() != 0) {
                    adapter.addFiles(files);
                    pageNo++;
                    loadPictures();
                } else {
                    refreshPageInfo();
                    // The adapter is attached only after all pages are in, so the pager never sees
                    // the list grow. The starting position comes from matching the file's path and
                    // falls back to the first picture.
                    viewPager.setAdapter(adapter);
                    viewPager.setCurrentItem(adapter.findPosition(file), false);
                }
            }

            @Override
            public void onFailure(boolean shouldLogin, String errorInfo) {
                // Any listing failure leaves the viewer: the error is shown and the detail screen
                // for the starting file opens in its place.
                Toast.makeText(PicViewerActivity.this, errorInfo, Toast.LENGTH_SHORT).show();
                startActivityForResult(FileDetailActivity.launch(PicViewerActivity.this,
                        file, true), 1);
                finish();
            }
        };

        // 请求文件
        LinkResolver
                .loadDirectoryPage(this, pageNo, dirPath, "name", false, false,
                callback);
    }

    /**
     * 刷新页面信息，包括进度和当前item标题
     */
    private void
    refreshPageInfo() {
        // Positions are shown one-based: item 0 of 12 pictures reads "1/12页". The seek bar runs
        // from 0 to 11, so its value equals the item index.
        int pageNumber = viewPager.getCurrentItem() + 1;
        int pageCount = adapter.getCount();
        progressLabel.setText(pageNumber + "/" + pageCount + "页");
        seekBar.setProgress(viewPager.getCurrentItem());
        seekBar.setMax(pageCount - 1);
        toolbar.setTitle(adapter.getPageTitle(viewPager.getCurrentItem()));
    }

    /**
     * 淡出工具栏
     *
     * @return 当前工具栏是否可见，进而判断是否“可隐藏”
     */
    private boolean
    hideBars() {
        // Returns true only when the bars were visible and this call hid them; next, previous and
        // center use this so that a tap while the bars are shown only hides them.
        if (toolbar.getVisibility() == View.VISIBLE) {

            // 淡出动画
            toolbar.setAnimation(ViewAnimations.hideToTop());
            bottomContainer.setAnimation(ViewAnimations.hideToBottom());
            toolbar.setVisibility(View.INVISIBLE);
            bottomContainer.setVisibility(View.INVISIBLE);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 渐显工具栏
     */
    private void
    showBars() {
        if (toolbar.getVisibility() != View.VISIBLE) {

            // 渐显动画
            toolbar.setAnimation(ViewAnimations.showFromTop());
            bottomContainer.setAnimation(ViewAnimations.showFromBottom());
            toolbar.setVisibility(View.VISIBLE);
            bottomContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 根据id执行操作
     *
     * @param view 产生事件的View
     */
    public void
    onClick(View view) {
        switch (view.getId()) {
            case R.id.pic_viewer_download:
                // 当前项为空时使用初始文件
                CloudFile cur = adapter.getFileAt(viewPager.getCurrentItem());
                // Request code 1 is the one onActivityResult answers by closing this viewer.
                startActivityForResult(FileDetailActivity.launch(this, cur==null? file : cur, true), 1);
                break;
            default:
                break;
        }
    }

    @Override
    protected void
    onActivityResult(int requestCode, int resultCode,  Intent data) {
        if(resultCode == RESULT_OK){
            switch (requestCode){
                case 1:
                    // A successful detail screen closes the viewer too, passing RESULT_OK on to
                    // the activity that started it.
                    setResult(RESULT_OK);
                    finish();
                    break;
                default:
                    break;
            }
        }
     }

    /**
     * 工具栏按钮功能
     *
     * @param item 当前工具栏按钮
     * @return 操作是否完毕，结束方法执行
     */
    @Override
    public boolean
    onOptionsItemSelected( MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow enabled in onCreate closes the viewer; every item is reported as
                // handled.
                finish();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void
    next() {
        // With the bars shown, this tap only hides them; otherwise it moves one page forward with
        // animation, or shows a toast on the last page.
        if (!hideBars()) {
            int cur = viewPager.getCurrentItem();
            if (cur < adapter.getCount() - 1) {
                viewPager.setCurrentItem(cur + 1, true);
            } else {
                Toast.makeText(this, "到底了呢", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void
    previous() {
        // Mirrors next: it hides the bars first, and otherwise steps back one page or shows a
        // toast on the first page.
        if (!hideBars()) {
            int cur = viewPager.getCurrentItem();
            if (cur > 0) {
                viewPager.setCurrentItem(cur - 1, true);
            } else {
                Toast.makeText(this, "到第一页了呢", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void
    center() {
        // Together with hideBars this toggles the bars: shown bars are hidden and hidden bars are
        // shown.
        if (!hideBars()) {
            showBars();
        }
    }
}
