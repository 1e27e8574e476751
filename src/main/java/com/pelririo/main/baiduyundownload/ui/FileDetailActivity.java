/*
 * Shows one FileItem and offers actions on it: copying its name or share text, requesting download
 * links, opening or downloading it, unzipping, playing through an external app, pushing it for
 * download, showing details and deleting it. launch can send images with a thumbnail and type 7
 * items to other screens. Otherwise the item travels as its toString text, and onCreate parses
 * that text back into fileInfo before the buttons and content are filled. Link requests rebuild
 * the rows inside mainContainer from callbacks that post their view changes to the UI thread.
 */
package com.pelririo.main.baiduyundownload.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelririo.main.baiduyundownload.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AccountPrefs;
import unnamed.AnimationFactory;
import unnamed.AppInstallUtils;
import unnamed.ClipboardUtils;
import unnamed.DownloadLink;
import unnamed.DownloadPusher;
import unnamed.FileApi;
import unnamed.FileDeleter;
import unnamed.FileItem;
import unnamed.FileOpenHelper;
import unnamed.LoadCallback;
import unnamed.NetworkUtil;
import unnamed.NightModeChecker;
import unnamed.StatsLogger;
import unnamed.ThemeColors;
import unnamed.lq;
import unnamed.lr;
import unnamed.mo;
import unnamed.ms;

public class FileDetailActivity extends BaseActivity {

    private CollapsingToolbarLayout collapsingToolbar;
    private ImageView titleIcon;


    private LinearLayout mainContainer;
    private TextView createLinkView, openView, playView, unzipView;

    /**
     * Set once in onCreate from the "file" extra and read by every action handler below.
     */
    FileItem fileInfo;
    /**
     * Gets the URL of each link row that a successful link request adds.
     */
    List<String> links = new ArrayList<>();


    public static Intent launch(Context context, FileItem fileItem) {
        return launch(context, fileItem, false);
    }

    /**
     * When forceFile is true, the result is always an intent for this screen. When it is false,
     * the image check runs before the type 7 check, so an item matching both goes to
     * PicViewerActivity.
     */
    public static Intent launch(Context context, FileItem fileItem, boolean forceFile) {
        // images with a thumbnail and torrents get their own viewers unless the detail page is forced
        if (forceFile == false) {
            // getThumbnailUrl is compared with equals, so it must not return null here.
            if (fileItem.getFileType() == 3 && !fileItem.getThumbnailUrl().equals("")) {
                return PicViewerActivity.launch(context, fileItem);
            }
            if (fileItem.getFileType() == 7) {
                return TorrentActivity.launch(context, fileItem);
            }
        }

        Intent intent = new Intent(context, FileDetailActivity.class);
        // The item is sent as its toString text, and onCreate parses that as a JSONObject.
        // toString must therefore produce JSON that the FileItem constructor accepts.
        intent.putExtra("file", fileItem.toString());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_detail);

        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));
        ActionBar actionBar = getSupportActionBar();
        actionBar.a(android.R.drawable.ic_input_delete);
        actionBar.a(true);

        initViews();

        // The return after finish is needed because finish does not stop onCreate. Without it,
        // updateButtons and setupContent would run with fileInfo still null.
        try {
            fileInfo = new FileItem(new JSONObject(getIntent().getStringExtra("file")));
        } catch (JSONException e) {
            Toast.makeText(this, "程序异常", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        updateButtons();
        setupContent();
    }

    private void updateButtons() {
        // The labels depend on whether isDownloaded reports a local copy. updateButtons runs
        // before setupContent, so the visibility checks below see openView's visibility from the
        // layout, not the one setupContent sets.
        if (fileInfo.isDownloaded(this)) {
            if (openView.getVisibility() == View.VISIBLE)
                openView.setText("打开文件(已下载啦)");
            playView.setText("离线播放");
        } else {
            if (openView.getVisibility() == View.VISIBLE)
                openView.setText("下载并打开文件");
            playView.setText("在线播放");
        }
    }

    private void initViews() {
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        titleIcon = (ImageView) findViewById(R.id.detail_title_icon);

        mainContainer = (LinearLayout) findViewById(R.id.detail_main_container);
        createLinkView = (TextView) findViewById(R.id.detail_create_link);
        openView = (TextView) findViewById(R.id.detail_open);
        playView = (TextView) findViewById(R.id.detail_play);
        unzipView = (TextView) findViewById(R.id.detail_unzip);


        // fileInfo is read when the press happens, after onCreate has parsed it. Returning true
        // consumes the long press.
        collapsingToolbar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                Toast.makeText(FileDetailActivity.this, "复制文件名成功", Toast.LENGTH_SHORT).show();
                ClipboardUtils.copy((Context) FileDetailActivity.this, fileInfo.getFileName());

                return true;

            }
        });
    }

    private void setupContent() {

        collapsingToolbar.setCollapsedTitleTextAppearance(R.style.DetailTitleAppearC);
        collapsingToolbar.setExpandedTitleTextAppearance(R.style.DetailTitleAppearE);
        collapsingToolbar.setTitle(fileInfo.getFileName());

        titleIcon.setImageResource(fileInfo.getIconResId());

        // A long press copies the share text and logs a stats event. It then tries to start an app
        // by a fixed package name, and the toast wording depends on whether that launch returned
        // true.
        createLinkView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                StatsLogger.logEvent(FileDetailActivity.this, "long_click");
                ClipboardUtils.copy((Context) FileDetailActivity.this, fileInfo.getShareText());

                boolean hasQq = AppInstallUtils.launch(FileDetailActivity.this, "com.tencent.mobileqq");
                Toast.makeText(FileDetailActivity.this, hasQq ? "复制成功" : "复制成功,但未找到手机QQ", Toast.LENGTH_SHORT).show();
                return true;

            }
        });


        AccountPrefs settings = new AccountPrefs(this);
        NightModeChecker nightMode = new NightModeChecker(this);

        // This is skipped when the item has an empty thumbnail URL or the thumbnail setting is
        // off. In that case titleIcon shows only the resource from getIconResId.
        if (!fileInfo.getThumbnailUrl().equals("") && settings.isThumbnailEnabled()) {
            lr.a().a(fileInfo.getThumbnailUrl(),
                    new ms(titleIcon),
                    new lq.a()
                            .a(true).b(true)
                            .a(new mo())
                            .a());
        }

        // The link area and the open button follow the NightModeChecker flags, while play and
        // unzip follow fileInfo's own checks. GONE also removes a view from the layout, so hidden
        // buttons leave no gap.
        mainContainer.setVisibility(nightMode.isLinkEnabled() ? View.VISIBLE : View.GONE);
        openView.setVisibility(nightMode.isOpenEnabled() ? View.VISIBLE : View.GONE);
        playView.setVisibility(fileInfo.isPlayable() ? View.VISIBLE : View.GONE);
        unzipView.setVisibility(fileInfo.isArchive() ? View.VISIBLE : View.GONE);


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_file_detail, menu);

        return true;
    }


    /**
     * Used by both the immediate path and the confirm-dialog path of the open action. It builds
     * the add intent for fileInfo and passes it to startService.
     */
    private void startDownload() {
        startService(AdvDownloadService.buildAddIntent(this, fileInfo, false));
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.detail_title_icon:

                // TextUtils.isEmpty is true for both null and "", so a tap does nothing when there
                // is no preview URL.
                if (!TextUtils.isEmpty(fileInfo.getPreviewUrl())) {
                    startActivity(SimpleImageActivity.launch(this, fileInfo));
                }

                break;

            case R.id.detail_create_link:
                // Disabled while the request runs so repeated taps don't start parallel requests.
                // It is re-enabled when the answer arrives.
                createLinkView.setText("请稍后...");
                createLinkView.setEnabled(false);

                // Both callbacks post their view changes through runOnUiThread. That runs them at
                // once when already on the UI thread and queues them otherwise.
                FileApi.requestDownloadLinks((Context) this, fileInfo.getFileKey(), new LoadCallback<List<DownloadLink>>(this) {
                    @Override
                    public void onSuccess(final List<DownloadLink> result) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                createLinkView.setText("生成直链");
                                createLinkView.setEnabled(true);
                                // Old rows are removed first, so the container shows only the
                                // links from this response.
                                mainContainer.removeAllViews();

                                for (int i = 0; i < result.size(); i++) {
                                    final DownloadLink item = result.get(i);
                                    // -1 and -2 are LayoutParams MATCH_PARENT and WRAP_CONTENT, so
                                    // each row fills the width and is as tall as its content.
                                    // Index i is passed so rows are labelled from 1 upward.
                                    mainContainer.addView(createLinkItem(i, item),
                                            new LinearLayout.LayoutParams(-1, -2));

                                    links.add(item.getUrl());
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(final String message) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                createLinkView.setText("生成直链");
                                createLinkView.setEnabled(true);
                                // The button is restored the same way as on success, and the
                                // failure message is shown with a hint appended after a line
                                // break.
                                Toast.makeText(FileDetailActivity.this, message + "\r\n原因可能帐号登录过期，在帐号管理中再次添加本帐号", Toast.LENGTH_SHORT).show();

                            }
                        });
                    }
                });

                break;
            case R.id.detail_open:

                try {
                    // A non-null intent from getOpenIntent is started directly. A null intent
                    // leads to the download path, which needs NetworkUtil.isWifiConnected or
                    // AccountPrefs.isMobileDownloadAllowed to be true.
                    Intent intent = fileInfo.getOpenIntent(this);
                    if (intent != null) {
                        startActivity(intent);
                    } else {
                        if (NetworkUtil.isWifiConnected(this) || new AccountPrefs(this).isMobileDownloadAllowed()) {
                            // When isLargeFile is true, the positive button cancels and the
                            // negative button starts the download. Otherwise the download starts
                            // at once.
                            if (fileInfo.isLargeFile()) {
                                new AlertDialog.Builder(this)
                                        .setTitle("提示")
                                        .setMessage("选中文件中包含有大文件，大部分安卓机无法存储4G以上大文件，请确认是否继续下载？")
                                        .setPositiveButton("不下载了", null)
                                        .setNegativeButton("继续", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                startDownload();
                                            }
                                        }).show();
                            } else startDownload();

                        } else {
                            // The dialog is not built while the activity is finishing, because
                            // showing a dialog on a closing window can throw.
                            if (!isFinishing())
                                new AlertDialog.Builder(this)
                                        .setTitle("提示")
                                        .setMessage("当前设置为：不允许流量下载，如需要用流量下载请设置")
                                        .setPositiveButton("不下载了", null)
                                        .setNegativeButton("设置", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                startActivity(new Intent(FileDetailActivity.this, SettingActivity.class));
                                            }
                                        }).show();
                        }

                    }
                } catch (Exception e) {
                    // Any Exception from this branch, including from getOpenIntent and
                    // startActivity, ends here as a toast showing its message.
                    Toast.makeText(FileDetailActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.detail_unzip:
                startActivity(UnzipActivity.launch(this, fileInfo));
                break;

            case R.id.detail_play:
                // This is read once when the dialog is built. The button label and the click
                // action both use this value, so a change while the dialog is open is not seen.
                final boolean installed = AppInstallUtils.isInstalled(FileDetailActivity.this, "com.baidu.netdisk");


                new AlertDialog.Builder(FileDetailActivity.this)
                        .setTitle("提示")
                        .setMessage("使用官方百度网盘播放")
                        .setPositiveButton(installed ? "启动" : "下载", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (installed) {
                                    // A false return from launch leads to the failure toast.
                                    if (!AppInstallUtils.launch(FileDetailActivity.this, "com.baidu.netdisk")) {
                                        Toast.makeText(FileDetailActivity.this, "启动失败", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    StatsLogger.logEvent(FileDetailActivity.this, "report_jump_baidu_netdisk");
                                    AppInstallUtils.openUrl(FileDetailActivity.this, "https://pan.baidu.com/wap/jumpdownload");
                                }
                            }
                        })
                        .setNegativeButton("取消", null).show();
                break;
            case R.id.detail_push_download:
                // DownloadPusher.push takes a list, so the single item is wrapped in a new one.
                final List<FileItem> items = new ArrayList<>();
                items.add(fileInfo);
                DownloadPusher.push(this, items);
                break;

            case R.id.detail_file_info:
                // The text is built once, so the copy button copies exactly what the dialog shows.
                final String info = fileInfo.getDetailText(this);
                new AlertDialog.Builder(this).setTitle("详情").setMessage(info).setPositiveButton("好的", null)
                        .setNegativeButton("复制", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ClipboardUtils.copy((Context) FileDetailActivity.this, info);
                                Toast.makeText(FileDetailActivity.this, "复制成功", Toast.LENGTH_SHORT).show();
                            }
                        }).show();

                break;
        }
    }

    @Override
    public void onBackPressed() {
        // finishAfterTransition exists only from API 21 (LOLLIPOP). Older versions use the default
        // back handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds one row for a DownloadLink. position is zero-based but shown one-based, so position 0
     * is labelled with 1. Every listener captures linkItem, so each row's buttons act on that
     * row's own URL.
     */
    private LinearLayout createLinkItem(int position, final DownloadLink linkItem) {
        // Inflated with a null parent, so the layout params come from the addView call in the link
        // request's success callback.
        LinearLayout item = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.activity_file_detail_item, null);
        final TextView titleView = (TextView) item.findViewById(R.id.detail_item_title),
                descView = (TextView) item.findViewById(R.id.detail_item_desc);

        titleView.setText("下载地址" + (position + 1));
        descView.setText(linkItem.getDescription() + "  有效期:" + linkItem.getExpiry());


        TextView copyView = (TextView) item.findViewById(R.id.detail_item_copy),
                downloadView = (TextView) item.findViewById(R.id.detail_item_download),
                sendView = (TextView) item.findViewById(R.id.detail_item_send_to_adm);
        ImageView helpView = (ImageView) item.findViewById(R.id.detail_item_help);

        helpView.setImageDrawable(ThemeColors.tintDrawable(this, R.drawable.ic_help, R.color.colorMyTextSecondary));

        copyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ClipboardUtils.copy((Context) FileDetailActivity.this, linkItem.getUrl());
                Toast.makeText(FileDetailActivity.this, "复制成功", Toast.LENGTH_SHORT).show();

            }
        });

        downloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppInstallUtils.openUrl(FileDetailActivity.this, linkItem.getUrl());
            }
        });
        sendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileOpenHelper.sendToAdm(FileDetailActivity.this, linkItem.getUrl());
            }
        });

        helpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                new AlertDialog.Builder(FileDetailActivity.this)
                        .setTitle("帮助")
                        .setMessage("下载工具建议用多线程并发下载或P2P技术的下载工具。\n\n对于手机，可用ADM下载器(多线程下载)，MIUI自带下载器(迅雷提供加速)等。\n\n对于电脑，可用迅雷(P2P技术)、360浏览器下载(迅雷提供加速)等")
                        .setPositiveButton("我知道了", null).show();

            }
        });
        item.setAnimation(AnimationFactory.createItemAnimation());


        return item;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes through onBackPressed, so it gets the same transition handling as the
                // back key.
                onBackPressed();
                break;
            case R.id.action_delete:
                // The confirm dialog is built only if the activity is not finishing. Deletion
                // itself starts only after the user confirms.
                if (!isFinishing()) {
                    new AlertDialog.Builder(this)
                            .setTitle("删除")
                            .setMessage("确定删除该文件?")
                            .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // On success the toast is shown and markNeedRefresh is called
                                    // on AccountPrefs. The caller then receives RESULT_OK with the
                                    // extra "flag" set to 4.
                                    FileDeleter.delete(FileDetailActivity.this, fileInfo, new LoadCallback<Context>(FileDetailActivity.this) {

                                        @Override
                                        public void onSuccess(Context result) {
                                            Toast.makeText(FileDetailActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                                            AccountPrefs settings = new AccountPrefs(FileDetailActivity.this);
                                            settings.markNeedRefresh();

                                            // setResult must come before onBackPressed so the
                                            // result is already set when the screen closes.
                                            setResult(Activity.RESULT_OK,
                                                    new Intent().putExtra("flag", 4));

                                            onBackPressed();
                                        }

                                        @Override
                                        public void onFailure(String message) {
                                            // The failure dialog is shown only while the activity
                                            // is not finishing, for the same reason as above.
                                            if (!isFinishing())
                                                new AlertDialog.Builder(FileDetailActivity.this)
                                                        .setTitle("失败").setMessage(message).setPositiveButton("好的", null).show();

                                        }
                                    });

                                }
                            }).setNegativeButton("取消", null).show();
                }


                break;

        }

        // True is returned for every item, whether or not it was matched.
        return true;
    }

}
