/*
 * Hosts the home screen: a navigation drawer around a tabbed ViewPager whose pages come from
 * HomePagerAdapter. Intents from launch carry a timestamp and an MD5 signature, and onCreate
 * closes the screen when they do not check out. Once permissions are granted it shows an optional
 * first-launch notice, and only after that does setupContent build the pager, so until then
 * pagerAdapter is null and every pager-dependent method returns early. Public update methods drive
 * the drawer header, the scroll-down button and the multi-select bars, and results from started
 * screens go through onActivityResult to the adapter or trigger a relaunch.
 */
package com.pelririo.main.baiduyundownload.home;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.internal.NavigationMenuView;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.MainApplication;
import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.advdownload.manager.DownloadCenterActivity;
import com.pelririo.main.baiduyundownload.appdownload.AppUpdateCache;
import com.pelririo.main.baiduyundownload.appdownload.UpdateChecker;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.commen.CommonWebViewActivity;
import com.pelririo.main.baiduyundownload.commen.LogUtil;
import com.pelririo.main.baiduyundownload.commen.PackageUtils;
import com.pelririo.main.baiduyundownload.commen.PermissionUtils;
import com.pelririo.main.baiduyundownload.commen.ScreenUtils;
import com.pelririo.main.baiduyundownload.commen.ShareLinkUtils;
import com.pelririo.main.baiduyundownload.commen.StringUtils;
import com.pelririo.main.baiduyundownload.commen.DrawableUtils;
import com.pelririo.main.baiduyundownload.commen.TimeFormatter;
import com.pelririo.main.baiduyundownload.commen.ViewAnimations;
import com.pelririo.main.baiduyundownload.feed.FeedActivity;
import com.pelririo.main.baiduyundownload.home.model.UserAccount;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;
import com.pelririo.main.baiduyundownload.recycler.RecyclerActivity;
import com.pelririo.main.baiduyundownload.search.SearchHomeActivity;
import com.pelririo.main.baiduyundownload.setting.DisplaySettingActivity;
import com.pelririo.main.baiduyundownload.setting.SettingActivity;
import com.pelririo.main.baiduyundownload.setting.ThemeStyleSettingActivity;
import com.pelririo.main.baiduyundownload.setting.donate.DonateActivity;
import com.pelririo.main.baiduyundownload.share.history.MyShareHistoryActivity;
import com.pelririo.main.baiduyundownload.splash.GuideActivity;
import com.pelririo.main.baiduyundownload.splash.SplashActivity;
import com.pelririo.main.baiduyundownload.torrent.TaskManagerActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class FallbackActivity extends BaseActivity implements
        NavigationView.OnNavigationItemSelectedListener {
    /** 跳到搜索活动的请求码 */
    public static final int REQUEST_SEARCH = 3;
    /**
     * Request code for a move-file screen; onActivityResult passes its results to the adapter like
     * any other code except REQUEST_UPDATE.
     */
    public static final int REQUEST_MOVE_FILE = 5;
    /**
     * Shared request code for screens whose result may carry a "flag" extra made of the
     * FLAG_UPDATE_* bits below.
     */
    public static final int REQUEST_UPDATE = 1000;
    /** 跳到创建分享的请求码 */
    public static final int REQUEST_CREATE_SHARE = 7;

    /**
     * Each flag is a distinct power of two, so several can be OR-ed into one int and tested with a
     * mask.
     */
    public static final int FLAG_UPDATE_DYNAMIC = 1;
    public static final int FLAG_UPDATE_FILES_ROOT = 2;
    public static final int FLAG_UPDATE_FILES_CURRENT = 4;
    public static final int FLAG_UPDATE_FRIEND = 8;
    public static final int FLAG_UPDATE_GROUP = 16;
    /**
     * When this bit is set in a REQUEST_UPDATE result, the whole activity is relaunched instead of
     * passing the result to the adapter.
     */
    public static final int FLAG_UPDATE_RECREATE = 32;

    private ImageView avatarView;
    private ImageView avatarSmallView;
    private TextView usernameText;
    private TextView titleText;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private HomePagerAdapter pagerAdapter;
    private TextView quotaText;
    private ProgressBar quotaProgress;

    DrawerLayout drawerLayout;
    FloatingActionButton scrollDownButton;
    /**
     * Holds the scroll-down button; updateScrollDownContainer animates it in and out, and its
     * collapse call reports the toggle result.
     */
    FloatingButtonContainer scrollDownContainer;

    /**
     * Last visibility requested for the scroll-down button, remembered so the no-argument overload
     * can re-apply it after a page change.
     */
    boolean scrollDownVisible;

    private ViewGroup selectBottomContainer;
    private TextView selectedCountText;
    private ViewGroup selectHeadContainer;
    private ImageView selectAreaIcon;
    private ImageView linkIcon;
    private ImageView downloadIcon;
    /**
     * Last multi-select state requested, kept even while another tab forces the bars hidden, so
     * returning to the files tab restores them.
     */
    boolean multiSelectMode;
    SwitchCompat nightModeSwitch;

    /**
     * Time of the last back press on the files tab, in ms; it starts at 0, so the first such press
     * always only shows the toast.
     */
    private long lastBackPressTime;

    /**
     * Combines the group, friend, files-root and dynamic bits: 16 | 8 | 2 | 1 = 27, leaving out
     * current-folder and recreate.
     */
    public static int getFlagChangeUser() {
        return FLAG_UPDATE_GROUP | FLAG_UPDATE_FRIEND | FLAG_UPDATE_FILES_ROOT | FLAG_UPDATE_DYNAMIC;
    }

    /** 在跳转到此页面前必须调用这里获取一个 {@link Intent} 方便做校验的 */
    public static Intent launch(Context context, boolean openDrawer) {
        Intent intent = new Intent(context, FallbackActivity.class);
        // Seconds, not milliseconds, which is the unit isSignValid compares against.
        long timestamp = System.currentTimeMillis() / 1000;
        intent.putExtra("timestamp", timestamp);
        if (openDrawer) {
            intent.putExtra("drawer", true);
        }
        // The signature is the MD5 of the decimal timestamp followed by a fixed suffix;
        // isSignValid recomputes it the same way.
        intent.putExtra("sign", StringUtils.md5(timestamp + "village"));
        return intent;
    }

    public static Intent launch(Context context) {
        return launch(context, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.logDebug("onActivityResult", "D");
        // Forwarded before any early return so the sharing library sees every result, even before
        // the pager exists or on a cancelled result.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        // Results that arrive before setupContent has built the adapter, or that are not
        // RESULT_OK, are dropped.
        if (pagerAdapter == null || resultCode != FallbackActivity.RESULT_OK) return;
        if (requestCode == REQUEST_UPDATE) {
            if (data == null) return;
            // Example: a flag of 33 (32 | 1) relaunches; a flag of 1 falls through to the adapter.
            if ((data.getIntExtra("flag", 0) & FLAG_UPDATE_RECREATE) == FLAG_UPDATE_RECREATE) {
                relaunch(false);
                return;
            }
        }
        pagerAdapter.dispatchActivityResult(requestCode, resultCode, data);
    }

    private void relaunch(boolean openDrawer) {
        // Goes through launch so the new instance passes the signature check, then finishes this
        // one so only one copy stays on the stack.
        startActivity(launch(this, openDrawer));
        overridePendingTransition(R.anim.start_anim, R.anim.out_anim);
        finish();
    }

    private boolean isSignValid() {
        boolean isValid = false;
        if (getIntent() != null) {
            long timestamp = getIntent().getLongExtra("timestamp", 0);
            // A missing extra reads as 0 and fails; otherwise the timestamp must be within 86400
            // seconds (one day) of now, in either direction.
            if (timestamp != 0 && Math.abs(System.currentTimeMillis() / 1000 - timestamp) <= 86400) {
                String sign = getIntent().getStringExtra("sign");
                // Any mismatch, including a null sign, leaves isValid false.
                if (sign != null && sign.equals(StringUtils.md5(timestamp + "village"))) {
                    isValid = true;
                }
            }
        }
        return isValid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer_home);
        setSupportActionBar((Toolbar) findViewById(R.id.toolBar));
        drawerLayout = findViewById(R.id.drawer_layout);
        // On KitKat only (API 19 and 20), the drawer does not fit system windows.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            drawerLayout.setFitsSystemWindows(false);
        }
        // Views are bound before the signature check, so the layout exists even when the screen
        // finishes right away.
        bindViews();

        if (!isSignValid()) {
            Toast.makeText(this, "程序抛出异常", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Content setup waits for permission: showUpdateDialog, and so setupContent, runs only
        // from the granted callback.
        PermissionUtils.requestPermissions(this, new PermissionUtils.PermissionCallback() {
            @Override
            public void onGranted() {
                showUpdateDialog();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_download:
                startActivity(new Intent(this, DownloadCenterActivity.class));
                break;
            case R.id.action_search:
                startActivityForResult(new Intent(this,
                        SearchHomeActivity.class), REQUEST_SEARCH);
                break;
        }
        return true;
    }

    private void showUpdateDialog() {
        // While this shared flag is true, onStart skips reading the clipboard; setupContent clears
        // it once the notice is dealt with.
        MainApplication.usingClipboard = true;
        boolean needNotify = new AppSettings(this).isFirstLaunchAlertNeeded();
        if (needNotify) {
            if (!isFinishing()) {
                // The dialog cannot be cancelled, so the user must either accept (which opens the
                // drawer, records the alert and sets up content) or quit the app.
                new AlertDialog.Builder(this).setTitle("提示").setMessage("新版特性(版本" + PackageUtils
                                .getVersionName(this) + ")\r\n" + getResources().getString(
                        R.string.app_update_desc) + "\r\n\r\n#----------\r\n注意:"
                                + getResources().getString(R.string.app_declaration))
                        .setPositiveButton("好的,不再提示", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                drawerLayout.openDrawer(GravityCompat.START, true);
                                new AppSettings(FallbackActivity.this).recordFirstLaunchAlert();
                                new AppUpdateCache(FallbackActivity.this).getInstallTimestamp();

                                setupContent();
                            }
                        }).setNegativeButton("退出软件", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).setCancelable(false).show();
            }
        } else {
            setupContent();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.logDebug("Main", "onStart");
        // Clipboard text is checked on every start once setup is done: a host name is rewritten,
        // then a share command is tried first and a plain link only if that fails.
        if (!MainApplication.usingClipboard) {
            String content = ShareLinkUtils.readClipboard(this);
            content = content.replace("yun.baidu.com", "pan.baidu.com");
            if (!ShareLinkUtils.handleShareCommand(this, content)) {
                if (ShareLinkUtils.handleBaiduLink(this, content)) {
                    return;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void setupContent() {
        MainApplication.usingClipboard = false;
        String currDate = TimeFormatter.formatCurrentDate();
        AppSettings settings = new AppSettings(this);

        // Reports display metrics at most once per formatted date, and not at all when the cached
        // disable flag is set; the date is saved before reporting.
        if (!currDate.equals(settings.getLastDensityReportDate()) && !new
                AppUpdateCache(this).isDensityReportDisabled()) {
            settings.setLastDensityReportDate(currDate);
            //Report/
            Map<String, String> params = new HashMap<>();
            DisplayMetrics metrics = ScreenUtils.getDisplayMetrics(this);
            // Integer division then multiplication floors to a multiple of 10, e.g. 1081 becomes
            // 1080.
            int widthPx = metrics.widthPixels / 10 * 10;
            int heightPx = metrics.heightPixels / 10 * 10;
            //截取一位
            float density = Math.round(metrics.density * 10.f) / 10.f;
            int densityDpi = metrics.densityDpi / 10 * 10;
            float scaled = Math.round(metrics.scaledDensity * 10.f) / 10.f;

            params.put("metrics", widthPx + "_" + heightPx);
            params.put("density", "" + density);
            params.put("density_dpi", "" + densityDpi);
            params.put("scaled", "" + scaled);
            params.put("all", widthPx + "_" + heightPx + "_" + densityDpi + "_" + density);
            // The numeric event value is density times 100, truncated, e.g. 2.625 gives 262.
            MobclickAgent.onEventValue(this, SplashActivity.EVENT_REPORT_DENSITY_V2, params, (int) (metrics.density
                    * 100.f));
        }
        UpdateChecker.checkForUpdate(this, false);
        pagerAdapter = new HomePagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // Posted so the tab views exist before setIndicator changes their layout parameters.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                setIndicator(FallbackActivity.this, tabLayout, 10, 10);
            }
        });
        // Opens on the files tab without animation, which is also the tab the back button and the
        // scroll/select bars treat as home.
        viewPager.setCurrentItem(pagerAdapter.getFilesTabIndex(), false);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                //更新状态
                updateScrollDownContainer();
                // Both updates re-apply the remembered state against the new page, so bars meant
                // for the files tab hide elsewhere and return on coming back; the page then loads
                // lazily.
                updateMultiSelectMode();
                pagerAdapter.getFragment(position).loadIfNeeded();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    //这里有必要单独给TabLayout设置间距
    public static void setIndicator(Activity activity, TabLayout tabs, int leftDip, int
            rightDip) {
        // Reaches the TabLayout's private "slidingTabIndicator" field by reflection; if it is
        // missing, unreadable or anything throws, the tabs keep their default layout.
        try {
            Class<?> tabLayoutClass = tabs.getClass();
            Field tabStrip = null;
            try {
                tabStrip = tabLayoutClass.getDeclaredField("slidingTabIndicator");
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }

            if (tabStrip != null) {
                tabStrip.setAccessible(true);
            } else return;
            LinearLayout layout = null;

            try {
                layout = (LinearLayout) tabStrip.get(tabs);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            DisplayMetrics metrics = ScreenUtils.getDisplayMetrics(activity);
            // Converts dp to px, e.g. at density 3.0, 10 dp gives 30 px on each side.
            int left = (int) (metrics.density * leftDip);
            int right = (int) (metrics.density * rightDip);

            if (layout == null) return;
            for (int i = 0; i < layout.getChildCount(); i++) {
                View child = layout.getChildAt(i);
                child.setPadding(0, 0, 0, 0);
                // Width 0 with weight 1 makes all tabs share the strip equally, with padding
                // removed and the margins as the only gap.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup
                        .LayoutParams.MATCH_PARENT, 1);
                params.leftMargin = left;
                params.rightMargin = right;
                child.setLayoutParams(params);
                child.invalidate();
            }
        } catch (Exception ignored) {
        }
    }

    private void bindViews() {
        scrollDownButton = findViewById(R.id.home_scroll_down);
        scrollDownContainer = findViewById(R.id
                .home_scroll_down_container);

        //初始化底部栏
        selectBottomContainer = findViewById(R.id.home_select_bottom_container);
        selectedCountText = findViewById(R.id.home_select_bottom_selected_count);

        //初始化头部栏
        selectHeadContainer = findViewById(R.id.home_select_head_container);
        selectAreaIcon = findViewById(R.id.home_select_head_select_area_iv);

        //初始化底部栏
        linkIcon = findViewById(R.id.home_select_bottom_link_icon);
        downloadIcon = findViewById(R.id.home_select_bottom_download_icon);

        // Before Lollipop the selection header is pushed down by the status bar height.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            selectHeadContainer.setPadding(0, ScreenUtils.getStatusBarHeight(this), 0, 0);
        }

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        NavigationMenuView navMenuView = (NavigationMenuView) navigationView.getChildAt(0);
        if (navMenuView != null) {
            navMenuView.setVerticalScrollBarEnabled(false);
        }

        // The theme item is shown only when the cached Lollipop flag is set.
        navigationView.getMenu().findItem(R.id.action_theme_setting).setVisible(new
                AppUpdateCache(this).isLollipopFlagSet());

        View headerView = navigationView.getHeaderView(0);
        avatarView = headerView.findViewById(R.id.home_avatar);
        usernameText = headerView.findViewById(R.id.home_username);
        quotaText = headerView.findViewById(R.id.home_quota_tv);
        quotaProgress = headerView.findViewById(R.id
                .home_quota_progress);
        //设置值
        TextView versionText = headerView.findViewById(R.id.home_version);
        nightModeSwitch = (SwitchCompat)headerView.findViewById(R.id.home_night_mode);
        // The switch starts from the current night-mode state, set before the listener is attached
        // so this does not fire it.
        nightModeSwitch.setChecked(DrawableUtils.isNightMode(this));
        nightModeSwitch.setOnCheckedChangeListener(new CompoundButton
                .OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //这里设置然后重启Activity
                new AppSettings(FallbackActivity.this).setThemeNight(isChecked);
                // Saves the choice, applies it as the default night mode, then relaunches with the
                // drawer open so the switch is still in view.
                AppCompatDelegate.setDefaultNightMode(isChecked ? AppCompatDelegate
                        .MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
                relaunch(true);
            }
        });
        headerView.findViewById(R.id.home_night_mode_container).setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling the switch fires its change listener, so tapping the whole row has the
                // same effect as tapping the switch.
                nightModeSwitch.setChecked(!nightModeSwitch.isChecked());
            }
        });
        headerView.findViewById(R.id.navi_root).setOnClickListener(new View.OnClickListener
                () {
            @Override
            public void onClick(View v) {
                // The header result comes back under REQUEST_UPDATE, so its flag extra can refresh
                // pages or force a relaunch.
                startActivityForResult(new Intent(FallbackActivity.this, ChangeUserActivity
                        .class), REQUEST_UPDATE);
            }
        });
        versionText.setText("Village Cloud " + PackageUtils.getVersionName(this));
        titleText = findViewById(R.id.home_title);
        avatarSmallView = findViewById(R.id.home_avatar_small);
        tabLayout = findViewById(R.id.home_tabs);
        viewPager = findViewById(R.id.home_viewPager);

        // Set by launch(context, true), as relaunch does after a night-mode change; it opens
        // without animation.
        if (getIntent().getBooleanExtra("drawer", false)) {
            drawerLayout.openDrawer(GravityCompat.START, false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key toggles the drawer on key-down and is always consumed, so the default menu
        // handling never sees it.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START, true);
                } else {
                    drawerLayout.openDrawer(GravityCompat.START, true);
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onClick(View v) {
        // The drawer indicator and small avatar open the drawer; any other view goes to the
        // current page's fragment, and is ignored until the pager exists.
        switch (v.getId()) {
            case R.id.home_drawer_indicator:
            case R.id.home_avatar_small:
                drawerLayout.openDrawer(GravityCompat.START, true);
                break;
            default:
                if(pagerAdapter == null)
                    return;
                pagerAdapter.getFragment(viewPager.getCurrentItem()).onClick(v);
        }
    }

    @Override
    public void onBackPressed() {
        //首先关闭抽屉
        // Back is handled in order: close the drawer, then default back if there is no pager, then
        // the fragment's own handling, then return to the adapter's current page, and finally exit
        // only on a second press within 2000 ms.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (pagerAdapter == null) {
            super.onBackPressed();
        } else {
            // A fragment that handles back itself (returns true) stops the rest of the chain.
            if (pagerAdapter.getFragment(viewPager.getCurrentItem()).onBackPressed()) return;

            if (viewPager.getCurrentItem() != pagerAdapter.getFilesTabIndex()) {
                viewPager.setCurrentItem(pagerAdapter.getFilesTabIndex(), true);
            } else {
                // Example: a press at t = 5000 ms shows the toast; a second at 6500 ms is 1500 ms
                // later, under 2000, so the app exits.
                if (System.currentTimeMillis() - lastBackPressTime < 2000) {
                    super.onBackPressed();
                } else {
                    Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
                    lastBackPressTime = System.currentTimeMillis();
                }
            }
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_upload) {
            // Both upload choices open the same web screen, with true for the mobile page and
            // false for the desktop page, and report back under REQUEST_UPDATE.
            new AlertDialog.Builder(this).setTitle("提示").setMessage(R.string.upload_hint)
                    .setPositiveButton("手机版(推荐)",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //H5 webview上传
                            startActivityForResult(CommonWebViewActivity.getLaunch
                                    (FallbackActivity.this, "上传文件", true),
                                    REQUEST_UPDATE);
                        }
                    }).setNegativeButton("电脑版", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //H5 webview上传
                    startActivityForResult(CommonWebViewActivity.getLaunch
                            (FallbackActivity.this, "上传文件", false),
                            REQUEST_UPDATE);
                }
            }).setNeutralButton("取消", null).show();
        } else if (id == R.id.nav_search) {
            startActivityForResult(new Intent(this, SearchHomeActivity.class), REQUEST_SEARCH);
        } else if (id == R.id.action_share_history) {
            startActivity(new Intent(this, MyShareHistoryActivity.class));
        } else if (id == R.id.action_share_app) {
            // Shares an app intro link with a title, thumbnail and description, offering only the
            // two listed targets.
            UMWeb appLink = new UMWeb(new AppSettings(this).getAppIntroUrl());
            appLink.setTitle("Village客户端");
            appLink.setThumb(new UMImage(this, R.drawable.ic_launcher_rect));
            appLink.setDescription("集网盘资源搜索于一体的第三方百度网盘");

            new ShareAction(this).withText("软件分享").withMedia(appLink)
                    .setDisplayList(SHARE_MEDIA.QQ, SHARE_MEDIA.WEIXIN).open();
        } else if (id == R.id.action_donate) {
            startActivity(DonateActivity.launch(this));
        } else if (id == R.id.action_setting) {
            startActivityForResult(new Intent(this, SettingActivity.class), REQUEST_UPDATE);
        } else if (id == R.id.action_recycler_bin) {
            startActivityForResult(new Intent(this, RecyclerActivity.class), REQUEST_UPDATE);
        } else if (id == R.id.action_theme_setting) {
            startActivityForResult(new Intent(this, ThemeStyleSettingActivity.class),
                    REQUEST_UPDATE);
        } else if (id == R.id.action_help) {
            startActivity(new Intent(this, GuideActivity.class));
        } else if (id == R.id.action_app_desc) {
            startActivity(CommonWebViewActivity.getLaunch(this, "软件描述", "http://203.0.113" +
                    ".10/html/szy.html?t=" + System.currentTimeMillis()));
        } else if (id == R.id.action_cloud) {
            startActivity(new Intent(this, TaskManagerActivity.class));
        } else if (id == R.id.action_more_function) {
            startActivityForResult(new Intent(this, DisplaySettingActivity.class),
                    REQUEST_UPDATE);
        } else if (id == R.id.action_dynamic) {
            startActivityForResult(new Intent(this, FeedActivity.class), REQUEST_UPDATE);
        }
        // Every item, including unknown ids, closes the drawer without animation and counts as
        // handled.
        drawerLayout.closeDrawer(GravityCompat.START, false);
        return true;
    }

    public void updateUserInfoView(String title, UserAccount account) {
        // The avatar URL is kept as the view's tag so both images reload only when the URL
        // changes, not on every refresh.
        if(avatarView.getTag() == null || !account.getAvatar().equals(avatarView.getTag())) {
            avatarView.setTag(account.getAvatar());
            ImageLoader.getInstance().displayImage(account.getAvatar(), new ImageViewAware(avatarView));
            ImageLoader.getInstance().displayImage(account.getAvatar(), new
                    ImageViewAware(avatarSmallView));
        }
        usernameText.setText(account.getUsername());
        quotaText.setText(Formatter.formatFileSize(this, account.getUsedSpace()) + "/" + Formatter
                .formatFileSize(this, account.getTotalSpace()));
        // Sizes are divided by 100000 so byte counts fit in an int, e.g. a 5,000,000,000-byte
        // quota gives a max of 50,000.
        quotaProgress.setMax((int) (account.getTotalSpace() / 100000));
        quotaProgress.setProgress((int) (account.getUsedSpace() / 100000));
        // At the root path "/" the title shows the username instead.
        titleText.setText(title.equals("/") ? account.getUsername() : title);
    }

    public void updateScrollDownContainer() {
        updateScrollDownContainer(scrollDownVisible);
    }

    public void updateScrollDownContainer(boolean visible) {
        if (pagerAdapter == null) return;
        scrollDownVisible = visible;
        // Shows the button only on the files tab when requested; checking the current visibility
        // keeps the animation from replaying on repeated calls.
        if (viewPager.getCurrentItem() == pagerAdapter.getFilesTabIndex() && visible &&
                scrollDownContainer.getVisibility() != View.VISIBLE) {
            //需要显示的时候
            scrollDownContainer.setAnimation(ViewAnimations.showFromBottom());
            scrollDownContainer.setVisibility(View.VISIBLE);
        } else if ((!visible || viewPager.getCurrentItem() != pagerAdapter.getFilesTabIndex()) &&
                scrollDownContainer.getVisibility() == View.VISIBLE) {
            //需要隐藏的时候
            scrollDownContainer.setAnimation(ViewAnimations.hideToBottom());
            scrollDownContainer.setVisibility(View.INVISIBLE);
        }
    }

    public void updateMultiSelectMode() {
        updateMultiSelectMode(multiSelectMode);
    }

    public void updateMultiSelectMode(boolean multiSelectMode) {
        if (pagerAdapter == null) return;
        this.multiSelectMode = multiSelectMode;
        if (viewPager.getCurrentItem() != pagerAdapter.getFilesTabIndex()) {
            // Only the local value is forced false, so the field still holds the request for when
            // the files tab comes back.
            multiSelectMode = false;
        }
        boolean shown = selectBottomContainer.getVisibility() == View.VISIBLE;
        // Header and bottom bars are animated together and only on a real change, so they always
        // show or hide as a pair.
        if (multiSelectMode != shown) {
            selectBottomContainer.setAnimation(multiSelectMode ? ViewAnimations.showFromBottom() : ViewAnimations
                    .hideToBottom());
            selectHeadContainer.setAnimation(multiSelectMode ? ViewAnimations.showFromTop() : ViewAnimations
                    .hideToTop());
            selectBottomContainer.setVisibility(multiSelectMode ? View.VISIBLE : View.INVISIBLE);
            selectHeadContainer.setVisibility(multiSelectMode ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public boolean updateScrollDownButtonToggleHide(boolean hide) {
        return scrollDownContainer.collapse(hide);
    }

    public void updateMultiSelectContainerView(int selectedCount, boolean enableSelectAll,
                                               boolean folderSelected) {
        selectedCountText.setText("已选中" + selectedCount + "个");
        selectAreaIcon.setImageResource(enableSelectAll ? R.drawable.icon_select_area :
                R.drawable.icon_select_area_disable);
        // Selecting a folder disables the link and download icons; files alone keep them enabled.
        linkIcon.setImageResource(folderSelected ? R.drawable.icon_link_disable : R.drawable
                .icon_link);
        downloadIcon.setImageResource(folderSelected ? R.drawable.home_bottom_download_disable :
                R.drawable.home_bottom_download);
    }

}
