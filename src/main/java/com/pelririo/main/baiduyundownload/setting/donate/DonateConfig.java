/*
 * Parses a donation config from JSON and keeps the source object. Because the object is kept,
 * toString re-serialises it and setVersion writes through to it. showImage picks one image URL at
 * random and loads it into a view, and getCurrentImageUrl then reports that same URL.
 */
package com.pelririo.main.baiduyundownload.setting.donate;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DonateConfig {
	private String qq, wechat, theme;
	private List<String> imageUrls = new ArrayList<>();
	private int currentIndex = 0;

	public String getQq() {
		return qq;
	}

	public String getWechat() {
		return wechat;
	}

	public String getTheme() {
		return theme;
	}

	/**
	 * qq, wechat and data are required, because getString and getJSONArray throw JSONException
	 * when a key is missing. theme defaults to an empty string and version to 0. Entries in data
	 * without a readable url are skipped one at a time.
	 */
	public DonateConfig(JSONObject jsonObject) throws JSONException {
		qq = jsonObject.getString("qq");
		wechat = jsonObject.getString("wechat");
		theme = jsonObject.optString("theme", "");
		version = jsonObject.optInt("version", 0);
		JSONArray dataArray = jsonObject.getJSONArray("data");
		if (dataArray != null && dataArray.length() > 0) {
			for (int i = 0; i < dataArray.length(); i++) {
				try {
					imageUrls.add(dataArray.getJSONObject(i).getString("url"));
				} catch (Exception ignore) {}
			}
		}
		json = jsonObject;
	}

	/**
	 * Updates both the field and the stored JSON, so toString carries the new version; returns
	 * this so calls can be chained.
	 */
	public DonateConfig setVersion(int version) {
		this.version = version;
		try {
			json.put("version", version);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}

	private int version;
	private JSONObject json;

	@Override
	public String toString() {
		return json == null ? "" : json.toString();
	}

	public int getVersion() {
		return version;
	}

	private DisplayImageOptions imageOptions;

	public String getCurrentImageUrl() {
		// Before any showImage call the index is 0, so the first URL is returned when one exists;
		// an empty list gives an empty string.
		return currentIndex >= 0 && currentIndex < imageUrls.size() ? imageUrls.get(currentIndex) : "";
	}

	public void showImage(ImageView imageView) {
		if (imageUrls == null || imageUrls.size() == 0) {
			return;
		}
		// The options are built on the first display and reused afterwards; images go to the disk
		// cache but not the memory cache.
		if (imageOptions == null) {
			imageOptions = new DisplayImageOptions.Builder()
					.displayer(new SimpleBitmapDisplayer())
					.cacheOnDisk(true)
					.cacheInMemory(false)
					.build();
		}
		// With 3 URLs, nextInt(3) yields 0, 1 or 2. The index is kept so that later reports name
		// the image that was shown.
		currentIndex = new Random(System.currentTimeMillis()).nextInt(imageUrls.size());
		ImageLoader.getInstance().displayImage(imageUrls.get(currentIndex), new ImageViewAware(imageView), imageOptions);
	}
}
