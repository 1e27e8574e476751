/*
 * Lists donation images from the server page by page, behind a password asked for in a dialog at
 * start. The list can be refreshed by swiping or extended by scrolling to the end. The refresh
 * listener, the scroll listener and loadDonateList share isLoading, page and hasMore: only one
 * request runs at a time, page names the next page to fetch, and an empty page stops further
 * loading until a refresh resets it. Nothing loads until the dialog's confirm button sets the
 * password on both this screen and the adapter.
 */
package com.pelririo.main.baiduyundownload.setting.donate.list;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.pelririo.main.baiduyundownload.setting.DeveloperPrefs;
import com.pelririo.main.baiduyundownload.splash.SplashActivity;

import java.util.HashMap;
import java.util.List;

public class DeveloperDonateActivity extends BaseActivity {
	private SwipeRefreshLayout refreshLayout;
	private RecyclerView recyclerView;
	private DeveloperDonateAdapter donateAdapter;
	private boolean isLoading = false;
	private int page = 1;
	private boolean hasMore = true;
	private String password = "";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_developer_donate);

		initViews();
		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
				android.R.color.holo_orange_light, android.R.color.holo_red_light);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A refresh during a running request starts nothing and leaves paging as it is.
				if (isLoading) {
					return;
				}
				page = 1;
				hasMore = true;
				loadDonateList();
			}
		});

		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(donateAdapter = new DeveloperDonateAdapter(this));
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			// Records whether the latest scroll moved down, so reaching the last item by scrolling
			// up, or resting on it, does not trigger a load.
			boolean scrolledDown = false;

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
				// Loads only when scrolling has stopped with the last item visible after a
				// downward scroll.
				if (newState == RecyclerView.SCROLL_STATE_IDLE
						&& linearLayoutManager.findLastVisibleItemPosition() == linearLayoutManager.getItemCount() - 1
						&& scrolledDown) {
					loadDonateList();
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				scrolledDown = dy > 0;
			}
		});
		final EditText passwordInput = new EditText(this);
		passwordInput.setText(new DeveloperPrefs(this).getDeveloperPwd());
		// The dialog cannot be cancelled, so it closes only through confirm, which starts loading,
		// or the back button, which calls finish.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setView(passwordInput)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						password = passwordInput.getText().toString();
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("entry", "donate_img");
						com.umeng.analytics.MobclickAgent.onEvent(DeveloperDonateActivity.this, SplashActivity.EVENT_REPORT_ENTRY, map);
						// An empty password is still used for the request but is not saved, so the
						// stored password stays as it was.
						if (!password.equals("")) {
							new DeveloperPrefs(DeveloperDonateActivity.this).setDeveloperPwd(password);
						}
						donateAdapter.setPassword(password);
						loadDonateList();
					}
				})
				.setNegativeButton("返回", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setCancelable(false)
				.show();
	}

	private void initViews() {
		refreshLayout = findViewById(R.id.list_donate_refresh);
		recyclerView = findViewById(R.id.list_donate_recycler_view);
	}

	private void loadDonateList() {
		// Prevents overlapping requests and stops requests for pages past the last one.
		if (isLoading || !hasMore) {
			return;
		}
		isLoading = true;
		refreshLayout.setRefreshing(true);
		DonateApi.loadDonateItems(this, password, page, new LinkResolver.ResultCallback<List<DonateItem>>() {
			@Override
			public void onSuccess(List<DonateItem> list) {
				refreshLayout.setRefreshing(false);
				isLoading = false;
				// An empty page ends paging and leaves the list as it was.
				if (list.size() == 0) {
					hasMore = false;
				} else {
					// Page 1 replaces the list, which is how a refresh drops old rows. For
					// example, after pages 1 and 2 load, page is 3; a refresh resets it to 1, and
					// the result clears the list before adding rows.
					if (page == 1) {
						donateAdapter.clearItems();
					}
					donateAdapter.addItems(list);
					donateAdapter.notifyDataSetChanged();
					page++;
				}
			}

			@Override
			public void onError(String error) {
				refreshLayout.setRefreshing(false);
				// An error leaves page and hasMore unchanged, so the next trigger asks for the
				// same page again.
				isLoading = false;
				Toast.makeText(DeveloperDonateActivity.this, error, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
