/*
 * Opens a shared folder, lists its files page by page and saves the chosen ones into the logged-in
 * account's save folder. Share details come from launch extras, or from the query of a baiduyun
 * scheme URI, which overrides them. If they are incomplete, no one is logged in, or scheme
 * launches are turned off, the screen closes, possibly after handing the URI on through
 * openInNetdisk. Browsing tracks currentDir, with rootPath learned from the first page, and
 * getSelectedPath turns these into the path to request. Account changes and a finished save are
 * gathered in resultFlags, which onBackPressed returns.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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

import java.util.List;

import unnamed.AccountInfo;
import unnamed.AccountPrefs;
import unnamed.DebugPrefs;
import unnamed.FileApi;
import unnamed.FileAdapter;
import unnamed.FileItem;
import unnamed.ImageLoader;
import unnamed.ImageViewTarget;
import unnamed.LoadCallback;
import unnamed.ShareDetail;
import unnamed.ShareInfo;
import unnamed.ShareMenuBuilder;
import unnamed.ShareMenuHelper;
import unnamed.ShareSaveApi;
import unnamed.ThemeColors;
import unnamed.UrlUtils;

public class ShareSaveFileActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private FileAdapter adapter;
    private ImageView avatarView;
    private TextView pathText;
    private TextView titleText;
    ImageView personCenterView;
    ImageView moreButton;
    ImageView gridButton;
    /**
     * Filled by parseIntentParams: shareId and shareUk must be non-empty for the screen to open,
     * while privateKey and shortUrl may stay null.
     */
    private String shareId, shareUk, privateKey, shortUrl;

    /**
     * Bit set returned under flag when leaving; flags from result intents are ORed in, and 4 is
     * added after a successful save.
     */
    private int resultFlags = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Code 1000 covers both ChangeUserActivity and PersonCenterActivity; a non-zero
                // flag means something changed, so it is kept for the caller and the avatar and
                // save path are redrawn.
                case 1000:
                    if (data != null) {
                        int f = data.getIntExtra("flag", 0);
                        if (f != 0) {
                            this.resultFlags |= f;
                            refreshAccount();
                        }
                    }
                    break;
                case 2:
                    if (data != null) {
                        // Result of the directory chooser started with code 2: the picked path is
                        // written into the stored account and then shown.
                        String path = data.getStringExtra("path");
                        if (path != null) {
                            AccountPrefs prefs = new AccountPrefs(this);
                            AccountInfo info = prefs.getAccount();
                            if (info != null) {
                                info.setSavePath(path);
                                prefs.saveAccount(info);
                                refreshAccount();
                            }
                        }
                    }
                    break;
            }
        }
    }

    private String dirPath = null;
    /**
     * Read from the show extra, and true when that extra is absent, as in scheme launches.
     */
    boolean showAvatar = true;

    public static Intent launch(Context activity, String shareid, String uk, String shorturl, String privateKey, boolean avatar) {
        Intent i = new Intent(activity, ShareSaveFileActivity.class);
        i.putExtra("shareid", shareid);
        i.putExtra("uk", uk);
        i.putExtra("show", avatar);
        // An empty short URL or key is left out, so parseIntentParams reads it back as null rather
        // than an empty string.
        if (!TextUtils.isEmpty(shorturl))
            i.putExtra("shorturl", shorturl);
        if (privateKey != null && !privateKey.equals(""))
            i.putExtra("key", privateKey);
        return i;
    }


    public static Intent launch(Context activity, ShareInfo shareInfo) {
        return launch(activity, shareInfo.getShareId(), shareInfo.getUk(), shareInfo.getShortUrl(), shareInfo.getPrivateKey(), true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_save);
        if (getIntent() == null) {
            finish();
            return;
        }
        // With scheme launches turned off, a baiduyun URI closes the screen silently, before any
        // parsing or fallback.
        if (!new AccountPrefs(this).isSchemeEnabled()) {
            Uri scheme = getIntent().getData();
            if (scheme != null && scheme.getScheme().equals("baiduyun")) {
                finish();
                return;
            }
        }
        if (!parseIntentParams()) {
            Toast.makeText(this, "传入参数有误", Toast.LENGTH_SHORT).show();
            // In debug mode the raw URI is shown and the screen stays open; otherwise
            // openInNetdisk hands it on and finishes.
            if (new DebugPrefs(this).isDebugEnabled())
                showSchemeDialog();
            else
                openInNetdisk();

        } else if (new AccountPrefs(this).getAccount() == null) {
            Toast.makeText(this, "未登录，无法转存文件", Toast.LENGTH_SHORT).show();
            openInNetdisk();
        } else {
            // Both must exist before initViews, which builds the more button's context menu
            // listener from them.
            menuHelper = new ShareMenuHelper(this, 0);
            menuBuilder = new ShareMenuBuilder(shareUk)
                    .setShareInfo(shareId, shortUrl, "")
                    .setShareMode(true);

            initViews();
            showAvatar = getIntent().getBooleanExtra("show", true);
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            personCenterView.setVisibility(showAvatar ? View.VISIBLE : View.INVISIBLE);
            if (showAvatar) {
                // Only the sharer's avatar is taken from the detail; a failure leaves the view as
                // it was.
                FileApi.fetchShareDetail(this, shareUk, new LoadCallback<ShareDetail>(this) {
                    @Override
                    public void onSuccess(ShareDetail detail) {
                        ImageLoader.getInstance().displayImage(detail.getAvatarUrl(), new ImageViewTarget(personCenterView));
                    }

                    @Override
                    public void onError(String error) {
                    }
                });
            }
            recyclerView.setLayoutManager(new LinearLayoutManager(this));


            recyclerView.setAdapter(adapter = new FileAdapter(this, new FileAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(FileItem item) {
                    // Opening a folder just swaps currentDir and reloads from page 1;
                    // getSelectedPath maps the share root back to null.
                    currentDir = item.getPath();
                    loadFiles(true);
                }
            }));

            recyclerView.a(new RecyclerView.OnScrollListener() {
                // Tracks scroll direction, so only a downward scroll that comes to rest at the
                // checked position asks for the next page.
                boolean scrollDown = false;

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    LinearLayoutManager layoutManager = (LinearLayoutManager) (recyclerView.getLayoutManager());

                    if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager.p() == layoutManager.H() - 1) {
                        if (scrollDown) {
                            loadFiles(false);
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    scrollDown = dy > 0;
                }
            });

            // If no account is stored, refreshAccount calls openInNetdisk, which finishes the
            // screen, yet loadFiles below still starts.
            refreshAccount();
            loadFiles(true);
        }

    }

    private ShareMenuHelper menuHelper;
    private ShareMenuBuilder menuBuilder;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Submenu headers only open their submenu; leaf items are dispatched by group id and
        // order.
        if (item.hasSubMenu()) {
            return false;
        }
        List<FileItem> fs = adapter.getItems();
        // The builder gets every listed item, not only the selected ones.
        menuBuilder.setFiles(fs);
        return menuHelper.onMenuItemSelected(item.getGroupId(), item.getOrder(), menuBuilder);
    }

    private void refreshAccount() {
        AccountInfo accountInfo = new AccountPrefs(this).getAccount();
        // Without an account nothing can be saved, so the screen falls back to openInNetdisk,
        // which finishes it.
        if (accountInfo == null) {
            Toast.makeText(this, "当前未登录帐号!", Toast.LENGTH_SHORT).show();
            openInNetdisk();
            return;
        }

        ImageLoader.getInstance().displayImage(accountInfo.getAvatarUrl(), new ImageViewTarget(avatarView));
        pathText.setText(accountInfo.getSavePath());
    }

    private void openInNetdisk() {
        // The incoming URI is handed to the package set below only when the pref allows it, and a
        // failure to start it, such as that package not being installed, is swallowed; the screen
        // finishes either way.
        if (new AccountPrefs(this).isOpenInNetdiskEnabled())
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, getIntent().getData());
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setPackage("com.baidu.netdisk");
                startActivity(intent);
            } catch (Exception e) {

            }
        finish();
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.share_save_recycler_view);
        avatarView = (ImageView) findViewById(R.id.share_save_avatar);
        pathText = (TextView) findViewById(R.id.share_save_path_tv);
        titleText = (TextView) findViewById(R.id.share_save_title);

        personCenterView = (ImageView) findViewById(R.id.share_save_person_center);
        moreButton = (ImageView) findViewById(R.id.share_save_more);
        gridButton = (ImageView) findViewById(R.id.share_save_grid);
        gridButton.setImageDrawable(ThemeColors.tintDrawable(this, R.drawable.ic_mode_grid, Color.parseColor("#666666")));
        titleText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showSchemeDialog();
                return true;
            }
        });
        // A long press on the more button opens this context menu, and onClick turns a plain tap
        // into a long press as well.
        moreButton.setOnCreateContextMenuListener(menuHelper.createContextMenuListener(0, menuBuilder));

    }

    private void showSchemeDialog() {
        // A null URI, as with launches by extras only, throws here before any dialog is built, and
        // the exception is swallowed.
        try {
            new AlertDialog.Builder(this).a("网页呼起").b("Scheme如下:\n" + getIntent().getData().toString()).a("OK", null).c();

        } catch (Exception e) {

        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_save_avatar:
                // Both screens report back under code 1000, which onActivityResult handles.
                startActivityForResult(new Intent(this, ChangeUserActivity.class), 1000);
                break;
            case R.id.share_save_person_center:
                startActivityForResult(PersonCenterActivity.launch(this, shareUk), 1000);
                break;
            case R.id.share_save_path_container:
                AccountInfo info = new AccountPrefs(this).getAccount();
                // Skipped when no one is logged in; the chooser starts at the current save path
                // and answers under code 2.
                if (info != null)
                    startActivityForResult(BdFileDirChooserActivity.launch(
                            this,
                            "选择资源保存位置",
                            info.getSavePath(),
                            false), 2);
                break;
            case R.id.share_save_cancel:
            case R.id.share_save_root:
                onBackPressed();
                break;
            case R.id.share_save_more:
                moreButton.performLongClick();
                break;
            case R.id.share_save_grid:

                if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                    recyclerView.setLayoutManager(new LinearLayoutManager(this));
                    adapter.refreshLayout(recyclerView);
                } else {
                    recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
                    adapter.refreshLayout(recyclerView);
                }
                break;
            case R.id.share_save_submit:
                final List<FileItem> fileList = adapter.getSelectedFiles();
                // With nothing selected the user is offered select all; the save does not start in
                // either case, so a second tap is needed.
                if (fileList.size() == 0) {

                    new AlertDialog.Builder(this).a("提示").b("未选中任何文件，是否要执行全选").a("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            adapter.selectAll();
                        }
                    }).b("否", null).c();
                    return;
                }

                String[] files = new String[fileList.size()];
                for (int i = 0; i < files.length; i++)
                    files[i] = fileList.get(i).getPath();

                AccountInfo accountInfo = new AccountPrefs(this).getAccount();
                if (accountInfo == null) {
                    Toast.makeText(this, "未登录", Toast.LENGTH_SHORT).show();
                    return;
                } else if (saving) {
                    Toast.makeText(this, "正在保存，别急...", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    saving = true;
                    ShareSaveApi.saveFiles(this, new ShareInfo(shareId, shareUk, shortUrl, privateKey), files, accountInfo.getSavePath(), new LoadCallback(this) {

                        @Override
                        public void onSuccess(Object data) {
                            onSaved((String) data);
                        }

                        public void onSaved(String data) {
                            saving = false;
                            Toast.makeText(ShareSaveFileActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                            // Bit 4 tells the caller that a save happened; onBackPressed then
                            // returns the gathered flags and closes.
                            resultFlags |= 4;
                            onBackPressed();
                        }

                        @Override
                        public void onError(String error) {
                            saving = false;
                            Toast.makeText(ShareSaveFileActivity.this, error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }


                break;

        }
    }

    private String currentDir = null;
    private int page = 1;
    private boolean loading = false;
    private int loadToken = 0;
    /**
     * Unknown until the first non-empty page arrives; it is then the parent of that page's first
     * item path.
     */
    private String rootPath = null;

    /**
     * Returns null for the share's top level and the folder path otherwise. Example: with rootPath
     * /s, a currentDir of /s, "" or / gives null, while /s/a gives /s/a. It also returns null
     * before the first page sets rootPath.
     */
    private String getSelectedPath() {
        if (rootPath == null || currentDir == null)
            return null;
        else if (currentDir.equals("") || currentDir.equals("/"))
            return null;
        else if (rootPath.equals(currentDir))
            return null;
        else return currentDir;
    }

    private boolean saving = false;

    private void loadFiles(final boolean refresh) {
        // Only refreshes may start while a request is pending; there is no end-of-list flag, so
        // after a short page later scrolls still ask for the next page.
        if (loading && !refresh) {
            return;
        }
        loading = true;
        // Each call takes a new token, and responses whose token is not the latest are dropped, so
        // a folder switch during a page load cannot mix two lists.
        final int token = ++loadToken;
        if (refresh) {
            page = 1;
            adapter.clear();
        }
        adapter.setFooterText("正在加载");
        ShareSaveApi.listShareFiles(this, privateKey, shareId, shareUk, getSelectedPath(), page, new LoadCallback<List<FileItem>>(this) {
            @Override
            public void onSuccess(List<FileItem> datas) {
                if (token != loadToken)
                    return;
                loading = false;
                // The last argument is null at the top level and the parent of the selected path
                // below it.
                adapter.setFiles(datas, refresh, getSelectedPath() == null ? null : UrlUtils.getParent(getSelectedPath()));
                if (datas.size() != 0) {
                    page++;
                    // The first non-empty page fixes rootPath and currentDir to the parent of its
                    // first item, and later pages leave them alone.
                    if (rootPath == null)
                        rootPath = currentDir = UrlUtils.getParent(datas.get(0).getPath());
                }
                // A full page is 100 items, and any other count, including 0, shows the end
                // footer. Example: 100 items leaves the loading footer, 37 items shows 没有了呢.
                if (datas.size() != 100) {
                    adapter.setFooterText("没有了呢");
                }
            }

            @Override
            public void onError(String error) {
                if (token != loadToken)
                    return;
                loading = false;
                // A failed first load, before rootPath is known, closes the screen with the error;
                // later failures only show it in the footer.
                if (rootPath == null) {
                    Toast.makeText(ShareSaveFileActivity.this, error, Toast.LENGTH_SHORT).show();
                    finish();
                } else adapter.setFooterText(error);
            }
        });
    }

    private boolean parseIntentParams() {
        if (getIntent() != null) {
            shareId = getIntent().getStringExtra("shareid");
            shareUk = getIntent().getStringExtra("uk");
            dirPath = getIntent().getStringExtra("path");
            privateKey = getIntent().getStringExtra("key");
            shortUrl = getIntent().getStringExtra("shorturl");
            // A baiduyun URI overrides the extras for share id, uk, path and key, while shorturl
            // keeps its extra value.
            Uri scheme = getIntent().getData();
            if (scheme != null && scheme.getScheme() != null)
                if (scheme.getScheme().equals("baiduyun")) {
                    shareId = scheme.getQueryParameter("shareid");
                    shareUk = scheme.getQueryParameter("uk");
                    dirPath = scheme.getQueryParameter("path");
                    privateKey = scheme.getQueryParameter("privateKey");
                    String action = scheme.getPath();
                    if (action != null && action.equals("/action.DOWNLOAD")) {

                    }
                }
        }

        // Valid only with a non-empty share id and uk; a missing key or short URL is allowed.
        return shareId != null && shareUk != null && !shareId.equals("") && !shareUk.equals("");
    }

    @Override
    public void onBackPressed() {
        // With no flags set, normal back handling runs and no result is set; otherwise the flags
        // go back with RESULT_OK. Example: changing user with flag value f and then saving returns
        // f | 4.
        if (resultFlags == 0)
            super.onBackPressed();
        else {
            setResult(Activity.RESULT_OK, new Intent().putExtra("flag", resultFlags));
            finish();
        }
    }

}
