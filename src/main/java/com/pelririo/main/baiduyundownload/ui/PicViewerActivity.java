/*
 * Full-screen image viewer that pages through the listing of the parent directory of the file
 * passed in the intent. loadPics requests that listing page by page, appends each non-empty page
 * to the pager adapter, and only when an empty page comes back attaches the adapter and jumps to
 * the starting file. One seek bar jumps to a page, a second dims the images with a translucent
 * black overlay, and ZoomImageView taps call next, previous or center, each of which first hides
 * the controls if they are showing. A RESULT_OK from the detail screen (request code 1) closes
 * this viewer with RESULT_OK as well.
 */
package com.pelririo.main.baiduyundownload.ui;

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
import com.pelririo.main.baiduyundownload.widget.ZoomImageView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AnimationFactory;
import unnamed.FileApi;
import unnamed.FileItem;
import unnamed.FileListCallback;
import unnamed.PicPagerAdapter;
import unnamed.UrlUtils;

public class PicViewerActivity extends BaseActivity implements ZoomImageView.PageNavigationListener {
    /**
     * The starting file, rebuilt from the JSON text in the "file" extra.
     */
    FileItem file;
    /**
     * Parent path of the starting file, or "/" when it has none.
     */
    String directory;
    Toolbar toolbar;
    private ViewPager viewPager;
    private PicPagerAdapter pagerAdapter;
    private AppCompatSeekBar seekBar,lightSeekBar;
    private TextView downloadButton,progressLabel;
    private View bottomContainer,darkThemeView;
    /**
     * 1-based number of the next listing page to request; it goes up by one after each non-empty
     * page.
     */
    private int page=1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the detail screen; success there is passed up and this viewer closes.
        if(resultCode==RESULT_OK)
            switch (requestCode){
                case 1:
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
    }

    public static Intent launch(Context context,FileItem file){
        Intent intent=new Intent(context,PicViewerActivity.class);
        // The file travels as its toString text and is parsed back with JSONObject in onCreate, so
        // that text has to be valid JSON.
        intent.putExtra("file",file.toString());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_pic_viewer);
        toolbar=(Toolbar)findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().a(true);
        if(toolbar.getNavigationIcon()!=null)
            toolbar.getNavigationIcon().setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
        try {
            file=new FileItem(new JSONObject(getIntent().getStringExtra("file")));
        } catch (JSONException e) {
            Toast.makeText(this,"程序异常",Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        directory= UrlUtils.getParentPath(file.getPath());
        if(directory==null)directory="/";
        initViews();
        pagerAdapter=new PicPagerAdapter(getSupportFragmentManager());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateProgress();
                System.gc();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Clamps the bar to the last index and jumps without animation: with 10 pages,
                // progress 12 goes to item 9.
                viewPager.setCurrentItem(seekBar.getProgress()<pagerAdapter.getCount()?seekBar.getProgress():pagerAdapter.getCount()-1,false);
            }
        });
        lightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Lower brightness gives a darker overlay: progress 0 gives alpha 255, capped at
                // 200, and progress 100 gives 155.
                int value=255-progress;
                if(value>200)value=200;
                darkThemeView.setBackgroundColor(Color.argb(value,0,0,0));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        loadPics();
    }

    private void initViews() {
        darkThemeView=findViewById(R.id.pic_viewer_dark_theme);
        lightSeekBar=(AppCompatSeekBar)findViewById(R.id.pic_viewer_seekbar_light);
        progressLabel=(TextView)findViewById(R.id.pic_viewer_progress_label);
        viewPager=(ViewPager)findViewById(R.id.pic_viewer_pager);
        seekBar=(AppCompatSeekBar)findViewById(R.id.pic_viewer_seekbar);
        bottomContainer=findViewById(R.id.pic_bottom_container);
        downloadButton=(TextView)findViewById(R.id.pic_viewer_download);
    }

    // fetches page after page until an empty one comes back, then shows the pager
    private void loadPics(){
        FileApi.listFiles(this, false, page,directory, "name", false, false, new FileListCallback(PicViewerActivity.this) {
            @Override
            public void onError(boolean doCache, String errorMsg) {
                Toast.makeText(PicViewerActivity.this,errorMsg,Toast.LENGTH_SHORT).show();
                // On a listing error the detail screen opens for the starting file instead.
                startActivityForResult(FileDetailActivity.launch(PicViewerActivity.this,file,true),1);
                finish();
            }

            @Override
            public void onSuccess(long total, List<FileItem> data) {
                // Each non-empty page triggers the next request, so requests run one after another
                // and nothing is shown until the empty page ends the chain.
                if(data.size()!=0){
                    pagerAdapter.addFiles(data);
                    page++;
                    loadPics();
                }else{
                    updateProgress();
                    viewPager.setAdapter(pagerAdapter);
                    // Starts on the position of the launch file among the loaded files.
                    viewPager.setCurrentItem(pagerAdapter.indexOf(file),false);
                }
            }

            @Override
            public void onFinish() {

            }
        });
    }

    private void updateProgress(){
        // The label is 1-based: item 0 of 12 shows as 1/12 plus a suffix.
        progressLabel.setText((viewPager.getCurrentItem()+1)+"/"+pagerAdapter.getCount()+"页");
        seekBar.setProgress(viewPager.getCurrentItem());
        // The max is count minus one, so progress equals the pager index and the seek-bar jump can
        // use it directly.
        seekBar.setMax(pagerAdapter.getCount()-1);
        toolbar.setTitle(pagerAdapter.getPageTitle(viewPager.getCurrentItem()));
    }

    /**
     * Returns true only when it actually hid the controls, so a tap that hides them does nothing
     * else.
     */
    private boolean hideControls(){
        if(toolbar.getVisibility()==View.VISIBLE){
            toolbar.setAnimation(AnimationFactory.hideTop());
            bottomContainer.setAnimation(AnimationFactory.hideBottom());
            toolbar.setVisibility(View.INVISIBLE);
            bottomContainer.setVisibility(View.INVISIBLE);
            return true;
        }
        return false;
    }

    private void showControls(){
        if(toolbar.getVisibility()!=View.VISIBLE){
            toolbar.setAnimation(AnimationFactory.showTop());
            bottomContainer.setAnimation(AnimationFactory.showBottom());
            toolbar.setVisibility(View.VISIBLE);
            bottomContainer.setVisibility(View.VISIBLE);
        }
    }

    public void onClick(View view){
        switch (view.getId()){
            case R.id.pic_viewer_download:{
                // Falls back to the starting file when the adapter gives no file for the current
                // position.
                FileItem currentFile=pagerAdapter.getFile(viewPager.getCurrentItem());
                startActivityForResult(FileDetailActivity.launch(PicViewerActivity.this,
                        currentFile==null?file:currentFile,true),1);
            }break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:finish();break;
        }
        return true;
    }

    @Override
    public void next() {
        // While the controls show, the first tap only hides them; the page turns on a later tap.
        if(!hideControls()){
            int current=viewPager.getCurrentItem();
            // On the last page a toast appears instead of moving.
            if(current<pagerAdapter.getCount()-1)
                viewPager.setCurrentItem(current+1,true);
            else
                Toast.makeText(this,"到底了呢",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void previous() {
        if(!hideControls()){
            int current=viewPager.getCurrentItem();
            // On the first page a toast appears instead of moving.
            if(current>0)
                viewPager.setCurrentItem(current-1,true);
            else
                Toast.makeText(this,"到第一页了呢",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void center() {
        // Works as a toggle: it hides the controls when they are visible and shows them otherwise.
        if(!hideControls())
            showControls();
    }
}
