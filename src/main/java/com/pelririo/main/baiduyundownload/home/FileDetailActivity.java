/*
 * Shows one cloud file and the actions on it: building direct download links, downloading or
 * opening it, playing it through the official app, unzipping and deleting. launch puts the file
 * into an Intent as a JSON string, and onCreate parses it back into fileInfo, which every handler
 * reads afterwards. Tapping the create-link view asks LinkResolver for the file's URLs, rebuilds
 * mainContainer with one row per URL, and fills copiedLinks, which the long-press copy handler
 * reads. Deletion goes through a confirm dialog, then LinkResolver.deleteFile, and on success
 * hands a refresh flag back as the activity result before closing.
 */
package com.pelririo.main.baiduyundownload.home;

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
import com.pelririo.main.baiduyundownload.advdownload.background.AdvDownloadService;
import com.pelririo.main.baiduyundownload.commen.BaseActivity;
import com.pelririo.main.baiduyundownload.commen.HttpRequest;
import com.pelririo.main.baiduyundownload.commen.PackageUtils;
import com.pelririo.main.baiduyundownload.commen.ShareLinkUtils;
import com.pelririo.main.baiduyundownload.commen.DrawableUtils;
import com.pelririo.main.baiduyundownload.commen.ViewAnimations;
import com.pelririo.main.baiduyundownload.home.model.CloudFile;
import com.pelririo.main.baiduyundownload.home.model.DownloadUrl;
import com.pelririo.main.baiduyundownload.home.utils.AppSettings;
import com.pelririo.main.baiduyundownload.home.utils.LinkResolver;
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

    private CollapsingToolbarLayout collapsingToolbar;
    private ImageView titleIcon;
    private LinearLayout mainContainer;
    private TextView createLinkView;
    private TextView openButton;
    private TextView playButton, unzipButton;
    /**
     * Set once in onCreate from the "file" extra and stays null if parsing fails, but in that case
     * the activity has already called finish.
     */
    CloudFile fileInfo;
    /**
     * URLs from the last successful link request, in the order they were returned. Before any
     * request it is empty, so the long-press copy yields just the display name followed by a
     * newline.
     */
    List<String> copiedLinks = new ArrayList<>();


    /**
     * Passes ignoreTorrent as false, so images that have a thumbnail and category 7 files are sent
     * to their own viewers instead of this screen.
     */
    public static Intent launch(Context context, CloudFile fileInfo) {
        return launch(context, fileInfo, false);
    }

    /**
     * When ignoreTorrent is false, a category 3 file with a non-empty thumb URL goes to
     * PicViewerActivity and a category 7 file goes to TorrentActivity. Every other case, including
     * a category 3 file with an empty thumb URL, falls through to this activity.
     */
    public static Intent launch(Context context, CloudFile fileInfo, boolean ignoreTorrent) {
        if (!ignoreTorrent){
            if(fileInfo.getCategory()==3 && !fileInfo.getThumbUrl1().equals("")){
                // 直接使用PicViewerActivity打开图片
                return PicViewerActivity.launch(context,fileInfo);
            }else if (fileInfo.getCategory() == 7){
                return TorrentActivity.launch(context, fileInfo);
            }
        }
        Intent intent = new Intent(context, FileDetailActivity.class);
        // onCreate rebuilds the file with new JSONObject on this extra, so CloudFile.toString must
        // produce JSON that the CloudFile(JSONObject) constructor accepts.
        intent.putExtra("file", fileInfo.toString());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_detail);
        Toolbar toolBar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolBar);
        ActionBar actionBar = getSupportActionBar();
        // Tapping this home icon reaches onOptionsItemSelected as android.R.id.home, which runs
        // onBackPressed.
        actionBar.setHomeAsUpIndicator(android.R.drawable.ic_input_delete);
        actionBar.setDisplayHomeAsUpEnabled(true);


        // The views are bound before parsing. The toolbar's long-click listener reads fileInfo
        // only when it fires, so it does not need fileInfo to exist yet.
        bindViews();

        //解析Intent
        try {
            fileInfo = new CloudFile(new JSONObject(getIntent().getStringExtra("file")));
        } catch (JSONException e) {
            Toast.makeText(this, "程序异常", Toast.LENGTH_SHORT).show();
            finish();
            // The return keeps updateButtonLabels and populateViews from running against a null
            // fileInfo after finish has been called.
            return;
        }

        updateButtonLabels();
        populateViews();
    }

    private void updateButtonLabels() {
        // Labels change only while the open button is visible. isDownloaded picks between
        // open-the-local-copy and download-then-open, and moves the play label between offline and
        // online.
        if(openButton.getVisibility()==View.VISIBLE){
            if(fileInfo.isDownloaded(this)){
                openButton.setText("打开文件(已下载啦)");
                playButton.setText("离线播放");
            }else {
                openButton.setText("下载并打开文件");
                playButton.setText("在线播放");
            }
        }
    }

    private void bindViews() {
        collapsingToolbar = findViewById(R.id.collapsing_toolbar);

        titleIcon = findViewById(R.id.detail_title_icon);

        mainContainer = findViewById(R.id.detail_main_container);

        createLinkView = findViewById(R.id.detail_create_link);
        openButton = findViewById(R.id.detail_open);
        playButton = findViewById(R.id.detail_play);
        unzipButton = findViewById(R.id.detail_unzip);

        // A long press on the title area copies the file's display name to the clipboard.
        collapsingToolbar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(FileDetailActivity.this, "复制文件名成功", Toast.LENGTH_SHORT).show();
                ShareLinkUtils.copyToClipboard(FileDetailActivity.this,fileInfo.getDisplayName());
                return true;
            }
        });
    }

    private void populateViews() {
        collapsingToolbar.setCollapsedTitleTextAppearance(R.style.DetailTitleAppearC);
        collapsingToolbar.setExpandedTitleTextAppearance(R.style.DetailTitleAppearE);
        collapsingToolbar.setTitle(fileInfo.getDisplayName());

        titleIcon.setImageResource(fileInfo.getIconResId());

        createLinkView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Records a "long_click" event through the analytics agent before copying.
                com.umeng.analytics.MobclickAgent.onEvent(FileDetailActivity.this, "long_click");
                // For two links the copied text is "name\nurl1\nurl2". The clipboard is written
                // before QQ is launched, so the text is copied whether or not the launch succeeds.
                ShareLinkUtils.copyToClipboard(FileDetailActivity.this, fileInfo.getDisplayName() + "\n" + TextUtils.join("\n", copiedLinks));
                try {
                    // Any exception from the launch, such as the package being absent, only
                    // switches which toast is shown.
                    PackageUtils.launchPackage(FileDetailActivity.this, "com.tencent.mobileqq");
                    Toast.makeText(FileDetailActivity.this, "复制成功", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(FileDetailActivity.this, "复制成功,但未找到手机QQ", Toast.LENGTH_SHORT).show();
                }

                return true;
            }
        });


        // The thumbnail replaces the category icon set above only when a thumb URL exists and the
        // settings allow thumbnails. It is cached in memory and on disk.
        if (!fileInfo.getThumbUrl1().equals("") && new AppSettings(this).shouldLoadThumb()) {
            ImageLoader.getInstance().displayImage(
                    fileInfo.getThumbUrl1(),
                    new ImageViewAware(titleIcon),
                    new DisplayImageOptions.Builder().
                            cacheInMemory(true).cacheOnDisk(true).
                            displayer(new SimpleBitmapDisplayer()).build());
        }


        // Play is shown only for videos and unzip only for archives. The labels set in
        // updateButtonLabels still apply to the play button while it is hidden.
        playButton.setVisibility(fileInfo.isVideo() ? View.VISIBLE : View.GONE);
        unzipButton.setVisibility(fileInfo.isArchive() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_file_detail, menu);
        return true;
    }


    private void startDownloadService(){
        startService(AdvDownloadService.buildAddIntent(this, fileInfo,false));
    }

    /**
     * Dispatches on the clicked view's id. Ids not listed here do nothing.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.detail_create_link:
                createLinkView.setText("请稍后...");
                // The view stays disabled while the request runs, so repeated taps cannot start
                // overlapping requests. Both callbacks enable it again.
                createLinkView.setEnabled(false);
                LinkResolver.listLocateUrls(this, fileInfo.getPath(), new LinkResolver.ResultCallback<List<DownloadUrl>>() {
                    @Override
                    public void onSuccess(final List<DownloadUrl> res) {
                        // The result is posted to the UI thread with runOnUiThread before any view
                        // is touched.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Existing rows and collected links are cleared before one row per
                                // returned link is added, so the long-press copies this result once.
                                createLinkView.setText("生成直链");
                                createLinkView.setEnabled(true);
                                mainContainer.removeAllViews();
                                copiedLinks.clear();
                                // The zero-based index is passed on so that the rows are titled
                                // from 1 upwards.
                                for (int i = 0; i < res.size(); i++) {
                                    final DownloadUrl url = res.get(i);
                                    mainContainer.addView(createLinkItemView(i, url), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                    copiedLinks.add(url.getUrl());
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(final String ex) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                createLinkView.setText("生成直链");
                                createLinkView.setEnabled(true);
                                // The resolver's message is shown with a hint that the account
                                // login may have expired.
                                Toast.makeText(FileDetailActivity.this, ex + "\r\n原因可能帐号登录过期，在帐号管理中再次添加本帐号", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
                break;
            case R.id.detail_open:
                try {
                    // A non-null intent is started directly. Null leads to the download path,
                    // which is gated by the Wi-Fi setting and then by the large-file check.
                    Intent intent = fileInfo.getOpenIntent(this);
                    if (intent == null) {
                        // Downloading is blocked only when the device is off Wi-Fi and mobile-data
                        // downloads are disallowed. The dialog's negative button opens
                        // SettingActivity.
                        if (!HttpRequest.isWifiConnected(this) &&
                                !new AppSettings(this).isDownloadWithoutWifiAllowed()) {
                            if (!isFinishing()) {
                                new AlertDialog.Builder(this).setTitle("提示").setMessage("当前设置为：不允许流量下载，如需要用流量下载请设置").
                                        setPositiveButton("不下载了", null).setNegativeButton("设置", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(FileDetailActivity.this, SettingActivity.class));
                                    }
                                }).show();
                            }
                        } else {
                            if (fileInfo.isLargeFile()) {
                                // The button roles are reversed here: the positive button ("不下载了")
                                // cancels, and the negative button ("继续") starts the download.
                                new AlertDialog.Builder(this).setTitle("提示")
                                        .setMessage("选中文件中包含有大文件，大部分安卓机无法存储4G以上大文件，请确认是否继续下载？")
                                        .setPositiveButton("不下载了", null).setNegativeButton("继续", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startDownloadService();
                                    }
                                }).show();
                            } else {
                                startDownloadService();
                            }
                        }
                    } else {
                        startActivity(intent);
                    }

                } catch (Exception e) {
                    // Any exception thrown while building or starting the open intent is shown as
                    // a toast with its message.
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.detail_play:
                // Checked once, when the dialog is built. Confirming either launches the netdisk
                // app or opens its download page in a browser.
                final boolean hasApp = PackageUtils.isPackageInstalled(this, "com.baidu.netdisk");
                new AlertDialog.Builder(this).setTitle("提示").setMessage("使用官方百度网盘播放").setPositiveButton(hasApp ? "启动" : "下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (hasApp) {
                            PackageUtils.launchPackage(FileDetailActivity.this, "com.baidu.netdisk");
                        } else {
                            PackageUtils.openUrl(FileDetailActivity.this, "https://pan.baidu.com/wap/jumpdownload");
                        }

                    }
                }).setNegativeButton("取消", null).show();
                break;

            case R.id.detail_title_icon:
                try {
                    // Copies the file's JSON after a round trip through JSONObject. A parse
                    // failure is only printed.
                    ShareLinkUtils.copyToClipboard(this,new JSONObject(fileInfo.toString()).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;

            case R.id.detail_unzip:
                startActivity(UnzipActivity.launch(FileDetailActivity.this, fileInfo));
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // On Lollipop and later, finishAfterTransition runs the activity's return transition
        // before closing. Older versions use the default back handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            finishAfterTransition();
        else
            super.onBackPressed();
    }


    /**
     * Builds one link row. num is zero-based and shown plus one, so num 0 is titled "下载地址1". The
     * row is inflated with a null root, so the caller supplies its LayoutParams when it adds the
     * row.
     */
    private LinearLayout createLinkItemView(int num, final DownloadUrl downloadUrl) {
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout layout = (LinearLayout) inflater.inflate(
                R.layout.activity_file_detail_item, null);

        TextView title = layout.findViewById(R.id.detail_item_title);
        TextView desc = layout.findViewById(R.id.detail_item_desc);

        title.setText("下载地址" + (num + 1));
        // The description shows the link's host URL and its expiry value as DownloadUrl returns
        // them.
        desc.setText(downloadUrl.getHostUrl() + "  有效期:" + downloadUrl.getExpires());

        TextView copy = layout.findViewById(R.id.detail_item_copy);
        TextView download = layout.findViewById(R.id.detail_item_download);
        TextView sendToAdm = layout.findViewById(R.id.detail_item_send_to_adm);
        ImageView help = layout.findViewById(R.id.detail_item_help);
        help.setImageDrawable(DrawableUtils.getTintedDrawable(this, R.drawable.ic_help, R.color.colorMyTextSecondary));

        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareLinkUtils.copyToClipboard(FileDetailActivity.this, downloadUrl.getUrl());
                Toast.makeText(FileDetailActivity.this, "复制成功", Toast.LENGTH_SHORT).show();
            }
        });

        // Opens the URL with ACTION_VIEW. If no activity can handle it, a no-browser toast is
        // shown.
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(downloadUrl.getUrl()));
                    startActivity(i);

                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(FileDetailActivity.this, "未安装任何浏览器", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Shares the URL as text/plain EXTRA_TEXT through ACTION_SEND, so the user picks the
        // receiving app. If no app can receive it, a toast is shown.
        sendToAdm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, downloadUrl.getUrl());
                    intent.setType("text/plain");
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(FileDetailActivity.this, "未找到任何应用来分享", Toast.LENGTH_SHORT).show();
                }
            }
        });

        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(FileDetailActivity.this).setTitle("帮助").setMessage(
                        "下载工具建议用多线程并发下载或P2P技术的下载工具。\n\n对于手机，可用ADM下载器(多线程下载)，MIUI自带下载器(迅雷提供加速)等。\n\n对于电脑，可用迅雷(P2P技术)、360浏览器下载(迅雷提供加速)等").
                        setPositiveButton("我知道了", null).show();
            }
        });

        // Attaches the list-item animation to each row as it is created.
        layout.setAnimation(ViewAnimations.createListItemAnimation());

        return layout;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ids this switch does not handle.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_delete:
                if (!isFinishing()) {
                    new AlertDialog.Builder(this).setTitle("删除").setMessage("确定删除该文件?").setPositiveButton("删除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Runs only after the user confirms. On success it shows a toast,
                            // updates the list refresh time and sets RESULT_OK with
                            // FLAG_UPDATE_FILES_CURRENT, and only then closes, so the caller
                            // receives that result.
                            LinkResolver.deleteFile(FileDetailActivity.this, fileInfo, new LinkResolver.ResultCallback<Context>() {
                                @Override
                                public void onSuccess(Context res) {
                                    Toast.makeText(FileDetailActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                                    new AppSettings(FileDetailActivity.this).updateListRefreshTime();
                                    setResult(RESULT_OK, new Intent().putExtra("flag", FallbackActivity.FLAG_UPDATE_FILES_CURRENT));
                                    onBackPressed();


                                }

                                @Override
                                public void onError(String ex) {
                                    // The failure dialog is skipped if the activity is already
                                    // finishing.
                                    if (!isFinishing()) {
                                        new AlertDialog.Builder(FileDetailActivity.this).setTitle("失败").setMessage(ex).setPositiveButton("好的", null).show();
                                    }
                                }
                            });
                        }
                    }).setNegativeButton("取消", null).show();

                }
                break;
        }
        return true;
    }

}
