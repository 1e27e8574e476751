/*
 * Shows one cloud-drive file: launch sends the FileInfo as JSON text in the "file" extra, and
 * onCreate parses it back and fills the title, icon, thumbnail and button visibility from it.
 * Button taps go through onClick, which picks an action by view id. Link generation calls
 * AccountSaver.createLink asynchronously and rebuilds the link rows on the UI thread. Opening
 * either starts the file's open intent or, after network and large-file checks, starts
 * AdvDownloadService. The delete menu item deletes through AccountSaver, refreshes AccountStore
 * and returns RESULT_OK with flag 4 to the caller.
 */
package com.pelririo.main.baiduyundownload.home.file;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;
import com.pelririo.main.baiduyundownload.advdownload.background.AdvDownloadService;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.commen.ClipboardHelper;
import com.pelririo.main.baiduyundownload.commen.DrawableTintHelper;
import com.pelririo.main.baiduyundownload.commen.LayoutAnimations;
import com.pelririo.main.baiduyundownload.commen.NetworkHelper;
import com.pelririo.main.baiduyundownload.commen.PackageHelper;
import com.pelririo.main.baiduyundownload.home.account.AccountSaver;
import com.pelririo.main.baiduyundownload.home.account.AccountStore;
import com.pelririo.main.baiduyundownload.home.model.DownloadLink;
import com.pelririo.main.baiduyundownload.home.model.FileInfo;
import com.pelririo.main.baiduyundownload.picture.PicViewerActivity;
import com.pelririo.main.baiduyundownload.setting.SettingActivity;
import com.pelririo.main.baiduyundownload.torrent.TorrentActivity;
import com.pelririo.main.baiduyundownload.unzip.UnzipActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FileDetailActivity extends BaseActivity {

    /**
     * Same as launch(context, f, false), so pictures and type-7 files go to their own viewers.
     */
    static public Intent launch(Context context, FileInfo f) {
        return launch(context, f, false);
    }

    /**
     * Returns an Intent without starting it. A picture goes to the picture viewer only when its
     * thumbnail URL is non-empty; otherwise, or when forced, this activity is chosen.
     */
    static public Intent launch(Context context, FileInfo f, boolean forceUseDetailViewer) {
        if (!forceUseDetailViewer) {
            // types 3 (with a thumbnail) and 7 have their own viewers
            if (f.getType() == 3 && !f.getThumbnailUrl().equals(""))
                return PicViewerActivity.launch(context, f);
            if (f.getType() == 7)
                return TorrentActivity.launch(context, f);
        }
        Intent i = new Intent(context, FileDetailActivity.class);
        // onCreate rebuilds the FileInfo with new JSONObject on this text, so FileInfo.toString
        // must yield JSON or the activity shows an error toast and finishes.
        i.putExtra("file", f.toString());
        return i;
    }

    /**
     * Package-private and assigned only in onCreate; every click handler reads it at click time,
     * after parsing has succeeded.
     */
    FileInfo fileInfo;
    private CollapsingToolbarLayout collapsingToolbar;
    private ImageView titleIcon;
    private LinearLayout mainContainer;
    private TextView createLinkButton, openButton, playButton, unzipButton;

    @Override
    public void onBackPressed() {
        // finishAfterTransition reverses the entering activity transition on Lollipop and later;
        // older versions just finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            finishAfterTransition();
        else
            super.onBackPressed();
    }

    /**
     * Builds one row for a generated link; idx is zero-based and shown plus one, so idx 0 is
     * titled "下载地址1". It is inflated without a parent, and the caller supplies MATCH_PARENT by
     * WRAP_CONTENT layout params when adding it.
     */
    private LinearLayout buildLinkItem(int idx, final DownloadLink l) {
        final LinearLayout je = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.activity_file_detail_item, null);
        ((TextView) je.findViewById(R.id.detail_item_title)).setText("下载地址" + (idx + 1));
        ((TextView) je.findViewById(R.id.detail_item_desc)).setText(l.getLabel() + "  有效期:" + l.getValidity());

        TextView copyButton = (TextView) je.findViewById(R.id.detail_item_copy);
        TextView downloadButton = (TextView) je.findViewById(R.id.detail_item_download);
        TextView sendButton = (TextView) je.findViewById(R.id.detail_item_send_to_adm);
        ImageView helpIcon = (ImageView) je.findViewById(R.id.detail_item_help);
        helpIcon.setImageDrawable(DrawableTintHelper.tint(this, R.drawable.ic_help, R.color.colorMyTextSecondary));

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardHelper.copyText(FileDetailActivity.this, l.getUrl());
                Toast.makeText(FileDetailActivity.this, "复制成功", Toast.LENGTH_SHORT).show();
            }
        });
        // Opens the link URL with ACTION_VIEW; if no installed app handles it, the
        // ActivityNotFoundException is caught and a toast is shown instead.
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent i = new Intent();
                    i.setAction("android.intent.action.VIEW");
                    i.setData(Uri.parse(l.getUrl()));
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(FileDetailActivity.this, "未安装任何浏览器", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Shares the URL as plain text through ACTION_SEND; a missing handler is caught the same
        // way as for the download button.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.SEND");//设置分享行为
                    intent.putExtra(Intent.EXTRA_TEXT, l.getUrl());
                    intent.setType("text/plain");//设置分享内容的类型
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(FileDetailActivity.this, "未找到任何应用来分享", Toast.LENGTH_SHORT).show();
                }
            }
        });
        helpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(FileDetailActivity.this)
                        .a("帮助").b("下载工具建议用多线程并发下载或P2P技术的下载工具。\n\n对于手机，可用ADM下载器(多线程下载)，MIUI自带下载器(迅雷提供加速)等。\n\n对于电脑，可用迅雷(P2P技术)、360浏览器下载(迅雷提供加速)等").a("我知道了", null).c();

            }
        });

        // The animation is only attached here; it plays when the row is first drawn after the
        // caller adds it.
        je.setAnimation(LayoutAnimations.createItemAnimation());
        return je;
    }

    List<String> copiedUrls = new ArrayList<>();

    /**
     * Labels depend on whether the file is already downloaded, and are changed only while the open
     * button is visible.
     */
    private void refreshButtonText() {
        if (openButton.getVisibility() == View.VISIBLE) {
            if (fileInfo.isDownloaded(this)) {
                openButton.setText("打开文件(已下载啦)");
                playButton.setText("离线播放");
            } else {
                openButton.setText("下载并打开文件");
                playButton.setText("在线播放");
            }
        }
    }

    /**
     * Must run before refreshButtonText and populateViews, which use these fields. The long-press
     * handler reads fileInfo only when pressed, so binding before the JSON is parsed is fine.
     */
    private void bindViews() {
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        titleIcon = (ImageView) findViewById(R.id.detail_title_icon);
        mainContainer = (LinearLayout) findViewById(R.id.detail_main_container);
        createLinkButton = (TextView) findViewById(R.id.detail_create_link);
        openButton = (TextView) findViewById(R.id.detail_open);
        playButton = (TextView) findViewById(R.id.detail_play);
        unzipButton = (TextView) findViewById(R.id.detail_unzip);

        collapsingToolbar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(FileDetailActivity.this, "复制文件名成功", Toast.LENGTH_SHORT).show();
                ClipboardHelper.copyText(FileDetailActivity.this, fileInfo.getName());
                return true;
            }
        });
    }

    /**
     * Needs fileInfo and the bound views, so it runs last in onCreate.
     */
    private void populateViews() {
        collapsingToolbar.setCollapsedTitleTextAppearance(R.style.DetailTitleAppearC);
        collapsingToolbar.setExpandedTitleTextAppearance(R.style.DetailTitleAppearE);
        collapsingToolbar.setTitle(fileInfo.getName());

        titleIcon.setImageResource(fileInfo.getIconRes());

        // A long press copies the file's share link and tries to launch the package named below;
        // the toast says whether that launch succeeded, and the copy happens either way.
        createLinkButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                com.umeng.a.b_2.a(FileDetailActivity.this, "long_click");
                ClipboardHelper.copyText(FileDetailActivity.this, fileInfo.getLink());
                boolean isJumpSuc = PackageHelper.launchApp(FileDetailActivity.this, "com.tencent.mobileqq");
                Toast.makeText(FileDetailActivity.this, isJumpSuc ? "复制成功" : "复制成功,但未找到手机QQ", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        // The thumbnail replaces the type icon set just above, but only when a thumbnail URL
        // exists and the account setting allows thumbnails. It is cached in memory and on disk.
        AccountStore s = new AccountStore(this);
        if (!fileInfo.getThumbnailUrl().equals("") && s.isThumbnailEnabled()) {
            ImageLoader.getInstance().displayImage(fileInfo.getThumbnailUrl(), new ImageViewAware(titleIcon)
                    , new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).displayer(new SimpleBitmapDisplayer()).build());
        }

        // The link list is hidden by setting, the play button shows only for playable files, and
        // the unzip button only for archives.
        mainContainer.setVisibility(s.isLinkSectionVisible() ? View.VISIBLE : View.GONE);
        playButton.setVisibility(fileInfo.canPlay() ? View.VISIBLE : View.GONE);
        unzipButton.setVisibility(fileInfo.isArchive() ? View.VISIBLE : View.GONE);
    }

    private void startDownloadService() {
        startService(AdvDownloadService.buildIntent(this, fileInfo, false));
    }

    /**
     * Dispatches on the tapped view's id; ids not listed here are ignored.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.detail_create_link: {
                createLinkButton.setText("请稍后...");
                // Disabled so the request cannot be sent twice at once. It is enabled again when
                // the answer arrives.
                createLinkButton.setEnabled(false);

                AccountSaver.createLink(this, fileInfo.getFsId(), new AccountSaver.Callback<List<DownloadLink>>() {
                    @Override
                    public void onSuccess(final List<DownloadLink> result) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                createLinkButton.setText("生成直链");
                                createLinkButton.setEnabled(true);
                                // Clears earlier rows so a second generation replaces the list
                                // instead of adding below it.
                                mainContainer.removeAllViews();
                                // One row per link, numbered from 1; for example two links give
                                // rows titled "下载地址1" and "下载地址2". An empty result leaves the
                                // container empty.
                                for (int i = 0; i < result.size(); i++) {
                                    DownloadLink l = result.get(i);
                                    mainContainer.addView(buildLinkItem(i, l), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                    copiedUrls.add(l.getUrl());
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(final String error) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                createLinkButton.setText("生成直链");
                                createLinkButton.setEnabled(true);
                                Toast.makeText(FileDetailActivity.this, error + "\r\n原因可能帐号登录过期，在帐号管理中再次添加本帐号", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
            break;
            case R.id.detail_play: {
                // Read once when the dialog is built; the listener uses this captured value even
                // if the app is installed or removed while the dialog is open.
                final boolean installed = PackageHelper.isInstalled(this, "com.baidu.netdisk");
                new AlertDialog.Builder(this).a("提示")
                        .b("使用官方百度网盘播放")
                        .a(installed ? "启动" : "下载", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (installed) {
                                    boolean isJumpSuc = PackageHelper.launchApp(FileDetailActivity.this, "com.baidu.netdisk");
                                    if (!isJumpSuc) {
                                        Toast.makeText(FileDetailActivity.this, "启动失败", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    com.umeng.a.b_2.a(FileDetailActivity.this, "report_jump_baidu_netdisk");
                                    PackageHelper.openUrl(FileDetailActivity.this, "https://pan.baidu.com/wap/jumpdownload");
                                }
                            }
                        }).b("取消", null).c();
            }
            break;
            case R.id.detail_unzip: {
                startActivity(UnzipActivity.launch(this, fileInfo));
            }
            break;
            case R.id.detail_open: {
                try {
                    // A non-null intent is started directly; a null one leads to the download path
                    // below.
                    Intent i = fileInfo.getOpenIntent(this);
                    if (i == null) {
                        // The network check comes before the large-file check. Downloading is
                        // blocked only when Wi-Fi is not connected and mobile data is not allowed
                        // by setting.
                        if (!NetworkHelper.isWifiConnected(this) && !new AccountStore(this).isMobileDataAllowed()) {
                            // Building a dialog for a finishing activity can fail, so it is
                            // skipped then; the method still returns without downloading.
                            if (!FileDetailActivity.this.isFinishing())
                                new AlertDialog.Builder(this).a("提示")
                                        .b("当前设置为：不允许流量下载，如需要用流量下载请设置")
                                        .a("不下载了", null).b("设置", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                startActivity(new Intent(FileDetailActivity.this, SettingActivity.class));
                                            }
                                        }).c();
                            return;
                        }
                        // With a large file the download starts only from the dialog's continue
                        // listener, so this path returns before the direct start below.
                        if (fileInfo.hasLargeFile()) {
                            new AlertDialog.Builder(this).a("提示")
                                    .b("选中文件中包含有大文件，大部分安卓机无法存储4G以上大文件，请确认是否继续下载？")
                                    .a("不下载了", null)
                                    .b("继续", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startDownloadService();
                                        }
                                    }).c();
                            return;
                        }
                        startDownloadService();
                    } else {
                        startActivity(i);
                    }
                } catch (Exception e) {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
            break;
            case R.id.detail_title_icon: {
                try {
                    // Copies the file's JSON text after a round trip through JSONObject; a parse
                    // failure is only printed and nothing is copied.
                    ClipboardHelper.copyText(this, new JSONObject(fileInfo.toString()).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_detail);

        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));
        ActionBar actionBar = getSupportActionBar();
        actionBar.a(android.R.drawable.ic_input_delete);
        actionBar.a(true);

        // Views are bound first; if parsing fails the activity finishes and returns before
        // refreshButtonText and populateViews, which both need fileInfo.
        bindViews();
        try {
            fileInfo = new FileInfo(new JSONObject(getIntent().getStringExtra("file")));
        } catch (JSONException e) {
            Toast.makeText(this, "程序异常", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        refreshButtonText();
        populateViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_file_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, including ids handled by neither case.
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_delete:
                if (!this.isFinishing()) {
                    new AlertDialog.Builder(this).a("删除")
                            .b("确定删除该文件?")
                            .a("删除", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deletion runs only from the dialog's delete listener.
                                    AccountSaver.deleteFile(FileDetailActivity.this, fileInfo, new AccountSaver.Callback<Context>() {
                                        @Override
                                        public void onSuccess(Context result) {
                                            Toast.makeText(FileDetailActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                                            new AccountStore(FileDetailActivity.this).refresh();
                                            // The result must be set before onBackPressed finishes
                                            // the activity, or the caller would not receive
                                            // RESULT_OK and flag 4.
                                            setResult(RESULT_OK, new Intent().putExtra("flag", 4));

                                            onBackPressed();
                                        }

                                        @Override
                                        public void onFailure(final String error) {
                                            // The failure dialog is skipped when the activity is
                                            // already finishing.
                                            if (!FileDetailActivity.this.isFinishing())
                                                new AlertDialog.Builder(FileDetailActivity.this).a("失败").b(error).a("好的", null).c();
                                        }
                                    });
                                }
                            }).b("取消", null).c();
                }
                break;
        }
        return true;
    }
}
