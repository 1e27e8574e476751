/*
 * Shows a donation QR code for one of two messaging apps, chosen by the boolean extra that
 * launch() puts into its Intent. onCreate reads the flag, loads the donate config and passes the
 * matching QR image URL to loadQrCode. A missing config or an empty URL sends the user to the web
 * donate page and closes this screen, and so does a later image load failure. A loaded image is
 * saved to the gallery before it is shown, so the launch view can open the app and the user can
 * pick the code from the album.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;

import unnamed.AppInstallUtils;
import unnamed.DisplayOptions;
import unnamed.DonateConfig;
import unnamed.DonateConfigLoader;
import unnamed.ImageDisplayer;
import unnamed.ImageLoadFailReason;
import unnamed.ImageLoadListener;
import unnamed.StorageUtils;
import unnamed.lr;
import unnamed.mb;

/**
 * 捐助QQ和微信的界面
 */
public class DonateQQWechatActivity extends BaseActivity {
    ImageView qrcodeView;
    TextView hintView;
    boolean isWechat;
    private DisplayOptions displayOptions = new DisplayOptions.DisplayOptionsBuilder()
            .b(true).a(new ImageDisplayer()).a();

    public static Intent launch(Context context, boolean isWechat) {
        Intent intent = new Intent(context, DonateQQWechatActivity.class);
        intent.putExtra("wechat", isWechat);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate_qq_wechat);
        bindViews();
        // Defaults to false, so an Intent without the extra shows the non-wechat variant.
        isWechat = getIntent().getBooleanExtra("wechat", false);
        hintView.setText(getResources().getString(R.string.donate_qq_wechat_hint,
                isWechat ? "微信" : "QQ"));

        DonateConfig config = new DonateConfigLoader(this).load();
        // Set only when a non-empty URL was passed to loadQrCode; if neither branch sets it, the
        // fallback below runs and closes the screen.
        boolean success = false;
        if (config != null) {
            if (isWechat) {
                if (!TextUtils.isEmpty(config.getWechatQrcode())) {
                    loadQrCode(config.getWechatQrcode());
                    success = true;
                }
            } else {
                if (!TextUtils.isEmpty(config.getQqQrcode())) {
                    success = true;
                    loadQrCode(config.getQqQrcode());
                }
            }
        }
        // Covers a null config and an empty URL alike, so the user is redirected to the web donate
        // page instead of staying on an empty screen.
        if (!success) {
            Toast.makeText(this, "参数异常", Toast.LENGTH_SHORT).show();
            startActivity(DonateActivity.launchWeb(this));
            finish();
        }
    }

    private void loadQrCode(String url) {
        // The load is asynchronous and onCreate returns before any callback fires, so an image
        // failure redirects later, on a separate path from the one in onCreate.
        lr.a().a(url, new mb(200, 200), displayOptions, new ImageLoadListener() {
            @Override
            public void a(String s, View view) {
            }

            @Override
            public void a(String s, View view, ImageLoadFailReason reason) {
                // The callback that receives a fail reason takes the same web fallback as onCreate
                // and closes this screen.
                startActivity(DonateActivity.launchWeb(DonateQQWechatActivity.this));
                finish();
            }

            @Override
            public void a(String s, View view, Bitmap bitmap) {
                // The bitmap is saved before the view is updated, and the toast reports the save.
                StorageUtils.saveToGallery(DonateQQWechatActivity.this, bitmap);
                qrcodeView.setImageBitmap(bitmap);
                Toast.makeText(DonateQQWechatActivity.this,
                        "已保存二维码至相册", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void b(String s, View view) {
            }
        });
    }

    private void bindViews() {
        qrcodeView = (ImageView) findViewById(R.id.donate_qq_wechat_qrcode);
        // The hint text view uses the id handled by the launch case in onClick, so tapping the
        // hint opens the app.
        hintView = (TextView) findViewById(R.id.donate_qq_wechat_launch);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.donate_qq_wechat_launch:
                // launchApp's result picks the message: true means the app was started and the
                // user is told to scan the saved code from the album; false means it is not
                // installed.
                if (AppInstallUtils.launchApp(this,
                        isWechat ? "com.tencent.mm" : "com.tencent.mobileqq")) {
                    Toast.makeText(this,
                            "打开扫一扫从相册选择二维码", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this,
                            "未安装" + (isWechat ? "微信" : "QQ"), Toast.LENGTH_LONG).show();
                }
                break;
            // Taps on the root layout act as back.
            case R.id.donate_qq_wechat_root:
                onBackPressed();
                break;
        }
    }
}
