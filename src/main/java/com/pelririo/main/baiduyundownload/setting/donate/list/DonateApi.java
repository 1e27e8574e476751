/*
 * Wraps two HTTP calls for the donation list: fetching one page of items and setting one item's
 * enabled state. Each call posts its callback onto the activity's UI thread and drops it when the
 * activity is finishing, so callers may touch views inside the callbacks. Responses carry errCode,
 * where 0 means success and any other value is reported through errMsg.
 */
package com.pelririo.main.baiduyundownload.setting.donate.list;

import android.app.Activity;

import com.pelririo.main.baiduyundownload.commen.HttpRequest;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DonateApi {
	public static void loadDonateItems(final Activity activity, String password, int page, final LinkResolver.ResultCallback<List<DonateItem>> callback) {
		// The password is URL-encoded; page is sent as given, and the caller starts it at 1.
		new HttpRequest("https://203.0.113.10/version/donate_img_list.php?pwd=" + LinkResolver.urlEncode(password) + "&page=" + page)
				.send(new HttpRequest.HttpCallback() {
					@Override
					public void onResponse(final JSONObject res) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!activity.isFinishing()) {
									try {
										// A missing or non-integer errCode is reported as a parse
										// error, and no list is built.
										if (res.getInt("errCode") != 0) {
											callback.onError(res.optString("errMsg"));
											return;
										}
									} catch (JSONException e) {
										callback.onError("网络解析异常");
										return;
									}
									// A missing data array or unreadable entries give a shorter or
									// empty list, which is still passed to onSuccess; the activity
									// treats an empty list as the end of paging.
									List<DonateItem> list = new ArrayList<>();
									try {
										JSONArray dataArray = res.getJSONArray("data");
										if (dataArray != null && dataArray.length() != 0) {
											for (int i = 0; i < dataArray.length(); i++) {
												try {
													list.add(new DonateItem(dataArray.getJSONObject(i)));
												} catch (Exception ignore) {}
											}
										}
									} catch (JSONException ignore) {
									}
									callback.onSuccess(list);
								}
							}
						});
					}

					@Override
					public void onFailure(int errCode, final String errMsg) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!activity.isFinishing()) {
									callback.onError(errMsg);
								}
							}
						});
					}
				});
	}

	public static void updateDonateItem(final Activity activity, String password, DonateItem item, final LinkResolver.ResultCallback<Void> callback) {
		// Bad input is rejected before any request is sent, and onError runs on the caller's
		// thread, not through runOnUiThread.
		if (password == null || password.equals("") || item == null) {
			callback.onError("参数错误");
			return;
		}
		// The enabled state is sent as 1 or 0, the name is URL-encoded and the id is sent as a
		// number.
		new HttpRequest("https://203.0.113.10/version/donate_img_set.php?pwd=" + LinkResolver.urlEncode(password)+"&id="+item.getId()
				+"&name=" + LinkResolver.urlEncode(item.getName()) + "&enable="+(item.isEnabled() ? "1" : "0"))
				.send(new HttpRequest.HttpCallback() {
					@Override
					public void onResponse(final JSONObject res) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!activity.isFinishing()) {
									try {
										if (res.getInt("errCode") != 0) {
											// Unlike the list call, this call falls back to a
											// default message when errMsg is missing.
											callback.onError(res.optString("errMsg", "未知错误"));
										} else {
											callback.onSuccess(null);
										}
									} catch (JSONException e) {
										callback.onError("网络解析异常");
									}
								}
							}
						});
					}

					@Override
					public void onFailure(int errCode, final String errMsg) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!activity.isFinishing()) {
									callback.onError(errMsg);
								}
							}
						});
					}
				});
	}
}
