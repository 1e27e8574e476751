/*
 * Hosts a configurable web page whose behaviour comes from a WebViewOptions passed in the intent.
 * The static factories build presets that differ in URL, user agent, cookie sync and mode flags.
 * onCreate applies the theme colour, installs the JS bridge, client, download, long-click and
 * file-chooser handlers, and prepares cookies before loading the URL. The resultFlags bitmask is
 * OR-ed from several places and returned to the caller as "flag" by finishWithResult. In login
 * mode the activity closes once the page calls the local JS callback.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.widget.IWutWebView;
import com.tencent.smtt.export.external.extension.proxy.ProxyWebViewClientExtension;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;

import unnamed.AccountPrefs;
import unnamed.DownloadListener;
import unnamed.FileChooser;
import unnamed.HtmlInfo;
import unnamed.JsBridge;
import unnamed.LocalJsInterface;
import unnamed.LongClickListener;
import unnamed.WebCacheUtils;
import unnamed.WebViewClientImpl;
import unnamed.WebViewOptions;

public class CommonWebViewActivity extends BaseActivity {

    /**
     * With acceptCookie, the mobile home page is opened; otherwise the desktop page is opened with
     * a desktop user agent. Both sync cookies.
     */
    public static Intent launchDiskHome(Context context, String title, boolean acceptCookie) {
        if (acceptCookie) {
            return launchCommon(context, new WebViewOptions(title, "https://pan.baidu.com/wap/home").setSyncCookies(true));
        } else {
            return launchCommon(context, new WebViewOptions(title, "https://pan.baidu.com/disk/home")
                    .setUserAgent("Mozilla/5.0 (Windows NT 6.0; WOW64) AppleWebKit/555.36 (KHTML, like Gecko) Chrome/33.3.33.3 Safari/444.4")
                    .setSyncCookies(true));
        }
    }

    /**
     * Login mode with a desktop user agent and no cookie sync; onCreate wipes the cookies for this
     * mode.
     */
    public static Intent launchLogin(Context context) {
        return launchCommon(context, new WebViewOptions("登录", "https://pan.baidu.com/disk/home")
                .setLoginMode(true)
                .setUserAgent("Mozilla/5.0 (Windows NT 6.0; WOW64) AppleWebKit/555.36 (KHTML, like Gecko) Chrome/33.3.33.3 Safari/444.4"));
    }


    public static Intent launchCommon(Context context, String title, String url) {
        return launchCommon(context, new WebViewOptions(title, url)
                .setSyncCookies(true));
    }

    /**
     * setSyncCookies is not called, so cookie sync stays at whatever WebViewOptions defaults to.
     */
    public static Intent launchSupportPanFastSave(Context context, String title, String url) {
        return launchCommon(context, new WebViewOptions(title, url));
    }

    public static Intent launchDoubanMovie(Context context, String title, String url) {
        return launchCommon(context, new WebViewOptions(title, url)
                .setSyncCookies(false)
                .setDoubanMode(true));
    }

    public static Intent launchHtmlInfo(Context context, HtmlInfo info) {
        return launchCommon(context, new WebViewOptions(info).setHtmlMode(true));
    }

    /**
     * Every factory ends here. The options are stored under "option", which onCreate reads back.
     */
    public static Intent launchCommon(Context context, WebViewOptions state) {
        Intent intent = new Intent(context, CommonWebViewActivity.class);
        intent.putExtra("option", state);
        return intent;
    }

    private IWutWebView webView;

    private TextView titleView;

    private View finishButton;

    private FileChooser fileChooser;

    WebViewOptions options;

    WebViewClientImpl webViewClient;

    @Override
    protected void onCreate(Bundle savedInstanceStateor) {
        super.onCreate(savedInstanceStateor);

        options = (WebViewOptions) getIntent().getSerializableExtra("option");

        // 0 means no theme colour. The status bar is tinted only on API 21 and up, where
        // setStatusBarColor exists.
        int statusColor = 0;
        if (options != null) {
            statusColor = options.getConfig().getThemeColor();
        }
        if (statusColor != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(statusColor);
        }
        setContentView(R.layout.activity_commom_web_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }
        bindViews();

        // Missing options close the activity at once; resultFlags is still 0, so no result is set.
        if (options == null) {
            finishWithResult();
            return;
        }
        options.getConfig().attach(this);
        if (statusColor != 0) {
            toolbar.setBackgroundColor(statusColor);
        }
        titleView.setText(options.getConfig().getTitle());
        finishButton.setVisibility(options.getConfig().isCloseDirectly() ? View.GONE : View.VISIBLE);


        // Outside login mode, a URL containing the disk host string sets bit 4, so the caller gets
        // a result on exit.
        if (!options.isLoginMode()) {
            String url = options.getConfig().getUrl();
            if (url.contains("pan.baidu.com"))
                resultFlags |= 4;
        }

        // The same bridge instance is handed to the client and exposed to the page as
        // "content_query_obj".
        JsBridge jsBridge = new JsBridge();

        webViewClient = new WebViewClientImpl(this, jsBridge, webView, options);

        webView.setWebViewClient(webViewClient);
        WebCacheUtils.initWebView(this, webView);

        webView.addJavascriptInterface(jsBridge, "content_query_obj");

        // Login mode first wipes the cookies so the page starts logged out, then registers
        // "localobj" for the page to signal a recognised login.
        if (options.isLoginMode()) {
            CookieSyncManager.createInstance(this);
            CookieManager.getInstance().removeAllCookie();
            CookieManager.getInstance().removeSessionCookie();
            CookieManager.getInstance().removeExpiredCookie();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.getInstance().sync();
            } else {
                CookieManager.getInstance().flush();
            }
            webView.addJavascriptInterface(new LocalJsInterface(this, new LocalJsInterface.LocalJsCallback() {
                @Override
                public void onCallback() {
                    // login recognized: report all affected result flags
                    resultFlags |= 2;
                    resultFlags |= 1;
                    resultFlags |= 8;
                    resultFlags |= 0x10;
                    finishWithResult();
                }
            }), "localobj");
            // The bind hint appears on each login until the user presses the positive button,
            // which records the dismissal.
            if (!new AccountPrefs(this).hasBound()) {
                new AlertDialog.Builder(this)
                        .setTitle("绑定网盘帐号")
                        .setMessage("绑定后可以一键保存搜索到的资源，通过批量重命名去除文件名中的无用前缀等等，但这并不意味着可以代替百度网盘，许多操作依然需要在百度网盘中完成，请您根据实际情况作出选择。\n" +
                                "绑定的网盘帐号仅私密保存于您的手机，不会上传到云端，可放心操作\n\n" +
                                "登录成功后若没有反应，请在页面中手动点击任意区域，成功识别后会自动关闭网页")
                        .setPositiveButton("我知道了，不再提示", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                new AccountPrefs(CommonWebViewActivity.this).dismissBindHint();
                            }
                        })
                        .setCancelable(true)
                        .show();
            }
        }

        // Cookie sync runs after the login branch, so a login page, which does not request sync,
        // keeps its cleared cookies.
        if (options.isSyncCookies()) {
            CookieSyncManager.createInstance(this);
            WebCacheUtils.syncCookies(this);
        }

        if (!TextUtils.isEmpty(options.getUserAgent())) {
            webView.getSettings().setUserAgentString(options.getUserAgent());
        }

        webView.setDownloadListener(new DownloadListener(this, options));
        webView.setOnLongClickListener(new LongClickListener(this, webView));

        webView.setWebViewClientExtension(new ProxyWebViewClientExtension() {
            @Override
            public void onTransitionToCommitted() {
                super.onTransitionToCommitted();
            }

            @Override
            public void showTranslateBubble(int i, String s, String s1, int i1) {
                super.showTranslateBubble(i, s, s1, i1);
            }

            @Override
            public boolean onShowLongClickPopupMenu() {
                return false;
            }
        });


        // The chooser receives its picks through onActivityResult; see the default branch there.
        fileChooser = new FileChooser(this, webView);
        webView.setFileChooseCallback(fileChooser.getCallback());
        String url = options.getConfig().getUrl();

        // The URL loads only after every handler is installed, so the first page already has the
        // bridge and listeners.
        webView.loadUrl(url);
    }

    private long lastBackTime;
    /**
     * resultFlags: any non-zero value makes finishWithResult return RESULT_OK with these bits;
     * lastBackTime holds the time of the last back press for the double-back check.
     */
    private int resultFlags;

    @Override
    public void onBackPressed() {
        // The screen closes directly when there is no back history, or when the client asks to
        // finish on back.
        if (webView == null || !webView.canGoBack() || webViewClient == null || webViewClient.shouldFinishOnBack()) {
            finishWithResult();
            return;
        }

        String url = webView.getUrl();
        if (url != null && !url.contains("file:///")) {
            // In double-back mode this branch never calls goBack. With presses at t and t+600 ms
            // the screen closes; at t+1200 ms the second press only re-arms the timer.
            if (options != null && options.getConfig().isDoubleBackToExit()) {
                long current = System.currentTimeMillis();
                if (current - lastBackTime < 1000) {
                    finishWithResult();
                } else {
                    if (options == null || !options.getConfig().isQuietExit()) {
                        Toast.makeText(this, "再按一次离开", Toast.LENGTH_SHORT).show();
                    }
                    lastBackTime = current;
                }
                return;
            }
            webView.goBack();
        } else {
            finishWithResult();
        }
    }

    private void finishWithResult() {
        // With no flags set, the result stays at the default canceled.
        if (resultFlags != 0) {
            Intent intent = new Intent();
            intent.putExtra("flag", resultFlags);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    private void bindViews() {
        webView = (IWutWebView) findViewById(R.id.commonWebView);
        titleView = (TextView) findViewById(R.id.common_web_title);
        finishButton = findViewById(R.id.common_web_finish);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_web_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes directly when the config says so; otherwise it behaves exactly like
                // back.
                if (options != null && options.getConfig().isCloseDirectly()) {
                    finishWithResult();
                } else {
                    onBackPressed();
                }
                result = true;
                break;
            case R.id.action_clear:
                WebCacheUtils.clearCache(this, webView);
                String url = webView.getUrl();

                // After clearing the cache, a missing URL reloads the local error page instead.
                if (url == null) {
                    url = "file:///android_asset/weberror.html";
                }
                webView.loadUrl(url);
                result = true;
                Toast.makeText(this, "清除缓存成功,正在重新加载", Toast.LENGTH_SHORT).show();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.common_web_finish:
                finishWithResult();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request 1000 merges the child screen's flag bits into this one's result.
            case 1000:
                if (resultCode == RESULT_OK && data != null) {
                    int flag = data.getIntExtra("flag", 0);
                    resultFlags |= flag;
                }
                break;
            // Any other request code sets bit 4 whatever its result, then forwards to the file
            // chooser.
            default:
                resultFlags |= 4;
                if (fileChooser != null) {
                    fileChooser.onActivityResult(requestCode, resultCode, data);
                }
        }
    }
}
