/*
 * Shows a web page in the com.tencent.smtt WebView on a toolbar screen, driven by the title, link
 * and optional ua extras that getLaunch packs. onCreate sets up the toolbar and initViews reads
 * the extras. doX5WebViewConstruction then configures the view, attaches download, long-press,
 * file-choice and JavaScript hooks, copies the stored user's cookies and finally loads the link. A
 * page's file request travels from IWutWebView's chrome client to the FileChooseCallback here,
 * which starts the camera or a picker under REQUEST_CHOOSE_FILE. onActivityResult hands the chosen
 * Uri back through deliverFileResult, and the photoFile field carries the camera target between
 * those two steps.
 */
package com.pelririo.main.baiduyundownload.commen;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.home.FallbackActivity;
import com.pelririo.main.baiduyundownload.home.model.UserAccount;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CommonWebViewActivity extends BaseActivity {
    /**
     * One request code serves both the camera and the picker, so onActivityResult tells them apart
     * by whether photoFile is set.
     */
    private static final int REQUEST_CHOOSE_FILE = 3;

    private IWutWebView webView;
    private CustomWebViewClient webViewClient;
    private String url;
    private TextView titleView;
    /**
     * Non-null only between launching the camera and handling its result, where it is reset to
     * null.
     */
    private File photoFile;

    /**
     * Picks the mobile home page with the WebView's own user agent, or the desktop home page with
     * a fixed user agent string passed on as the ua extra.
     */
    public static Intent getLaunch(Context context, String title, boolean mobile) {
        Intent intent;
        if (mobile)
            intent = getLaunch(context, title, "https://pan.baidu.com/wap/home", null);
        else
            intent = getLaunch(context, title, "https://pan.baidu.com/disk/home", "Mozilla/5.0 (Windows NT 6.0; WOW64) AppleWebKit/555.36 (KHTML, like Gecko) Chrome/33.3.33.3 Safari/444.4");
        return intent;
    }

    public static Intent getLaunch(Context context, String title, String url) {
        return getLaunch(context, title, url, null);
    }

    /**
     * The extra keys title, link and ua are the ones onCreate and initViews read back. With a null
     * ua the extra is left out, getStringExtra returns null and the WebView keeps its default
     * agent.
     */
    public static Intent getLaunch(Context context, String title, String url, String ua) {
        Intent launch = new Intent();
        launch.putExtra("title", title);
        launch.putExtra("link", url);
        if (ua != null)
            launch.putExtra("ua", ua);
        launch.setClass(context, CommonWebViewActivity.class);
        return launch;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commom_web_view);
        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The navigation icon can be absent, hence the check before tinting it white.
        if (toolbar.getNavigationIcon() != null)
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        final String ua = getIntent().getStringExtra("ua");
        initViews();
        doX5WebViewConstruction(ua);
    }

    /**
     * Reads link and title from the launch intent into the url field and the title view; both are
     * required.
     */
    private void initViews() {
        webView = findViewById(R.id.commonWebView);
        titleView = findViewById(R.id.common_web_title);
        url = getIntent().getStringExtra("link");
        String title = getIntent().getStringExtra("title");
        if (url == null || title == null) {
            // finish() only schedules closing, so onCreate still goes on to
            // doX5WebViewConstruction after this return.
            finish();
            return;
        }
        titleView.setText(title);
        // For pan.baidu.com links the result is set here, up front, so the caller gets RESULT_OK
        // with FLAG_UPDATE_FILES_CURRENT however the screen is closed.
        if (url.contains("pan.baidu.com"))
            setResult(RESULT_OK, new Intent().putExtra("flag", FallbackActivity.FLAG_UPDATE_FILES_CURRENT));
    }

    /**
     * 保存图片到图库
     */
    public static void saveImageToGallery(Context context, Bitmap bitmap) {
                /*保存图片到sdcard*/
        File appDir = new File(Environment.getExternalStorageDirectory(), "BDY_DOWNLOAD");
        if (!appDir.exists()) {
            // The mkdir result is not checked, and it creates only the last directory level under
            // the external storage root.
            appDir.mkdir();
        }
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        // Write errors are printed and swallowed, and the method still goes on to register and
        // broadcast the file.
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                // JPEG at quality 100, the highest setting.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Registers the written file with MediaStore using fileName as its title; a missing
            // file shows up as FileNotFoundException, which is only printed.
            MediaStore.Images.Media.insertImage(context.getContentResolver(),
                    file.getAbsolutePath(), fileName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // 最后通知图库更新
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));
    }

    /**
     * Configures settings and hooks first and calls loadUrl last, so the user agent, client,
     * bridge and cookies are all in place before the first request.
     */
    public void doX5WebViewConstruction(String ua) {
        webViewClient = new CustomWebViewClient(url, this);
        if (ua != null)
            webView.getSettings().setUserAgentString(ua);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        // The same directory backs both app cache and databases. The clear-cache menu action
        // deletes it by rebuilding this same path, so both places must agree.
        final String dbpath = getApplicationContext().getCacheDir().getAbsolutePath() + File.separator + "commonwebview";
        webView.getSettings().setAppCachePath(dbpath);
        webView.getSettings().setDatabasePath(dbpath);
        // 1024 * 1024 * 8 = 8,388,608 bytes, or 8 MiB.
        webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        // Pages loaded from file URLs may not reach other files or other origins through
        // JavaScript, while plain file access stays enabled below.
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        webView.setWebViewClient(webViewClient);
        // Downloads are never started: the link is copied to the clipboard and a toast reports it.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                ShareLinkUtils.copyToClipboard(CommonWebViewActivity.this, url);
                Toast.makeText(CommonWebViewActivity.this, "已拦截下载文件,链接已复制到剪贴板", Toast.LENGTH_SHORT).show();
            }
        });
        // Returns true for every long press, so the press is consumed even when the hit is not an
        // image and no dialog appears.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final WebView.HitTestResult hitTestResult = webView.getHitTestResult();
                if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                        hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CommonWebViewActivity.this);
                    builder.setTitle("提示");
                    builder.setMessage("保存图片到本地");
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // For image hits, getExtra holds the image URL that is fetched next.
                            final String extra = hitTestResult.getExtra();
                            // ImageSize 200 by 200 is a decode target, so the saved bitmap may be
                            // scaled down from the original. The failure and cancel callbacks are
                            // empty, so nothing is shown when loading fails.
                            ImageLoader.getInstance().loadImage(extra, new ImageSize(200, 200), DisplayImageOptions.createSimple(), new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    saveImageToGallery(CommonWebViewActivity.this, loadedImage);
                                    Toast.makeText(CommonWebViewActivity.this, extra + "保存成功", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                }
                            });
                        }
                    });
                    builder.setNegativeButton("取消", null);
                    builder.create().show();
                }
                return true;
            }
        });
        // Page JavaScript reaches the bridge as the global object token, and the bridge gets the
        // start url as its lastFailingUrl.
        webView.addJavascriptInterface(new JsBridge(this, url, webView), "token");
        webView.setFileChooseCallback(new IWutWebView.FileChooseCallback() {
            @Override
            public boolean onChooseFile(String accept) {
                if ((accept != null && accept.startsWith("image/"))
                        || (accept != null && accept.equals("*/*"))) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(CommonWebViewActivity.this);
                    // -1 leaves no item preselected. Tapping an item dismisses the dialog, which
                    // does not fire the cancel listener below.
                    builder.setSingleChoiceItems(new String[]{"拍照", "选择文件"}, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            switch (which) {
                                case 0:
                                    final Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                                    File browserPhotos = new File(pictures.getAbsolutePath() + File.separator + "browser-photos");
                                    //noinspection ResultOfMethodCallIgnored
                                    browserPhotos.mkdirs();
                                    // The target is DCIM/browser-photos, named by the current time
                                    // in milliseconds. photoFile is set before launching so that
                                    // onActivityResult knows a camera result is pending.
                                    String photoPath = browserPhotos.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
                                    photoFile = new File(photoPath);
                                    takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                                    startActivityForResult(takePhotoIntent, REQUEST_CHOOSE_FILE);
                                    break;
                                case 1:
                                    launchFileChooser(accept);
                                    break;
                            }
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            webView.deliverFileResult(null);
                        }
                    }).show();
                } else {
                    launchFileChooser(accept);
                }
                // true tells the chrome client the request is handled.
                return true;
            }
        });
        // Cookies are copied only when a current user is stored. Session and expired cookies are
        // dropped first, then each "; "-separated pair is set on its domain; for example, "A=1;
        // B=2" becomes two setCookie calls, one for A=1 and one for B=2.
        UserAccount user = new AppSettings(this).getCurrentUser();
        if (user != null) {
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            CookieManager.getInstance().removeSessionCookie();
            CookieManager.getInstance().removeExpiredCookie();
            cookieManager.setAcceptCookie(true);
            // getBaiduCookie pairs go to baidu.com, and getCookie pairs go to pan.baidu.com.
            String[] baiduCookies = user.getBaiduCookie().split("; ");
            if (baiduCookies.length > 0)
                for (String temp : baiduCookies)
                    cookieManager.setCookie("baidu.com", temp);
            String[] panCookies = user.getCookie().split("; ");
            if (panCookies.length > 0)
                for (String temp : panCookies)
                    cookieManager.setCookie("pan.baidu.com", temp);
            // Below API 21 cookies are pushed with CookieSyncManager.sync; from API 21 on,
            // CookieManager.flush is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                CookieSyncManager.getInstance().sync();
            else
                CookieManager.getInstance().flush();
        }
        webView.loadUrl(url);
    }

    //重写onKeyDown,当浏览网页，WebView可以后退时执行后退操作
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            String url = webView.getUrl();
            if (url != null && !url.contains("file:///")) {
                webView.goBack();
                handled = true;
            } else
                handled = super.onKeyDown(keyCode, event);
        } else
            handled = super.onKeyDown(keyCode, event);
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Follows the same rule as the back key, but the screen finishes instead of
                // passing to default handling, and the url field is overwritten with the current
                // address.
                if (webView.canGoBack()) {
                    url = webView.getUrl();
                    LogUtil.logDebug("devlog", "mUrl:" + url);
                    if (url != null && !url.contains("file:///"))
                        webView.goBack();
                    else
                        finish();
                } else
                    finish();
                handled = true;
                break;
            case R.id.action_clear:
                //清楚缓存但不包括Cookie,即不需要重新登录百度账号
                webView.clearCache(true);
                // History, HTTP cache and the commonwebview directory built in
                // doX5WebViewConstruction are wiped. The page is then reloaded, falling back to
                // the bundled weberror.html asset when the view reports no URL.
                webView.clearHistory();
                final String dbpath = getApplicationContext().getCacheDir().getAbsolutePath() + File.separator + "commonwebview";
                CustomWebViewClient.deleteRecursively(new File(dbpath));
                url = webView.getUrl();
                if (url == null)
                    url = "file:///android_asset/weberror.html";
                webView.loadUrl(url);
                Toast.makeText(this, "清除缓存成功,正在重新加载", Toast.LENGTH_SHORT).show();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Only the common_web_finish view is handled; clicks from other views do nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_web_finish:
                finish();
                break;
        }
    }

    private void launchFileChooser(String accept) {
        Intent fileChooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileChooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
        fileChooserIntent.setType(TextUtils.isEmpty(accept) ? "*/*" : accept);
        startActivityForResult(Intent.createChooser(fileChooserIntent, "选择文件"), REQUEST_CHOOSE_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returns only when the result is not OK and the request belongs elsewhere. A cancelled
        // chooser, for example request 3 with RESULT_CANCELED, still reaches the switch and
        // answers the page with null.
        if (resultCode != RESULT_OK && requestCode != REQUEST_CHOOSE_FILE)
            return;

        // A pan.baidu.com page keeps the result initViews set, with the flag that reloads the list.
        if (!getIntent().getStringExtra("link").contains("pan.baidu.com"))
            setResult(RESULT_OK);

        switch (requestCode) {
            case REQUEST_CHOOSE_FILE:
                if (photoFile != null) {
                    // A camera that wrote nothing leaves the file missing, so the page gets null.
                    // Resetting photoFile lets the next result be read as a picker result.
                    webView.deliverFileResult(photoFile.exists() ? Uri.fromFile(photoFile) : null);
                    photoFile = null;
                } else {
                    // The intent data is used only for RESULT_OK; otherwise the page is answered
                    // with null.
                    Uri result = intent != null && resultCode == RESULT_OK ? intent.getData() : null;
                    if (result == null) {
                        webView.deliverFileResult(null);
                        break;
                    }
                    // A content Uri that resolves to a file path is delivered as a file Uri; when
                    // no path is found, the original Uri goes through unchanged.
                    String path = StorageUtils.getPathFromUri(this, result);
                    // Records a list refresh time in AppSettings before the result is delivered.
                    new AppSettings(this).updateListRefreshTime();
                    if (TextUtils.isEmpty(path)) {
                        webView.deliverFileResult(result);
                    } else {
                        Uri uri = Uri.fromFile(new File(path));
                        webView.deliverFileResult(uri);
                    }
                }
                break;
        }
    }
}
