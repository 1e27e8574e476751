/*
 * Extends the SDK WebView with a full-size loading overlay, shown while page progress is below
 * 100, and with a relay for page file uploads. Its ChromeClient stores the page's callback, either
 * single-Uri from openFileChooser or Uri[] from onShowFileChooser, and asks the host's
 * FileChooseCallback to pick a file. The host later calls deliverFileResult, which answers and
 * clears both callbacks. Only one callback of each kind is kept, and a newer request first answers
 * the older one with null.
 */
package com.pelririo.main.baiduyundownload.commen;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.indicator.AVLoadingIndicatorView;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

public class IWutWebView extends WebView {
    /**
     * Pending callback for openFileChooser; null when none is waiting.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Pending callback for onShowFileChooser; null when none is waiting.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    private AVLoadingIndicatorView indicatorView;
    private View loadingView;
    private Context context;
    private FileChooseCallback fileChooseCallback;

    public IWutWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Inflated with no parent, then added as a match_parent child so it covers the page
        // content.
        loadingView = LayoutInflater.from(context).inflate(R.layout.commom_loading_anim, null);
        loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        indicatorView = loadingView.findViewById(R.id.loading_IndicatorView);
        indicatorView.setIndicatorColor(DrawableUtils.getThemeColor(context));
        addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setWebChromeClient(new ChromeClient());
    }

    /**
     * Null or empty leaves the color unchanged. Other values go to Color.parseColor, which throws
     * on text it cannot parse.
     */
    public void setIndicatorViewColor(String color) {
        if (!TextUtils.isEmpty(color))
            indicatorView.setIndicatorColor(Color.parseColor(color));
    }

    public void showLoading() {
        if (indicatorView != null && loadingView != null) {
            indicatorView.setVisibility(VISIBLE);
            loadingView.setVisibility(VISIBLE);
        }
    }

    public void hideLoading() {
        if (indicatorView != null && loadingView != null) {
            indicatorView.setVisibility(GONE);
            loadingView.setVisibility(GONE);
        }
    }

    /**
     * Answers whichever callback is pending; the Uri[] form gets a one-element array, or null when
     * uri is null. Both fields are cleared afterwards, so a second call does nothing.
     */
    @SuppressWarnings("ConstantConditions")
    public void deliverFileResult(Uri uri) {
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(uri);
        }

        if (uploadMessageAboveL != null) {
            uploadMessageAboveL.onReceiveValue(uri != null ? new Uri[]{uri} : null);
        }

        uploadMessage = null;
        uploadMessageAboveL = null;
    }

    public void setFileChooseCallback(FileChooseCallback callback) {
        this.fileChooseCallback = callback;
    }

    public interface FileChooseCallback {
        boolean onChooseFile(String accept);
    }

    public class ChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Exactly 100 hides the overlay, and any other value, including 0 at a new load, shows
            // it again.
            if (newProgress == 100) {
                hideLoading();
            } else {
                showLoading(); //显示进度
            }

            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView webView, String title) {
            super.onReceivedTitle(webView, title);

        }

        @Override
        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
            // Without a FileChooseCallback the request is not stored, and this class never answers
            // valueCallback.
            if (fileChooseCallback != null) {
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                }

                uploadMessage = valueCallback;
                fileChooseCallback.onChooseFile(acceptType);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            boolean isHandle = false;
            if (fileChooseCallback != null) {
                if (uploadMessageAboveL != null) {
                    uploadMessageAboveL.onReceiveValue(null);
                }
                uploadMessageAboveL = filePathCallback;
                String accept = fileChooserParams != null
                        && fileChooserParams.getAcceptTypes() != null
                        && fileChooserParams.getAcceptTypes().length > 0 ?
                        fileChooserParams.getAcceptTypes()[0] : "*/*";
                // The returned value tells the WebView whether the chooser was taken over; it is
                // false when no callback is set.
                isHandle = fileChooseCallback.onChooseFile(accept);
            }

            return isHandle;
        }
    }
}
