// Stand-in for the Umeng share SDK's ShareAction: the board picks the first listed platform, a share just reports success.
package com.umeng.socialize;

import android.app.Activity;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.util.ArrayList;
import java.util.List;

public class ShareAction {

    private final Activity activity;
    private String text;
    private UMWeb web;
    private final List<SnsPlatform> board = new ArrayList<>();
    private UMShareListener callback;
    private ShareBoardlistener boardListener;
    private SHARE_MEDIA platform;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        board.clear();
        for (SHARE_MEDIA media : list) {
            SnsPlatform p = new SnsPlatform();
            p.mKeyword = media.name().toLowerCase();
            p.mShowWord = media.name();
            p.mPlatform = media;
            board.add(p);
        }
        return this;
    }

    public ShareAction addButton(String showWord, String keyword, String icon, String grayIcon) {
        SnsPlatform p = new SnsPlatform();
        p.mShowWord = showWord;
        p.mKeyword = keyword;
        p.mIcon = icon;
        p.mGrayIcon = grayIcon;
        board.add(p);
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    public ShareAction setShareboardclickCallback(ShareBoardlistener listener) {
        this.boardListener = listener;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    /** Shows no board: the first button is taken as if the user had clicked it. */
    public void open() {
        if (board.isEmpty())
            return;
        SnsPlatform first = board.get(0);
        if (boardListener != null) {
            boardListener.onclick(first, first.mPlatform);
        } else if (first.mPlatform != null) {
            setPlatform(first.mPlatform).share();
        }
    }

    public void share() {
        // onStart and onResult both fire synchronously inside share() and onError or onCancel
        // never fire, whereas in Umeng's SDK the result arrives later, after the chosen platform's
        // app returns, and can be an error or a cancel.
        if (callback != null)
            callback.onStart(platform);
        Log.d("ShareAction", "share to " + platform + ": " + text
                + (web == null ? "" : " " + web.getTitle() + " " + web.toUrl()));
        if (callback != null)
            callback.onResult(platform);
    }
}
