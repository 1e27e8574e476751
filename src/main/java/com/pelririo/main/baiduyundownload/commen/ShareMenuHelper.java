/*
 * Builds the context menu for a shared-file list item and carries out the chosen entry. The
 * listener factory adds entries under one item id and the helper's groupId, and each entry's order
 * value doubles as its action code. handleMenuAction dispatches on that same value: save, copy
 * link or description, share through the social share board or a plain send intent, open in a
 * browser, view the sharer's page, or produce a share command. Menus must be created and handled
 * with the same groupId, because items from any other group are rejected.
 */
package com.pelririo.main.baiduyundownload.commen;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.View;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.home.model.ShareInfo;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.pelririo.main.baiduyundownload.share.ShareSaveFileActivity;
import com.pelririo.main.baiduyundownload.share.person.PersonCenterActivity;
import com.pelririo.main.baiduyundownload.share.person.message.PersonInfo;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

public class ShareMenuHelper {

    /**
     * Used to launch screens, show toasts and build dialogs. Cases 6 and 9 cast it to Activity
     * without checking.
     */
    Context context;
    /**
     * Group id given to every menu entry; handleMenuAction also uses it as a filter.
     */
    int groupId;

    public ShareMenuHelper(Context context, int groupId) {
        this.context = context;
        this.groupId = groupId;
    }

    /**
     * Leaves out the pin and remove entries by passing -1 for both, and always allows forwarding.
     */
    public View.OnCreateContextMenuListener createContextMenuListener(final int itemId,final boolean canTransfer,
                                                                      final boolean canViewCard){
        return createContextMenuListener(itemId,-1,canTransfer,canViewCard,true);
    }

    /**
     * Leaves out the remove entry by passing -1 for removeState.
     */
    public View.OnCreateContextMenuListener createContextMenuListener(final int itemId, final int pinState, final boolean canTransfer,
                                                                      final boolean canViewCard,final boolean canForward) {
        return createContextMenuListener(itemId,-1,pinState,canTransfer,canViewCard,canForward);
    }

    /**
     * pinState and removeState use -1 to mean "no entry". pinState 0 shows pin, and any other
     * value shows unpin. removeState 1 gives an enabled remove entry; any other value gives a
     * disabled one asking the user to unsubscribe first.
     */
    public View.OnCreateContextMenuListener createContextMenuListener(final int itemId,
                                                                      final int removeState,
                                                                      final int pinState,
                                                                      final boolean canTransfer,
                                                                      final boolean canViewCard,
                                                                      final boolean canForward) {
        return new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (pinState != -1) {
                    menu.add(groupId, itemId, 1, pinState == 0 ? "置顶" : "取消置顶");
                }
                // Order 2 (save) needs both canTransfer and canForward. Orders 3 to 7 need only
                // canTransfer, and 8 and 9 need canViewCard.
                if (canTransfer && canForward) {
                    menu.add(groupId, itemId, 2, "转存该分享");
                }

                if (canTransfer) {
                    menu.add(groupId, itemId, 3, "复制链接");
                    menu.add(groupId, itemId, 4, "复制描述");
                    menu.add(groupId, itemId, 5, "复制链接+描述");
                    menu.add(groupId, itemId, 6, "分享/发送该链接到");
                    menu.add(groupId, itemId, 7, "浏览器打开链接");
                }
                if (canViewCard) {
                    menu.add(groupId, itemId, 8, "查看分享人个人名片");
                    menu.add(groupId, itemId, 9, "推荐该分享人给好友（山口令）");
                }
                if (removeState != -1) {
                    menu.add(groupId, itemId, 10, removeState == 1?"移除":"移除(请先取消订阅)")
                            .setEnabled(removeState == 1);
                }
            }
        };
    }

    /**
     * Returns false only for an item from another group. Every other index returns true, including
     * pin (1) and remove (10), which do nothing here.
     */
    public boolean handleMenuAction(int itemGroupId, int menuItemIndex, String shareId, String uk, String shortUrl, String description) {
        if (itemGroupId != groupId) {
            return false;
        }

        switch (menuItemIndex) {
            case 2:  //转存
                // When context is an Activity, it starts with request code 1000 so the result
                // comes back; otherwise it is a plain start.
                Intent intent = ShareSaveFileActivity.launch(context, shareId, uk, shortUrl, null,
                        true);
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(
                            intent, 1000);
                } else {
                    context.startActivity(intent);
                }
                break;
            case 3: //copy link
                // ShareInfo.buildLink forms the link from shareId, uk and shortUrl. This copy also
                // raises the usingClipboard flag.
                ShareLinkUtils.copyToClipboard(context, ShareInfo.buildLink(shareId, uk, shortUrl));
                Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show();
                break;
            case 4: //copy description
                ShareLinkUtils.copyToClipboard(context, description);
                Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show();
                break;
            case 5: //copy description + link
                // Description first, then CRLF, then the link. This is the same text the plain
                // send intent in case 6 uses.
                ShareLinkUtils.copyToClipboard(context, description + "\r\n" + ShareInfo.buildLink(shareId, uk, shortUrl));
                Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show();
                break;
            case 6: {
                //分享链接
                UMWeb web = new UMWeb(ShareInfo.buildLink(shareId, uk, shortUrl));
                web.setDescription(description);
                web.setThumb(new UMImage(context, R.drawable.icon_baidu_disk));
                web.setTitle("百度网盘文件分享");

                // The board lists the three platforms in setDisplayList plus a custom "other"
                // button. Its callback reacts only to errors, shown as a toast.
                final ShareAction action = new ShareAction((Activity) context)
                        .withText("分享文件到").withMedia(web)
                        .setDisplayList(SHARE_MEDIA.QQ, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.SMS)
                        .addButton("umeng_socialize_text_other_key", "other", "umeng_socialize_menu_default", "umeng_socialize_menu_default")
                        .setCallback(new UMShareListener() {
                            @Override
                            public void onStart(SHARE_MEDIA media) {

                            }

                            @Override
                            public void onResult(SHARE_MEDIA media) {

                            }

                            @Override
                            public void onError(SHARE_MEDIA media, Throwable throwable) {
                                Toast.makeText(context, "分享失败," + throwable.getMessage(), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onCancel(SHARE_MEDIA media) {

                            }
                        });

                // This click callback takes over the board's handling. The "other" key sends the
                // description and link as a text/plain ACTION_SEND. Any other entry shares through
                // setPlatform(media).share().
                action.setShareboardclickCallback(new ShareBoardlistener() {
                    @Override
                    public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA media) {
                        if (snsPlatform.mKeyword.equals("other")) {
                            try {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.putExtra(Intent.EXTRA_TEXT, description + "\r\n" + ShareInfo.buildLink(shareId, uk, shortUrl));
                                intent.setType("text/plain");

                                context.startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(context, "未找到任何应用来分享", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            action.setPlatform(media).share();
                        }
                    }
                });

                // Nothing is shared until the user picks an entry on the opened board.
                action.open();

                break;
            }
            case 7: //浏览器打开链接
                try {
                    Intent webIntent = new Intent();
                    webIntent.setAction(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(ShareInfo.buildLink(shareId, uk, shortUrl));
                    webIntent.setData(uri);
                    context.startActivity(webIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, "未安装任何浏览器", Toast.LENGTH_SHORT).show();
                }
                break;
            case 8: //查看分享人个人名片
                // Uses the same Activity check and request code 1000 as case 2.
                Intent intentInfo = PersonCenterActivity.launch(context, uk);
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(
                            intentInfo, 1000);
                } else {
                    context.startActivity(intentInfo);
                }
                break;
            case 9:
                showShareCode(context, uk);
                break;
        }

        return true;
    }

    /**
     * Looks up the user and shows the share-code dialog on success; errors are ignored. The
     * context is cast to Activity, so it must be one.
     */
    public static void showShareCode(final Context context, String uk) {
        LinkResolver.getUserInfo((Activity) context, uk, new LinkResolver.ResultCallback<PersonInfo>() {
            @Override
            public void onSuccess(PersonInfo result) {
                showShareCodeDialog(context, result);
            }

            @Override
            public void onError(String errMsg) {

            }
        });
    }

    public static void showShareCodeDialog(final Context context, PersonInfo info) {
        // A null code from buildShareText shows a failure toast. Otherwise the dialog shows the
        // code and display name, with a single button that copies it.
        final String code = info.buildShareText();
        if (code == null) {
            Toast.makeText(context, "生成『山口令』失败", Toast.LENGTH_SHORT).show();
        } else {
            new AlertDialog.Builder(context)
                    .setTitle("生成『山口令』成功")
                    .setMessage("你可以复制口令通过QQ或微信发送给好友，" +
                            "对方订阅后,【" + info.getDisplayName() + "】的公开分享将出现在对方的分享动态中," +
                            "山口令如下：\n\n" + code)
                    .setPositiveButton("复制口令", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ShareLinkUtils.copyToClipboard(context, code);
                            Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .show();
        }
    }
}
