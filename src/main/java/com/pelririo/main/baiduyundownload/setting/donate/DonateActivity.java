/*
 * Shows a donation screen where the user picks one of three payment ways and sees an image chosen
 * at random from the cached donation config. On commit, it logs an analytics event and hands off
 * to a payment app or to DonateQQWechatActivity. The static launch builders choose between this
 * screen and a web page. onCreate checks the cached config for null again and falls back to the
 * web page when it is missing. selectedWay is shared state: the chooser dialog writes it, and
 * updatePayWay and the commit branch read it.
 */
package com.pelririo.main.baiduyundownload.setting.donate;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.appdownload.AppUpdateCache;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.commen.CommonWebViewActivity;
import com.pelririo.main.baiduyundownload.commen.PackageUtils;
import com.pelririo.main.baiduyundownload.splash.SplashActivity;

import java.util.HashMap;

public class DonateActivity extends BaseActivity {
	/**
	 * Indexed in parallel with payWayIcons by selectedWay, so both arrays must keep the same
	 * length and order, and indexes 0, 1 and 2 must match the cases of the commit switch in
	 * onClick.
	 */
	private static final String[] payWayNames = {"支付宝", "微信", "QQ"};
	private static final int[] payWayIcons = {
			R.drawable.ic_alipay,
			R.drawable.ic_wechat,
			R.drawable.ic_qq
	};

	/**
	 * Returns the intent for this screen only when the cache holds a config and the screen flag is
	 * on; otherwise it returns the web page intent.
	 */
	public static Intent launch(Context context) {
		AppUpdateCache appUpdateCache = new AppUpdateCache(context);
		if (appUpdateCache.getDonateInfo() != null && appUpdateCache.isDonateScreenEnabled()) {
			return new Intent(context, DonateActivity.class);
		} else {
			return launchWeb(context);
		}
	}

	public static Intent launchWeb(Context context) {
		// The current time in milliseconds is appended as a query value, so each URL built here
		// differs from the last.
		return CommonWebViewActivity.getLaunch(context, "捐赠", "http://203.0.113.10/html/donate_175.html?t=" + System.currentTimeMillis());
	}

	private View payWayContainer;
	private ImageView payWayAvatar;
	private TextView payWayName;
	private int selectedWay = 0;
	private ImageView donateImage;
	DonateConfig donateConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_donate);
		Toolbar toolbar = findViewById(R.id.toolBar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The toolbar may have no navigation icon, so the white tint is applied only when one is
		// present.
		if (toolbar.getNavigationIcon() != null) {
			toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		}
		initViews();

		donateConfig = new AppUpdateCache(this).getDonateInfo();
		// With no cached config, the screen redirects to the web page and closes itself, leaving
		// the image unset.
		if (donateConfig == null) {
			startActivity(launchWeb(this));
			finish();
		} else {
			donateConfig.showImage(donateImage);
		}
	}

	private void initViews() {
		payWayContainer = findViewById(R.id.donate_pay_way_container);
		payWayAvatar = findViewById(R.id.donate_pay_way_avatar);
		payWayName = findViewById(R.id.donate_pay_way_name);
		donateImage = findViewById(R.id.donate_img);
	}


	private void updatePayWay() {
		payWayAvatar.setImageResource(payWayIcons[selectedWay]);
		payWayName.setText(payWayNames[selectedWay]);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
		}
		// Returns true for every item, so any menu item counts as handled, not only the home
		// button.
		return true;
	}



	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.donate_pay_way_container:
				// The dialog preselects the current way; picking index which stores it and
				// refreshes the icon and name through updatePayWay.
				new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle("打赏方式")
						.setSingleChoiceItems(payWayNames, selectedWay, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								selectedWay = which;
								updatePayWay();
				}
			}).show();
				break;
			case R.id.donate_commit:
				HashMap<String, String> map = new HashMap<>();
				map.put("way", selectedWay + "");
				// Reports the URL that showImage picked; getCurrentImageUrl gives an empty string
				// when its index is outside the list.
				map.put("img", donateConfig.getCurrentImageUrl());
				com.umeng.analytics.MobclickAgent.onEvent(this, SplashActivity.EVENT_REPORT_DONATE, map);

				// For example, selectedWay 1 opens the QR screen with the flag true and 2 opens it
				// with false; any value outside 0 to 2 does nothing.
				switch (selectedWay) {
					case 0:
						PackageUtils.openAlipay(this);
						break;
					case 1:
						startActivity(DonateQQWechatActivity.launch(this, true));
						break;
					case 2:
						startActivity(DonateQQWechatActivity.launch(this, false));
						break;
				}
				break;
		}
	}
}
