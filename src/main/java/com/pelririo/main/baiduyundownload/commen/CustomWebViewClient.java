/*
 * Steers page loads in a WebView. Ordinary http(s) URLs load in the same view, and URLs with the
 * two app-specific schemes open ShareSaveFileActivity with the URI attached. A null URL or any
 * load error swaps in a bundled error page. Each intercepted navigation and each page start
 * records the latest URL in the url field, which starts with the constructor's value. A static
 * helper deletes a file or a whole directory tree depth-first.
 */
package com.pelririo.main.baiduyundownload.commen;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;

import com.pelririo.main.baiduyundownload.share.ShareSaveFileActivity;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.WebView;

import java.io.File;

public class CustomWebViewClient extends com.tencent.smtt.sdk.WebViewClient{
    /**
     * Latest URL seen. The constructor sets it, then shouldOverrideUrlLoading, onPageStarted and
     * setUrl overwrite it.
     */
    private String url;
    private AppCompatActivity activity;

    public CustomWebViewClient(String url, AppCompatActivity activity)
    {
        this.url = url;
        this.activity = activity;
    }
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
    {
        handler.cancel(); // 拒绝无效证书
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        LogUtil.logWarning("zjq", "shouldOverrideUrlLoading"+url);
        setUrl(url);
        // A null URL cannot be dispatched, so the asset error page is shown instead.
        if (url == null) {
            view.loadUrl("file:///android_asset/weberror.html");
        }else if (!url.startsWith("http")&&!url.startsWith("https")) {
            LogUtil.logDebug("zjq", "android scheme:" + url);
            try {
                Uri uri = Uri.parse(url);

                String scheme = uri.getScheme();
                if ((scheme != null && scheme.equals("baiduyun")) || (scheme != null && scheme.equals("yundownload"))) {
                    Intent jumpIntent = new Intent(activity,ShareSaveFileActivity.class);
                    jumpIntent.setData(uri);
                    // Request code 0, so the result returns to the hosting activity's
                    // onActivityResult.
                    activity.startActivityForResult(
                            jumpIntent, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if (url.startsWith("http")||url.startsWith("https")){
            view.loadUrl(url);
        }

        // Returning true in every branch tells the WebView the URL was handled here. That is why
        // the http branch has to re-issue the load itself through loadUrl.
        return true;
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl){
        super.onReceivedError(webView, errorCode, description, failingUrl);
        LogUtil.logWarning("zjq", "onReceivedError "+failingUrl);

        // Any reported error replaces whatever was showing with the bundled error page.
        webView.loadUrl("file:///android_asset/weberror.html");
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        LogUtil.logWarning("zjq", "onPageStarted "+url);
        // Records the URL here as well, so url follows the page that is actually loading and not
        // only intercepted navigations.
        setUrl(url);

        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        LogUtil.logWarning("zjq", "onPageFinished "+url);
        super.onPageFinished(view, url);
    }



    //写一个递归方法，传入路径参数
    public static void deleteRecursively(File file){
        //先判断文件是否存在
        LogUtil.logWarning("zjq", "delete file path=" +
                file.getAbsolutePath());
        // A missing path is only logged; nothing is thrown.
        if (file.exists()){
            //如果文件是文件就直接删掉
            if (file.isFile()){
                file.delete();
                //如果文件是文件夹就打开他
            }else if (file.isDirectory()){
                //获得文件夹中的文件
                File[] files = file.listFiles();
                //无法读取文件夹时为null
                if (files != null) {
                    // Children are deleted first because File.delete only removes an empty
                    // directory. For example, a/b.txt is removed before a.
                    for (int i = 0;i < files.length;i ++){
                        //递归调用本身方法，重新执行
                        deleteRecursively(files[i]);
                    }
                }
                // The directory itself goes last. When listFiles returned null, its contents were
                // never visited.
                file.delete();
            }
        }else{
            LogUtil.logDebug("zjq", "delete file no exists " + file.getAbsolutePath());
        }
    }

    /**
     * Overwrites the tracked URL; null is accepted.
     */
    public void setUrl(String url)
    {
        this.url = url;
    }

}
