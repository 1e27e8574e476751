/*
 * Shows one directory of the user's cloud drive as a paged list and runs the actions on selected
 * files from it. loadFiles is the single path that fetches a listing through
 * LinkResolver.loadDirectory and fills the HomeAdapter. The fields currentPath, page, loading and
 * scrollPosStack persist between loads and keep paging and scroll restore consistent. onClick
 * starts some actions directly and launches activities for others with request codes.
 * onActivityResult then finishes those actions and reloads the list. The host activity is cast to
 * FallbackActivity for header, multi-select and scroll-button updates.
 */
package com.pelririo.main.baiduyundownload.home;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.LoginActivity;
import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.advdownload.background.AdvDownloadService;
import com.pelririo.main.baiduyundownload.commen.CommonWebViewActivity;
import com.pelririo.main.baiduyundownload.commen.DrawableUtils;
import com.pelririo.main.baiduyundownload.commen.HttpRequest;
import com.pelririo.main.baiduyundownload.commen.KeyboardUtils;
import com.pelririo.main.baiduyundownload.commen.LogUtil;
import com.pelririo.main.baiduyundownload.commen.ShareLinkUtils;
import com.pelririo.main.baiduyundownload.commen.StringUtils;
import com.pelririo.main.baiduyundownload.dirchooser.BdFileDirChooserActivity;
import com.pelririo.main.baiduyundownload.home.feed.FeedAdHelper;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;
import com.pelririo.main.baiduyundownload.home.model.UserAccount;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;
import com.pelririo.main.baiduyundownload.home.utils.HomeAdapter;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.pelririo.main.baiduyundownload.rename.ReNameActivity;
import com.pelririo.main.baiduyundownload.setting.SettingActivity;
import com.pelririo.main.baiduyundownload.share.CreateShareActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;

public class HomeMyFilesFragment extends BaseFeedFragment {

	/**
	 * Guards loadFiles so only one listing request runs at a time: set just before the request and
	 * cleared in both callbacks, so a scroll-triggered load during a refresh is dropped, not
	 * queued.
	 */
	private boolean loading = false;
	private HomeAdapter adapter;
	private RecyclerView recyclerView;
	View rootView;
	ViewGroup adHongbaoContainer;
	SwipeRefreshLayout swipeRefreshLayout;
	ImageView mkdirButton;
	TextView sortLabel;
	ImageView sortIcon;
	View sortContainer;
	TextView counterView;
	ImageView layoutModeButton;
	/**
	 * Directory last passed to loadFiles; it is set before the request returns, so refresh, mkdir
	 * and move target it even when that load fails.
	 */
	private String currentPath = "/";
	/**
	 * Next page number to request: reset to 1 for clearing loads and raised only when a returned
	 * page is non-empty, so after an empty page the next scroll asks for the same number again.
	 */
	private int page = 1;
	/**
	 * One saved scroll offset per directory level below root, kept at the depth of currentPath.
	 * Going from "/" (depth 0, size 0) to "/a" (depth 1) pushes the root offset, and going back
	 * pops it to restore the position.
	 */
	private Stack<Integer> scrollPosStack = new Stack<>();

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.logDebug("HomeMyFilesFragment", "onActivityResult," + requestCode + "|" + resultCode);
		// Results other than OK are ignored, and so are results that arrive before onCreateView
		// has built the views and adapter.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (rootView == null) {
			return;
		}

		switch (requestCode) {
		case FallbackActivity.REQUEST_SEARCH:
			//选择文件夹
			if (data == null) {
				loadFiles(currentPath, true);
				break;
			}
			String selPath = data.getStringExtra("path");
			if (selPath == null) {
				loadFiles(currentPath, true);
				break;
			}
			// Jumping to any folder rebuilds the stack with one zero per level, so sizes already
			// match in loadFiles and nothing is pushed or popped. Example: "/a/b" has 2 slashes,
			// giving depth 2 and two zeros, so each parent later opens at the top.
			scrollPosStack = new Stack<>();
			int dirDepth = StringUtils.countMatches(selPath, "/");
			//处理末尾是/的情况，如 "/"和"我的资源/"  文件夹深度都是0
			if (selPath.endsWith("/")) {
				dirDepth--;
			}
			for (int i = 0; i < dirDepth; i++) {
				scrollPosStack.push(0);
			}
			loadFiles(selPath, true);
			break;

		case FallbackActivity.REQUEST_MOVE_FILE:
			//移动文件
			String destPath = data.getStringExtra("path");
			if (destPath == null) {
				break;
			}
			swipeRefreshLayout.setRefreshing(true);
			LinkResolver.moveFiles(activity, adapter.getSelectedItems(), destPath, new LinkResolver.ResultCallback<Void>() {
				@Override
				public void onSuccess(Void t) {
					swipeRefreshLayout.setRefreshing(false);
					new AppSettings(activity).updateListRefreshTime();
					loadFiles(currentPath, true);
					Toast.makeText(activity, "移动成功", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onError(String msg) {
					swipeRefreshLayout.setRefreshing(false);
					Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
				}
			});
			break;

		case FallbackActivity.REQUEST_UPDATE:
			//页面刷新
			if (data != null) {
				int flag = data.getIntExtra("flag", 0);
				// The root flag wins when both bits are set: the stack is emptied and "/" reloads.
				// With neither bit set, nothing reloads.
				if ((flag & FallbackActivity.FLAG_UPDATE_FILES_ROOT) == FallbackActivity.FLAG_UPDATE_FILES_ROOT) {
					scrollPosStack = new Stack<>();
					loadFiles("/", true);
				} else if ((flag & FallbackActivity.FLAG_UPDATE_FILES_CURRENT) == FallbackActivity.FLAG_UPDATE_FILES_CURRENT) {
					loadFiles(currentPath, true);
				}
			}
			break;

		case FallbackActivity.REQUEST_CREATE_SHARE:
			//创建分享链接
			final String pwd = data.getStringExtra("pwd");
			final int expire = data.getIntExtra("expire", 0);
			if (pwd == null) {
				break;
			}
			final List<CloudFile> selected = adapter.getSelectedItems();
			if (selected.size() == 0) {
				break;
			}

			LinkResolver.createShareLink(activity, selected, expire, pwd,
					new LinkResolver.ResultCallback<LinkResolver.ShareLinkInfo>() {
						@Override
						public void onSuccess(final LinkResolver.ShareLinkInfo shareInfo) {
							// Summary is the first name, plus a count suffix when several are
							// selected, e.g. three files give "name 等3个文件". The password suffix is
							// added only when the password is non-empty.
							final String summary = selected.get(0).getDisplayName()
									+ (selected.size() > 1 ? " 等" + selected.size() + "个文件" : "") + "\n";
							new AlertDialog.Builder(activity).setTitle("分享链接")
									.setMessage(summary + "\n" + shareInfo.getShortUrl() + (pwd.equals("") ? "" : " 密码：" + pwd))
									.setPositiveButton("复制", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											// The copied text joins summary and link without the
											// blank line that the dialog shows between them.
											ShareLinkUtils.copyToClipboard(activity, summary + shareInfo.getShortUrl() +
													(pwd.equals("") ? "" : " 密码：" + pwd));
											Toast.makeText(activity, "复制成功", Toast.LENGTH_SHORT).show();
										}
									}).setNegativeButton("返回", null).show();
						}

						@Override
						public void onError(String msg) {
							Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
						}
					});
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// bindViews must run right after inflation, since every later step in this method uses the
		// bound views.
		rootView = inflater.inflate(R.layout.activity_home_my_files, null);
		bindViews();

		AppSettings appSettings = new AppSettings(activity);
		sortLabel.setText(appSettings.getFileSortName());
		sortIcon.setImageDrawable(DrawableUtils.getTintedDrawable(activity, R.drawable.ic_sort,
				R.color.colorMyTextSecondary));
		mkdirButton.setImageDrawable(DrawableUtils.getTintedDrawable(activity, R.drawable.ic_mkdir,
				R.color.colorMyTextSecondary));
		// The list starts linear, so the button shows the grid icon, the mode it will switch to.
		layoutModeButton.setImageDrawable(DrawableUtils.getTintedDrawable(activity, R.drawable.ic_mode_grid,
				R.color.colorMyTextSecondary));

		recyclerView.setLayoutManager(new LinearLayoutManager(activity));
		adapter = new HomeAdapter(activity);
		recyclerView.setAdapter(adapter);
		registerForContextMenu(recyclerView);
		//设置向下滚动时加载更多
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			boolean scrolledDown = false;

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					int pos = layoutManager.findLastVisibleItemPosition();
					int last = layoutManager.getItemCount();
					updateScrollDown(pos);
					if (pos == last - 1 && scrolledDown) {
						loadFiles(currentPath, false);
					}
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				scrolledDown = dy > 0;
			}
		});
		adapter.setListener(new HomeAdapter.OnSelectionListener() {
			@Override
			public void onPathSelected(String path) {
				loadFiles(path, true);
			}

			@Override
			public void onMultiSelectChanged(boolean enter) {
				// -3 makes updateScrollDown read the visible position itself.
				updateScrollDown(-3);
				((FallbackActivity) activity).updateMultiSelectMode(enter);
			}

			@Override
			public void onSelectionCountChanged(int count) {
				((FallbackActivity) activity).updateMultiSelectContainerView(
						count,
						adapter.hasGapInSelection(),
						adapter.hasSelectedFolder()
				);
			}
		});

		//设置下拉刷新
		swipeRefreshLayout.setColorSchemeResources(
				android.R.color.holo_blue_bright, android.R.color.holo_green_light,
				android.R.color.holo_orange_light, android.R.color.holo_red_light);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The refresh time is recorded before reloading; the other successful edit paths
				// here do the same.
				new AppSettings(activity).updateListRefreshTime();
				loadFiles(currentPath, true);
			}
		});
		FeedAdHelper.showHongbaoAd(activity, adHongbaoContainer);
		loadFiles(currentPath, true);
		return rootView;
	}

	/**
	 * Estimates the list's pixel offset as items (or rows) above the first visible one times its
	 * height, minus its top, assuming equal heights. Example: linear, pos 10, height 120, top -40
	 * gives 1200+40=1240. Grid divides pos by 3, the column count set in onClick. pos 0 or any
	 * exception gives 0.
	 */
	public int getScrollY() {
		int scrollY = 0;
		try {
			LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
			int pos = layoutManager.findFirstVisibleItemPosition();
			if (pos == 0) {
				scrollY = 0;
			} else {
				View view = layoutManager.findViewByPosition(pos);
				int h = view.getHeight();
				if (layoutManager instanceof GridLayoutManager) {
					scrollY = (pos / 3) * h - view.getTop();
				} else {
					scrollY = pos * h - view.getTop();
				}
			}
		} catch (Exception e) {
		}
		return scrollY;
	}

	/**
	 * 加载文件
	 *
	 * @param dirPath
	 * @param clear   是否清空并重新加载
	 */
	private void loadFiles(final String dirPath, boolean clear) {
		// Order matters: the loading guard, page reset, then the account check, which sends the
		// user to login and returns before currentPath changes.
		if (loading) {
			return;
		}
		adapter.loadThumbnailSetting();
		if (clear) {
			page = 1;
		}
		final UserAccount account = new AppSettings(activity).getCurrentUser();
		if (account == null) {
			Intent i = LoginActivity.launch(activity, 0);
			activity.startActivityForResult(i, FallbackActivity.REQUEST_UPDATE);
			return;
		}
		currentPath = dirPath;
		// Depth is the slash count, less one for a trailing slash: "/" gives 0, "/a/b" gives 2.
		int dirDepth = StringUtils.countMatches(currentPath, "/");
		if (currentPath.endsWith("/")) {
			dirDepth--;
		}
		int scrollY = 0;
		// Moving one level deeper saves the current offset; moving up pops the saved one. A jump
		// of several levels changes the stack by one entry only, which is why folder picks prefill
		// it.
		if (scrollPosStack.size() != dirDepth) {
			if (scrollPosStack.size() > dirDepth) {
				scrollY = scrollPosStack.pop();
			} else {
				scrollY = getScrollY();
				LogUtil.logDebug("HomeMyFilesFragment", "scrollY=" + scrollY + "|");
				scrollPosStack.push(scrollY);
			}
		}

		LogUtil.logDebug("HomeMyFilesFragment", "scrollPosStack," + scrollPosStack.size() +
				"|" + scrollPosStack.toString() + "|" + scrollY);
		if (activity instanceof FallbackActivity) {
			((FallbackActivity) activity).updateUserInfoView(dirPath, account);
		}
		// Page 1 is cleared even on a non-clearing load, e.g. when an earlier first page failed or
		// came back empty.
		if (page == 1) {
			adapter.clearItems();
		}
		// The spinner shows for later pages, and for the first page only when hasValidSession
		// returns false.
		if (page != 1 || !LinkResolver.hasValidSession(activity, dirPath)) {
			swipeRefreshLayout.setRefreshing(true);
		}
		loading = true;

		final int finalScrollY = scrollY;
		LinkResolver.loadDirectory(activity, page, dirPath,
				new LinkResolver.FileListCallback() {
					@Override
					public void onFilePage(long timeStamp, List<CloudFile> list) {
						loading = false;
						swipeRefreshLayout.setRefreshing(false);
						// A first page replaces the data, then scrolls to the top and down by the
						// saved offset. That order makes the restore independent of the previous
						// list position.
						if (page == 1) {
							adapter.setData(timeStamp, dirPath, list);
							recyclerView.scrollToPosition(0);
							recyclerView.scrollBy(0, finalScrollY);
						} else {
							adapter.addItems(list);
						}
						if (list.size() != 0) {
							page++;
						}
						updateScrollDown(-3);
						counterView.setText(adapter.getItemCountText());
					}

					@Override
					public void onFailure(boolean shouldLogin, String msg) {
						loading = false;
						swipeRefreshLayout.setRefreshing(false);
						if (page == 1) {
							// The list was cleared before the request, so on a first-page failure
							// the path header is added back and the list redrawn.
							adapter.addHeader(dirPath);
							adapter.notifyDataSetChanged();
						}
						if (msg != null) {
							Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
						}
						counterView.setText(adapter.getItemCountText());
						// Login is launched with REQUEST_UPDATE, and its result drives the reload
						// through the flag handling in onActivityResult.
						if (shouldLogin) {
							Intent i = LoginActivity.launch(activity, 0);
							activity.startActivityForResult(i, FallbackActivity.REQUEST_UPDATE);
						}
					}
				});
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void bindViews() {
		mkdirButton = rootView.findViewById(R.id.home_header_md_dir);
		swipeRefreshLayout = rootView.findViewById(R.id.home_swipe_refresh_layout);
		recyclerView = rootView.findViewById(R.id.home_recycler_view);
		sortLabel = rootView.findViewById(R.id.home_sort_label);
		sortIcon = rootView.findViewById(R.id.home_sort_icon);
		sortContainer = rootView.findViewById(R.id.home_sort_container);
		counterView = rootView.findViewById(R.id.home_header_counter);
		layoutModeButton = rootView.findViewById(R.id.home_layout_mode);
		adHongbaoContainer = rootView.findViewById(R.id.home_ad_hongbao);
	}

	@Override
	public boolean onClick(View v) {
		if (rootView == null) {
			return false;
		}
		switch (v.getId()) {
		case R.id.home_select_head_cancel:
			adapter.handleBack();
			break;

		case R.id.home_select_head_select_all:
			adapter.selectAll();
			break;

		case R.id.home_select_head_select_area:
			adapter.selectGap();
			break;

		case R.id.home_select_bottom_download: {
			// Batch download rejects folders and empty selections; then it needs wifi or the
			// mobile-data setting.
			if (adapter.hasSelectedFolder()) {
				Toast.makeText(activity, "文件夹不支持批量下载", Toast.LENGTH_SHORT).show();
				return true;
			}
			if (adapter.getSelectedItems().size() == 0) {
				Toast.makeText(activity, "未选中任何文件", Toast.LENGTH_SHORT).show();
				return true;
			}
			boolean networkOk = HttpRequest.isWifiConnected(activity) ||
					new AppSettings(activity).isDownloadWithoutWifiAllowed();
			if (!networkOk) {
				// No dialog is built for an activity that is finishing.
				if (activity.isFinishing()) {
					return true;
				}
				new AlertDialog.Builder(activity).setTitle("提示")
						.setMessage("当前设置为：不允许流量下载，如需要用流量下载请设置")
						.setPositiveButton("不下载了", null).setNegativeButton("设置", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startActivity(new Intent(activity, SettingActivity.class));
							}
						}).show();
			} else {
				if (adapter.hasSelectedLargeFile()) {
					new AlertDialog.Builder(activity).setTitle("提示")
							.setMessage("选中文件中包含有大文件，大部分安卓机无法存储4G以上大文件，" +
									"请确认是否继续下载？")
							.setPositiveButton("不下载了", null).setNegativeButton("继续", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Queues the selection with the download service, then
									// handleBack leaves selection mode; the large-file path does
									// the same only after confirmation.
									activity.startService(
											AdvDownloadService.buildAddListIntent(
													activity,
													adapter.getSelectedItems(),
													false));
									adapter.handleBack();
								}
							}).show();
				} else {
					activity.startService(
							AdvDownloadService.buildAddListIntent(
									activity,
									adapter.getSelectedItems(),
									false));
					adapter.handleBack();
				}
			}
			break;
		}

		case R.id.home_select_bottom_rename: {
			JSONArray selectedArray = adapter.getSelectedAsJson();
			if (selectedArray.length() == 0) {
				Toast.makeText(activity, "未选中任何文件", Toast.LENGTH_SHORT).show();
				return true;
			} else if (selectedArray.length() == 1) {
				final CloudFile file = adapter.getSelectedItems().get(0);
				final EditText nameInput = new EditText(activity);
				nameInput.setText(file.getDisplayName());
				// Preselects the whole name for a folder, or the length of removeExtension's
				// result for a file, so typing replaces the base name.
				int selectPos = file.isDir() ? file.getDisplayName().length() :
						StringUtils.removeExtension(file.getDisplayName()).length();
				nameInput.setSelection(0, selectPos);
				StringUtils.addFileNameFilter(nameInput);
				new AlertDialog.Builder(activity)
						.setTitle("重命名")
						.setView(nameInput)
						.setPositiveButton("重命名", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								List<String> paths = new ArrayList<>();
								paths.add(file.getPath());
								List<String> newName = new ArrayList<>();
								newName.add(nameInput.getText().toString());
								LinkResolver.renameFiles(activity, paths, newName,
										new LinkResolver.ResultCallback<String[]>() {
											@Override
											public void onSuccess(String[] t) {
												Toast.makeText(activity, "重命名成功", Toast.LENGTH_SHORT).show();
												new AppSettings(activity).updateListRefreshTime();
												loadFiles(currentPath, true);
											}

											@Override
											public void onError(String msg) {
												Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
											}
										});
							}
						}).setNegativeButton("取消", null).show();
				// The keyboard request is posted so it runs after the dialog has shown the input.
				nameInput.post(new Runnable() {
					@Override
					public void run() {
						KeyboardUtils.showKeyboard(activity, nameInput);
					}
				});
			} else {
				// Several files go to the batch rename screen, whose REQUEST_UPDATE result reloads
				// the list.
				Intent i = ReNameActivity.launch(activity, selectedArray);
				activity.startActivityForResult(i, FallbackActivity.REQUEST_UPDATE);
			}
			break;
		}

		case R.id.home_select_bottom_move: {
			List<CloudFile> selected = adapter.getSelectedItems();
			if (selected == null || selected.size() == 0) {
				Toast.makeText(activity, "未选中任何文件", Toast.LENGTH_SHORT).show();
				return true;
			}
			// The chooser starts at the current folder; its result is handled under
			// REQUEST_MOVE_FILE.
			Intent i = BdFileDirChooserActivity.launch(
					activity,
					"移动" + selected.size() + "个文件到",
					currentPath,
					false);
			activity.startActivityForResult(i, FallbackActivity.REQUEST_MOVE_FILE);
			break;
		}

		case R.id.home_select_bottom_share: {
			List<CloudFile> items = adapter.getSelectedItems();
			if (items.size() == 0) {
				Toast.makeText(activity, "未选中任何文件", Toast.LENGTH_SHORT).show();
				return true;
			}
			// The share screen returns password and expiry to onActivityResult, which creates the
			// link for the selection.
			activity.startActivityForResult(
					new Intent(activity, CreateShareActivity.class), FallbackActivity.REQUEST_CREATE_SHARE);
			break;
		}

		case R.id.home_select_bottom_create_link: {
			// Direct links are offered only for files, so any selected folder stops the action.
			if (adapter.hasSelectedFolder()) {
				Toast.makeText(activity, "文件夹不支持提取直链", Toast.LENGTH_SHORT).show();
				return true;
			}
			JSONArray selectedArray = adapter.getSelectedAsJson();
			if (selectedArray.length() == 0) {
				Toast.makeText(activity, "未选中任何文件", Toast.LENGTH_SHORT).show();
				return true;
			}
			Intent i = MultiCreateLinkActivity.launch(activity, selectedArray);
			startActivity(i);
			break;
		}

		case R.id.home_select_bottom_delete: {
			List<CloudFile> selected = adapter.getSelectedItems();
			if (selected == null || selected.size() == 0) {
				Toast.makeText(activity, "未选中任何文件", Toast.LENGTH_SHORT).show();
				return true;
			}
			new AlertDialog.Builder(activity).setTitle("删除")
					.setMessage("删除这" + selected.size() + "个文件?\n\n(10天内可在回收站找回)")
					.setPositiveButton("删除", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The selection is read again when the deletion is confirmed, not when
							// the dialog opened.
							LinkResolver.deleteFiles(activity, adapter.getSelectedItems(),
									new LinkResolver.ResultCallback<Context>() {
										@Override
										public void onSuccess(Context t) {
											Toast.makeText(t, "删除成功", Toast.LENGTH_LONG).show();
											new AppSettings(activity).updateListRefreshTime();
											loadFiles(currentPath, true);
										}

										@Override
										public void onError(String msg) {
											if (activity.isFinishing()) {
												return;
											}
											new AlertDialog.Builder(activity)
													.setTitle("失败")
													.setMessage(msg)
													.setNegativeButton("取消", null)
													.setPositiveButton("使用网页方式", new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															new AppSettings(activity).updateListRefreshTime();
															activity.startActivityForResult(
																	CommonWebViewActivity.getLaunch(activity, "删除文件", true),
																	FallbackActivity.REQUEST_UPDATE);
														}
													}).show();
										}
									});
						}
					}).setNegativeButton("取消", null).show();
			break;
		}

		case R.id.home_layout_mode:
			if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
				recyclerView.setLayoutManager(new LinearLayoutManager(activity));
				layoutModeButton.setImageDrawable(DrawableUtils.getTintedDrawable(activity, R.drawable.ic_mode_grid,
						R.color.colorMyTextSecondary));
			} else {
				// Grid mode uses 3 columns, the divisor getScrollY relies on.
				recyclerView.setLayoutManager(new GridLayoutManager(activity, 3));
				layoutModeButton.setImageDrawable(DrawableUtils.getTintedDrawable(activity, R.drawable.ic_mode_linear,
						R.color.colorMyTextSecondary));
			}
			// Calling the adapter's attach hook again lets its attach logic run for the new layout
			// manager before the redraw.
			adapter.onAttachedToRecyclerView(recyclerView);
			adapter.notifyDataSetChanged();
			break;

		case R.id.home_shortcut_source:
			// Shortcut folders go through the same loadFiles stack rules as any other path.
			loadFiles("/我的资源", true);
			break;

		case R.id.home_shortcut_unzip:
			loadFiles("/百度云解压", true);
			break;

		case R.id.home_header_md_dir: {
			final EditText input = new EditText(activity);
			input.setHint("新建文件夹");
			// The new folder's name is typed in this field; the empty title is a single space.
			input.setHintTextColor(Color.parseColor("#aaaaaa"));
			KeyboardUtils.showKeyboard(activity, input);
			new AlertDialog.Builder(activity).setView(input).setTitle(" ").setPositiveButton("新建", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String name = input.getText().toString();
					// Empty names and names containing "/" are refused before any request.
					if (name.equals("")) {
						Toast.makeText(activity, "请输入文件名", Toast.LENGTH_SHORT).show();
						return;
					}
					if (name.contains("/")) {
						Toast.makeText(activity, "文件名不合法", Toast.LENGTH_SHORT).show();
						return;
					}
					// Joining avoids a double slash at root: "/" with "b" gives "/b", and "/a"
					// with "b" gives "/a/b".
					String path = currentPath.equals("/") ? "/" + name : currentPath + "/" + name;
					LinkResolver.createFolder(activity, path, new LinkResolver.ResultCallback<Void>() {
						@Override
						public void onSuccess(Void t) {
							Toast.makeText(activity, "新建文件夹成功!", Toast.LENGTH_SHORT).show();
							new AppSettings(activity).updateListRefreshTime();
							loadFiles(currentPath, true);
						}

						@Override
						public void onError(String msg) {
							Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
						}
					});
					KeyboardUtils.hideKeyboard(activity, input);
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					KeyboardUtils.hideKeyboard(activity, input);
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					KeyboardUtils.hideKeyboard(activity, input);
				}
			}).show();
			break;
		}

		case R.id.home_scroll_down: {
			// If the host reports the button was just hidden, nothing scrolls.
			boolean collapsed = ((FallbackActivity) activity).updateScrollDownButtonToggleHide(true);
			if (collapsed) {
				return true;
			}
			try {
				// Targets the item five places after the leading folders; a failed scroll is
				// ignored.
				recyclerView.smoothScrollToPosition(adapter.countLeadingFolders() + 5);
			} catch (Exception e) {

			}
			break;
		}

		case R.id.home_sort_container: {
			final AppSettings appSettings = new AppSettings(activity);
			new AlertDialog.Builder(activity).setTitle("选择排序方式").setSingleChoiceItems(
					AppSettings.sortNames, appSettings.getFileSortType(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							AppSettings appSettings = new AppSettings(activity);
							// The label updates at once, but the list reloads only when
							// setFileSortType returns true.
							sortLabel.setText(AppSettings.sortNames[which]);
							if (appSettings.setFileSortType(which)) {
								loadFiles(currentPath, true);
							}
						}
					}).show();
			break;
		}

		default:
			return false;
		}
		return true;
	}

	//lastVisiblePos 为 -3 时取当前列表的可见位置
	private void updateScrollDown(int lastVisiblePos) {
		if (lastVisiblePos == -3 &&
				recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
			LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
			lastVisiblePos = layoutManager.findLastVisibleItemPosition();
		}
		// The adapter compares the position with its leading count, and the host shows or hides
		// the scroll-down container.
		boolean isLeadingCountAbove = adapter.isLeadingCountAbove(lastVisiblePos);
		((FallbackActivity) activity).updateScrollDownContainer(isLeadingCountAbove);
	}

	@Override
	public void loadIfNeeded() {
		// The list already loads when the view is made.
	}

	@Override
	public boolean onBackPressed() {
		// Before the view exists the back press is not consumed; otherwise the adapter's
		// handleBack result decides.
		return rootView != null && adapter.handleBack();
	}
}
