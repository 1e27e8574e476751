/*
 * Shows a QR code for one of two donation channels, chosen by the boolean "wechat" extra and
 * loaded from the matching URL in the cached donation config. When loading succeeds, the image is
 * saved to the gallery and then displayed. A missing config, an empty URL or a failed load each
 * send the user to the web donate page and close this screen. The launch button then tries to open
 * the matching app by its package name.
 */
package com.pelririo.main.baiduyundownload.setting.donate;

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
import com.pelririo.main.baiduyundownload.appdownload.AppUpdateCache;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.commen.CommonWebViewActivity;
import com.pelririo.main.baiduyundownload.commen.PackageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class DonateQQWechatActivity extends BaseActivity {

	/**
	 * onCreate reads the flag back; false, also the default when the extra is absent, selects the
	 * qq URL.
	 */
	public static Intent launch(Context context, boolean wechat) {
		Intent intent = new Intent(context, DonateQQWechatActivity.class);
		intent.putExtra("wechat", wechat);
		return intent;
	}
	boolean isWechat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_donate_qq_wechat);
		initViews();

		isWechat = getIntent().getBooleanExtra("wechat", false);
		// The button label is formatted from a string resource with the channel name filled in.
		launchButton.setText(getResources().getString(R.string.donate_qq_wechat_hint, isWechat ? "微信" : "QQ"));
		AppUpdateCache appUpdateCache = new AppUpdateCache(this);
		DonateConfig donateConfig = appUpdateCache.getDonateInfo();
		if (donateConfig != null) {
			// Each branch returns as soon as loading starts, so reaching the code after this block
			// means there was no usable URL.
			if (isWechat) {
				if (! TextUtils.isEmpty(donateConfig.getWechat())) {
					loadQrCode(donateConfig.getWechat());
					return;
				}
			} else {
				if (!TextUtils.isEmpty(donateConfig.getQq())) {
					loadQrCode(donateConfig.getQq());
					return;
				}
			}
		}
		// Reached when the config is null or the chosen URL is empty.
		Toast.makeText(this, "参数异常", Toast.LENGTH_SHORT).show();
		startActivity(DonateActivity.launchWeb(this));
		finish();
	}

	/**
	 * Disk caching is on, and memory caching is left at the library default.
	 */
	private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
			.cacheOnDisk(true)
			.displayer(new SimpleBitmapDisplayer())
			.build();

	private void loadQrCode(String url) {
		// Loads the bitmap without a target view, with a 200 by 200 target size; onLoadingComplete
		// then places the result into qrCodeImage by hand.
		ImageLoader.getInstance().loadImage(url, new ImageSize(200, 200), displayOptions, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				startActivity(DonateActivity.launchWeb(DonateQQWechatActivity.this));
				finish();
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// The image is saved to the gallery before it is shown, so the toast that follows
				// reports the save.
				CommonWebViewActivity.saveImageToGallery(DonateQQWechatActivity.this, loadedImage);
				qrCodeImage.setImageBitmap(loadedImage);
				Toast.makeText(DonateQQWechatActivity.this, "已保存二维码至相册", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
	}

	ImageView qrCodeImage;
	TextView launchButton;

	private void initViews() {
		qrCodeImage = findViewById(R.id.donate_qq_wechat_qrcode);
		launchButton = findViewById(R.id.donate_qq_wechat_launch);
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.donate_qq_wechat_root:
				onBackPressed();
				break;
			case R.id.donate_qq_wechat_launch:
				// launchApp's result decides the toast: a hint about scanning from the album when
				// the app opened, otherwise a not-installed message naming the channel.
				boolean available = PackageUtils.launchApp(this, isWechat ? "com.tencent.mm" : "com.tencent.mobileqq");
				Toast.makeText(this, available ? "打开扫一扫从相册选择二维码" : "未安装" + (isWechat ? "微信" : "QQ"), Toast.LENGTH_LONG
				).show();
				break;
		}
	}
}
