/*
 * Clipboard helpers and detectors that turn copied text into in-app navigation. copyToClipboard
 * writes plain text and can raise the global MainApplication.usingClipboard flag. readClipboard
 * returns the first clip item's text, or an empty string. handleShareCommand recognises a marked
 * command carrying a hex user id and opens that person's page. handleBaiduLink resolves share or
 * group links through LinkResolver and asks the user in a dialog before opening the matching
 * screen. Confirming or cancelling those prompts clears the clipboard by copying an empty string.
 */
package com.pelririo.main.baiduyundownload.commen;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.pelririo.main.baiduyundownload.MainApplication;
import com.pelririo.main.baiduyundownload.home.FallbackActivity;
import com.pelririo.main.baiduyundownload.home.model.ShareInfo;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.pelririo.main.baiduyundownload.share.ShareSaveFileActivity;
import com.pelririo.main.baiduyundownload.share.group.GroupCenterActivity;
import com.pelririo.main.baiduyundownload.share.group.model.GroupInfo;
import com.pelririo.main.baiduyundownload.share.person.PersonCenterActivity;

public class ShareLinkUtils {

    /**
     * The flag is raised only for non-empty content and only when saveForIgnoreCheck is true;
     * copying "" never raises it. Any exception from the clipboard service is swallowed.
     */
    public static void copyToClipboard(Context context, String content, boolean saveForIgnoreCheck) {
        if (content != null && !content.equals("") && saveForIgnoreCheck) {
            MainApplication.usingClipboard = true;
        }

        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("text", content);
            clipboard.setPrimaryClip(clip);
        } catch (Exception e) {
        }
    }

    /**
     * The default form raises the usingClipboard flag for any non-empty content.
     */
    public static void copyToClipboard(Context context, String content) {
        copyToClipboard(context, content, true);
    }

    /**
     * Returns "" in three cases: the clipboard is empty, the first item has no text, or the
     * service throws. Only item 0 is read, even when the clip holds several.
     */
    public static String readClipboard(Context context) {
        String content = "";
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = clipboard.getPrimaryClip();
            if (clipData == null || clipData.getItemCount() == 0) {
                content = "";
            } else {
                ClipData.Item item = clipData.getItemAt(0);
                if (item == null || item.getText() == null) {
                    //非文本形式
                    content = "";
                } else {
                    content = item.getText().toString();
                }
            }
        } catch (Exception e) {
        }
        return content;
    }


    /**
     * Returns true only when a person page was actually launched.
     */
    public static boolean handleShareCommand(final Activity activity, String text) {
        if (text == null || !text.contains("#山口令#")) {
            return false;
        }
        String command = "#山口令#";
        // The id is the text between the marker and the following keyword, lowercased. For
        // example, "#山口令#1A2B长按" yields "1a2b".
        String key = "长按";
        String hexUk = StringUtils.substringBetween(text, command, key).toLowerCase();
        if (hexUk.equals("")) {
            return false;
        }
        try {
            // Parsed as base 16 and passed on in decimal: "1a2b" becomes 6699. Non-hex text throws
            // NumberFormatException, which is caught below, so the method returns false; a zero id
            // also returns false.
            long uk = Long.valueOf(hexUk, 16);
            if (uk != 0) {
                // Clears the clipboard before leaving for the person page.
                copyToClipboard(activity, "");
                Intent intent = PersonCenterActivity.launch(activity, String.valueOf(uk));
                activity.startActivityForResult(intent, FallbackActivity.REQUEST_UPDATE);
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Returns false only for text that is empty, longer than 200 characters, or missing
     * "baidu.com". Otherwise it returns true at once, before either lookup finishes and even when
     * neither detection setting is on.
     */
    public static boolean handleBaiduLink(final Activity activity, String text) {
        if (TextUtils.isEmpty(text) || text.length() > 200 || !text.contains("baidu.com")) {
            return false;
        }

        final AppSettings settings = new AppSettings(activity);
        if (settings.isDetectClipShareEnabled() && text.contains("pan.baidu.com")) {
            // Share resolution runs on a new thread. Its result is handed to the UI thread before
            // any dialog is built.
            new Thread() {
                @Override
                public void run() {
                    try {
                        //有时候会用中文逗号和冒号（本应用复制的链接写"密码："）
                        String normalized = text.replace("，", ",").replace("：", ":");
                        LinkResolver.resolveShareLink(activity, normalized, new LinkResolver.PairCallback<String, ShareInfo>() {
                            @Override
                            public void onResult(final String password, final ShareInfo shareInfo) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The activity may have finished while the link was being
                                        // resolved; in that case the result is dropped rather than
                                        // shown.
                                        if (activity.isFinishing()) {
                                            return;
                                        }
                                        // The message reads private or public depending on
                                        // shareInfo.hasPassword. The password is appended only
                                        // when a non-empty one came back.
                                        new AlertDialog.Builder(activity)
                                                .setTitle("转存文件")
                                                .setMessage("在剪贴板中发现一条" + (shareInfo.hasPassword() ? "私密" : "公开") + "分享链接，是否转存文件?\n"
                                                        + shareInfo.getLink()
                                                        + ((password == null || password.equals("")) ? "" : " 密码：" + password))
                                                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Clears the clipboard, then opens the save screen.
                                                        // Cancelling clears it too.
                                                        copyToClipboard(activity, "");

                                                        Intent intent = ShareSaveFileActivity.launch(
                                                                activity, shareInfo);
                                                        activity.startActivityForResult(intent, FallbackActivity.REQUEST_UPDATE);
                                                    }
                                                })
                                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        copyToClipboard(activity, "");
                                                    }
                                                })
                                                .show();
                                    }
                                });
                            }

                            @Override
                            public void onError(String errMsg) {

                            }
                        });
                    } catch (Exception e) {
                        // Exceptions are only logged, and onError does nothing, so a failed
                        // resolution shows nothing to the user.
                        LogUtil.logDebug("parse", "Exception|" + e.getMessage());
                    }
                }
            }.start();
        }

        // This check runs independently of the share check above, so text that matches both can
        // lead to two dialogs.
        if (settings.isDetectClipGroupEnabled() && text.contains("baidu.com/mbox/homepage")) {
            // Unlike the share branch, this one starts no thread and does not use runOnUiThread;
            // onSuccess builds the dialog directly.
            LinkResolver.resolveGroupLink(activity, text, new LinkResolver.ResultCallback<GroupInfo>() {
                @Override
                public void onSuccess(final GroupInfo result) {
                    if (activity.isFinishing()) {
                        return;
                    }
                    new AlertDialog.Builder(activity)
                            .setTitle("转存文件")
                            .setMessage("在剪贴板中发现一条群组邀请链接，是否查看")
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    copyToClipboard(activity, "");

                                    Intent intent = GroupCenterActivity.launch(
                                            activity, result);
                                    activity.startActivityForResult(intent, FallbackActivity.REQUEST_UPDATE);
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    copyToClipboard(activity, "");
                                }
                            })
                            .show();
                }

                @Override
                public void onError(String errMsg) {

                }
            });
        }

        return true;
    }

}
