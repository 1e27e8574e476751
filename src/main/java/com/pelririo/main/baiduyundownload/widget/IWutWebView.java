/*
 * Web view with a loading overlay, a file-chooser bridge and a text-selection menu that opens a
 * movie search. The constructor inflates the loading layout as a full-size child and installs
 * FileChooserChromeClient, whose progress callback keeps the overlay shown until a page reaches
 * 100. When a page asks for a file, the client stores the page's callback and asks the
 * FileChooseListener to pick one. The host later calls deliverFileResult, which answers and clears
 * whichever callbacks are pending. Selecting text replaces the action-mode menu with one item that
 * reads the selection through JavaScript and starts CommonWebViewActivity with a search URL.
 */
package com.pelririo.main.baiduyundownload.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.ui.CommonWebViewActivity;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.FileChooser;
import unnamed.NightModeChecker;
import unnamed.ThemeColors;
import unnamed.UrlUtils;

public class IWutWebView extends WebView {
    private View loadingView;
    private AVLoadingIndicatorView loadingIndicator;
    private Context context;
    /**
     * Pending callback from the single-file openFileChooser path. Only one is kept, and an older
     * one is answered with null before it is replaced.
     */
    private ValueCallback<Uri> fileCallback;
    /**
     * Pending callback from onShowFileChooser, which expects an array of URIs.
     */
    private ValueCallback<Uri[]> filesCallback;

    /**
     * File requests from the page are acted on only while this is set.
     */
    private FileChooser.FileChooseListener chooserListener;


    public IWutWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Makes the background fully transparent, so whatever lies behind the view shows until the
        // page draws.
        setBackgroundColor(0);
        getBackground().setAlpha(0);

        this.context = context;

        // Inflated without a parent, so its layout params have to be set explicitly before it is
        // added as a child.
        loadingView = LayoutInflater.from(context).inflate(R.layout.commom_loading_anim, null);
        loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loadingIndicator = (AVLoadingIndicatorView) loadingView.findViewById(R.id.loading_IndicatorView);
        // Light grey in night mode, otherwise the theme colour.
        loadingIndicator.setIndicatorViewColor(new NightModeChecker(context).isNightMode() ? Color.LTGRAY : ThemeColors.getThemeColor(context));

        addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setWebChromeClient(new FileChooserChromeClient());
    }

    public void setIndicatorViewColor(String color) {
        // A null or empty string leaves the current colour; any other string must be a form
        // Color.parseColor accepts, or that call throws IllegalArgumentException.
        if (!TextUtils.isEmpty(color)) {
            loadingIndicator.setIndicatorViewColor(Color.parseColor(color));
        }
    }

    public void showLoading() {
        if (loadingIndicator != null && loadingView != null) {
            loadingIndicator.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoading() {
        if (loadingIndicator != null && loadingView != null) {
            loadingIndicator.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
        }
    }

    // 接收文件回复的结果
    public void deliverFileResult(Uri uri) {
        // Answers both kinds of callback, the array one with a one-element array or null. Both are
        // then cleared so no page callback is answered twice; a null uri reports that nothing was
        // chosen.
        if (fileCallback != null) {
            fileCallback.onReceiveValue(uri);
        }
        if (filesCallback != null) {
            filesCallback.onReceiveValue(uri == null ? null : new Uri[] {uri});
        }
        fileCallback = null;
        filesCallback = null;
    }

    public void setFileChooseCallback(FileChooser.FileChooseListener chooserListener) {
        this.chooserListener = chooserListener;
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        // Both startActionMode overloads pass the created mode through the search-menu helper; the
        // child overloads leave menus unchanged.
        return addDoubanSearchMenu(super.startActionMode(callback));
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        return addDoubanSearchMenu(super.startActionMode(callback, type));
    }

    @Override
    public ActionMode startActionModeForChild(View originalView, ActionMode.Callback callback) {
        return super.startActionModeForChild(originalView, callback);
    }

    @Override
    public ActionMode startActionModeForChild(View originalView, ActionMode.Callback callback, int type) {
        return super.startActionModeForChild(originalView, callback, type);
    }

    /**
     * Clears whatever items the callback put in the menu and adds a single search item; a null
     * mode is returned as null.
     */
    private ActionMode addDoubanSearchMenu(ActionMode actionMode) {
        if (actionMode == null) return null;
        Menu menu = actionMode.getMenu();
        menu.clear();
        menu.add("查豆瓣").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The keyword is the text selected in the page; the script's answer is a JSON string.
                evaluateJavascript("window.getSelection().toString()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String selection) {
                        String keyword = "";
                        try {
                            // evaluateJavascript delivers the result as JSON, so a string arrives
                            // quoted and escaped. Wrapping it in brackets and reading element 0
                            // unquotes it, turning "a\"b" into a"b. On a parse failure the keyword
                            // stays empty.
                            keyword = new JSONArray("[" + selection + "]").getString(0);
                        } catch (JSONException ignore) {
                        }
                        // The keyword is URL-encoded before it is joined into the query string.
                        String searchUrl = "https://search.douban.com/movie/subject_search?search_text=" +
                                UrlUtils.urlEncode(keyword) + "&cat=1002";
                        Intent intent = CommonWebViewActivity.launchDoubanMovie(context, keyword, searchUrl);
                        context.startActivity(intent);
                        // Closes the selection menu once the activity has been started.
                        actionMode.finish();
                    }
                });
                return true;
            }
        });
        return actionMode;
    }

    /**
     * The JavaScript-dialog and title overrides defer to the base class; this client's own
     * behaviour lives in the progress and file-chooser callbacks.
     */
    public class FileChooserChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            return super.onJsBeforeUnload(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public void onProgressChanged(WebView webView, int i) {
            // The overlay is shown for any progress below 100 and hidden once progress reaches
            // 100.
            if (i == 100) {
                hideLoading();
            } else {
                showLoading();
            }
            super.onProgressChanged(webView, i);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> callback, String s, String s1) {
            if (chooserListener != null) {
                // An earlier callback that was never answered gets null first, so each page
                // request is answered once.
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                }
                fileCallback = callback;
                chooserListener.onChooseFile(s);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView,
                                         ValueCallback<Uri[]> callback,
                                         WebChromeClient.FileChooserParams fcp) {
            if (chooserListener != null) {
                if (filesCallback != null) {
                    filesCallback.onReceiveValue(null);
                }
                filesCallback = callback;
                String fileType = fcp == null || fcp.getAcceptTypes() == null ||
                        fcp.getAcceptTypes().length <= 0 ?
                        "*/*" : fcp.getAcceptTypes()[0];
                // The listener's result is returned as is, and without a listener the method
                // returns false.
                return chooserListener.onChooseFile(fileType);
            } else {
                return false;
            }
        }
    }
}
