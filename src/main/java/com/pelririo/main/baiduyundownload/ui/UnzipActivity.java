/*
 * Lets the user browse the entries inside an archive page by page and extract one entry or the
 * whole archive. The archive arrives as the text of a FileItem in the "file" extra and is parsed
 * back as JSON in onCreate; a parse failure shows a toast and finishes. loadPage fetches the
 * current directory's next page through FileApi.listEntries and appends it to the adapter. It runs
 * at start, on a directory click, and from a scroll listener while more pages remain. unzipTo
 * sends the extraction request and marks the account's files changed whether it succeeds or fails.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.app.ProgressDialog;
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
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;

import org.json.JSONObject;

import unnamed.AccountPrefs;
import unnamed.FileApi;
import unnamed.FileEntry;
import unnamed.FileItem;
import unnamed.FileListAdapter;
import unnamed.FilePage;
import unnamed.LoadCallback;

public class UnzipActivity extends BaseActivity {

	private FileItem zipFile;
	private RecyclerView recyclerView;
	private FileListAdapter adapter;

	private String currentPath = "/";
	/**
	 * Next page to request; 1 means the list is cleared before loading.
	 */
	private int page = 1;
	private boolean loading = false;
	private boolean hasMore = true;
	/**
	 * Increases with every request; callbacks compare their own number against it and drop results
	 * from older requests.
	 */
	private int requestCount = 0;

	public static Intent launch(Context context, FileItem file) {
		Intent intent = new Intent(context, UnzipActivity.class);
		// onCreate parses this string with JSONObject, so the FileItem's text form has to be JSON
		// its constructor accepts.
		intent.putExtra("file", file.toString());
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unzip);
		try {
			zipFile = new FileItem(new JSONObject(getIntent().getStringExtra("file")));
		} catch (Exception e) {
			Toast.makeText(this, "传入参数有误", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
		setSupportActionBar(toolbar);
		getSupportActionBar().a(true);
		if (toolbar.getNavigationIcon() != null) {
			toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		}

		initRecyclerView();

		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(adapter = new FileListAdapter(this, new FileListAdapter.Listener() {
			@Override
			public void onDirectoryClick(String dirPath) {
				// Clearing the flag lets the new directory load while an older request is still
				// running; loadPage raises requestCount, so that older callback is then ignored.
				page = 1;
				loading = false;
				currentPath = dirPath;
				loadPage();
			}

			@Override
			public void onUnzipEntry(FileEntry fileEntry) {
				unzipTo(fileEntry.getPath());
			}
		}));
		recyclerView.a(new RecyclerView.OnScrollListener() {
			// Set from the sign of the last scroll delta, so only downward movement can trigger a
			// load.
			boolean isScrollingDown = false;

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);

				LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
				// Loads the next page only when scrolling stops after moving down, more pages
				// remain and the layout-manager check holds.
				if (newState == RecyclerView.SCROLL_STATE_IDLE &&
						layoutManager.p() == layoutManager.H() - 1 &&
						isScrollingDown && hasMore) {
					loadPage();
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				isScrollingDown = dy > 0;
			}
		});

		loadPage();
	}

	private void unzipTo(String subDirPath) {
		final ProgressDialog dialog = new ProgressDialog(UnzipActivity.this);
		dialog.setMessage("正在解压到文件夹：/百度云解压");
		dialog.show();
		// Entry clicks pass that entry's path, while the submit button passes "/".
		FileApi.unzip(this, zipFile, subDirPath, new LoadCallback<Void>(this) {
			@Override
			public void onSuccess(Void aVoid) {
				Toast.makeText(UnzipActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
				new AccountPrefs(UnzipActivity.this).markFilesChanged();
				dialog.dismiss();
			}

			@Override
			public void onError(String error) {
				Toast.makeText(UnzipActivity.this, error + "(有可能已经成功)", Toast.LENGTH_SHORT).show();
				// Marked on error too, since the message shown says extraction may still have
				// succeeded.
				new AccountPrefs(UnzipActivity.this).markFilesChanged();
				dialog.dismiss();
			}
		});
	}

	private void initRecyclerView() {
		recyclerView = (RecyclerView) findViewById(R.id.unzip_recycler_view);
	}

	private void loadPage() {
		// This blocks overlapping requests. Only the two callbacks and a directory change clear the flag.
		if (loading) {
			return;
		}
		loading = true;
		// Captured so the callbacks below can tell whether a newer request has replaced this one.
		final int request = ++requestCount;

		if (page == 1) {
			adapter.clear();
		}
		adapter.setFooterText("正在加载...");

		FileApi.listEntries(this, zipFile, currentPath, page, new LoadCallback<FilePage>(this) {
			@Override
			public void onSuccess(FilePage result) {
				if (request != requestCount) {
					return;
				}
				loading = false;
				adapter.addEntries(result.getEntries(), currentPath);
				hasMore = result.hasMore();

				// An empty first page at the root shows a footer saying preview is unsupported and
				// a toast suggesting extracting everything.
				if (page == 1 && result.getEntries().size() == 0 && currentPath.equals("/")) {
					adapter.setFooterText("不支持该压缩包预览(可能过大)");
					Toast.makeText(UnzipActivity.this, "可尝试解压全部", Toast.LENGTH_SHORT).show();
				} else {
					adapter.setFooterText(result.hasMore() ? "下拉继续加载" : "没有了呢~");
				}
				// Advanced only on success, so after an error the next trigger asks for the same
				// page again.
				page++;
			}

			@Override
			public void onError(String error) {
				if (request != requestCount) {
					return;
				}
				loading = false;
				adapter.setFooterText(error);
				// An error containing this phrase also opens a dialog whose button finishes the
				// activity.
				if (error.contains("整个过程")) {
					new AlertDialog.Builder(UnzipActivity.this).a("正在解压")
							.b(error)
							.a(false)
							.a("好的", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							}).c();
				}
			}
		});
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.unzip_save_path_container:
				Toast.makeText(this, "目标位置暂不能修改呦~", Toast.LENGTH_SHORT).show();
				break;
			case R.id.unzip_submit:
				unzipTo("/");
				break;
			case R.id.unzip_cancel:
				finish();
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		// Returns true for every item, including ones not handled here.
		return true;
	}
}
