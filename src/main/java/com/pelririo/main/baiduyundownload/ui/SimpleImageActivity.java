/*
 * Shows one cloud image full screen in a zoomable view. launch stores the CloudFile as a string
 * extra; onCreate parses it back as JSON, sets the toolbar title to the file's display name and
 * asks LinkResolver.loadThumbnail for a bitmap. The progress view stays until the bitmap arrives,
 * and a load error closes the screen with a toast.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.commen.ScreenUtils;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.pelririo.main.baiduyundownload.picture.ZoomImageView;

import org.json.JSONObject;

public class SimpleImageActivity extends BaseActivity {

    /**
     * Set only after the extra parses; onCreate returns early otherwise, so later code never sees
     * it null.
     */
    CloudFile fileInfo;

    private ZoomImageView imageView;
    private View progressView;

    public static Intent launch(Context context, CloudFile fileInfo) {
        Intent intent = new Intent(context, SimpleImageActivity.class);
        intent.putExtra("file", fileInfo.toString());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_image);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //after setSupportActionBar
        if (toolbar.getNavigationIcon() != null)
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        initViews();
        Intent intent = getIntent();
        String fileStr = intent.getStringExtra("file");
        try {
            // A missing extra or malformed JSON throws here, and the screen closes before anything
            // reads fileInfo.
            fileInfo = new CloudFile(new JSONObject(fileStr));
        } catch (Exception e) {
            finish();
            return;
        }
        getSupportActionBar().setTitle(fileInfo.getDisplayName());
        DisplayMetrics displayMetrics = ScreenUtils.getDisplayMetrics(this);
        // load at twice the screen size so the image stays sharp when zoomed
        LinkResolver.loadThumbnail(this, fileInfo.getPath(), displayMetrics.widthPixels * 2, displayMetrics.heightPixels * 2,
                new LinkResolver.ResultCallback<Bitmap>() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        // The progress view is hidden only on success; on error the activity
                        // closes instead.
                        imageView.setImageBitmap(bitmap);
                        progressView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(String msg) {
                        Toast.makeText(SimpleImageActivity.this, msg, Toast.LENGTH_SHORT).show();
                        SimpleImageActivity.this.finish();
                    }
                });
    }

    private void initViews() {
        imageView = (ZoomImageView) findViewById(R.id.simple_image_iv);
        progressView = findViewById(R.id.simple_image_progress);
    }
}
