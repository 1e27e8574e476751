/*
 * Lists the files of a shared folder page by page. The user can pick some of them and save them
 * into the current account's save folder, and the screen hands a bit-flag result back to whoever
 * started it. onCreate reads the share parameters through parseIntentParams and hands off to
 * openInNetdisk when they are invalid or nobody is logged in; otherwise it binds the views and
 * loads the first page. loadFileList drives paging and folder navigation through pageNumber,
 * currentDir and rootDir, with loadToken discarding stale answers. Child screens opened with
 * request codes 1000 and 2 report back through onActivityResult, and onBackPressed returns the
 * accumulated resultFlags.
 */
package com.pelririo.main.baiduyundownload.share;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.commen.LogUtil;
import com.pelririo.main.baiduyundownload.commen.ShareMenuHelper;
import com.pelririo.main.baiduyundownload.commen.StringUtils;
import com.pelririo.main.baiduyundownload.dirchooser.BdFileDirChooserActivity;
import com.pelririo.main.baiduyundownload.feed.model.FeedItem;
import com.pelririo.main.baiduyundownload.home.ChangeUserActivity;
import com.pelririo.main.baiduyundownload.home.FallbackActivity;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;
import com.pelririo.main.baiduyundownload.home.model.ShareInfo;
import com.pelririo.main.baiduyundownload.home.model.UserAccount;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
import com.pelririo.main.baiduyundownload.setting.DeveloperPrefs;
import com.pelririo.main.baiduyundownload.setting.ShareSettingActivity;
import com.pelririo.main.baiduyundownload.share.adapter.ShareFileAdapter;
import com.pelririo.main.baiduyundownload.share.person.PersonCenterActivity;
import com.pelririo.main.baiduyundownload.share.person.message.PersonInfo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.List;

public class ShareSaveFileActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private ImageView avatarView;
    private TextView pathText;
    private TextView titleText;
    /**
     * personCenterButton shows the share owner's avatar once it loads; its visibility follows
     * showPersonCard, which defaults to true when the extra is absent.
     */
    ImageView personCenterButton, moreButton;
    private ShareFileAdapter fileAdapter;
    /**
     * shareId and ownerUk must both be non-empty for parseIntentParams to succeed; they identify
     * the share in every listing, save and menu call.
     */
    private String shareId;
    /**
     * privateKey may be null; it is passed unchanged to both listing and saving.
     */
    private String privateKey;
    /**
     * shortUrl only ever comes from the "shorturl" extra; a scheme URI does not set it.
     */
    private String shortUrl;
    private String ownerUk;
    boolean showPersonCard = true;
    /**
     * saving blocks a second submit while one is pending; both save callbacks clear it, so an
     * error lets the user retry.
     */
    private boolean saving = false;


    /**
     * 返回给调用方的标志位，其余位来自子页面返回的 flag
     * <p>
     * 4 转存了东西
     */
    private int resultFlags = 0;


    /**
     * Only RESULT_OK answers are handled, and a canceled child changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == RESULT_OK)
            switch (requestCode) {
                // Code 1000 comes from ChangeUserActivity and PersonCenterActivity; a non-zero
                // child flag is ORed in, so if resultFlags holds 4 and the child returns 2, it
                // becomes 6.
                case 1000:
                    if (data != null) {
                        int flag = data.getIntExtra("flag", 0);
                        if (flag != 0) {
                            resultFlags |= flag;
                            refreshUserInfo();
                        }
                    }
                    break;
                // Code 2 comes from the directory chooser: the chosen path is written into the
                // current account and stored again, so the next submit saves there.
                case 2:
                    if (data != null) {
                        String dir = data.getStringExtra("path");
                        if (dir != null) {
                            AppSettings appSettings = new AppSettings(this);
                            UserAccount account = appSettings.getCurrentUser();
                            if (account != null) {
                                account.setSavePath(dir);
                                appSettings.setCurrentUser(account);
                                refreshUserInfo();
                            }
                        }
                    }
                    break;
            }
    }

    /**
     * The short URL is put in the intent only when non-empty, and the key only when non-null and
     * non-empty; parseIntentParams then reads a missing key as null.
     */
    public static Intent launch(Context context, String shareId, String ownerUk, String shortUrl, String key,boolean showPersonCard) {
        Intent intent = new Intent(context, ShareSaveFileActivity.class);
        intent.putExtra("shareid", shareId);
        intent.putExtra("uk", ownerUk);
        intent.putExtra("show",showPersonCard);
        if(!TextUtils.isEmpty(shortUrl))
            intent.putExtra("shorturl",shortUrl);
        if (key != null && !key.equals(""))
            intent.putExtra("key", key);
        return intent;
    }

    public static Intent launch(Context context,  ShareInfo shareInfo){
        return launch(context,shareInfo.getShareId(),shareInfo.getUk(),shareInfo.getSurl(),shareInfo.getPassword(),true);
    }
/**
 * A feed item carries no password, so the share is opened without a key.
 */
public static Intent launch(Context context, FeedItem feedItem){
    return launch(context,feedItem.getShareId(),feedItem.getUserKey(),feedItem.getShortUrl(),null,true);
}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_save);
        if (getIntent() == null) {
            finish();
            return;

        }
        AppSettings appSettings = new AppSettings(this);
        // With the launch-share setting off, any launch carrying a "baiduyun" scheme URI closes at
        // once without listing anything.
        if (!appSettings.isLaunchShareMain())
            if (getIntent().getData() != null) {
                Uri data = getIntent().getData();
                if (data != null && data.getScheme().equals("baiduyun")) {
                    finish();
                    return;
                }
            }

        // On bad parameters the debug preference only shows the raw URI and leaves the activity
        // open; otherwise control passes to openInNetdisk, which finishes it.
        if (!parseIntentParams()) {
            Toast.makeText(this, "传入参数有误", Toast.LENGTH_SHORT).show();
            if (new DeveloperPrefs(this).isDevSaveShareDebugEnable())
                showSchemeDialog();
            else
                openInNetdisk();
            return;
        }

        UserAccount account = appSettings.getCurrentUser();
        if (account == null) {
            Toast.makeText(this, "未登录，无法转存文件", Toast.LENGTH_SHORT).show();
            openInNetdisk();
            return;
        }
        // The helper must exist before bindViews, which registers its context-menu listener on
        // moreButton.
        contextMenuHelper = new ShareMenuHelper(this, 0);
        bindViews();
        showPersonCard=getIntent().getBooleanExtra("show",true);
        personCenterButton.setVisibility(showPersonCard?View.VISIBLE:View.INVISIBLE);
        // The owner avatar is requested only when the card is shown; on error the button keeps its
        // layout image.
        if(showPersonCard)
        LinkResolver.getUserInfo(this, ownerUk, new LinkResolver.ResultCallback<PersonInfo>() {
            @Override
            public void onSuccess(PersonInfo personInfo) {
                ImageLoader.getInstance().displayImage(personInfo.getAvatarUrl(),new ImageViewAware(personCenterButton));
            }

            @Override
            public void onError(String message) {

            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Tapping an entry navigates into it: currentDir becomes that entry's path and the list
        // reloads from page 1.
        recyclerView.setAdapter(fileAdapter =
                new ShareFileAdapter(this, new ShareFileAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(CloudFile cloudFile) {
                        currentDir = cloudFile.getPath();
                        loadFileList(true);
                    }
                }));
        // The next page loads only when scrolling settles with the last item visible and the last
        // movement was downward (dy > 0); a list too short to scroll never pages.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            boolean scrolledDown = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // The cast also holds in grid mode, because GridLayoutManager extends
                // LinearLayoutManager.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount() - 1) {
                    if (scrolledDown)
                        loadFileList(false);
                }
            }


            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrolledDown = (dy > 0);
            }
        });
        // User info is shown before the first listing; refreshUserInfo may itself finish the
        // activity if the account vanished.
        refreshUserInfo();
        loadFileList(true);

    }

    /**
     * Re-reads the current account on each call so that a change from a child screen shows up in
     * the avatar and the save-path text.
     */
    private void refreshUserInfo() {
        UserAccount account = new AppSettings(this).getCurrentUser();
        if (account == null) {
            Toast.makeText(this, "当前未登录帐号!", Toast.LENGTH_SHORT).show();
            openInNetdisk();
            return;
        }
        ImageLoader.getInstance().displayImage(account.getAvatar(), new ImageViewAware(avatarView));
        pathText.setText(account.getSavePath());
    }

    /**
     * Forwards the original intent URI to the external app package when the setting allows it. Any
     * failure, including a missing app or a null URI, is swallowed, and finish runs on every path.
     */
    private void openInNetdisk() {

        AppSettings appSettings = new AppSettings(this);
        if (appSettings.isLaunchWhenError()) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, getIntent().getData());
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setPackage("com.baidu.netdisk");
                startActivity(intent);
            } catch (Exception ignored) {
            }
        }
        finish();
    }

    private void bindViews() {
        recyclerView = this.findViewById(R.id.share_save_recycler_view);
        avatarView = this.findViewById(R.id.share_save_avatar);
        pathText = this.findViewById(R.id.share_save_path_tv);
        titleText = this.findViewById(R.id.share_save_title);
        personCenterButton = this.findViewById(R.id.share_save_person_center);
        moreButton = this.findViewById(R.id.share_save_more);
        // A long press on the title shows the launching URI for inspection.
        titleText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showSchemeDialog();
                return true;
            }
        });
        // Clicking share_save_more calls performLongClick, which opens this context menu.
        moreButton.setOnCreateContextMenuListener(
                contextMenuHelper.createContextMenuListener(0, -1, true, false, false));

    }

    /**
     * Without a data URI, toString throws and the exception is swallowed, so no dialog appears.
     */
    private void showSchemeDialog() {
        try {
            new AlertDialog.Builder(this).setTitle("网页唤起").
                    setMessage("Scheme如下:\n" + getIntent().getData().toString()).
                    setPositiveButton("OK", null).show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Dispatches on the clicked view's id; the result-producing cases use request codes 1000 and
     * 2, which onActivityResult expects.
     */
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.share_save_avatar:
                startActivityForResult(
                        new Intent(this, ChangeUserActivity.class), 1000);
                break;
            case R.id.share_save_cancel:
            case R.id.share_save_root:
                onBackPressed();
                break;
            case R.id.share_save_grid:
                // The adapter's onAttachedToRecyclerView is called again after each manager swap,
                // toggling between a single column and two columns.
                if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                    recyclerView.setLayoutManager(new LinearLayoutManager(this));
                    fileAdapter.onAttachedToRecyclerView(recyclerView);
                } else {
                    recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
                    fileAdapter.onAttachedToRecyclerView(recyclerView);
                }
                break;
            case R.id.share_save_more:
                moreButton.performLongClick();
                break;
            case R.id.share_save_path_container:
                UserAccount account = new AppSettings(this).getCurrentUser();
                if (account != null)
                    startActivityForResult(
                            BdFileDirChooserActivity.launch(
                                    this, "选择资源保存位置",
                                    account.getSavePath(), false), 2);
                break;
            case R.id.share_save_person_center:
                startActivityForResult(PersonCenterActivity.launch(this, ownerUk),1000);
                break;
            case R.id.share_save_submit:
                List<CloudFile> selectedFiles = fileAdapter.getSelectedItems();
                // With nothing selected, accepting selects every item but does not submit, so the
                // user must press submit again.
                if (selectedFiles.size() == 0) {
                    new AlertDialog.Builder(this).setTitle("提示").
                            setMessage("未选中任何文件，是否要执行全选").
                            setPositiveButton("是", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    fileAdapter.selectAll();
                                }
                            }).
                            setNegativeButton("否", null).show();
                    return;
                }
                // Files are identified by their paths in the share; the array keeps the adapter's
                // selection order.
                String[] fileNames = new String[selectedFiles.size()];
                for (int i = 0; i < fileNames.length; i++) {
                    fileNames[i] = selectedFiles.get(i).getPath();
                }
                // The account is re-read at submit time, so the save path chosen most recently is
                // used.
                UserAccount _account = new AppSettings(this).getCurrentUser();
                if (_account == null) {
                    Toast.makeText(this, "未登录", Toast.LENGTH_SHORT).show();
                    return;
                }
                // This check comes after the account check, so a missing login is reported even
                // while a save is running.
                if (saving) {
                    Toast.makeText(this, "正在保存，别急...", Toast.LENGTH_SHORT).show();
                    return;
                }
                saving = true;
                // A fresh ShareInfo is built from the fields parsed at startup, including shortUrl
                // and privateKey, which may be null.
                LinkResolver.saveShareToFolder(this,
                        new ShareInfo(shareId, ownerUk, shortUrl, privateKey), fileNames,
                        _account.getSavePath(), new LinkResolver.ResultCallback<String>() {
                            @Override
                            public void onSuccess(String result) {
                                onSaveSuccess(result);
                            }

                            // On success it stamps the list refresh time and sets
                            // FLAG_UPDATE_FILES_CURRENT; because resultFlags is then non-zero,
                            // onBackPressed returns RESULT_OK and closes.
                            public void onSaveSuccess(String info) {
                                saving = false;
                                new AppSettings(ShareSaveFileActivity.this)
                                        .updateListRefreshTime();
                                Toast.makeText(ShareSaveFileActivity.this,
                                        "保存成功", Toast.LENGTH_SHORT).show();
                                resultFlags |= FallbackActivity.FLAG_UPDATE_FILES_CURRENT;
                                onBackPressed();

                            }

                            @Override
                            public void onError(String info) {
                                // The screen stays open on error and shows the message so the user
                                // can retry.
                                saving = false;
                                Toast.makeText(ShareSaveFileActivity.this, info, Toast.LENGTH_SHORT).show();
                            }
                        });
                break;

        }
    }


    private ShareMenuHelper contextMenuHelper;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The helper gets the menu item's group id and order together with the share identity and
        // the adapter's summary name; its return value decides whether the selection was consumed.
        return contextMenuHelper.handleMenuAction(item.getGroupId(), item.getOrder(), shareId, ownerUk, shortUrl, fileAdapter.getSummaryName());
    }


    private String path = null;


    /**
     * Returns null for the share's root: when either directory is unknown, or currentDir is empty,
     * "/" or equal to rootDir. For example, with rootDir "/a" it returns null for currentDir "/a"
     * and "/a/b" for currentDir "/a/b".
     */
    private String getListDir() {

        LogUtil.logDebug("path", rootDir + "|" + currentDir);

        return (rootDir == null || currentDir == null ||
                currentDir.equals("") ||
                currentDir.equals("/") || rootDir.equals(currentDir)) ? null : currentDir;
    }

    /**
     * pageNumber is the next page to request; it resets to 1 on a clearing load and rises only
     * after a non-empty page.
     */
    private int pageNumber = 1;
    private boolean loading = false;
    /** Number of the latest listing request; an answer to an older one is dropped. */
    private int loadToken = 0;

    private String currentDir = null;
    private String rootDir = null;

    private void loadFileList(final boolean clear) {

        // Only one listing request runs at a time, and both callbacks clear the flag. A paging call
        // made while one is running is dropped, not queued. A clearing call replaces the running
        // request, whose answer is then ignored.
        if (loading && !clear)
            return;
        loading = true;
        // Each request takes a new token; callbacks compare it with loadToken, so after a folder
        // change the old request's answer neither adds items nor resets loading.
        final int token = ++loadToken;
        if (clear) {
            pageNumber = 1;
            fileAdapter.clear();
        }
        // The bottom hint says loading until a callback replaces it.
        fileAdapter.setBottomHint("正在加载");
        LinkResolver.listShareFiles(this,
                privateKey, shareId, ownerUk, getListDir(), pageNumber, new LinkResolver.ResultCallback<List<CloudFile>>() {
                    @Override
                    public void onSuccess(List<CloudFile> cloudFiles) {
                        if (token != loadToken)
                            return;
                        loading = false;
                        // The adapter also receives the parent path of the listed folder, computed
                        // by StringUtils.getParentPath, or null at the root.
                        fileAdapter.updateItems(cloudFiles, clear,
                                getListDir() == null ? null : StringUtils.getParentPath(getListDir()));

                        if (cloudFiles.size() != 0) {
                            pageNumber++;
                            if (rootDir == null) {

                                // rootDir is taken once, from the parent of the first file on the
                                // first non-empty page. Setting currentDir to the same value makes
                                // getListDir return null at the root from then on.
                                currentDir = rootDir = StringUtils.getParentPath(cloudFiles.get(0).getPath());

                            }
                        }

                        // A page with a size other than 100 is taken as the last one. A final page
                        // of exactly 100 keeps the loading hint until a further, empty page
                        // arrives.
                        if (cloudFiles.size() != 100)
                            fileAdapter.setBottomHint("没有了呢");

                    }

                    @Override
                    public void onError(String message) {
                        if (token != loadToken)
                            return;
                        loading = false;
                        // An error before rootDir is known means the share could not be listed at
                        // all, and the invalid-share setting picks the reaction: 0 shows a dialog,
                        // 1 shows a toast and closes, and any other value opens the owner's person
                        // center.
                        if (rootDir == null) {
                            AppSettings appSettings = new AppSettings(ShareSaveFileActivity.this);
                            int action = appSettings.getActionWhileInvalidShare();
                            if (action == 0) {
                                new AlertDialog.Builder(ShareSaveFileActivity.this)
                                        .setTitle("错误").
                                                setMessage(message + "\n\n是否前往查看分享人的个人名片?").
                                                setPositiveButton("前往", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // FLAG_ACTIVITY_FORWARD_RESULT passes this
                                                // activity's pending result target on to the started
                                                // screen, which this activity then finishes.
                                                startActivity(
                                                        PersonCenterActivity.launch(ShareSaveFileActivity.this, ownerUk).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
                                                finish();
                                            }
                                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).setNeutralButton("设置默认选择", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(ShareSaveFileActivity.this, ShareSettingActivity.class).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
                                        finish();
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        finish();
                                    }
                                }).
                                        show();
                            } else if (action == 1) {
                                Toast.makeText(ShareSaveFileActivity.this, message, Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(ShareSaveFileActivity.this, message, Toast.LENGTH_SHORT).show();
                                startActivity(
                                        PersonCenterActivity.launch(ShareSaveFileActivity.this, ownerUk).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
                                finish();
                            }
                        } else {
                            // Once the root is known, a failed page or folder load only replaces
                            // the bottom hint and keeps the items already shown.
                            fileAdapter.setBottomHint(message);
                        }

                    }
                });
    }


    /**
     * Extras are read first; a URI with the "baiduyun" scheme then overrides shareId, ownerUk,
     * path and privateKey from its query (the key parameter is named "privateKey"). Parsing
     * succeeds only when shareId and ownerUk are both non-null and non-empty.
     */
    private boolean parseIntentParams() {

        if (getIntent() != null) {
            shareId = getIntent().getStringExtra("shareid");
            ownerUk = getIntent().getStringExtra("uk");
            path = getIntent().getStringExtra("path");
            privateKey = getIntent().getStringExtra("key");
            shortUrl = getIntent().getStringExtra("shorturl");
            Uri uri = getIntent().getData();
            if (uri != null && uri.getScheme() != null && uri.getScheme().equals("baiduyun")) {
                shareId = uri.getQueryParameter("shareid");
                ownerUk = uri.getQueryParameter("uk");
                path = uri.getQueryParameter("path");
                privateKey = uri.getQueryParameter("privateKey");
                String tmp = uri.getPath();
                if (tmp != null && tmp.equals("/action.DOWNLOAD")) {

                }
            }
        }

        return !(shareId == null || ownerUk == null ||
                shareId.equals("") || ownerUk.equals(""));
    }

    /**
     * With any flag set, it returns RESULT_OK and the flags under "flag"; otherwise the default
     * back behaviour leaves the result unset.
     */
    @Override
    public void onBackPressed() {

        if (resultFlags != 0) {
            setResult(RESULT_OK, new Intent().putExtra("flag", resultFlags));
            finish();
        } else
            super.onBackPressed();
    }
}
