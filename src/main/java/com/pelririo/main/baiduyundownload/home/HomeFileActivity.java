/*
 * Main screen that browses the signed-in user's cloud files one directory at a time, page by page,
 * in a RecyclerView. onCreate binds the views and shows an optional first-launch notice;
 * startFileBrowsing then loads "/". Every navigation, refresh, scroll-to-end and login result goes
 * through loadDirectory. loadDirectory shares state across calls: currentPath, pageIndex, the
 * loading flag and scrollPositionStack, which keeps one scroll offset per directory level so
 * returning to a parent restores its position. When no user is set, or a failure comes back
 * flagged shouldLogin, the screen opens LoginActivity, and its OK result reloads the root. The
 * adapter reports path taps, multi-select mode and selection counts back through a listener.
 */
package com.pelririo.main.baiduyundownload.home;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;
import com.pelririo.main.baiduyundownload.LoginActivity;
import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.appdownload.UpdateChecker;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.commen.PackageUtils;
import com.pelririo.main.baiduyundownload.commen.RotationRefreshButton;
import com.pelririo.main.baiduyundownload.commen.ScreenUtils;
import com.pelririo.main.baiduyundownload.commen.StringUtils;
import com.pelririo.main.baiduyundownload.commen.ViewAnimations;
import com.pelririo.main.baiduyundownload.feedback.FeedbackLauncher;
import com.pelririo.main.baiduyundownload.feedback.StartFeedBackService;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;
import com.pelririo.main.baiduyundownload.home.model.UserAccount;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;
import com.pelririo.main.baiduyundownload.home.utils.HomeAdapter;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;

import java.util.List;
import java.util.Stack;

import org.json.JSONArray;

public class HomeFileActivity extends BaseActivity {
    private RecyclerView fileRecyclerView;
    /**
     * Holds one saved scroll offset per directory level entered; loadDirectory compares its size
     * with the depth of the requested path. It is replaced with an empty stack on logout and on
     * user change.
     */
    private Stack<Integer> scrollPositionStack = new Stack<>();
    private HomeAdapter fileAdapter;
    private TextView titleView;
    private ImageView avatarView;
    /**
     * Directory currently shown; refresh and load-more both reload this path.
     */
    private String currentPath = "/";
    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_CHANGE_USER = 2;
    private ViewGroup multiSelectContainer;
    private TextView selectedCountView, selectAllView;
    private LinearLayout createLinkView;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result triggers a reload, so a cancelled login or user change leaves the
        // screen unchanged. A user change also drops the saved scroll offsets before reloading the
        // root.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_LOGIN:
                    loadDirectory("/", true);
                    break;
                case REQUEST_CHANGE_USER:
                    scrollPositionStack = new Stack<>();
                    new AppSettings(HomeFileActivity.this).updateListRefreshTime();
                    loadDirectory("/", true);
                    break;
            }
        }

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        bindViews();
        Toolbar toolBar = findViewById(R.id.toolBar);
        setSupportActionBar(toolBar);
        if (toolBar.getNavigationIcon() != null)
            toolBar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        checkNoticeAndStart();
        // Load-more runs when scrolling comes to rest with the last item visible and the last
        // movement was downward. It passes fromStart=false, so pageIndex is kept and the next page
        // is appended.
        fileRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            boolean scrollingDown = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount() - 1 && scrollingDown) {
                        loadDirectory(currentPath, false);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A positive dy means the list moved toward its end; any other event, including dy
                // of 0, clears the flag, so an upward drag that ends at the bottom does not load
                // more.
                if (dy > 0) {
                    scrollingDown = true;
                } else {
                    scrollingDown = false;
                }
            }
        });
        fileAdapter.setListener(new HomeAdapter.OnSelectionListener() {

            @Override
            public void onPathSelected(String path) {
                loadDirectory(path, true);
            }

            @Override
            public void onMultiSelectChanged(boolean show) {
                // Animates only when the visibility actually changes, so repeated calls with the
                // same state do not replay the animation; hiding uses INVISIBLE, so the container
                // keeps its layout space.
                if (show != (multiSelectContainer.getVisibility() == View.VISIBLE)) {
                    multiSelectContainer.setAnimation(show ? ViewAnimations.showAnimation() : ViewAnimations.hideAnimation());
                    multiSelectContainer.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                }
            }

            @Override
            public void onSelectionCountChanged(int count) {
                selectedCountView.setText("已选中" + count + "个");
            }
        });
    }

    /**
     * Created in bindViews before the menu exists; it becomes the refresh item's action view, and
     * loadDirectory disables it while a request is in flight.
     */
    private RotationRefreshButton refreshButton;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        // A custom action view takes the clicks instead of the menu item, so its click is
        // forwarded to onOptionsItemSelected with that same item, keeping the refresh logic in one
        // place.
        final MenuItem menuItem = MenuItemCompat.setActionView(menu.findItem(R.id.action_refresh), refreshButton);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionsItemSelected(menuItem);
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                new AppSettings(this).updateListRefreshTime();
                loadDirectory(currentPath, true);
                break;
            case R.id.action_about:
                new AlertDialog.Builder(this).setTitle("关于").setMessage("软件仅供交流学习之用，不用于商业用途!\r\n吾爱破解论坛持续更新(www.52pojie.cn)").setPositiveButton("我知道了", null).show();
                break;
            // Logout clears the SDK's stored cookies, unsets the current user and resets the saved
            // scroll offsets before opening login; the OK result then reloads the root.
            case R.id.action_logout:
                CookieSyncManager.createInstance(this);
                CookieManager.getInstance().removeAllCookie();
                AppSettings settings = new AppSettings(this);
                settings.setCurrentUser(null);
                settings.updateListRefreshTime();
                scrollPositionStack = new Stack<>();
                startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);
                break;
            case R.id.action_feedback:
                FeedbackLauncher.launch(this);
                break;
        }

        // Returns true for every id, including ids the switch does not handle.
        return true;
    }

    private void checkNoticeAndStart() {
        // Asynchronous unread-feedback query: a nonzero count posts notification 1214, and errors
        // are ignored. It does not gate browsing, which the dialog below controls.
        FeedbackAPI.getFeedbackUnreadCount(new IUnreadCountCallback() {
            @Override
            public void onSuccess(int unreadCount) {
                if (unreadCount != 0) {
                    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(HomeFileActivity.this);
                    String appName = getString(getApplicationInfo().labelRes);
                    builder.setContentTitle(appName + "提醒您").setSmallIcon(getApplicationInfo().icon);
                    builder.setContentText("您有" + unreadCount + "条反馈回复未读");
                    Intent intent = new Intent(HomeFileActivity.this, StartFeedBackService.class);
                    // Tapping the notification starts StartFeedBackService. FLAG_CANCEL_CURRENT
                    // replaces any earlier pending intent, and auto-cancel removes the
                    // notification once it is tapped.
                    PendingIntent pendingIntent = PendingIntent.getService(HomeFileActivity.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    builder.setContentIntent(pendingIntent);
                    builder.setAutoCancel(true);
                    manager.notify(1214, builder.build());
                }
            }

            @Override
            public void onError(int code, String message) {

            }
        });
        AppSettings settings = new AppSettings(this);
        // Both accept buttons start browsing, but only "好的,不再提示" records the notice so it will not
        // show again; the "不同意" button finishes the activity without loading anything.
        if (settings.isFirstLaunchAlertNeeded()) {
            new AlertDialog.Builder(HomeFileActivity.this).setTitle("提示").setMessage("新版特性(版本" + PackageUtils.getVersionName(this) + ")\r\n" + getResources().getString(R.string.app_update_desc) + "\r\n\r\n#----------\r\n注意:该软件仅供学习交流之用，不用于商业用途，请于下载安装后24小时内删除").setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startFileBrowsing();
                }
            }).setNegativeButton("好的,不再提示", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startFileBrowsing();
                    new AppSettings(HomeFileActivity.this).recordFirstLaunchAlert();
                }
            }).setNeutralButton("不同意", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).show();
        } else {
            startFileBrowsing();
        }
    }

    private void startFileBrowsing() {
        UpdateChecker.checkForUpdate(this, false);
        // Loads the root from its first page.
        loadDirectory("/", true);
    }

    /**
     * 获取RecyclerView当前ScrollY的距离
     *
     * @return 返回当前RecyclerView滚动的距离
     */
    public int getScollYDistance() {
        int position;
        LinearLayoutManager layoutManager = (LinearLayoutManager) fileRecyclerView.getLayoutManager();
        position = layoutManager.findFirstVisibleItemPosition();
        if (position == 0) return 0;
        View firstVisiblechildView = layoutManager.findViewByPosition(position);
        int itemHeight = firstVisiblechildView.getHeight();
        return (position - 1) * itemHeight - firstVisiblechildView.getTop() + ScreenUtils.dpToPx(this, 50.0F) + 1;
    }

    /**
     * Next page to request. The call post-increments it, so after a page-1 request it reads 2,
     * which the success callback uses to tell a fresh load from load-more.
     */
    private int pageIndex = 1;
    /**
     * While a request is in flight, every further loadDirectory call is dropped, including
     * refreshes and directory taps.
     */
    private boolean loading = false;

    private void loadDirectory(final String path, boolean fromStart) {
        if (loading) return;
        if (fromStart) pageIndex = 1;
        final AppSettings settings = new AppSettings(this);
        final UserAccount user = settings.getCurrentUser();
        if (user == null) {
            startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);
        } else {
            final int scrollY;
            currentPath = path;
            // Depth is the count of "/" less one for a trailing slash: "/" gives 0, "/a" gives 1
            // and "/a/b/" gives 2. A stack deeper than the path means the user went up, so a saved
            // offset is popped to restore. A shallower stack means the user went down, so the
            // current offset is pushed and the new directory starts at the top. Equal sizes, as on
            // refresh or load-more, use 0. Each call pops or pushes at most one entry.
            int depth = StringUtils.countMatches(currentPath, "/");
            if (currentPath.endsWith("/")) depth--;
            if (scrollPositionStack.size() != depth) {
                if (scrollPositionStack.size() > depth) {
                    scrollY = scrollPositionStack.pop();
                } else {
                    int y = getScollYDistance();
                    Log.e("scrollY", y + "|");
                    scrollY = 0;
                    scrollPositionStack.push(y);
                }
            } else {
                scrollY = 0;
            }
            Log.e("scrollPosStack", scrollPositionStack.size() + "|" + scrollPositionStack.toString() + "|" + scrollY);
            // The avatar is reloaded only at the root, and the title shows the username there and
            // the path elsewhere.
            if (path.equals("/")) {
                ImageLoader.getInstance().displayImage(user.getAvatar(), new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(avatarView));
            }
            titleView.setText(path.equals("/") ? user.getUsername() : path);
            // A first-page load clears the list before the request, so old entries do not stay on
            // screen while it runs.
            if (pageIndex == 1) {
                fileAdapter.clearItems();
            }
            refreshButton.setEnable(false);
            loading = true;
            // The errno check and the "网络异常或软件过期!" text live in LinkResolver; a failed
            // session comes back with shouldLogin set.
            LinkResolver.loadDirectoryPage(this, pageIndex++, path, settings.getFileSortKey(), settings.isSortDescendingOrder(), false, new LinkResolver.FileListCallback() {
                @Override
                public void onFilePage(final long timeStamp, @NonNull final List<CloudFile> files) {
                    // Results are applied through runOnUiThread because they touch views as well
                    // as the loading and pageIndex fields.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loading = false;
                            refreshButton.setEnable(true);
                                    // pageIndex of 2 means this answers a page-1 request: the data
                                    // is replaced, the list jumps to the top and is then scrolled
                                    // by the restored offset, which is 0 unless a parent directory
                                    // was re-entered. Otherwise the page is appended, and an empty
                                    // page rolls pageIndex back so the next scroll-to-end asks for
                                    // the same page again.
                                    if (pageIndex == 2) {
                                        fileAdapter.setData(timeStamp, path, files);
                                        fileRecyclerView.scrollToPosition(0);
                                        fileRecyclerView.scrollBy(0, scrollY);
                                    } else {
                                        fileAdapter.addItems(files);
                                        if (files.size() == 0) {
                                            pageIndex--;
                                        }
                                    }
                        }
                    });
                }

                @Override
                public void onFailure(final boolean shouldLogin, final String errorString) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loading = false;
                            // Rolls back the increment made at request time, so the failed page is
                            // requested again next time.
                            pageIndex--;
                            refreshButton.setEnable(true);
                            if (errorString != null)
                                Toast.makeText(HomeFileActivity.this, errorString, Toast.LENGTH_SHORT).show();
                            if (shouldLogin)
                                startActivityForResult(new Intent(HomeFileActivity.this, LoginActivity.class), REQUEST_LOGIN);
                        }
                    });
                }
            });
        }
    }

    private void bindViews() {
        fileRecyclerView = findViewById(R.id.home_recycler_view);
        multiSelectContainer = findViewById(R.id.home_multi_select_mode_container);
        selectedCountView = findViewById(R.id.home_bottom_selected_count);
        selectAllView = findViewById(R.id.home_bottom_select_all);
        createLinkView = findViewById(R.id.home_bottom_multi_create_link);
        avatarView = findViewById(R.id.home_avatar);
        titleView = findViewById(R.id.home_title);
        fileRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is created here, before onCreate attaches its selection listener.
        fileRecyclerView.setAdapter(fileAdapter = new HomeAdapter(this));
        refreshButton = new RotationRefreshButton(this, null);
    }

    /**
     * Dispatches clicks by view id; ids not listed are ignored. The avatar opens
     * ChangeUserActivity, whose OK result resets scroll state and reloads the root.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.home_avatar:
                startActivityForResult(new Intent(this, ChangeUserActivity.class), REQUEST_CHANGE_USER);
                break;
            case R.id.home_bottom_select_all:
                fileAdapter.selectAll();
                break;
            case R.id.home_bottom_multi_create_link:
                // Sends the selected files to MultiCreateLinkActivity as JSON; an empty selection
                // only shows a toast.
                JSONArray fileArray = fileAdapter.getSelectedAsJson();
                if (fileArray.length() == 0) {
                    Toast.makeText(this, "未选中任何文件", Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(MultiCreateLinkActivity.launch(this, fileArray));
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The adapter gets the first chance to consume back; the default handling runs only when
        // handleBack returns false.
        if (!fileAdapter.handleBack()) {
            super.onBackPressed();
        }
    }

}
