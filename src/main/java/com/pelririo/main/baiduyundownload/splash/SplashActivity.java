/*
 * Splash screen that either sends the user through the guide or decides from AppUpdateCache
 * whether to show a splash ad, and which one: none, the AdView SDK, a promotion built from a
 * cached AdInfo, or the Luomi SDK. Every path ends in jumpToMain. That method starts
 * FallbackActivity only after some path has signalled completion and while the activity is not
 * paused. An ad that finishes while paused is therefore completed later by onResume. Clipboard
 * text read before an ad is written back on exit if it changed.
 */
package com.pelririo.main.baiduyundownload.splash;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelririo.main.baiduyundownload.MainApplication;
import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.appdownload.AdInfo;
import com.pelririo.main.baiduyundownload.appdownload.AppUpdateCache;
import com.pelririo.main.baiduyundownload.appdownload.DownloadService;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.commen.CommonWebViewActivity;
import com.pelririo.main.baiduyundownload.commen.HttpRequest;
import com.pelririo.main.baiduyundownload.commen.LogUtil;
import com.pelririo.main.baiduyundownload.commen.PackageUtils;
import com.pelririo.main.baiduyundownload.commen.ShareLinkUtils;
import com.pelririo.main.baiduyundownload.home.FallbackActivity;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;
import com.kyview.interfaces.AdViewSpreadListener;
import com.kyview.manager.AdViewSpreadManager;
import com.luomi.lm.ad.ADType;
import com.luomi.lm.ad.DRAgent;
import com.luomi.lm.ad.IAdSuccessBack;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * Implements AdViewSpreadListener so the AdView SDK request in showAdViewSplash reports back
 * through the onAd* callbacks below.
 */
public class SplashActivity extends BaseActivity implements AdViewSpreadListener {
    /**
     * Event ids passed to MobclickAgent.onEvent. Some events carry an extra string map, such as a
     * failure reason or the advertised package.
     */
    public static final String EVENT_REPORT_ENTRY = "report_entry";
    public static final String EVENT_AD_REQUEST = "ad_request";
    public static final String EVENT_AD_DISPLAY = "ad_display";
    public static final String EVENT_AD_CLICK = "ad_click";
    public static final String EVENT_AD_FAIL = "ad_fail";
    public static final String EVENT_DOWNLOAD_FAIL = "fail_download";
    public static final String EVENT_UPGRADE_FAIL = "fail_upgrade";
    public static final String EVENT_LM_REQUEST = "lm_splash_request";
    public static final String EVENT_LM_LOADED = "lm_splash_loaded";
    public static final String EVENT_LM_SUCCESS = "lm_splash_success";
    public static final String EVENT_LM_CLICK = "lm_splash_click";
    public static final String EVENT_LM_FAIL = "lm_splash_fail";
    public static final String EVENT_HONGBAO_REQUEST = "lm_hongbao_request";
    public static final String EVENT_HONGBAO_LOADED = "lm_hongbao_loaded";
    public static final String EVENT_HONGBAO_SUCCESS = "lm_hongbao_success";
    public static final String EVENT_HONGBAO_CLICK = "lm_hongbao_click";
    public static final String EVENT_NATIVE_DYNAMIC_REQUEST = "lm_native_dynamic_request";
    public static final String EVENT_NATIVE_DYNAMIC_SUCCESS = "lm_native_dynamic_success";
    public static final String EVENT_REPORT_DENSITY = "report_density";
    public static final String EVENT_REPORT_DONATE = "report_donate";
    public static final String EVENT_REPORT_DENSITY_V2 = "report_density_new";
    public static final String EVENT_REPORT_ILLEGAL = "report_illegal";
    public static final String EVENT_LM_SKIP = "lm_splash_skip";
    public static final String EVENT_AD_SKIP = "ad_skip";
    public static final String EVENT_DYNAMIC_PAGE = "report_dynamic_page";
    public static final String EVENT_DYNAMIC_FAVOR_PLUGIN_CONNECT = "report_dynamic_favor_plugin_connect";
    public static final String EVENT_TT_REQUEST = "tt_request";
    public static final String EVENT_TT_DISPLAY = "tt_display";
    public static final String EVENT_TT_CLICK = "tt_click";
    public static final String EVENT_TT_SKIP_WITHOUT_WIFI = "tt_skip_without_wifi";
    public static final String EVENT_TT_SKIP_HAS_INSTALLED = "tt_skip_has_installed";
    public static final String EVENT_TT_CLICK_SEARCH = "tt_click_search";
    public static final String EVENT_NATIVE_SEARCH_REQUEST = "lm_native_search_request";
    public static final String EVENT_NATIVE_SEARCH_SUCCESS = "lm_native_search_success";
    public static final String EVENT_CLIP_SUCCESS = "clip_success";
    public static final String EVENT_CLIP_SKIP_BY_USER_SETTING = "clip_skip_by_user_setting";
    public static final String EVENT_CLIP_SKIP_NOT_EMPTY = "clip_skip_not_empty";
    public static final String EVENT_CLIP_SKIP_WITHOUT_APP = "clip_skip_without_app";
    public static final String EVENT_CLIP_SKIP_USING_CLIP = "clip_skip_using_clip";


    /**
     * Set only by showLuomiSplash and null otherwise, which is why OnLoadAd checks it.
     */
    private ViewGroup adContainer;
    /**
     * True between onPause and onResume. While it is set, jumpToMain returns without starting
     * anything.
     */
    boolean paused;
    /**
     * Clipboard contents captured just before an ad is shown. It stays null for the guide and
     * no-ad paths, and null disables the restore in jumpToMain.
     */
    String clipText =  null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result, including the guide's return with request code 0, marks the splash as done.
        // The onResume that follows then calls jumpToMain(false), which can now proceed.
        resultReturned = true;
    }

    /**
     * Once true, it stays true; it is the "done" signal that jumpToMain requires.
     */
    boolean resultReturned = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set, so this precedes
        // super.onCreate and every setContentView call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        // Returning here sets no content view. The flow resumes through onActivityResult and
        // onResume when the guide closes.
        if (new AppSettings(this).getGuideShowVersion() < 46) {
            startActivityForResult(new Intent(this, GuideActivity.class), 0);
            return;
        }

        AppUpdateCache cache = new AppUpdateCache(this);
        boolean showAd = cache.shouldShowAd();
        LogUtil.logDebug("AdView", "checkCanShowAd:" + showAd);
        // A false value means no ad this launch, so the main screen starts immediately.
        if (!showAd)
            jumpToMain(true);
        else {
            int type = cache.getAdTypeToShow();
            LogUtil.logDebug("AdView", "getType:" + type);
            switch (type) {
                case 0:
                    jumpToMain(true);
                    break;
                case 1:
                    // The clipboard is read before the ad so jumpToMain can compare and restore it
                    // afterwards. The no-ad type 0 skips this.
                    clipText = ShareLinkUtils.readClipboard(this);
                    showAdViewSplash();
                    break;
                case 2:
                    clipText = ShareLinkUtils.readClipboard(this);
                    showTtSplash();
                    break;
                case 3:
                    clipText = ShareLinkUtils.readClipboard(this);
                    showLuomiSplash();
                    break;
            }
        }




    }

    /**
     * Shows the cached promotion with a countdown. It goes straight to main when no AdInfo is
     * cached, when a downloadable app is already installed, or when a pinned ad has no Wi-Fi.
     */
    private void showTtSplash() {
        MobclickAgent.onEvent(this, EVENT_TT_REQUEST);
        final AdInfo adInfo = new AppUpdateCache(this).getAppInfo();
        if (adInfo == null) {
            jumpToMain(true);
            return;
        }
        // The same map is attached to the skip, display and click events, so they can be grouped
        // by package, URL and version.
        final HashMap<String, String> map = new HashMap<>();
        map.put("package", adInfo.getPackageName());
        map.put("url", adInfo.getUrl());
        map.put("version", adInfo.getVersion() + "");

        if (adInfo.isDownloadable() && PackageUtils.isPackageInstalled(this, adInfo.getPackageName())) {
            MobclickAgent.onEvent(this, EVENT_TT_SKIP_HAS_INSTALLED, map);
            jumpToMain(true);
            return;
        }

        if (adInfo.isPinned() && !HttpRequest.isWifiConnected(this)) {
            MobclickAgent.onEvent(this, EVENT_TT_SKIP_WITHOUT_WIFI, map);
            jumpToMain(true);
            return;
        }

        setContentView(R.layout.activity_splash2);
        MobclickAgent.onEvent(this, EVENT_TT_DISPLAY, map);
        // The ad is recorded as shown only after both skip checks pass. The other two ad types
        // record it before their SDK request.
        new AppUpdateCache(this).recordAdShown();

        TextView titleView = findViewById(R.id.splash2_label);
        TextView nameView = findViewById(R.id.splash2_name);
        TextView descView = findViewById(R.id.splash2_desc);
        // The view with id splash2_skip carries the ad action. The one held in skipButton
        // skips to main and shows the countdown.
        TextView downloadButton = findViewById(R.id.splash2_skip);
        ImageView imageView = findViewById(R.id.splash2_avatar);
        skipButton = findViewById(R.id.splash2_download);
        nameView.setText(adInfo.getName());
        titleView.setText(adInfo.isAutoInstall() ? "推广" : "推荐");
        descView.setText(adInfo.getDescription());
        adInfo.loadAvatar(imageView);
        // Both the label and the click action branch on hasPackageName: with a package name the
        // click downloads, without one it opens the URL in a web view.
        downloadButton.setText(adInfo.hasPackageName() ? "下载" : "查看");
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(SplashActivity.this, EVENT_TT_CLICK, map);

                // Clicking does not leave the splash; the countdown keeps running and later calls
                // jumpToMain.
                if (adInfo.hasPackageName())
                    startService(DownloadService.createDownloadIntent(SplashActivity.this, adInfo.getName() + " 正在下载", adInfo.getUrl(), adInfo.getFileName(), adInfo.getPackageName(),null));
                else {
                    startActivity(CommonWebViewActivity.getLaunch(SplashActivity.this, adInfo.getName(), adInfo.getUrl()));
                }
            }
        });
        // Both the skip button and the countdown mark the splash as done via jumpToMain(true).
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToMain(true);
            }
        });
        // counts the given delay down in steps of 1200 ms, showing the remaining steps on the skip button
        class CountDownObject extends AsyncTask<Integer, Integer, Void> {
            @Override
            protected Void doInBackground(Integer... params) {
                // Example: a delay of 3000 gives seconds = 2 and mod = 600. The task sleeps 600
                // ms, shows 2, sleeps 1200, shows 1, sleeps 1200, then jumps, for 3000 ms in
                // total. A delay of 500 only sleeps 500 ms and jumps without showing a count.
                int remain = params[0];
                int seconds = remain / 1200;
                int mod = remain % 1200;

                try {
                    if (mod != 0)
                        Thread.sleep(mod);
                    while (seconds > 0) {
                        // Checking isFinishing before and after each sleep stops the countdown
                        // soon after the user skips.
                        if (isFinishing())
                            return null;
                        publishProgress(seconds);
                        Thread.sleep(1200);
                        seconds--;
                        if (isFinishing())
                            return null;
                    }
                } catch (InterruptedException e) {
                }
                if (!isFinishing())
                    jumpToMain(true);
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // Runs on the UI thread, so the button text can be set here. It is skipped once
                // the activity is finishing.
                if (!isFinishing())
                    skipButton.setText("跳过" + values[0]);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs after every return from doInBackground, including the early ones.
                // jumpToMain's isFinishing check turns those calls into no-ops.
                jumpToMain(true);
            }
        }

        // The delay is treated as milliseconds, since the task passes it to Thread.sleep in units
        // of 1200.
        new CountDownObject().execute(adInfo.getDelay());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void showAdViewSplash() {
        setContentView(R.layout.activity_splash);
        new AppUpdateCache(this).recordAdShown();
        MobclickAgent.onEvent(this, EVENT_AD_REQUEST);
        LogUtil.logDebug("AdView", "startDisplayAdViewer");

        // Sets the logo, background colour and notify type on the shared manager before the
        // request. The request then places the ad in splash_container and reports back through
        // this activity's listener methods.
        AdViewSpreadManager.getInstance(this).setSpreadLogo(R.drawable.village_text);
        AdViewSpreadManager.getInstance(this).setSpreadBackgroudColor(Color.parseColor("#3477FC"));
        AdViewSpreadManager.getInstance(this).setSpreadNotifyType(1);

        AdViewSpreadManager.getInstance(this).request(this, "YOUR_ADVIEW_APP_KEY", this, (RelativeLayout) findViewById(R.id.splash_container));
    }



    private void showLuomiSplash() {
        setContentView(R.layout.activity_splash);
        adContainer = findViewById(R.id.splash_container);
        new AppUpdateCache(this).recordAdShown();
        MobclickAgent.onEvent(this, EVENT_LM_REQUEST);
        LogUtil.logDebug("AdView", "startDisplayLuomi");

        // Asks for a full-screen open ad. An error increments the Luomi failure counter and a
        // success resets it; both paths go on to main. A loaded view is added to the container.
        DRAgent.getInstance().getOpenView(this, ADType.FULL_SCREEN, true, new IAdSuccessBack() {
            @Override
            public void onError(String s) {
                LogUtil.logDebug("AdView", "onAdLMFailed");
                HashMap<String, String> map = new HashMap<>();
                map.put("reason", s);
                MobclickAgent.onEvent(SplashActivity.this, EVENT_LM_FAIL, map);
                // Luomi failures use their own counter (Fail3), separate from the AdView counter
                // that onAdFailed and onAdDisplay update.
                new AppUpdateCache(SplashActivity.this).incrementFail3Counter();
                jumpToMain(true);
            }

            @Override
            public void onClick(String s) {
                LogUtil.logDebug("AdView", "onAdLMClick");
                MobclickAgent.onEvent(SplashActivity.this, EVENT_LM_CLICK);
            }

            @Override
            public void OnSuccess(String s) {
                LogUtil.logDebug("AdView", "onAdLMSuccess");
                MobclickAgent.onEvent(SplashActivity.this, EVENT_LM_SUCCESS);
                new AppUpdateCache(SplashActivity.this).resetFail3Counter();
                jumpToMain(true);
            }

            @Override
            public void OnLoadAd(View view) {
                MobclickAgent.onEvent(SplashActivity.this, EVENT_LM_LOADED);
                if (adContainer != null)
                    adContainer.addView(view);
            }
        });

    }

    /**
     * allowJump = true marks the splash as done. false, used by onResume, only retries a jump that
     * was already signalled. Example: an ad closes while paused, so the flag is set and the method
     * returns; the next onResume passes every check and starts main.
     */
    private void jumpToMain(boolean allowJump) {
        if (allowJump)
            this.resultReturned = true;
        if (paused)
            return;
        if (!this.resultReturned)
            return;
        // The countdown can call this twice; the main screen is started once.
        if (isFinishing())
            return;
        // restore the clipboard text read before the ad, in case the ad replaced it
        if (clipText != null && !new AppUpdateCache(this).isForceUpdateFlagSet()) {
            // The restore is skipped when the force-update flag is set. If the clipboard now reads
            // differently, or reads null, the captured text is written back.
            String newClip = ShareLinkUtils.readClipboard(this);
            if (!clipText.equals(newClip)) {
                ShareLinkUtils.copyToClipboard(this, clipText, false);
                LogUtil.logDebug("Splash", "Protect Clip " + clipText + " from " + newClip);
            }
        }
        // Set before starting FallbackActivity, so the flag is already true when that screen
        // starts.
        MainApplication.hasSplashed = true;
        startActivity(FallbackActivity.launch(this));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Passes false so that resuming alone never ends the splash. It only completes a jump that
        // was deferred by a pause or signalled by the guide's result.
        jumpToMain(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    /**
     * Set only in showTtSplash, where the countdown updates its text.
     */
    TextView skipButton;

    @Override
    public void onAdDisplay(String s) {
        LogUtil.logDebug("AdView", "onAdDisplay");
        MobclickAgent.onEvent(this, EVENT_AD_DISPLAY);
        // A displayed AdView ad resets the failure counter that onAdFailed increments.
        new AppUpdateCache(this).resetFailCounter();
    }

    @Override
    public void onAdClose(String s) {
        LogUtil.logDebug("AdView", "onAdClose");
        // Closing the AdView splash is its normal end and leads to the main screen.
        jumpToMain(true);
    }

    @Override
    public void onAdRecieved(String s) {
        LogUtil.logDebug("AdView", "onAdRecieved");
    }

    @Override
    public void onAdClick(String s) {
        LogUtil.logDebug("AdView", "onAdClick");
        MobclickAgent.onEvent(this, EVENT_AD_CLICK);
    }

    @Override
    public void onAdFailed(String s) {
        LogUtil.logDebug("AdView", "onAdFailed");
        HashMap<String, String> map = new HashMap<>();
        map.put("reason", s);
        MobclickAgent.onEvent(this, EVENT_AD_FAIL, map);
        new AppUpdateCache(this).incrementFailCounter();
        jumpToMain(true);
    }

    @Override
    public void onAdSpreadNotifyCallback(String s, ViewGroup viewGroup, int i, int i1) {

    }
}
