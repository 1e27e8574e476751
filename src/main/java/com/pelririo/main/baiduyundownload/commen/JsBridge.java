/*
 * Object exposed to page JavaScript, whose calls arrive on a WebView background thread, so each
 * method that touches views posts its work with runOnUiThread. Only showNativeToast checks that
 * context is an Activity. loadUrl, showIndicator and hideIndicator cast it directly, so context
 * must be an Activity.
 */
package com.pelririo.main.baiduyundownload.commen;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class JsBridge {
    protected Context context;
    /**
     * Set by the constructor and returned to the page by getLastFailingUrl; CommonWebViewActivity
     * passes its start URL here.
     */
    public String lastFailingUrl;
    private IWutWebView webView;

    public JsBridge(Context context,
                    String lastFailingUrl,
                    IWutWebView webView) {
        this.context = context;
        this.lastFailingUrl = lastFailingUrl;
        this.webView = webView;
    }

    @JavascriptInterface
    public void showNativeToast(final String message, final boolean shortDuration) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // shortDuration picks LENGTH_SHORT, otherwise LENGTH_LONG.
                    if (shortDuration)
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            LogUtil.logDebug("devlog", "类型转换出错");
        }
    }

    @JavascriptInterface
    public String getLastFailingUrl() {
        return lastFailingUrl;
    }

    @JavascriptInterface
    public void loadUrl(final String url) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    @JavascriptInterface
    public void showIndicator() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.showLoading();
            }
        });
    }

    @JavascriptInterface
    public void hideIndicator() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.hideLoading();
            }
        });
    }
}
